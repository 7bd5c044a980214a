/*
 * Part of the stand-in for the app's server (see StubServer): the SM2 CA the server fronts, the
 * certificate applications with their orders, issuing, renewal, revocation, handwritten-stamp binding,
 * payment notices and invoices.
 */
package cn.valnetia.stub.server;

import cn.com.ixvolio.jcee.common.impl.asn1.ec.SM2Cipher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.BigIntegers;

/** The stand-in CA and everything about certificate applications and their orders. */
public class CertificateAuthority {
    private static final String BASE = "/api/biz/sign/biz";
    /** SM2 signer id the SDK uses (GM/T 0009 default). */
    static final byte[] SM2_ID = "1234567812345678".getBytes();
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN());
    private static final ASN1ObjectIdentifier SM4_OID = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    private static final long YEAR_MS = 365L * 86_400_000L;
    private static final long POSTPONE_WINDOW_MS = 30L * 86_400_000L;

    public static final String PERSONAL = "PERSONAL_SENIOR";
    public static final String ENTERPRISE = "ENTERPRISE_SENIOR";
    static final String ISSUED = "ISSUED";
    static final String REVOKED = "REVOKED";

    /** A certificate pair this CA issued. */
    public static class Issued {
        public final String certId;
        public final String userId;
        public final X509CertificateHolder sign;
        public final X509CertificateHolder enc;
        final String envelope;
        final String fingerprint;
        volatile boolean revoked;

        Issued(String certId, String userId, X509CertificateHolder sign, X509CertificateHolder enc, String envelope) throws Exception {
            this.certId = certId;
            this.userId = userId;
            this.sign = sign;
            this.enc = enc;
            this.envelope = envelope;
            this.fingerprint = fingerprint(sign.getEncoded());
        }
    }

    /** A certificate application (the server's CertificateInfo). */
    static class Entry {
        final String certId;
        final String userId;
        final String type;
        String commonName;
        String subject;
        String organizationUnit;
        volatile String status;
        boolean needPostpone;
        Issued issued;
        BigInteger encKey;
        Map<String, String> application = new ConcurrentHashMap<>();

        Entry(String certId, String userId, String type) {
            this.certId = certId;
            this.userId = userId;
            this.type = type;
        }
    }

    static class Order {
        final String orderId;
        final String userId;
        final String certId;
        final String goodsName;
        final String desc;
        final String certificateType;
        final String code;
        final String date;
        final String seller;
        final String price;
        final boolean postpone;
        volatile String status = "OBLIGATIONS";
        volatile String consumer;
        volatile String consumerTax;
        volatile String email;

        Order(String orderId, String userId, Entry entry, boolean postpone, String seller) {
            this.orderId = orderId;
            this.userId = userId;
            this.certId = entry.certId;
            this.postpone = postpone;
            this.goodsName = (PERSONAL.equals(entry.type) ? "个人高级证书" : "企业高级证书") + (postpone ? "延期（1年）" : "（1年）");
            this.desc = entry.commonName;
            this.certificateType = entry.type;
            this.code = "SO" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + orderId;
            this.date = now();
            this.seller = seller;
            this.price = PERSONAL.equals(entry.type) ? "60.00" : "300.00";
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final AsymmetricCipherKeyPair rootKey;
    private final X509CertificateHolder root;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Map<String, Issued> issuedByFingerprint = new ConcurrentHashMap<>();
    private final List<Order> orders = new CopyOnWriteArrayList<>();
    private final Map<String, String> stamps = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() % 1_000_000 * 10);

    CertificateAuthority(StubServer server) throws Exception {
        this.server = server;
        File dir = new File(server.dataDir(), "ca");
        File keyFile = new File(dir, "root.key");
        File certFile = new File(dir, "root.cer");
        if (keyFile.exists() && certFile.exists()) {
            BigInteger d = new BigInteger(new String(Files.readAllBytes(keyFile.toPath())).trim(), 16);
            rootKey = new AsymmetricCipherKeyPair(new ECPublicKeyParameters(DOMAIN.getG().multiply(d).normalize(), DOMAIN),
                    new ECPrivateKeyParameters(d, DOMAIN));
            root = new X509CertificateHolder(Files.readAllBytes(certFile.toPath()));
        } else {
            dir.mkdirs();
            rootKey = generate();
            X500Name name = new X500Name("CN=Stand-in SM2 Root CA,O=Stand-in,C=CN");
            Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000 - 60_000);
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.ONE, notBefore,
                    new Date(notBefore.getTime() + 20 * YEAR_MS), name, spki(point(rootKey)));
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            root = builder.build(new RootSigner());
            Files.write(keyFile.toPath(), ((ECPrivateKeyParameters) rootKey.getPrivate()).getD().toString(16).getBytes());
            Files.write(certFile.toPath(), root.getEncoded());
        }
        server.route("POST", BASE + "/cert/register", this::enterpriseRegister);
        server.route("POST", BASE + "/cert/retry/register", this::enterpriseRetry);
        server.route("GET", BASE + "/cert/personal/register", this::personalRegister);
        server.route("POST", BASE + "/cert/issue-paid", r -> issuePaid(r, ENTERPRISE));
        server.route("POST", BASE + "/cert/personal-issue-paid", r -> issuePaid(r, PERSONAL));
        server.route("GET", BASE + "/order/user/cert", this::certList);
        server.route("GET", BASE + "/cert/apply-postpone", this::applyPostpone);
        server.route("POST", BASE + "/cert/postpone", this::postpone);
        server.route("GET", BASE + "/cert/revoke", this::revoke);
        server.route("POST", BASE + "/stamp/rel/bind/cert-img/base64", this::bindStamp);
        server.route("POST", BASE + "/order/user/info", this::orderList);
        server.route("GET", BASE + "/order/pay", this::pay);
        server.route("GET", BASE + "/order/back", this::payBack);
        server.route("DELETE", BASE + "/order/delete", this::deleteOrder);
        server.route("GET", BASE + "/order/info", this::orderInfo);
        server.route("POST", BASE + "/invoice/sent", r -> invoice(r, false));
        server.route("POST", BASE + "/invoice/update", r -> invoice(r, true));
        server.route("POST", BASE + "/invoice/resent", this::resendInvoice);
        server.route("GET", BASE + "/invoice/message/*", this::invoiceEmail);
        server.route("GET", BASE + "/invoice/all/*", this::invoiceDetail);
    }

    // ---- test-facing: what a CA operator or the payment service would do ----

    /** Approves an enterprise application under audit: it becomes payable. */
    public void approve(String certId) {
        Entry entry = entries.get(certId);
        if (entry != null && "AUDITING".equals(entry.status)) {
            entry.status = "ISSUE_OBLIGATIONS";
        }
    }

    /** Refuses an enterprise application under audit. */
    public void refuse(String certId) {
        Entry entry = entries.get(certId);
        if (entry != null && "AUDITING".equals(entry.status)) {
            entry.status = "AUDIT_REFUSE";
        }
    }

    /** Marks an order paid, as a payment notice does. */
    public boolean markPaid(String orderId) {
        Order order = order(orderId);
        if (order == null || !"OBLIGATIONS".equals(order.status)) {
            return false;
        }
        Entry entry = entries.get(order.certId);
        if (entry == null) {
            return false;
        }
        if (order.postpone && "POSTPONE_OBLIGATIONS".equals(entry.status)) {
            entry.status = "POSTPONE_PAID";
        } else if (!order.postpone && "ISSUE_OBLIGATIONS".equals(entry.status)) {
            entry.status = "ISSUE_PAID";
        } else {
            return false;
        }
        order.status = "WAITING_FOR_DELIVERY";
        return true;
    }

    /** The certIds of a user's applications, oldest first. */
    public List<String> certIds(String userId) {
        List<String> ids = new ArrayList<>();
        for (Entry entry : sortedEntries()) {
            if (entry.userId.equals(userId)) {
                ids.add(entry.certId);
            }
        }
        return ids;
    }

    public String statusOf(String certId) {
        Entry entry = entries.get(certId);
        return entry == null ? null : entry.status;
    }

    /** The open (or last) order of an application. */
    public String orderIdOf(String certId) {
        String id = null;
        for (Order order : orders) {
            if (order.certId.equals(certId)) {
                id = order.orderId;
            }
        }
        return id;
    }

    /** Marks an issued certificate as due for renewal (as if it expired within 30 days). */
    public void setNeedPostpone(String certId) {
        Entry entry = entries.get(certId);
        if (entry != null) {
            entry.needPostpone = true;
        }
    }

    /** The handwritten stamp bound for a user (PNG file), or null. */
    public File stampOf(String userId) {
        return stamps.containsKey(userId) ? new File(new File(server.dataDir(), "stamps"), userId + ".png") : null;
    }

    String stampId(String userId) {
        return stamps.get(userId);
    }

    /** The root certificate, base64 DER. */
    public String rootCertificate() throws Exception {
        return Base64.getEncoder().encodeToString(root.getEncoded());
    }

    // ---- crypto ----

    static AsymmetricCipherKeyPair generate() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        return generator.generateKeyPair();
    }

    private static byte[] point(AsymmetricCipherKeyPair pair) {
        return ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
    }

    private static SubjectPublicKeyInfo spki(byte[] point) {
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), point);
    }

    /** SHA1 fingerprint, base64, as the SDK's Certificate.getFingerPrint gives it. */
    static String fingerprint(byte[] der) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(der));
    }

    /** An SM2 (SM3 with Z) signature, DER (r, s), base64, over data by the certificate's key. */
    static boolean verifyP1(X509CertificateHolder cert, byte[] data, String signatureBase64) {
        try {
            ASN1Sequence rs = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(signatureBase64));
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ParametersWithID(publicKey(cert), SM2_ID));
            return signer.verifySignature(data, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(),
                    ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
        } catch (Exception e) {
            return false;
        }
    }

    /** An SM2 signature, DER (r, s), base64, made over a given digest e (no SM3 with Z). */
    static boolean verifyDigest(X509CertificateHolder cert, byte[] digest, String signatureBase64) {
        try {
            ASN1Sequence rs = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(signatureBase64));
            BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
            BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
            BigInteger n = DOMAIN.getN();
            if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
                return false;
            }
            BigInteger t = r.add(s).mod(n);
            if (t.signum() == 0) {
                return false;
            }
            ECPoint p = DOMAIN.getG().multiply(s).add(publicKey(cert).getQ().multiply(t)).normalize();
            return new BigInteger(1, digest).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
        } catch (Exception e) {
            return false;
        }
    }

    static ECPublicKeyParameters publicKey(X509CertificateHolder cert) {
        return new ECPublicKeyParameters(X9.getCurve().decodePoint(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), DOMAIN);
    }

    /** Whether this CA's key signed the certificate. */
    boolean signedByRoot(X509CertificateHolder cert) {
        try {
            ASN1Sequence rs = ASN1Sequence.getInstance(cert.getSignature());
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ParametersWithID(rootKey.getPublic(), SM2_ID));
            return signer.verifySignature(cert.toASN1Structure().getTBSCertificate().getEncoded(),
                    ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(), ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
        } catch (Exception e) {
            return false;
        }
    }

    /** The issued pair whose signing certificate is exactly certBase64, unrevoked and in its validity; else null. */
    Issued issuedValid(String certBase64) {
        try {
            byte[] der = Base64.getMimeDecoder().decode(certBase64);
            Issued issued = issuedByFingerprint.get(fingerprint(der));
            Date now = new Date();
            return issued == null || issued.revoked || !Arrays.areEqual(der, issued.sign.getEncoded())
                    || now.before(issued.sign.getNotBefore()) || now.after(issued.sign.getNotAfter()) ? null : issued;
        } catch (Exception e) {
            return null;
        }
    }

    /** Any signing certificate this CA issued (revoked or not), by SHA1 fingerprint. */
    Issued issuedByFingerprint(String fingerprint) {
        return fingerprint == null ? null : issuedByFingerprint.get(fingerprint);
    }

    /** The SM2 public key (uncompressed point) of a PKCS#10 request whose signature verifies; else an exception. */
    private static byte[] checkCsr(String csrBase64) {
        try {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csrBase64));
            byte[] point = csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            ASN1Sequence rs = ASN1Sequence.getInstance(csr.getSignature());
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ParametersWithID(new ECPublicKeyParameters(X9.getCurve().decodePoint(point), DOMAIN), SM2_ID));
            if (signer.verifySignature(csr.toASN1Structure().getCertificationRequestInfo().getEncoded(),
                    ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(), ASN1Integer.getInstance(rs.getObjectAt(1)).getValue())) {
                return point;
            }
        } catch (Exception e) {
            // falls through
        }
        throw new IllegalArgumentException("证书请求无效");
    }

    /**
     * Issues a signing certificate for the CSR's key and an encryption pair (the entry's escrowed key
     * on renewal, else a new one) on the entry's subject with UniqueIdentifier=certId.
     */
    Issued issue(Entry entry, String csrBase64) throws Exception {
        byte[] signPoint = checkCsr(csrBase64);
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        for (RDN rdn : new X500Name(BCStyle.INSTANCE, entry.subject).getRDNs()) {
            subject.addRDN(rdn.getFirst());
        }
        subject.addRDN(BCStyle.UNIQUE_IDENTIFIER, entry.certId);
        X500Name name = subject.build();
        if (entry.encKey == null) {
            entry.encKey = ((ECPrivateKeyParameters) generate().getPrivate()).getD();
        }
        byte[] encPoint = DOMAIN.getG().multiply(entry.encKey).normalize().getEncoded(false);
        Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000 - 60_000);
        X509CertificateHolder sign = certificate(name, spki(signPoint), notBefore, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        X509CertificateHolder enc = certificate(name, spki(encPoint), notBefore,
                KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement);
        Issued issued = new Issued(entry.certId, entry.userId, sign, enc, envelope(entry.encKey, encPoint, signPoint));
        entry.issued = issued;
        entry.needPostpone = false;
        entry.status = ISSUED;
        entries.putIfAbsent(entry.certId, entry);
        issuedByFingerprint.put(issued.fingerprint, issued);
        return issued;
    }

    private X509CertificateHolder certificate(X500Name subject, SubjectPublicKeyInfo spki, Date notBefore, int usage) throws Exception {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(root.getSubject(),
                new BigInteger(63, random).add(BigInteger.ONE), notBefore, new Date(notBefore.getTime() + YEAR_MS), subject, spki);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return builder.build(new RootSigner());
    }

    /**
     * GM/T 0009 SM2EnvelopedKey, as the SDK's EnvelopedSM2KeyBlob reads it: SEQUENCE { SM4 algorithm id,
     * SM2Cipher of a random SM4 key under the signing public key, encryption public key BIT STRING,
     * SM4-ECB of the 32-byte private key BIT STRING }, base64.
     */
    private String envelope(BigInteger d, byte[] encPoint, byte[] signPoint) throws Exception {
        byte[] symKey = new byte[16];
        random.nextBytes(symKey);
        byte[] plain = BigIntegers.asUnsignedByteArray(32, d);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(symKey));
        byte[] encPrivate = new byte[32];
        sm4.processBlock(plain, 0, encPrivate, 0);
        sm4.processBlock(plain, 16, encPrivate, 16);
        SM2Engine sm2 = new SM2Engine();
        sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(X9.getCurve().decodePoint(signPoint), DOMAIN), random));
        byte[] c1c2c3 = sm2.processBlock(symKey, 0, symKey.length);
        SM2Cipher wrapped = new SM2Cipher(new BigInteger(1, Arrays.copyOfRange(c1c2c3, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(c1c2c3, 33, 65)),
                Arrays.copyOfRange(c1c2c3, c1c2c3.length - 32, c1c2c3.length),
                Arrays.copyOfRange(c1c2c3, 65, c1c2c3.length - 32));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new AlgorithmIdentifier(SM4_OID));
        v.add(wrapped);
        v.add(new DERBitString(encPoint));
        v.add(new DERBitString(encPrivate));
        return Base64.getEncoder().encodeToString(new DERSequence(v).getEncoded());
    }

    private final class RootSigner implements ContentSigner {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        }

        @Override
        public OutputStream getOutputStream() {
            return buffer;
        }

        @Override
        public byte[] getSignature() {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithID(new ParametersWithRandom(rootKey.getPrivate(), random), SM2_ID));
            BigInteger[] rs = signer.generateSignature(buffer.toByteArray());
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(rs[0]));
            v.add(new ASN1Integer(rs[1]));
            try {
                return new DERSequence(v).getEncoded();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static JsonObject issueReply(Issued issued) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("signatureCert", Base64.getEncoder().encodeToString(issued.sign.getEncoded()));
        data.addProperty("encryptionCert", Base64.getEncoder().encodeToString(issued.enc.getEncoded()));
        data.addProperty("encryptionPrivateKey", issued.envelope);
        return data;
    }

    // ---- applications ----

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private String newId() {
        return String.valueOf(nextId.incrementAndGet());
    }

    private List<Entry> sortedEntries() {
        List<Entry> list = new ArrayList<>(entries.values());
        list.sort((a, b) -> Long.compare(Long.parseLong(a.certId), Long.parseLong(b.certId)));
        return list;
    }

    private Entry ownEntry(Accounts.User user, String certId) {
        Entry entry = certId == null ? null : entries.get(certId);
        return entry == null || !entry.userId.equals(user.id) ? null : entry;
    }

    private Order newOrder(Entry entry, boolean postpone) {
        String seller = entry.application.getOrDefault("sellerCode", "examplecorp");
        Order order = new Order(newId(), entry.userId, entry, postpone, seller.isEmpty() ? "examplecorp" : seller);
        orders.add(order);
        return order;
    }

    /** A new entry for a displacement (no order); issue() files it. */
    Entry displacementEntry(String userId, String type, String subject) {
        Entry entry = new Entry(newId(), userId, type);
        entry.subject = subject;
        entry.commonName = commonNameOf(subject);
        entry.organizationUnit = PERSONAL.equals(type) ? "个人" : entry.commonName;
        entry.status = "ISSUE_PAID";
        return entry;
    }

    static String commonNameOf(String subject) {
        for (RDN rdn : new X500Name(BCStyle.INSTANCE, subject).getRDNs(BCStyle.CN)) {
            return rdn.getFirst().getValue().toString();
        }
        return subject;
    }

    private StubServer.Reply personalRegister(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        if (user.status != 1) {
            return StubServer.Reply.fail(1, "请先完成实名认证");
        }
        for (Entry entry : entries.values()) {
            if (entry.userId.equals(user.id) && PERSONAL.equals(entry.type) && !REVOKED.equals(entry.status)) {
                return StubServer.Reply.fail(1, "已有个人证书申请");
            }
        }
        Entry entry = new Entry(newId(), user.id, PERSONAL);
        entry.commonName = user.name;
        entry.subject = "CN=" + user.name + ",C=CN";
        entry.organizationUnit = "个人";
        entry.status = "ISSUE_OBLIGATIONS";
        entries.put(entry.certId, entry);
        newOrder(entry, false);
        return StubServer.Reply.ok(null);
    }

    private String checkEnterprise(JsonObject body) {
        String company = StubServer.str(body, "companyName");
        String social = StubServer.str(body, "socialCreditNumber");
        if (company == null || company.trim().isEmpty()) {
            return "企业名称不能为空";
        }
        if (social == null || !social.trim().toUpperCase().matches("[0-9A-HJ-NPQRTUWXY]{18}")) {
            return "统一社会信用代码不正确";
        }
        if (Accounts.decodeImage(StubServer.str(body, "authorizationImageBase64")) == null) {
            return "授权书图片无效";
        }
        if (Accounts.decodeImage(StubServer.str(body, "companyLicenceImageBase64")) == null) {
            return "营业执照图片无效";
        }
        return null;
    }

    private void fill(Entry entry, JsonObject body) {
        String company = StubServer.str(body, "companyName").trim();
        for (String key : new String[]{"agentId", "agentName", "companyName", "sellerCode", "socialCreditNumber",
                "authorizationImageBase64", "companyLicenceImageBase64"}) {
            String value = StubServer.str(body, key);
            entry.application.put(key, value == null ? "" : value);
        }
        entry.commonName = company;
        entry.subject = "CN=" + company + ",O=" + company + ",C=CN";
        entry.organizationUnit = company;
    }

    private StubServer.Reply enterpriseRegister(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        String problem = checkEnterprise(body);
        if (problem != null) {
            return StubServer.Reply.fail(1, problem);
        }
        Entry entry = new Entry(newId(), user.id, ENTERPRISE);
        fill(entry, body);
        entry.status = "AUDITING";
        entries.put(entry.certId, entry);
        newOrder(entry, false);
        System.out.println("[CA] enterprise application " + entry.certId + " (" + entry.commonName + ") awaits audit");
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply enterpriseRetry(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        Entry entry = ownEntry(user, StubServer.str(body, "certId"));
        if (entry == null || !"AUDIT_REFUSE".equals(entry.status)) {
            return StubServer.Reply.fail(1, "没有可重新提交的申请");
        }
        String problem = checkEnterprise(body);
        if (problem != null) {
            return StubServer.Reply.fail(1, problem);
        }
        fill(entry, body);
        entry.status = "AUDITING";
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply issuePaid(StubServer.Request request, String type) throws Exception {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        Entry entry = ownEntry(user, StubServer.str(body, "certId"));
        if (entry == null || !type.equals(entry.type)) {
            return StubServer.Reply.fail(1, "证书申请不存在");
        }
        if (!"ISSUE_PAID".equals(entry.status)) {
            return StubServer.Reply.fail(1, "订单未支付，不能签发");
        }
        return issueAndComplete(entry, StubServer.str(body, "pkcs10"));
    }

    /** Issues the pair for the entry's paid order from the CSR, or says why the CSR is refused. */
    private StubServer.Reply issueAndComplete(Entry entry, String pkcs10) throws Exception {
        try {
            Issued issued = issue(entry, pkcs10);
            completeOrders(entry);
            return StubServer.Reply.ok(issueReply(issued));
        } catch (IllegalArgumentException e) {
            return StubServer.Reply.fail(1, e.getMessage());
        }
    }

    private void completeOrders(Entry entry) {
        for (Order order : orders) {
            if (order.certId.equals(entry.certId) && "WAITING_FOR_DELIVERY".equals(order.status)) {
                order.status = "COMPLETE";
            }
        }
    }

    private StubServer.Reply certList(StubServer.Request request) throws Exception {
        Accounts.User user = server.accounts().userOfTokenOrId(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonArray list = new JsonArray();
        for (Entry entry : sortedEntries()) {
            if (!entry.userId.equals(user.id) || REVOKED.equals(entry.status)) {
                continue;
            }
            JsonObject info = new JsonObject();
            info.addProperty("certId", entry.certId);
            info.addProperty("commonName", entry.commonName);
            info.addProperty("status", entry.status);
            info.addProperty("certificateType", entry.type);
            info.addProperty("subject", entry.subject);
            info.addProperty("organizationUnit", entry.organizationUnit);
            Issued issued = entry.issued;
            if (issued != null) {
                info.addProperty("notBefore", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(issued.sign.getNotBefore()));
                info.addProperty("needPostpone", entry.needPostpone
                        || issued.sign.getNotAfter().getTime() - System.currentTimeMillis() < POSTPONE_WINDOW_MS);
                info.add("sigCertificate", new JsonPrimitive(Base64.getEncoder().encodeToString(issued.sign.getEncoded())));
                info.add("encCertificate", new JsonPrimitive(Base64.getEncoder().encodeToString(issued.enc.getEncoded())));
                info.addProperty("encryptionPrivateKey", issued.envelope);
            } else {
                info.addProperty("needPostpone", false);
            }
            list.add(info);
        }
        return StubServer.Reply.ok(list);
    }

    private StubServer.Reply applyPostpone(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Entry entry = ownEntry(user, request.query.get("certId"));
        if (entry == null || entry.issued == null || REVOKED.equals(entry.status)) {
            return StubServer.Reply.fail(1, "证书不存在");
        }
        if (!ISSUED.equals(entry.status)) {
            return StubServer.Reply.fail(1, "已申请延期");
        }
        entry.status = "POSTPONE_OBLIGATIONS";
        newOrder(entry, true);
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply postpone(StubServer.Request request) throws Exception {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        Entry entry = ownEntry(user, StubServer.str(body, "certId"));
        if (entry == null || entry.issued == null) {
            return StubServer.Reply.fail(1, "证书不存在");
        }
        if (!"POSTPONE_PAID".equals(entry.status)) {
            return StubServer.Reply.fail(1, "延期订单未支付");
        }
        return issueAndComplete(entry, StubServer.str(body, "pkcs10"));
    }

    /** Revokes by the UniqueIdentifier of the subject (the entry's certId). */
    private StubServer.Reply revoke(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Entry entry = ownEntry(user, request.query.get("certId"));
        if (entry == null || entry.issued == null || REVOKED.equals(entry.status)) {
            return StubServer.Reply.fail(1, "证书不存在或已注销");
        }
        for (Issued issued : issuedByFingerprint.values()) {
            if (issued.certId.equals(entry.certId)) {
                issued.revoked = true;
            }
        }
        entry.status = REVOKED;
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply bindStamp(StubServer.Request request) throws Exception {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        Issued issued = issuedValid(StubServer.str(body, "base64Cert"));
        if (issued == null || !issued.userId.equals(user.id)) {
            return StubServer.Reply.fail(1, "证书无效");
        }
        byte[] image = Accounts.decodeImage(StubServer.str(body, "base64Img"));
        if (image == null || (image[0] & 0xff) != 0x89) {
            return StubServer.Reply.fail(1, "签名图片无效");
        }
        File dir = new File(server.dataDir(), "stamps");
        dir.mkdirs();
        Files.write(new File(dir, user.id + ".png").toPath(), image);
        stamps.put(user.id, "STAMP" + issued.certId);
        return StubServer.Reply.ok(null);
    }

    // ---- orders and invoices ----

    private Order order(String orderId) {
        for (Order order : orders) {
            if (order.orderId.equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private Order ownOrder(Accounts.User user, String orderId) {
        Order order = order(orderId);
        return order == null || !order.userId.equals(user.id) ? null : order;
    }

    private StubServer.Reply orderList(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        List<Order> own = new ArrayList<>();
        for (Order order : orders) {
            if (order.userId.equals(user.id)) {
                own.add(0, order);
            }
        }
        JsonObject body = request.json();
        JsonArray list = new JsonArray();
        for (Order order : StubServer.page(own, StubServer.num(body, "currentPage", 1), StubServer.num(body, "pageSize", 10))) {
            JsonObject info = new JsonObject();
            info.addProperty("orderId", order.orderId);
            info.addProperty("orderName", order.goodsName);
            info.addProperty("orderDesc", order.desc);
            info.addProperty("date", order.date);
            info.addProperty("orderStatus", order.status);
            info.addProperty("certificateType", order.certificateType);
            list.add(info);
        }
        return StubServer.Reply.ok(list);
    }

    private StubServer.Reply pay(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Order order = ownOrder(user, request.query.get("orderId"));
        if (order == null) {
            return StubServer.Reply.fail(1, "订单不存在");
        }
        if (!"OBLIGATIONS".equals(order.status)) {
            return StubServer.Reply.fail(1, "订单已支付");
        }
        Entry entry = entries.get(order.certId);
        if (entry != null && ("AUDITING".equals(entry.status) || "AUDIT_REFUSE".equals(entry.status))) {
            return StubServer.Reply.fail(1, "申请审核通过后方可支付");
        }
        String biz = "{\"out_trade_no\":\"" + order.orderId + "\",\"total_amount\":\"" + order.price
                + "\",\"subject\":\"" + order.goodsName + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
        // The order string has no sign, sign_type or version parameter, and its values are not
        // URL-encoded. A real alipay.trade.app.pay order string carries all three, is signed with
        // the merchant's key, and has every value URL-encoded.
        return StubServer.Reply.ok(new JsonPrimitive("app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&timestamp="
                + now() + "&out_trade_no=" + order.orderId + "&biz_content=" + biz));
    }

    private StubServer.Reply payBack(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Order order = ownOrder(user, request.query.get("orderId"));
        if (order == null) {
            return StubServer.Reply.fail(1, "订单不存在");
        }
        return markPaid(order.orderId) || !"OBLIGATIONS".equals(order.status)
                ? StubServer.Reply.ok(null) : StubServer.Reply.fail(1, "订单状态不能支付");
    }

    private StubServer.Reply deleteOrder(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Entry entry = ownEntry(user, StubServer.str(request.json(), "certId"));
        if (entry == null || entry.issued != null) {
            return StubServer.Reply.fail(1, "申请不存在");
        }
        if ("ISSUE_PAID".equals(entry.status)) {
            return StubServer.Reply.fail(1, "订单已支付，不能删除");
        }
        entries.remove(entry.certId);
        orders.removeIf(order -> order.certId.equals(entry.certId) && "OBLIGATIONS".equals(order.status));
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply orderInfo(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Order order = ownOrder(user, request.query.get("orderId"));
        if (order == null) {
            return StubServer.Reply.fail(1, "订单不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderId", order.orderId);
        data.addProperty("sellerName", order.seller);
        data.addProperty("status", order.status);
        data.addProperty("code", order.code);
        data.addProperty("bizId", order.certId);
        data.addProperty("goodsName", order.goodsName);
        data.addProperty("totalPrice", order.price);
        data.addProperty("date", order.date);
        data.addProperty("canUpdate", order.email != null);
        data.addProperty("first", order.email == null);
        return StubServer.Reply.ok(data);
    }

    private static boolean email(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private StubServer.Reply invoice(StubServer.Request request, boolean update) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        Order order = ownOrder(user, StubServer.str(body, "orderId"));
        if (order == null) {
            return StubServer.Reply.fail(1, "订单不存在");
        }
        if (update != (order.email != null)) {
            return StubServer.Reply.fail(1, update ? "尚未申请发票" : "发票已申请");
        }
        String consumer = StubServer.str(body, "consumer");
        String mail = StubServer.str(body, "mailTo");
        if (consumer == null || consumer.trim().isEmpty() || !email(mail)) {
            return StubServer.Reply.fail(1, "发票抬头或邮箱不正确");
        }
        order.consumer = consumer.trim();
        order.consumerTax = StubServer.str(body, "consumerTax");
        order.email = mail;
        System.out.println("[MAIL] invoice of order " + order.code + " for " + order.consumer + " to " + mail);
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply resendInvoice(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        JsonObject body = request.json();
        Order order = ownOrder(user, StubServer.str(body, "orderId"));
        if (order == null || order.email == null) {
            return StubServer.Reply.fail(1, "尚未申请发票");
        }
        String mail = StubServer.str(body, "emailTo");
        if (!email(mail)) {
            return StubServer.Reply.fail(1, "邮箱格式不正确");
        }
        order.email = mail;
        System.out.println("[MAIL] invoice of order " + order.code + " resent to " + mail);
        return StubServer.Reply.ok(null);
    }

    private StubServer.Reply invoiceEmail(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Order order = ownOrder(user, request.tail());
        if (order == null) {
            return StubServer.Reply.fail(1, "订单不存在");
        }
        return StubServer.Reply.ok(order.email == null ? null : new JsonPrimitive(order.email));
    }

    private StubServer.Reply invoiceDetail(StubServer.Request request) {
        Accounts.User user = server.accounts().userOf(request);
        if (user == null) {
            return Accounts.notLoggedIn();
        }
        Order order = ownOrder(user, request.tail());
        if (order == null || order.email == null) {
            return StubServer.Reply.fail(1, "尚未申请发票");
        }
        JsonObject data = new JsonObject();
        data.addProperty("consumer", order.consumer);
        data.addProperty("consumerTax", order.consumerTax);
        data.addProperty("email", order.email);
        return StubServer.Reply.ok(data);
    }
}
