// Stand-in for okhttplib's ProgressCallback: upload progress and the final answer, both
// called on the main thread.
package com.okhttplib.callback;

import com.okhttplib.HttpInfo;

public interface ProgressCallback {
    void onProgressMain(int percent, long bytesWritten, long contentLength, boolean done);

    void onResponseMain(String filePath, HttpInfo info);
}
