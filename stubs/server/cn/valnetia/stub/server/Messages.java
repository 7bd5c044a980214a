/*
 * Part of the stand-in for the app's server (see StubServer): announcements, the app version check
 * and the APK download, from the seed folder (messages.json, version.json, app/).
 */
package cn.valnetia.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Messages and app upgrades. */
public class Messages {
    private final StubServer server;
    /** Newest first. */
    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final JsonObject version;
    private final File apk;
    private final String apkMd5;
    private String upgradeStrategy;

    Messages(StubServer server) throws Exception {
        this.server = server;
        for (JsonElement element : read("messages.json").getAsJsonArray()) {
            JsonObject message = element.getAsJsonObject();
            message.addProperty("id", String.valueOf(nextId.getAndIncrement()));
            messages.add(message);
        }
        messages.sort((a, b) -> b.get("updateTime").getAsString().compareTo(a.get("updateTime").getAsString()));
        version = read("version.json").getAsJsonObject();
        upgradeStrategy = version.get("upgradeStrategy").getAsString();
        apk = new File(server.seedDir(), version.get("apk").getAsString());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))) {
            md5.append(String.format("%02x", b & 0xff));
        }
        apkMd5 = md5.toString();
        server.route("POST", "/api/biz/ca/mkt/message/get-message-effective-page", this::page);
        server.route("POST", "/api/biz/ca/support/manager/versioncontrol/verify", this::checkVersion);
        server.openRoute("GET", "/download/app/*", this::download);
    }

    private JsonElement read(String name) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(server.seedDir(), name).toPath()), StandardCharsets.UTF_8));
    }

    /** Publishes a message now (it lists first). */
    public void addMessage(String content) {
        JsonObject message = new JsonObject();
        message.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        message.addProperty("content", content);
        message.addProperty("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        messages.add(0, message);
    }

    /** Withdraws every message. */
    public void clearMessages() {
        messages.clear();
    }

    /** FORCED, UNFORCED (the newest version's setting from version.json) or NONE. */
    public void setUpgradeStrategy(String strategy) {
        upgradeStrategy = strategy;
    }

    /** MD5 (lower-case hex) of the newest version's APK. */
    public String apkMd5() {
        return apkMd5;
    }

    private StubServer.Reply page(StubServer.Request request) {
        if (server.accounts().userOf(request) == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        JsonArray list = new JsonArray();
        for (JsonObject message : StubServer.page(new ArrayList<>(messages), StubServer.num(body, "currentPage", 1), StubServer.num(body, "pageSize", 10))) {
            list.add(message);
        }
        JsonObject data = new JsonObject();
        data.add("data", list);
        data.addProperty("total", messages.size());
        return StubServer.Reply.ok(data);
    }

    /** Newer version than the client's (dotted numbers compared part by part) for its project and system. */
    private StubServer.Reply checkVersion(StubServer.Request request) {
        JsonObject body = request.json();
        JsonObject data = new JsonObject();
        data.addProperty("versionType", version.get("versionType").getAsString());
        boolean ours = version.get("projectId").getAsString().equals(StubServer.str(body, "projectId"))
                && version.get("supportSystem").getAsString().equalsIgnoreCase(String.valueOf(StubServer.str(body, "supportSystem")));
        String client = StubServer.str(body, "version");
        if (!ours || client == null) {
            return StubServer.Reply.fail(1, "未知的项目或版本");
        }
        if (compare(version.get("version").getAsString(), client) <= 0 || "NONE".equals(upgradeStrategy)) {
            data.addProperty("upgradeStrategy", "NONE");
            return StubServer.Reply.ok(data);
        }
        data.addProperty("upgradeStrategy", upgradeStrategy);
        data.addProperty("version", version.get("version").getAsString());
        JsonObject pack = new JsonObject();
        pack.addProperty("downloadUrl", request.origin() + "/download/" + version.get("apk").getAsString());
        pack.addProperty("packMd5", apkMd5);
        pack.addProperty("describe", version.get("describe").getAsString());
        data.add("installPackInfo", pack);
        return StubServer.Reply.ok(data);
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private StubServer.Reply download(StubServer.Request request) throws Exception {
        if (!apk.getName().equals(request.tail())) {
            return StubServer.Reply.status(404, "no such file");
        }
        return StubServer.Reply.bytes("application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }
}
