/*
 * Part of the stand-in for the app's server (see StubServer): each user's documents to sign (seeded from
 * documents.json for every new user, PDFs written here), the PDF download, the hash to sign, the PKCS#1
 * signature append and the verification list.
 */
package cn.valnetia.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.spongycastle.crypto.digests.SM3Digest;

/** Documents and their signatures. */
public class Documents {
    private static final String SIGN = "/api/up/sign/biz/pdf";

    static class Document {
        final String fileId;
        final String userId;
        final String fileName;
        final String sender;
        final String date;
        final int pages;
        final List<Signature> signatures = new CopyOnWriteArrayList<>();

        Document(String fileId, String userId, String fileName, String sender, String date, int pages) {
            this.fileId = fileId;
            this.userId = userId;
            this.fileName = fileName;
            this.sender = sender;
            this.date = date;
            this.pages = pages;
        }
    }

    /** A recorded PKCS#1 signature over a handed-out hash. */
    static class Signature {
        final CertificateAuthority.Issued cert;
        final byte[] hash;
        final String p1;
        final String signDate;
        final String reason;

        Signature(CertificateAuthority.Issued cert, byte[] hash, String p1, String reason) {
            this.cert = cert;
            this.hash = hash;
            this.p1 = p1;
            this.signDate = CertificateAuthority.now();
            this.reason = reason;
        }
    }

    /** A hash handed out by sh/gen, waiting for its signature. */
    private static class Pending {
        final String fileId;
        final String userId;
        final String fingerprint;
        final byte[] hash;

        Pending(String fileId, String userId, String fingerprint, byte[] hash) {
            this.fileId = fileId;
            this.userId = userId;
            this.fingerprint = fingerprint;
            this.hash = hash;
        }
    }

