/*
 * Part of the stand-in for the app's server (see StubServer): users, login tokens, SMS codes,
 * registration, passwords, profile, avatar, real-name check, certificate login and device tokens.
 */
package cn.valnetia.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Users and login tokens of the stand-in server, kept in memory, and the account endpoints.
 */
public class Accounts {
    private static final String BASE = "/api/up/userprofile";
    /** SMS purposes: 1 register, 3 reset password. */
    public static final String SMS_REGISTER = "1";
    public static final String SMS_RESET = "3";
    private static final long SMS_INTERVAL_MS = 60_000;
    private static final long CHALLENGE_TTL_MS = 5 * 60_000;

    /** A registered user. */
    public static class User {
        public final String id;
        public final String phone;
        String password;
        String name;
        String idCard;
        String email;
        String portraitUrl;
        /** 1 = real-name verified. */
        int status;
        String deviceToken;

        User(String id, String phone, String password) {
            this.id = id;
            this.phone = phone;
            this.password = password;
        }

        public String name() {
            return name;
        }

        public int status() {
            return status;
        }
    }

    private static class SmsCode {
        final String code;
        final long sentAt;

        SmsCode(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByPhone = new ConcurrentHashMap<>();
    private final Map<String, User> usersById = new ConcurrentHashMap<>();
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, SmsCode> smsCodes = new ConcurrentHashMap<>();
    /** Challenge codes handed out for certificate login, with their time. */
    private final Map<String, Long> challenges = new ConcurrentHashMap<>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    Accounts(StubServer server) {
        this.server = server;
        server.route("GET", BASE + "/login/exsitance", this::exists);
        server.route("POST", BASE + "/common/login/name", this::loginByName);
        server.route("POST", BASE + "/token/valid", this::tokenValid);
        server.route("GET", BASE + "/common/profile/info", this::profile);
        server.route("POST", BASE + "/login/sms/send", this::sendSms);
        server.route("POST", BASE + "/common/register", this::register);
        server.route("POST", BASE + "/profile/change/password", this::resetPassword);
        server.route("POST", BASE + "/profile/info/modify", this::modifyProfile);
        server.route("POST", BASE + "/protrait/upload", this::uploadAvatar);
        server.openRoute("GET", BASE + "/protrait/file/*", this::avatar);
        server.route("POST", BASE + "/realidentity/face/valid", this::realName);
        server.route("GET", BASE + "/chcode/generator", this::challenge);
        server.route("POST", BASE + "/common/login/cert", this::loginByCert);
        server.route("POST", "/api/biz/sign/biz/device/add", this::addDevice);
        server.openRoute("GET", "/user/protocol", this::protocol);
    }

    /** Adds a user (as registration does); returns it, or the existing one with that phone. */
    public User addUser(String phone, String password) {
        User[] created = new User[1];
        User user = usersByPhone.computeIfAbsent(phone, p -> created[0] = new User(String.valueOf(nextId.incrementAndGet()), p, password));
        if (created[0] != null) {
            usersById.put(user.id, user);
            server.documents().seedFor(user);
        }
        return user;
    }

    /** Marks a user real-name verified, as a passed face check does. */
    public void setVerified(String phone, String name, String idCard) {
        User user = usersByPhone.get(phone);
        user.name = name;
        user.idCard = idCard;
        user.status = 1;
    }

    public User user(String phone) {
        return usersByPhone.get(phone);
    }

    public User userById(String id) {
        return id == null ? null : usersById.get(id);
    }

    /** The last SMS code sent to phone for type ("1" register, "3" reset), or null. */
    public String lastSmsCode(String phone, String type) {
        SmsCode code = smsCodes.get(phone + "#" + type);
        return code == null ? null : code.code;
    }

    /** The device token that device/add stored for the user, or null. */
    public String deviceTokenOf(String userId) {
        User user = userById(userId);
        return user == null ? null : user.deviceToken;
    }

    /** A new login token for the user (as a login gives). */
    public String login(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return token;
    }

    /** The user the request's token belongs to, or null. */
    public User userOf(StubServer.Request request) {
        String token = request.token();
        return token == null ? null : usersByToken.get(token);
    }

    /** The user of the request's token, or of a user id in its place (the QR exchange sends the id). */
    public User userOfTokenOrId(StubServer.Request request) {
        User user = userOf(request);
        return user != null ? user : userById(request.token());
    }

    static StubServer.Reply notLoggedIn() {
        return StubServer.Reply.fail(401, "登录已失效，请重新登录");
    }

    private StubServer.Reply exists(StubServer.Request request) {
        JsonObject data = new JsonObject();
        data.addProperty("judge", usersByPhone.containsKey(String.valueOf(request.query.get("phone"))) ? 1 : 0);
        return StubServer.Reply.ok(data);
    }

    private StubServer.Reply loginByName(StubServer.Request request) {
        JsonObject body = request.json();
        String phone = StubServer.str(body, "phone");
        String password = StubServer.str(body, "password");
        User user = phone == null ? null : usersByPhone.get(phone);
        if (user == null || !user.password.equals(password)) {
            return StubServer.Reply.fail(1, "用户名或密码错误");
        }
        return loggedIn(user);
    }

    private StubServer.Reply loggedIn(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("token", login(user));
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
            return notLoggedIn();
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("phone", user.phone);
        data.addProperty("name", user.name);
        data.addProperty("idCard", user.idCard);
        data.addProperty("email", user.email);
        data.addProperty("portraitUrl", user.portraitUrl);
        data.addProperty("status", user.status);
        return StubServer.Reply.ok(data);
    }

    /** The SMS gateway: a code per phone and purpose, written to the log. */
    private StubServer.Reply sendSms(StubServer.Request request) {
        JsonObject body = request.json();
        String phone = StubServer.str(body, "phone");
        String type = StubServer.str(body, "type");
        JsonObject data = new JsonObject();
        if (phone == null || !phone.matches("1\\d{10}") || type == null) {
            data.addProperty("resultcode", 195);
            return StubServer.Reply.ok(data);
        }
        String key = phone + "#" + type;
        SmsCode last = smsCodes.get(key);
        long now = System.currentTimeMillis();
        if (last != null && now - last.sentAt < SMS_INTERVAL_MS) {
            data.addProperty("resultcode", 192);
            return StubServer.Reply.ok(data);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(key, new SmsCode(code, now));
        System.out.println("[SMS] to " + phone + " (type " + type + "): your code is " + code);
        data.addProperty("resultcode", 100);
        return StubServer.Reply.ok(data);
    }

    /** Consumes the code if it is the one sent to phone for type. */
    private boolean takeSmsCode(String phone, String type, String code) {
        SmsCode sent = smsCodes.get(phone + "#" + type);
        if (sent == null || code == null || !sent.code.equals(code.trim())) {
            return false;
        }
        smsCodes.remove(phone + "#" + type);
        return true;
    }

    private StubServer.Reply register(StubServer.Request request) {
        JsonObject body = request.json();
        String phone = StubServer.str(body, "phone");
        String password = StubServer.str(body, "password");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return StubServer.Reply.fail(1, "手机号格式不正确");
        }
        if (usersByPhone.containsKey(phone)) {
            return StubServer.Reply.fail(1, "该手机号已注册");
        }
        if (password == null || password.isEmpty()) {
            return StubServer.Reply.fail(1, "密码不能为空");
        }
        if (!takeSmsCode(phone, SMS_REGISTER, StubServer.str(body, "captcha"))) {
            return StubServer.Reply.fail(1, "验证码错误");
        }
        User user = addUser(phone, password);
        JsonObject data = new JsonObject();
        data.addProperty("customerId", user.id);
        return StubServer.Reply.ok(data);
    }

    private StubServer.Reply resetPassword(StubServer.Request request) {
        JsonObject body = request.json();
        String phone = StubServer.str(body, "phoneNumber");
        String password = StubServer.str(body, "password");
        User user = phone == null ? null : usersByPhone.get(phone);
        if (user == null) {
            return StubServer.Reply.fail(1, "用户不存在");
        }
        if (password == null || password.isEmpty()) {
            return StubServer.Reply.fail(1, "密码不能为空");
        }
        JsonObject data = new JsonObject();
        if (!takeSmsCode(phone, SMS_RESET, StubServer.str(body, "captcha"))) {
            data.addProperty("resultcode", 132);
            return StubServer.Reply.ok(data);
        }
        user.password = password;
        data.addProperty("resultcode", 100);
        return StubServer.Reply.ok(data);
    }

    private StubServer.Reply modifyProfile(StubServer.Request request) {
        User user = userOf(request);
        if (user == null) {
            return notLoggedIn();
        }
        String email = StubServer.str(request.json(), "email");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return StubServer.Reply.fail(1, "邮箱格式不正确");
            }
            user.email = email;
        }
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply uploadAvatar(StubServer.Request request) throws Exception {
        User user = userOf(request);
        if (user == null) {
            return notLoggedIn();
        }
        byte[] image = decodeImage(StubServer.str(request.json(), "base64"));
        if (image == null) {
            return StubServer.Reply.fail(1, "图片格式不正确");
        }
        File dir = new File(server.dataDir(), "avatars");
        dir.mkdirs();
        Files.write(new File(dir, user.id + ".img").toPath(), image);
        avatars.put(user.id, image);
        user.portraitUrl = request.origin() + BASE + "/protrait/file/" + user.id + "?token=" + System.currentTimeMillis();
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply avatar(StubServer.Request request) {
        byte[] image = avatars.get(request.tail());
        if (image == null) {
            return StubServer.Reply.status(404, "no avatar");
        }
        boolean png = image.length > 4 && image[0] == (byte) 0x89 && image[1] == 'P';
        return StubServer.Reply.bytes(png ? "image/png" : "image/jpeg", image);
    }

    /** Real-name check: name present, GB 11643 ID number, and a face image that decodes. */
    private StubServer.Reply realName(StubServer.Request request) {
        User user = userOf(request);
        if (user == null) {
            return notLoggedIn();
        }
        JsonObject body = request.json();
        String name = StubServer.str(body, "name");
        String idCard = StubServer.str(body, "idCard");
        String reason = null;
        if (name == null || name.trim().isEmpty()) {
            reason = "姓名不能为空";
        } else if (!validIdNumber(idCard)) {
            reason = "身份证号码不正确";
        } else if (decodeImage(StubServer.str(body, "base64Img")) == null) {
            reason = "人脸图像无法识别";
        }
        JsonObject data = new JsonObject();
        data.addProperty("valid", reason == null);
        data.addProperty("reason", reason);
        if (reason == null) {
            user.name = name.trim();
            user.idCard = idCard.toUpperCase();
            user.status = 1;
        }
        return StubServer.Reply.ok(data);
    }

    /** 18-digit ID number with its GB 11643 check character. */
    static boolean validIdNumber(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /** The bytes of a base64 PNG or JPEG image that decodes, else null. */
    static byte[] decodeImage(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64.replaceFirst("^data:[^,]*,", ""));
            boolean png = bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            boolean jpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
            return (png || jpeg) && ImageIO.read(new ByteArrayInputStream(bytes)) != null ? bytes : null;
        } catch (Exception e) {
            return null;
        }
    }

