// Stand-in for okhttplib's OkHttpUtil: sends an upload as a multipart/form-data POST (the
// params, then the file) on a background thread; progress and the answer (or the error text)
// go back to the callback on the main thread.
package com.okhttplib;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class OkHttpUtil {

    /**
     * The request tag is ignored and each call gives a new instance; okhttplib keeps the tag with
     * its requests so that they can be cancelled by it.
     */
    public static OkHttpUtil getDefault(Object requestTag) {
        return new OkHttpUtil();
    }

    public void doUploadFileAsync(final HttpInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(info, new Handler(Looper.getMainLooper()));
            }
        }, "upload").start();
    }

    private void upload(final HttpInfo info, Handler main) {
        File file = new File(info.uploadFilePath);
        try (InputStream in = new FileInputStream(file)) {
            String boundary = "----upload" + System.nanoTime();
            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, String> param : info.params.entrySet()) {
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(param.getKey()).append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
            }
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(info.uploadFileName).append("\"; filename=\"").append(file.getName())
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] before = head.toString().getBytes(StandardCharsets.UTF_8);
            byte[] after = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            long total = before.length + file.length() + after.length;

            HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Map.Entry<String, String> header : info.heads.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(total);
            OutputStream out = conn.getOutputStream();
            out.write(before);
            long written = before.length;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                written += n;
                progress(info, main, written, total);
            }
            out.write(after);
            out.close();
            progress(info, main, total, total);

            int code = conn.getResponseCode();
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            info.retDetail = code >= 400 ? "HTTP " + code + " " + text : text;
            conn.disconnect();
        } catch (IOException e) {
            info.retDetail = e.toString();
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                info.progressCallback.onResponseMain(info.uploadFilePath, info);
            }
        });
    }

    private void progress(final HttpInfo info, Handler main, final long written, final long total) {
        main.post(new Runnable() {
            @Override
            public void run() {
                info.progressCallback.onProgressMain((int) (written * 100 / total), written, total, written == total);
            }
        });
    }
}