    private final StubServer server;
    private final JsonArray seed;
    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() % 1_000_000 * 100);

    Documents(StubServer server) throws Exception {
        this.server = server;
        seed = JsonParser.parseString(new String(Files.readAllBytes(new File(server.seedDir(), "documents.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
        server.route("POST", "/api/biz/sign/biz/waiting/file/page", r -> list(r, false));
        server.route("POST", "/api/biz/sign/biz/already/file/page", r -> list(r, true));
        server.openRoute("GET", "/api/biz/sign/biz/file/preview", this::preview);
        server.route("POST", SIGN + "/sh/gen", this::generateHash);
        server.route("POST", SIGN + "/p1/append", this::append);
        server.route("GET", SIGN + "/verify", this::verify);
    }

    /** Gives a new user the seed documents. */
    void seedFor(Accounts.User user) {
        for (JsonElement element : seed) {
            JsonObject document = element.getAsJsonObject();
            addDocument(user.id, document.get("fileName").getAsString(), document.get("sender").getAsString(),
                    document.get("date").getAsString(), document.get("pages").getAsInt());
        }
    }

    /** Sends a user a new document of the given pages; returns its fileId. */
    public String addDocument(String userId, String fileName, String sender, String date, int pages) {
        Document doc = new Document(String.valueOf(nextId.incrementAndGet()), userId, fileName, sender,
                date == null ? CertificateAuthority.now() : date, pages);
        try {
            File dir = new File(server.dataDir(), "documents");
            dir.mkdirs();
            Files.write(file(doc).toPath(), pdf(doc.fileId, pages));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        documents.put(doc.fileId, doc);
        return doc.fileId;
    }

    /** A user's fileIds, unsigned or signed, newest first. */
    public List<String> fileIds(String userId, boolean signed) {
        List<String> ids = new ArrayList<>();
        for (Document doc : sorted(userId, signed)) {
            ids.add(doc.fileId);
        }
        return ids;
    }

    /** How many signatures were recorded on a document. */
    public int signatureCount(String fileId) {
        Document doc = documents.get(fileId);
        return doc == null ? 0 : doc.signatures.size();
    }

    private File file(Document doc) {
        return new File(new File(server.dataDir(), "documents"), doc.fileId + ".pdf");
    }

    private List<Document> sorted(String userId, boolean signed) {
        List<Document> list = new ArrayList<>();
        for (Document doc : documents.values()) {
            if (doc.userId.equals(userId) && signed == !doc.signatures.isEmpty()) {
                list.add(doc);
            }
        }
        list.sort((a, b) -> b.date.compareTo(a.date) != 0 ? b.date.compareTo(a.date) : b.fileId.compareTo(a.fileId));
        return list;
    }

    /** A minimal PDF of the given pages, each with a line of text. */
    static byte[] pdf(String fileId, int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            String text = "BT /F1 18 Tf 72 720 Td (Document " + fileId + "  page " + (i + 1) + " of " + pages + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private StubServer.Reply list(StubServer.Request request, boolean signed) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        JsonArray list = new JsonArray();
        for (Document doc : StubServer.page(sorted(user.id, signed), StubServer.num(body, "currentPage", 1), StubServer.num(body, "pageSize", 10))) {
            JsonObject row = new JsonObject();
            row.addProperty("fileId", doc.fileId);
            row.addProperty("fileName", doc.fileName);
            row.addProperty("date", doc.date);
            row.addProperty("sentUserName", doc.sender);
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("data", list);
        return StubServer.Reply.ok(data);
    }

    private StubServer.Reply preview(StubServer.Request request) throws Exception {
        Document doc = documents.get(String.valueOf(request.query.get("fid")));
        if (doc == null) {
            return StubServer.Reply.status(404, "no such file");
        }
        return StubServer.Reply.bytes("application/pdf", Files.readAllBytes(file(doc).toPath()));
    }

    /** Hands out the SM3 hash of the document for a certificate this CA issued to the user. */
    private StubServer.Reply generateHash(StubServer.Request request) throws Exception {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        Document doc = documents.get(String.valueOf(StubServer.str(body, "fileId")));
        if (doc == null || !doc.userId.equals(user.id)) {
            return StubServer.Reply.fail(1, "文件不存在");
        }
        if (!doc.signatures.isEmpty()) {
            return StubServer.Reply.fail(1, "文件已签署");
        }
        String fingerprint = StubServer.str(body, "fingerprint");
        CertificateAuthority.Issued cert = server.ca().issuedByFingerprint(fingerprint);
        if (cert == null || cert.revoked || !cert.userId.equals(user.id)) {
            return StubServer.Reply.fail(1, "证书无效");
        }
        byte[] hash = sm3(Files.readAllBytes(file(doc).toPath()));
        String hashKey = UUID.randomUUID().toString().replace("-", "");
        pending.put(hashKey, new Pending(doc.fileId, user.id, fingerprint, hash));
        int page = doc.pages - 1;
        String end = StubServer.str(body, "end");
        if (end != null && end.matches("\\d+")) {
            page = Math.max(0, Math.min(doc.pages, Integer.parseInt(end)) - 1);
        }
        String stampId = server.ca().stampId(user.id);
        JsonObject data = new JsonObject();
        data.addProperty("sh", Base64.getEncoder().encodeToString(hash));
        data.addProperty("hashKey", hashKey);
        data.addProperty("fileId", doc.fileId);
        data.addProperty("stampId", stampId == null ? "" : stampId);
        data.addProperty("templateId", "T1");
        data.addProperty("signPageNum", page);
        JsonObject fileInfo = new JsonObject();
        fileInfo.addProperty("fileName", doc.fileName);
        data.add("fileInfo", fileInfo);
        JsonObject stampInfo = new JsonObject();
        stampInfo.addProperty("stampName", stampId == null ? "默认签章" : "手写签名");
        data.add("stampInfo", stampInfo);
        JsonObject templateInfo = new JsonObject();
        templateInfo.addProperty("name", "签名页右下角");
        data.add("templateInfo", templateInfo);
        return StubServer.Reply.ok(data);
    }

    /** Verifies the PKCS#1 signature of the handed-out hash against that certificate and records it. */
    private StubServer.Reply append(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        String hashKey = StubServer.str(body, "hashKey");
        Pending handedOut = hashKey == null ? null : pending.get(hashKey);
        if (handedOut == null || !handedOut.userId.equals(user.id)
                || !handedOut.fileId.equals(StubServer.str(body, "fileId"))) {
            return StubServer.Reply.fail(1, "签名请求无效或已过期");
        }
        CertificateAuthority.Issued cert = server.ca().issuedValid(StubServer.str(body, "certBase64"));
        if (cert == null || !cert.fingerprint.equals(handedOut.fingerprint)) {
            return StubServer.Reply.fail(1, "证书与签名请求不符");
        }
        String p1 = StubServer.str(body, "p1");
        if (p1 == null || !CertificateAuthority.verifyP1(cert.sign, handedOut.hash, p1)) {
            return StubServer.Reply.fail(1, "签名验证失败");
        }
        pending.remove(hashKey);
        Document doc = documents.get(handedOut.fileId);
        String note = StubServer.str(body, "note");
        doc.signatures.add(new Signature(cert, handedOut.hash, p1, note == null || note.isEmpty() ? "签署" : note));
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply verify(StubServer.Request request) throws Exception {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Document doc = documents.get(String.valueOf(request.query.get("fileId")));
        if (doc == null || !doc.userId.equals(user.id)) {
            return StubServer.Reply.fail(1, "文件不存在");
        }
        byte[] current = sm3(Files.readAllBytes(file(doc).toPath()));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JsonArray infos = new JsonArray();
        for (Signature signature : doc.signatures) {
            Date now = new Date();
            boolean valid = java.util.Arrays.equals(current, signature.hash)
                    && CertificateAuthority.verifyP1(signature.cert.sign, signature.hash, signature.p1)
                    && server.ca().signedByRoot(signature.cert.sign) && !signature.cert.revoked
                    && !now.before(signature.cert.sign.getNotBefore()) && !now.after(signature.cert.sign.getNotAfter());
            JsonObject certificate = new JsonObject();
            String cn = CertificateAuthority.commonNameOf(signature.cert.sign.getSubject().toString());
            certificate.addProperty("cn", cn);
            certificate.addProperty("algorithm", "SM3withSM2");
            certificate.addProperty("fingerprint", signature.cert.fingerprint);
            certificate.addProperty("notBefore", format.format(signature.cert.sign.getNotBefore()));
            certificate.addProperty("notAfter", format.format(signature.cert.sign.getNotAfter()));
            JsonObject signatureInfo = new JsonObject();
            signatureInfo.addProperty("uniqueName", cn);
            signatureInfo.addProperty("signDate", signature.signDate);
            signatureInfo.addProperty("reason", signature.reason);
            JsonObject info = new JsonObject();
            info.addProperty("validation", valid);
            info.add("certificate", certificate);
            info.add("signatureInfo", signatureInfo);
            infos.add(info);
        }
        JsonObject data = new JsonObject();
        data.add("validInfos", infos);
        return StubServer.Reply.ok(data);
    }
}