    private StubServer.Reply challenge(StubServer.Request request) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder code = new StringBuilder();
        for (byte b : bytes) {
            code.append(String.format("%02x", b & 0xff));
        }
        challenges.put(code.toString(), System.currentTimeMillis());
        return StubServer.Reply.ok(new JsonPrimitive(code.toString()));
    }

    /** Certificate login: a challenge this server issued, signed by a certificate its CA issued. */
    private StubServer.Reply loginByCert(StubServer.Request request) {
        JsonObject body = request.json();
        String challenge = StubServer.str(body, "challengeCode");
        Long issued = challenge == null ? null : challenges.remove(challenge);
        if (issued == null || System.currentTimeMillis() - issued > CHALLENGE_TTL_MS) {
            return StubServer.Reply.fail(1, "挑战码无效或已过期");
        }
        CertificateAuthority.Issued cert = server.ca().issuedValid(StubServer.str(body, "base64Cert"));
        if (cert == null) {
            return StubServer.Reply.fail(1, "证书无效");
        }
        if (!CertificateAuthority.verifyP1(cert.sign, challenge.getBytes(StandardCharsets.UTF_8), StubServer.str(body, "signature"))) {
            return StubServer.Reply.fail(1, "签名验证失败");
        }
        User user = userById(cert.userId);
        return user == null ? StubServer.Reply.fail(1, "用户不存在") : loggedIn(user);
    }

    private StubServer.Reply addDevice(StubServer.Request request) {
        User user = userOf(request);
        if (user == null) {
            return notLoggedIn();
        }
        String deviceToken = StubServer.str(request.json(), "deviceToken");
        if (deviceToken == null || deviceToken.isEmpty()) {
            return StubServer.Reply.fail(1, "deviceToken 不能为空");
        }
        user.deviceToken = deviceToken;
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply protocol(StubServer.Request request) throws Exception {
        return StubServer.Reply.bytes("text/html; charset=utf-8",
                Files.readAllBytes(new File(server.seedDir(), "protocol.html").toPath()));
    }
}
