// Stand-in for okhttplib's HttpInfo: one request (URL, headers, form params, one upload file
// with its progress callback) and, after it ran, the answer text or the error text.
package com.okhttplib;

import java.util.LinkedHashMap;
import java.util.Map;

import com.okhttplib.callback.ProgressCallback;

public class HttpInfo {
    String url;
    final Map<String, String> heads = new LinkedHashMap<String, String>();
    final Map<String, String> params = new LinkedHashMap<String, String>();
    String uploadFileName;
    String uploadFilePath;
    ProgressCallback progressCallback;
    String retDetail;

    public static Builder Builder() {
        return new Builder();
    }

    public String getRetDetail() {
        return retDetail;
    }

    public static class Builder {
        private final HttpInfo info = new HttpInfo();

        public Builder setUrl(String url) {
            info.url = url;
            return this;
        }

        public Builder addHead(String name, String value) {
            info.heads.put(name, value);
            return this;
        }

        public Builder addParam(String key, String value) {
            info.params.put(key, value);
            return this;
        }

        /**
         * Only one upload file is kept here, so a second call replaces the first; okhttplib's
         * builder collects every file added.
         */
        public Builder addUploadFile(String interfaceParamName, String filePathWithName, ProgressCallback progressCallback) {
            info.uploadFileName = interfaceParamName;
            info.uploadFilePath = filePathWithName;
            info.progressCallback = progressCallback;
            return this;
        }

        public HttpInfo build() {
            return info;
        }
    }
}
