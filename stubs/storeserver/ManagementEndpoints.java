// Stand-in for the applet store API server's management endpoints (part of AppletStoreServer):
// applet search, QR codes, bound and managed applets, favorites, APM reports, net disk uploads,
// feedback and short links, answered from the request and the store's data folder.
package storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Data folder entries beside those of AppletStoreServer:
 * <pre>
 * applets/&lt;appId&gt;/applet.json  also name, description, logo, appClass, displayStatus,
 *                              isForbidden, groupId and "versions" ([{version, sequence}])
 * favorites/&lt;userId&gt;.json      a user's favorites, [{appId, createTime}], newest last
 * report-config.json           the APM report settings (ReportConfig); defaults without it
 * reports/&lt;n&gt;.json             each APM batch received, as sent
 * netdisk/legacy-only          with this file, only the old upload endpoint exists
 * netdisk/files/&lt;id&gt;           each uploaded file, its slices joined
 * feedback/&lt;n&gt;.json            each feedback received
 * shortlinks/&lt;code&gt;            the long URL of a short link
 * </pre>
 */
final class ManagementEndpoints {

    private static final Object LOCK = new Object();
    private final File dataDir;
    private final Gson gson = new Gson();

    ManagementEndpoints(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Answers the request if its path is one of these endpoints. */
    boolean handle(HttpExchange exchange, String path) throws IOException {
        synchronized (LOCK) {
            if (path.endsWith("/runtime/search/app")) {
                search(exchange);
            } else if (path.endsWith("/runtime/qrcode/app")) {
                parseQrCode(exchange);
            } else if (path.endsWith("/runtime/sdk/mini-apps/list")) {
                boundApplets(exchange);
            } else if (path.endsWith("/runtime/manage/app-list")) {
                managedApplets(exchange);
            } else if (path.endsWith("/runtime/manage/ver-list")) {
                versions(exchange);
            } else if (path.endsWith("/runtime/favorite/state")) {
                favoriteState(exchange);
            } else if (path.endsWith("/runtime/favorite/add") || path.endsWith("/runtime/favorite/del")) {
                changeFavorite(exchange, path.endsWith("/add"));
            } else if (path.endsWith("/runtime/favorite/list")) {
                favoriteList(exchange);
            } else if (path.endsWith("/runtime/data-report/config")) {
                sendData(exchange, reportConfig());
            } else if (path.endsWith("/runtime/data-report/apm/private")) {
                report(exchange);
            } else if (path.endsWith("/runtime/app/file/upload")) {
                uploadSlice(exchange);
            } else if (path.endsWith("/netDiskProxy/needCheckAuth/self")) {
                uploadOld(exchange);
            } else if (path.endsWith("/mop-feedback-svr/data")) {
                Files.write(next("feedback").toPath(), readBody(exchange));
                sendData(exchange, new JsonObject());
            } else if (path.endsWith("/open-api/app/short-chain/generate")) {
                shortLink(exchange);
            } else {
                return false;
            }
            return true;
        }
    }

    private void search(HttpExchange exchange) throws IOException {
        String text = query(exchange).getOrDefault("searchText", "").toLowerCase();
        JsonArray list = new JsonArray();
        for (JsonObject app : applets()) {
            if (string(app, "name").toLowerCase().contains(text) || string(app, "description").toLowerCase().contains(text)) {
                list.add(pick(app, "appId", "name", "logo", "description"));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.add("list", list);
        sendData(exchange, data);
    }

    /** A QR code is a URL naming the applet in its query: ...?appId=...&amp;path=...&amp;type=... */
    private void parseQrCode(HttpExchange exchange) throws IOException {
        String qrcode = query(exchange).getOrDefault("qrcode", "");
        Map<String, String> code = parseQuery(qrcode.contains("?") ? qrcode.substring(qrcode.indexOf('?') + 1) : "");
        JsonObject app = applet(code.getOrDefault("appId", ""));
        if (app == null) {
            sendError(exchange, 404, "FS_APP_NOT_FOUND", "no applet for qrcode " + qrcode);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("appId", string(app, "appId"));
        data.addProperty("codeId", app.has("codeId") ? string(app, "codeId") : string(app, "appId"));
        data.addProperty("type", code.getOrDefault("type", "release"));
        data.addProperty("path", code.getOrDefault("path", ""));
        sendData(exchange, data);
    }

    private void boundApplets(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        boolean withForbidden = Boolean.parseBoolean(query.get("isForbiddden"));
        JsonArray items = new JsonArray();
        for (JsonObject app : applets()) {
            boolean forbidden = app.has("isForbidden") && app.get("isForbidden").getAsBoolean();
            int status = app.has("displayStatus") ? app.get("displayStatus").getAsInt() : 0;
            if (query.getOrDefault("appClass", "").equals(string(app, "appClass"))
                    && String.valueOf(status).equals(query.get("appStatus")) && (withForbidden || !forbidden)) {
                JsonObject item = pick(app, "name", "appClass", "logo");
                item.addProperty("miniAppId", string(app, "appId"));
                item.addProperty("displayStatus", status);
                item.addProperty("desc", string(app, "description"));
                item.addProperty("detailDesc", string(app, "description"));
                item.addProperty("isForbidden", forbidden);
                items.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("items", page(items, query));
        data.addProperty("total", items.size());
        sendData(exchange, data);
    }

    /** The applets of the asked applet's group (groupId). */
    private void managedApplets(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject asked = applet(string(request, "appId"));
        if (asked == null) {
            sendError(exchange, 404, "FS_APP_NOT_FOUND", "applet not found");
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonObject app : applets()) {
            if (string(app, "groupId").equals(string(asked, "groupId"))) {
                list.add(pick(app, "appId", "name", "logo", "version"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", list.size());
        sendData(exchange, data);
    }

    private void versions(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject app = applet(string(request, "appId"));
        if (app == null) {
            sendError(exchange, 404, "FS_APP_NOT_FOUND", "applet not found");
            return;
        }
        JsonArray list = app.has("versions") ? app.getAsJsonArray("versions") : new JsonArray();
        if (list.size() == 0) {
            list.add(pick(app, "version", "sequence"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("appId", string(app, "appId"));
        data.add("list", list);
        sendData(exchange, data);
    }

    private void favoriteState(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String user = user(query.get("currentUserId"), query.get("encryptedUserId"));
        if (user == null) {
            sendError(exchange, 400, "FS_INVALID_USER", "no user");
            return;
        }
        boolean favorite = false;
        for (JsonElement element : favorites(user)) {
            favorite |= string(element.getAsJsonObject(), "appId").equals(query.get("appId"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("isFavorite", favorite);
        sendData(exchange, data);
    }

    private void changeFavorite(HttpExchange exchange, boolean add) throws IOException {
        JsonObject request = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        String user = user(string(request, "currentUserId"), string(request, "encryptedUserId"));
        String appId = string(request, "appId");
        if (user == null || applet(appId) == null) {
            sendError(exchange, 400, "FS_INVALID_PARAM", "unknown user or applet");
            return;
        }
        JsonArray favorites = new JsonArray();
        for (JsonElement element : favorites(user)) {
            if (!string(element.getAsJsonObject(), "appId").equals(appId)) {
                favorites.add(element);
            }
        }
        if (add) {
            JsonObject favorite = new JsonObject();
            favorite.addProperty("appId", appId);
            favorite.addProperty("createTime", System.currentTimeMillis());
            favorites.add(favorite);
        }
        File file = new File(dataDir, "favorites/" + user + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), gson.toJson(favorites).getBytes(StandardCharsets.UTF_8));
        sendData(exchange, new JsonObject());
    }

    /** The user's favorites, newest first, a page of them (pageNo from 1). */
    private void favoriteList(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String user = user(query.get("currentUserId"), query.get("encryptedUserId"));
        if (user == null) {
            sendError(exchange, 400, "FS_INVALID_USER", "no user");
            return;
        }
        JsonArray list = new JsonArray();
        JsonArray favorites = favorites(user);
        for (int i = favorites.size() - 1; i >= 0; i--) {
            JsonObject favorite = favorites.get(i).getAsJsonObject();
            JsonObject app = applet(string(favorite, "appId"));
            JsonObject item = app == null ? new JsonObject() : pick(app, "name", "logo");
            item.addProperty("appId", string(favorite, "appId"));
            item.addProperty("currentUserId", user);
            item.add("createTime", favorite.get("createTime"));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.add("list", page(list, query));
        sendData(exchange, data);
    }

    private JsonObject reportConfig() throws IOException {
        File file = new File(dataDir, "report-config.json");
        if (file.isFile()) {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject config = new JsonObject();
        config.addProperty("reportable", true);
        config.addProperty("reportCountThreshold", 100);
        config.addProperty("reportInterval", 43200);
        config.addProperty("reportMsgSizeThreshold", 10);
        JsonArray types = new JsonArray();
        types.add("applet_start");
        config.add("reportMsgTypes", types);
        return config;
    }

    /** Keeps the batch (gzip bodies unpacked) and answers the current settings. */
    private void report(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!request.has("data") || !request.has("sign")) {
            sendError(exchange, 400, "FS_INVALID_PARAM", "no data or sign");
            return;
        }
        Files.write(next("reports").toPath(), body);
        sendData(exchange, reportConfig());
    }

    /** Keeps slice index of fileCount; joins them once all are there. */
    private void uploadSlice(HttpExchange exchange) throws IOException {
        if (new File(dataDir, "netdisk/legacy-only").exists()) {
            sendError(exchange, 404, "FS_NOT_FOUND", "no such endpoint");
            return;
        }
        Map<String, String> query = query(exchange);
        String originId = query.getOrDefault("originId", "");
        int count = Integer.parseInt(query.get("fileCount"));
        int index = Integer.parseInt(query.get("index"));
        if (originId.isEmpty() || originId.contains("..") || originId.contains("/") || index < 1 || index > count) {
            sendError(exchange, 400, "FS_INVALID_PARAM", "bad slice");
            return;
        }
        File slices = new File(dataDir, "netdisk/slices/" + originId);
        slices.mkdirs();
        Files.write(new File(slices, String.valueOf(index)).toPath(), filePart(exchange, "file"));
        JsonObject data = new JsonObject();
        data.addProperty("originId", originId);
        data.addProperty("path", "");
        if (index == count) {
            String id = newId();
            try (OutputStream out = Files.newOutputStream(netDiskFile(id).toPath())) {
                for (int i = 1; i <= count; i++) {
                    File slice = new File(slices, String.valueOf(i));
                    if (!slice.isFile()) {
                        sendError(exchange, 400, "FS_INVALID_PARAM", "slice " + i + " missing");
                        return;
                    }
                    out.write(Files.readAllBytes(slice.toPath()));
                }
            }
            data.addProperty("path", "/api/v1/mop/netdisk/download/" + id);
        }
        sendData(exchange, data);
    }

    private void uploadOld(HttpExchange exchange) throws IOException {
        String id = newId();
        Files.write(netDiskFile(id).toPath(), filePart(exchange, "uploadFile"));
        JsonObject data = new JsonObject();
        data.addProperty("netdiskID", id);
        data.addProperty("resourceID", id);
        sendData(exchange, data);
    }

    private void shortLink(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        String longUrl = string(request, "lUrl");
        if (longUrl.isEmpty()) {
            sendError(exchange, 400, "FS_INVALID_PARAM", "no lUrl");
            return;
        }
        String code = Integer.toHexString(longUrl.hashCode());
        File file = new File(dataDir, "shortlinks/" + code);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), longUrl.getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("sUrl", "/s/" + code);
        sendData(exchange, data);
    }

    // ---- helpers ----

    private String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private File netDiskFile(String id) {
        File file = new File(dataDir, "netdisk/files/" + id);
        file.getParentFile().mkdirs();
        return file;
    }

    /** The bytes of the named part of a multipart/form-data body. */
    private byte[] filePart(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBody(exchange);
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = new String(boundary, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("name=\"" + name + "\"");
        if (start < 0) {
            throw new IllegalArgumentException("no part " + name);
        }
        int from = text.indexOf("\r\n\r\n", start) + 4;
        int to = text.indexOf("\r\n" + delimiter, from);
        return Arrays.copyOfRange(body, from, to);
    }

    private File next(String dir) {
        File folder = new File(dataDir, dir);
        folder.mkdirs();
        String[] names = folder.list();
        return new File(folder, (names == null ? 0 : names.length) + 1 + ".json");
    }

    /** The user a request names: the plain id, else the encrypted one; null without either. */
    private static String user(String plain, String encrypted) {
        String user = plain != null && !plain.isEmpty() ? plain : encrypted;
        return user == null || user.isEmpty() || user.contains("/") || user.contains("..") ? null : user;
    }

    private JsonArray favorites(String user) throws IOException {
        File file = new File(dataDir, "favorites/" + user + ".json");
        return file.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
    }

    private static JsonArray page(JsonArray all, Map<String, String> query) {
        int pageNo = Math.max(1, Integer.parseInt(query.getOrDefault("pageNo", "1")));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        JsonArray page = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(all.size(), pageNo * pageSize); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    private JsonObject[] applets() throws IOException {
        File[] dirs = new File(dataDir, "applets").listFiles(File::isDirectory);
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (File dir : dirs == null ? new File[0] : dirs) {
            JsonObject app = applet(dir.getName());
            if (app != null) {
                list.add(app);
            }
        }
        list.sort(java.util.Comparator.comparing(app -> string(app, "appId")));
        return list.toArray(new JsonObject[0]);
    }

    private JsonObject applet(String appId) throws IOException {
        File record = new File(dataDir, "applets/" + appId + "/applet.json");
        if (appId.isEmpty() || appId.contains("..") || appId.contains("/") || !record.isFile()) {
            return null;
        }
        JsonObject app = JsonParser.parseString(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        app.addProperty("appId", appId);
        return app;
    }

    private static JsonObject pick(JsonObject from, String... names) {
        JsonObject to = new JsonObject();
        for (String name : names) {
            to.add(name, from.has(name) ? from.get(name) : new com.google.gson.JsonPrimitive(""));
        }
        return to;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parseQuery(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null || rawQuery.isEmpty() ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private void sendData(HttpExchange exchange, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.addProperty("errcode", "OK");
        body.addProperty("errMsg", "");
        send(exchange, 200, body);
    }

    private void sendError(HttpExchange exchange, int status, String errcode, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("errcode", errcode);
        body.addProperty("errMsg", message);
        body.addProperty("error", message);
        send(exchange, status, body);
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
