// Stand-in for ksoap2-android's HttpTransportSE: POSTs the envelope to the service URL over
// HttpURLConnection and hands the answer to the envelope; an HTTP error or a fault throws.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        // A null action falls back to the namespace plus the method name here; ksoap2 sends an
        // empty quoted action instead.
        String action = soapAction != null ? soapAction : envelope.getAction();
        byte[] request = envelope.toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (envelope.version == SoapSerializationEnvelope.VER12) {
                conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + action + "\"");
            } else {
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
            }
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            out.write(request);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null)
                throw new IOException("HTTP request failed, HTTP status: " + code);
            try {
                // a fault (an IOException without cause) is thrown as it is; an error page that
                // is no envelope gives the HTTP status below
                envelope.parse(in);
            } catch (IOException e) {
                if (code < 400 || e.getCause() == null)
                    throw e;
            } finally {
                in.close();
            }
            if (code >= 400)
                throw new IOException("HTTP request failed, HTTP status: " + code);
        } finally {
            conn.disconnect();
        }
    }
}
