package cn.valnetia.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Users and login tokens of the stand-in server, kept in memory, and the account endpoints.
 */
public class Accounts {
    private static final String BASE = "/api/up/userprofile";

    /** A registered user. */
    public static class User {
        public final String id;
        public final String phone;
        String password;

        User(String id, String phone, String password) {
            this.id = id;
            this.phone = phone;
            this.password = password;
        }
    }

    private final Map<String, User> usersByPhone = new ConcurrentHashMap<>();
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    Accounts(StubServer server) {
        server.route("GET", BASE + "/login/exsitance", this::exists);
        server.route("POST", BASE + "/common/login/name", this::loginByName);
        server.route("POST", BASE + "/token/valid", this::tokenValid);
        server.route("GET", BASE + "/common/profile/info", this::profile);
    }

    /** Adds a user (as registration does); returns it, or the existing one with that phone. */
    public User addUser(String phone, String password) {
        return usersByPhone.computeIfAbsent(phone,
                p -> new User(String.valueOf(nextId.incrementAndGet()), p, password));
    }

    /** The user the request's token belongs to, or null. */
    public User userOf(StubServer.Request request) {
        String token = request.token();
        return token == null ? null : usersByToken.get(token);
    }

    private StubServer.Reply exists(StubServer.Request request) {
        JsonObject data = new JsonObject();
        data.addProperty("judge", usersByPhone.containsKey(String.valueOf(request.query.get("phone"))) ? 1 : 0);
        return StubServer.Reply.ok(data);
    }

    private StubServer.Reply loginByName(StubServer.Request request) {
        JsonObject body = request.json();
        String phone = body.has("phone") ? body.get("phone").getAsString() : null;
        String password = body.has("password") ? body.get("password").getAsString() : null;
        User user = phone == null ? null : usersByPhone.get(phone);
        if (user == null || !user.password.equals(password)) {
            return StubServer.Reply.fail(1, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("userId", user.id);
        return StubServer.Reply.ok(data);
    }

    private StubServer.Reply tokenValid(StubServer.Request request) {
        JsonObject data = new JsonObject();
        data.add("validity", new JsonPrimitive(userOf(request) != null));
        return StubServer.Reply.ok(data);
    }

    private StubServer.Reply profile(StubServer.Request request) {
        User user = userOf(request);
        if (user == null) {
            return StubServer.Reply.fail(401, "登录已失效，请重新登录");
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("phone", user.phone);
        data.addProperty("status", 0);
        return StubServer.Reply.ok(data);
    }
}
