/*
 * Part of the stand-in for the app's server (see StubServer): the callback endpoints that "pki" QR codes
 * name (QR login with a challenge, PKCS#1/PKCS#7 signatures) and the certificate displacement of
 * "exchange" QR codes (pending id/key pairs from displacements.json or addDisplacement).
 */
package cn.valnetia.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;

import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;

/** QR login and signature callbacks, and certificate displacement. */
public class Pki {
    static final String LOGIN = "/pki/callback/login";
    static final String SIGNATURE = "/pki/callback/signature";

    private static class Displacement {
        final String key;
        final String subject;
        final String type;

        Displacement(String key, String subject, String type) {
            this.key = key;
            this.subject = subject;
            this.type = type;
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Displacement> displacements = new ConcurrentHashMap<>();
    /** Login challenges handed out for QR codes: challenge -> user id that logged in ("" while open). */
    private final Map<String, String> loginChallenges = new ConcurrentHashMap<>();
    /** Signature requests that arrived: request id -> whether the signature verified. */
    private final Map<String, Boolean> signatures = new ConcurrentHashMap<>();

    Pki(StubServer server) throws Exception {
        this.server = server;
        File seed = new File(server.seedDir(), "displacements.json");
        for (JsonElement element : JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject displacement = element.getAsJsonObject();
            addDisplacement(displacement.get("id").getAsString(), displacement.get("key").getAsString(), displacement.get("subject").getAsString(),
                    displacement.get("certificateType").getAsString());
        }
        server.route("POST", "/api/biz/sign/biz/cert/issue", this::displace);
        server.route("GET", LOGIN, this::login);
        server.route("POST", SIGNATURE, this::signature);
    }

    /** Tells the server of a pending displacement: a certificate on subject for whoever brings id and key. */
    public void addDisplacement(String id, String key, String subject, String certificateType) {
        displacements.put(id, new Displacement(key, subject, certificateType));
    }

    /** A new challenge for a QR login code. */
    public String issueLoginChallenge() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        loginChallenges.put(challenge, "");
        return challenge;
    }

    /** The user id that logged in with the challenge, or null while none has. */
    public String loginUserOf(String challenge) {
        String userId = loginChallenges.get(challenge);
        return userId == null || userId.isEmpty() ? null : userId;
    }

    /** Whether the signature sent for request id verified; null if none arrived. */
    public Boolean signatureVerified(String requestId) {
        return signatures.get(requestId);
    }

    public String loginCallbackUrl() {
        return server.baseUrl() + LOGIN;
    }

    public String signatureCallbackUrl() {
        return server.baseUrl() + SIGNATURE;
    }

    private StubServer.Reply displace(StubServer.Request request) throws Exception {
        Accounts.User user = server.accounts().userOfTokenOrId(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        String id = StubServer.str(body, "id");
        Displacement displacement = id == null ? null : displacements.get(id);
        if (displacement == null || !displacement.key.equals(StubServer.str(body, "key"))) {
            return StubServer.Reply.fail(1, "置换码无效");
        }
        if (!displacements.remove(id, displacement)) {
            return StubServer.Reply.fail(1, "置换码已使用");
        }
        try {
            CertificateAuthority.Entry entry = server.ca().displacementEntry(user.id, displacement.type, displacement.subject);
            return StubServer.Reply.ok(CertificateAuthority.issueReply(server.ca().issue(entry, StubServer.str(body, "pkcs10"))));
        } catch (IllegalArgumentException e) {
            displacements.put(id, displacement);
            return StubServer.Reply.fail(1, e.getMessage());
        }
    }

    private StubServer.Reply login(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        String challenge = request.query.get("chcode");
        if (challenge == null || !loginChallenges.replace(challenge, "", user.id)) {
            return StubServer.Reply.fail(1, "二维码无效或已使用");
        }
        return StubServer.Reply.ok(null);
    }

    /** Verifies a PKCS#1 or PKCS#7 signature of originalData against the certificate sent with it. */
    private StubServer.Reply signature(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        String id = StubServer.str(body, "id");
        String signed = StubServer.str(body, "signatureData");
        String original = StubServer.str(body, "originalData");
        CertificateAuthority.Issued cert = server.ca().issuedValid(StubServer.str(body, "cert"));
        if (id == null || signed == null || original == null) {
            return StubServer.Reply.fail(1, "参数不完整");
        }
        boolean ok = false;
        if (cert != null && cert.userId.equals(user.id)) {
            List<byte[]> contents = new ArrayList<>();
            if (!"BASE64".equals(StubServer.str(body, "dataType"))) {
                contents.add(original.getBytes(StandardCharsets.UTF_8));
            }
            byte[] decoded = base64(original);
            if (decoded != null) {
                contents.add(decoded);
            }
            if ("PKCS7".equals(StubServer.str(body, "pkiType"))) {
                ok = verifyP7(cert.sign, signed, contents);
            } else {
                for (byte[] content : contents) {
                    ok |= CertificateAuthority.verifyP1(cert.sign, content, signed);
                }
                ok |= decoded != null && decoded.length == 32 && CertificateAuthority.verifyDigest(cert.sign, decoded, signed);
            }
        }
        signatures.put(id, ok);
        return ok ? StubServer.Reply.ok(null) : StubServer.Reply.fail(1, "签名验证失败");
    }

    private static byte[] base64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Attached PKCS#7: verifies, signed by cert, and its content is one of the expected ones. */
    private static boolean verifyP7(X509CertificateHolder cert, String signed, List<byte[]> contents) {
        try {
            PKCS7Signature p7 = new PKCS7Signature();
            if (!p7.verify(signed, false)) {
                return false;
            }
            CMSSignedData data = new CMSSignedData(Base64.getMimeDecoder().decode(signed));
            for (SignerInformation signer : data.getSignerInfos().getSigners()) {
                for (Object match : data.getCertificates().getMatches(signer.getSID())) {
                    if (!Arrays.equals(((X509CertificateHolder) match).getEncoded(), cert.getEncoded())) {
                        return false;
                    }
                }
            }
            for (byte[] content : contents) {
                if (Arrays.equals(content, p7.getPrimaryContent())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
