// Stand-in for the shop's servers: the SOAP services Api/MicroMallService.asmx,
// API/LicenseService.asmx (their methods are in Services) and API/LicenseSysService.asmx (it
// refuses every call with a SOAP fault), and Handler/Api/AppHandler.ashx.
// The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>,
// http.nonProxyHosts=""), so every http:// request arrives here whatever host it names; it
// routes on the path. Enterprises, menus, rooms, apk versions and files are read from the data
// folder (system property stubserver.data, else stubs/stubserver/data); users, SMS codes,
// chat, viewers and uploads are kept in memory.
package stubserver;

import static stubserver.Services.fail;
import static stubserver.Services.ok;
import static stubserver.Services.str;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {
    static final String API_TOKEN = "API_TOKEN_PLACEHOLDER"; // the services' token (WebServiceBase)
    static final String AUDIO_KEY = "6666666666666666666666666"; // RecorderManager's upload key
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Services services = new Services(new File(System.getProperty("stubserver.data", "stubs/stubserver/data")));
    private final List<byte[]> uploads = new ArrayList<byte[]>();

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub server on 127.0.0.1:" + stub.getPort() + ", data in " + stub.services.dataDir);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** the last SMS code sent to phone for type ("1" login, "0" register), or null */
    public String getSentCode(String phone, String type) {
        return services.sentCode(phone, type);
    }

    /** the audio files received by GetAudio, oldest first */
    public synchronized List<byte[]> getUploads() {
        return new ArrayList<byte[]>(uploads);
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath().toLowerCase();
        // the address the request named: the proxy sees absolute URIs
        String base = (uri.getHost() != null ? uri.getScheme() + "://" + uri.getRawAuthority()
                : "http://" + ex.getRequestHeaders().getFirst("Host")) + "/";
        System.out.println(ex.getRequestMethod() + " " + uri);
        try {
            if (path.endsWith(".asmx")) {
                soap(ex, path, base);
            } else if (path.endsWith("/handler/api/apphandler.ashx")) {
                appHandler(ex, base);
            } else if (path.startsWith("/upload/")) {
                File file = new File(services.dataDir, new File(path).getName());
                if (file.isFile())
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                else
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                // Any other path gets a placeholder page that only names the decoded path and
                // query, not the content of a real site.
                page(ex, decode(uri.getRawPath()) + (uri.getRawQuery() == null ? "" : "?" + decode(uri.getRawQuery())));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange ex, String path, String base) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null); // a parse error is thrown, not printed
        Element envelope = builder.parse(ex.getRequestBody()).getDocumentElement();
        Element call = child(child(envelope, "Body"), null);
        String method = call.getLocalName();
        Element param = child(call, "param");
        String result;
        String refusal = "服务没有方法 " + method;
        if (path.endsWith("/licensesysservice.asmx")) {
            result = null;
            refusal = "未获许可"; // the licence service refuses every call
        } else {
            JsonObject data = checkSign(param == null ? null : param.getTextContent(), API_TOKEN);
            if (data == null)
                result = fail("签名错误");
            else if (path.endsWith("/micromallservice.asmx"))
                result = services.microMall(method, data, base);
            else if (path.endsWith("/licenseservice.asmx"))
                result = services.license(method, data);
            else
                result = null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(SOAP12).append("\"><soap:Body>");
        if (result == null) {
            xml.append("<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason>")
                    .append("<soap:Text xml:lang=\"zh\">").append(escape(refusal))
                    .append("</soap:Text></soap:Reason></soap:Fault>");
        } else {
            xml.append('<').append(method).append("Response xmlns=\"http://tempuri.org/\"><").append(method)
                    .append("Result>").append(escape(result)).append("</").append(method).append("Result></")
                    .append(method).append("Response>");
        }
        xml.append("</soap:Body></soap:Envelope>");
        send(ex, result == null ? 500 : 200, "application/soap+xml; charset=utf-8",
                xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- AppHandler.ashx

    private void appHandler(HttpExchange ex, String base) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        String act = query.containsKey("act") ? query.get("act") : "";
        if (act.equalsIgnoreCase("getAdvertiseImg")) {
            JsonObject advert = new JsonObject();
            advert.addProperty("MD5", md5(Files.readAllBytes(new File(services.dataDir, "advert.png").toPath())));
            advert.addProperty("Img", base + "Upload/advert.png");
            sendJson(ex, advert.toString());
        } else if (act.equalsIgnoreCase("GetAudio")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(),
                    type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            byte[] param = parts.get("param");
            byte[] file = parts.get("File1");
            if (checkSign(param == null ? null : new String(param, StandardCharsets.UTF_8), AUDIO_KEY) == null) {
                sendJson(ex, fail("签名错误"));
            } else if (file == null || file.length == 0) {
                sendJson(ex, fail("文件为空"));
            } else {
                synchronized (this) {
                    uploads.add(file);
                }
                sendJson(ex, ok(null));
            }
        } else if (query.containsKey("param")) {
            JsonObject data = checkSign(query.get("param"), null);
            page(ex, "AppHandler act=" + (data == null ? "" : str(data, "act"))
                    + " UserNo=" + (data == null ? "" : str(data, "UserNo")));
        } else {
            page(ex, "AppHandler act=" + act);
        }
    }

    /** the parts of a multipart/form-data body by field name */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] all = new byte[body.length + 2]; // a leading CRLF makes every delimiter alike
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int head = at + delimiter.length;
            int content = indexOf(all, headEnd, head);
            int next = content < 0 ? -1 : indexOf(all, delimiter, content);
            if (next < 0)
                break;
            String headers = new String(all, head, content - head, StandardCharsets.UTF_8);
            int name = headers.indexOf("; name=\"");
            if (name >= 0) {
                String field = headers.substring(name + 8, headers.indexOf('"', name + 8));
                parts.put(field, Arrays.copyOfRange(all, content + 4, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- common

    /**
     * The Data map of a signed param ({"NonceStr","Data","Sign"}, Sign = md5(key + NonceStr +
     * Data)), or null when it is missing, unreadable or wrongly signed. A null key skips the check.
     */
    private static JsonObject checkSign(String param, String key) {
        try {
            JsonObject p = JsonParser.parseString(param).getAsJsonObject();
            String data = str(p, "Data");
            if (key != null && !md5((key + str(p, "NonceStr") + data).getBytes(StandardCharsets.UTF_8))
                    .equalsIgnoreCase(str(p, "Sign")))
                return null;
            return JsonParser.parseString(data).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        return null;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** a plain HTML page naming what was asked */
    private static void page(HttpExchange ex, String asked) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(asked)
                + "</title></head><body><h1>" + escape(asked) + "</h1></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
