// Part of the stand-in for the shop's servers (see StubServer): the SOAP methods of
// MicroMallService and LicenseService, working on the data files and on what they keep in
// memory (users, SMS codes, chat, viewers). Each answer is the JSON that the app's ApiResult
// reads: {"Result":"success"|"fail","Error":"…","Data":…}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Services {
    final File dataDir;
    private final Random random = new Random();
    private final Set<String> users = new HashSet<String>();
    private final Map<String, String> codes = new HashMap<String, String>(); // phone/type -> code
    private final Map<String, List<JsonObject>> chats = new HashMap<String, List<JsonObject>>();
    private final Map<String, Set<String>> viewers = new HashMap<String, Set<String>>();
    private long chatVersion;

    Services(File dataDir) {
        this.dataDir = dataDir;
    }

    synchronized String sentCode(String phone, String type) {
        return codes.get(phone + "/" + type);
    }

    /** MicroMallService's methods: the ApiResult JSON, or null for an unknown method */
    synchronized String microMall(String method, JsonObject data, String base) throws IOException {
        String phone = str(data, "Phone");
        String code = str(data, "Code");
        String roomID = str(data, "ZBCKAutoID");
        String userNo = str(data, "UserNo");
        JsonObject room = roomID.isEmpty() ? null : find(read("rooms.json"), "ZBCKAutoID", roomID);
        switch (method) {
            case "SendPhoneCode": {
                String type = str(data, "Type");
                if (type.equals("1") && !users.contains(phone))
                    return fail("该手机号尚未注册");
                if (type.equals("0") && users.contains(phone))
                    return fail("该手机号已注册");
                String sent = String.format("%06d", random.nextInt(1000000));
                codes.put(phone + "/" + type, sent);
                // The code is only printed to the console and kept for getSentCode; no SMS is
                // sent.
                System.out.println("SMS to " + phone + " (type " + type + "): " + sent);
                return ok(null);
            }
            case "B2BAPPLogin": {
                if (!users.contains(phone) || !code.equals(codes.get(phone + "/1")))
                    return fail("验证码错误");
                JsonArray menus = read("menus.json").getAsJsonArray();
                for (JsonElement menu : menus) {
                    String icon = str(menu.getAsJsonObject(), "MenuImg");
                    menu.getAsJsonObject().addProperty("MenuImg",
                            Base64.getEncoder().encodeToString(icon.getBytes(StandardCharsets.UTF_8)));
                }
                return ok(menus);
            }
            case "ErpRegister": {
                if (users.contains(phone))
                    return fail("该手机号已注册");
                if (!code.equals(codes.get(phone + "/0")))
                    return fail("注册失败：验证码错误");
                users.add(phone);
                return ok(null);
            }
            case "GetChatRecordVideo": {
                if (room == null)
                    return fail("直播间不存在");
                long after = Long.parseLong(str(data, "Version").isEmpty() ? "0" : str(data, "Version"));
                JsonArray newer = new JsonArray();
                for (JsonObject record : chat(room))
                    if (record.get("Version").getAsLong() > after)
                        newer.add(record);
                return ok(newer);
            }
            case "AddChatRecordVideo": {
                if (room == null)
                    return fail("直播间不存在");
                addChat(room, userNo, str(data, "Content"), userNo.equals(str(room, "HostUserNo")) ? 0 : 1);
                viewers(roomID).add(userNo);
                return ok(null);
            }
            case "GetVideoData":
            case "GetVideoDataByZB": {
                if (room == null)
                    return fail("直播间不存在");
                JsonObject info = new JsonObject();
                info.addProperty("LookNum", viewers(roomID).size());
                info.add("Quantity", room.get("Quantity"));
                info.add("Amount", room.get("Amount"));
                info.add("GoodsName", room.get("GoodsName"));
                return ok(info);
            }
            case "CloseLook":
                viewers(roomID).remove(userNo);
                return ok(null);
            case "GetApkVersion": {
                JsonObject newest = null;
                for (JsonElement apk : read("apk.json").getAsJsonArray()) {
                    JsonObject o = apk.getAsJsonObject();
                    if (str(o, "AppID").equals(str(data, "AppID"))
                            && (newest == null || o.get("Version").getAsInt() > newest.get("Version").getAsInt()))
                        newest = o;
                }
                if (newest == null)
                    return fail("没有该应用的安装包");
                JsonObject version = new JsonObject();
                version.add("Version", newest.get("Version"));
                version.addProperty("Url", base + "Upload/" + str(newest, "File"));
                return ok(version);
            }
            default:
                return null;
        }
    }

    /** LicenseService's methods: the ApiResult JSON, or null for an unknown method */
    String license(String method, JsonObject data) throws IOException {
        JsonElement enterprises = read("enterprises.json");
        if (method.equals("GetEnterprises")) {
            JsonArray found = new JsonArray();
            for (JsonElement e : enterprises.getAsJsonArray()) {
                if (str(e.getAsJsonObject(), "Name").contains(str(data, "key"))) {
                    JsonObject item = new JsonObject();
                    item.add("ID", e.getAsJsonObject().get("ID"));
                    item.add("Name", e.getAsJsonObject().get("Name"));
                    found.add(item);
                }
            }
            JsonObject list = new JsonObject();
            list.addProperty("List", found.toString()); // the app parses this text a second time
            return ok(list);
        } else if (method.equals("GetEnterpriseDomain")) {
            JsonObject enterprise = find(enterprises, "ID", str(data, "ID"));
            if (enterprise == null)
                return fail("企业不存在");
            JsonObject url = new JsonObject();
            url.add("Url", enterprise.get("Url"));
            return ok(url);
        }
        return null;
    }

    private List<JsonObject> chat(JsonObject room) {
        String roomID = str(room, "ZBCKAutoID");
        if (!chats.containsKey(roomID)) {
            chats.put(roomID, new ArrayList<JsonObject>());
            if (!str(room, "Notice").isEmpty())
                addChat(room, "系统", str(room, "Notice"), 2);
        }
        return chats.get(roomID);
    }

    private void addChat(JsonObject room, String name, String content, int type) {
        List<JsonObject> chat = chat(room); // a new room's notice comes first
        JsonObject record = new JsonObject();
        record.addProperty("Version", ++chatVersion);
        record.addProperty("Name", name);
        record.addProperty("Content", URLEncoder.encode(content, StandardCharsets.UTF_8));
        record.addProperty("Type", type);
        chat.add(record);
    }

    private Set<String> viewers(String roomID) {
        if (!viewers.containsKey(roomID))
            viewers.put(roomID, new HashSet<String>());
        return viewers.get(roomID);
    }

    static String ok(JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("Result", "success");
        result.addProperty("Error", "");
        if (data != null)
            result.add("Data", data);
        return result.toString();
    }

    static String fail(String error) {
        JsonObject result = new JsonObject();
        result.addProperty("Result", "fail");
        result.addProperty("Error", error);
        return result.toString();
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private static JsonObject find(JsonElement array, String key, String value) {
        for (JsonElement e : array.getAsJsonArray())
            if (str(e.getAsJsonObject(), key).equals(value))
                return e.getAsJsonObject();
        return null;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
