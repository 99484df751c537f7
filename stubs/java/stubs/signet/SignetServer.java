// Stand-in for the Signet server (not the real service): a Java-WebSocket server with TLS and an
// HTTPS endpoint on 127.0.0.1 that speaks the Signet client's protocol for real. It signs its CMS
// payloads with the signer key of the test PKI (chaining to signetclient_trustedca.pem), agrees
// RSC' with the client (ECDH of the Signet CA key with the client's point), issues X.509
// certificates from the client's CSR, and verifies what the client signs. Keys: see TestPki.
//
// Client requests are JSON {action, nonce, session, payload, serverRandom}; replies are JSON with
// status ("2000" ok; 2017 unknown/expired nonce, 2631 certificate exists, 2601 enrollment failed,
// 2200 store certificate failed, 2025 authentication failed, 2002 bad request), action and the
// fields each step needs (name, idNum, session, payload, x509, serverRandom, hash).
//
// Tokens from the client are "version.type.id.body":
//   type 0/2/4/8 (AuthzRequest: registration, store certificate, submit certificate, sign hash):
//     id = b64url(package), body = b64url(JSON {package, appcert, point, name, ic, cert, domain, device})
//   type 1 (registration), 3 (store certificate), 5 (submit certificate), 9 (sign hash):
//     id = requestID, body = b64url(AES-256-GCM(iv || ciphertext), key RSC', associated data requestID)
// Server payloads are CMS SignedData over "1.requestID.RSC.name.b64url(package)", RSC = hex SHA-256
// of the caller app's certificate, RSC' = hex SHA-256 of the shared point x||y.
package stubs.signet;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SignetServer extends WebSocketServer {

    public static final String OK = "2000";
    public static final String BAD_REQUEST = "2002";
    public static final String AUTH_FAILED = "2025";
    public static final String QR_EXPIRED = "2017";
    public static final String CERT_EXISTS = "2631";
    public static final String ENROLL_FAILED = "2601";
    public static final String STORECERT_FAILED = "2200";

    /** How long a QR nonce stays valid. */
    public static final long NONCE_LIFETIME_MS = 5 * 60 * 1000L;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static SignetServer running;

    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private final X509Certificate appCaCert;
    private final X509Certificate signerCert;
    private final PrivateKey signerKey;
    private final SSLContext sslContext;
    private final CountDownLatch started = new CountDownLatch(1);
    private HttpsServer httpsServer;

    private final Map<String, Nonce> nonces = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, X509Certificate> issued = new ConcurrentHashMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean issueForOtherKey;
    private volatile java.io.File keptIn;

    /** A QR nonce: what it is for and whom. */
    static final class Nonce {
        final String action;
        final String name;
        final String ic;
        final long expiresAt;

        Nonce(String action, String name, String ic, long expiresAt) {
            this.action = action;
            this.name = name;
            this.ic = ic;
            this.expiresAt = expiresAt;
        }
    }

    /** One transaction with a client. */
    static final class Session {
        final String id = hex(16);
        String name;
        String ic;
        String requestId;
        String rsc;
        String rscPrime;
        String packageName;
        String serverRandom;
        X509Certificate userCert;
        byte[] hash;
    }

    public SignetServer(int port) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        caCert = TestPki.signetCaCert();
        caKey = TestPki.signetCaKey();
        appCaCert = TestPki.appCaCert();
        signerCert = TestPki.signerCert();
        signerKey = TestPki.signerKey();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(TestPki.tlsKeyStore())) {
            keyStore.load(in, TestPki.STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, TestPki.STORE_PASSWORD.toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        setReuseAddr(true);
    }

    /**
     * Starts a server on a free port of 127.0.0.1 (WebSocket and HTTPS) and makes this JVM trust
     * its test TLS CA.
     */
    public static SignetServer launch() throws Exception {
        return launch(0, 0);
    }

    public static SignetServer launch(int wsPort, int httpPort) throws Exception {
        trustTestTls();
        SignetServer server = new SignetServer(wsPort);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Signet stand-in did not start");
        }
        server.startHttps(httpPort);
        running = server;
        return server;
    }

    /**
     * For the start command: starts the server (ports from the settings signet.port and
     * signet.httpPort, default free ones) and returns a registration QR for a test user. A nonce
     * given by the setting signet.nonce (action signet.action, default SEND_USER_INFO) is
     * accepted too, so a QR can be written before the start. With the start command's kept data
     * (setting start.data), the certificates it issues are kept there for later runs.
     */
    public static String startForRun() throws Exception {
        SignetServer server = launch(Integer.getInteger("signet.port", 0), Integer.getInteger("signet.httpPort", 0));
        String name = System.getProperty("signet.name", "ALI BIN ABU");
        String ic = System.getProperty("signet.ic", "900101015555");
        String kept = System.getProperty("start.data", "");
        if (!kept.isEmpty()) server.keepIssuedIn(new java.io.File(kept, "signet-issued"));
        String fixed = System.getProperty("signet.nonce");
        if (fixed != null && !fixed.isEmpty()) {
            server.nonces.put(fixed, new Nonce(System.getProperty("signet.action", "SEND_USER_INFO"), name, ic,
                    System.currentTimeMillis() + NONCE_LIFETIME_MS));
        }
        return "Signet stand-in " + server.wsUrl() + " " + server.httpUrl() + " registration QR: "
                + server.registrationQr(name, ic);
    }

    /** The server last started in this JVM. */
    public static SignetServer running() {
        return running;
    }

    /**
     * Makes this JVM (the app's host here) trust the stand-in's TLS CA, besides what the current
     * javax.net.ssl.trustStore holds: a combined trust store becomes javax.net.ssl.trustStore and
     * the default SSL context.
     */
    public static synchronized void trustTestTls() throws Exception {
        KeyStore combined = KeyStore.getInstance("PKCS12");
        combined.load(null, null);
        String current = System.getProperty("javax.net.ssl.trustStore");
        if (current != null && new java.io.File(current).isFile()) {
            KeyStore old = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            try (InputStream in = new FileInputStream(current)) {
                old.load(in, password == null ? null : password.toCharArray());
            }
            for (String alias : Collections.list(old.aliases())) {
                if (old.isCertificateEntry(alias)) {
                    combined.setCertificateEntry(alias, old.getCertificate(alias));
                }
            }
        }
        KeyStore ours = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(TestPki.trustStore())) {
            ours.load(in, TestPki.STORE_PASSWORD.toCharArray());
        }
        for (String alias : Collections.list(ours.aliases())) {
            combined.setCertificateEntry(alias, ours.getCertificate(alias));
        }
        java.io.File file = java.io.File.createTempFile("signet-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            combined.store(out, TestPki.STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TestPki.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(combined);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
    }

    private void startHttps(int port) throws Exception {
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", exchange -> {
            String reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = handle(new String(in.readAllBytes(), StandardCharsets.UTF_8), true);
            } catch (Exception e) {
                reply = status(BAD_REQUEST, "").toString();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        httpsServer.start();
    }

    public void shutdown() {
        try {
            if (httpsServer != null) {
                httpsServer.stop(0);
            }
            stop(1000);
        } catch (Exception e) {
            // already stopped
        }
        if (running == this) {
            running = null;
        }
    }

    public String wsUrl() {
        return "wss://127.0.0.1:" + getPort() + "/signet";
    }

    public String httpUrl() {
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/signet";
    }

    /** Registration QR (SEND_USER_INFO over wss) with a fresh nonce for this user. */
    public String registrationQr(String name, String ic) {
        return qr("SEND_USER_INFO", wsUrl(), name, ic);
    }

    /**
     * QR of the given action (SEND_USER_INFO, AUTH_INFO, REG_INFO, SIGN_HASH) for the URL, with a
     * fresh nonce.
     */
    public String qr(String action, String url, String name, String ic) {
        String nonce = newNonce(action, name, ic);
        try {
            return new JSONObject().put("action", action).put("url", url).put("nonce", nonce).toString().replace("\\/", "/");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String newNonce(String action, String name, String ic) {
        String nonce = hex(16);
        nonces.put(nonce, new Nonce(action, name, ic, System.currentTimeMillis() + NONCE_LIFETIME_MS));
        return nonce;
    }

    /** Lets a nonce run out (its QR then gets 2017). */
    public void expireNonce(String nonce) {
        Nonce old = nonces.get(nonce);
        if (old != null) {
            nonces.put(nonce, new Nonce(old.action, old.name, old.ic, 0));
        }
    }

    /** The certificate issued for an IC number, or null. */
    public X509Certificate issuedCertificate(String ic) {
        return issued.get(ic);
    }

    /** Records a certificate as already issued for the IC number (a later registration gets 2631). */
    public void markIssued(String ic, X509Certificate cert) {
        issued.put(ic, cert);
        if (keptIn != null) {
            try {
                keptIn.mkdirs();
                java.nio.file.Files.write(new java.io.File(keptIn, ic + ".der").toPath(), cert.getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Keeps the issued certificates in a directory (DER, one file an IC number), starting with those it holds. */
    public void keepIssuedIn(java.io.File dir) throws Exception {
        java.io.File[] files = dir.listFiles((d, n) -> n.endsWith(".der"));
        for (java.io.File f : files == null ? new java.io.File[0] : files) {
            try (InputStream in = new FileInputStream(f)) {
                issued.put(f.getName().replace(".der", ""), (X509Certificate) java.security.cert.CertificateFactory
                        .getInstance("X.509").generateCertificate(in));
            }
        }
        keptIn = dir;
    }

    /** From now on, issue certificates for a key other than the CSR's (the client must refuse them: 422). */
    public void setIssueForOtherKey(boolean issueForOtherKey) {
        this.issueForOtherKey = issueForOtherKey;
    }

    /** What the server did, e.g. "REG_EXECUTE_REQUEST 2000", in order. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    // ---- WebSocket

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String reply;
        try {
            reply = handle(message, false);
        } catch (Exception e) {
            reply = "400";
        }
        conn.send(reply);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    // ---- protocol

    public String handle(String message, boolean http) throws Exception {
        JSONObject request = new JSONObject(message);
        String action = request.optString("action").trim().toUpperCase();
        JSONObject reply;
        switch (action) {
            case "BIND_SESSION_PHONE":
                reply = bind(request);
                break;
            case "REG_AUTHZ_REQUEST":
                reply = authorize(session(request), request, "0", "REG_AUTHZ_RESPONSE", ENROLL_FAILED);
                break;
            case "REG_EXECUTE_REQUEST":
                reply = executeRegistration(session(request), request);
                break;
            case "STORECERT_AUTHZ_REQUEST":
                reply = authorizeStoreCert(session(request), request);
                break;
            case "STORECERT_EXECUTE_REQUEST":
                reply = executeStoreCert(session(request), request);
                break;
            case "SUBMITCERT_AUTHZ_REQUEST":
                reply = authorize(session(request), request, "4", "SUBMITCERT_AUTHZ_RESPONSE", AUTH_FAILED);
                break;
            case "SUBMITCERT_EXECUTE_REQUEST":
                reply = executeSubmitCert(session(request), request, "SUBMITCERT_EXECUTE_RESPONSE");
                break;
            case "SUBMIT_CERT_TOKEN1_REQUEST":
                reply = newSessionFromNonce(request, "SUBMIT_CERT_TOKEN1_REQUEST", "4", "SUBMITCERT_AUTHZ_RESPONSE");
                break;
            case "SUBMIT_CERT_TOKEN3_REQUEST":
                reply = executeSubmitCert(session(request), request, "SUBMIT_CERT_TOKEN3_RESPONSE");
                break;
            case "SIGN_HASH_TOKEN1_REQUEST":
                reply = newSessionFromNonce(request, "SIGN_HASH_TOKEN1_REQUEST", "8", "SIGN_HASH_TOKEN1_RESPONSE");
                break;
            case "SIGN_HASH_TOKEN3_REQUEST":
                reply = executeSignHash(session(request), request);
                break;
            default:
                reply = status(BAD_REQUEST, action);
        }
        events.add(action + " " + reply.optString("status"));
        return reply.toString();
    }

    private JSONObject bind(JSONObject request) throws Exception {
        Nonce nonce = takeNonce(request);
        if (nonce == null) {
            return status(QR_EXPIRED, "BIND_SESSION_PHONE");
        }
        Session session = new Session();
        session.name = nonce.name;
        session.ic = nonce.ic;
        sessions.put(session.id, session);
        if ("SEND_USER_INFO".equals(nonce.action)) {
            return status(OK, "NEW_SEND_USER_INFO").put("name", nonce.name).put("idNum", nonce.ic)
                    .put("session", session.id);
        }
        return status(OK, "BIND_SESSION_PHONE").put("session", session.id);
    }

    private JSONObject newSessionFromNonce(JSONObject request, String action, String type, String replyAction)
            throws Exception {
        Nonce nonce = takeNonce(request);
        if (nonce == null) {
            return status(QR_EXPIRED, action);
        }
        Session session = new Session();
        sessions.put(session.id, session);
        JSONObject reply = authorize(session, request, type, replyAction, AUTH_FAILED);
        if ("8".equals(type) && OK.equals(reply.optString("status"))) {
            byte[] document = ("Document " + hex(8)).getBytes(StandardCharsets.UTF_8);
            session.hash = MessageDigest.getInstance("SHA-256").digest(document);
            reply.put("hash", b64url(session.hash));
        }
        return reply.put("session", session.id);
    }

    /**
     * Reads an AuthzRequest token, agrees RSC/RSC' and answers with a CMS payload for the
     * execute step.
     */
    private JSONObject authorize(Session session, JSONObject request, String type, String replyAction,
                                 String failure) throws Exception {
        if (session == null) {
            return status(failure, replyAction);
        }
        JSONObject body = authzBody(payload(request), type);
        if (body == null) {
            return status(failure, replyAction);
        }
        if ("0".equals(type)) {
            if (session.ic == null || !session.ic.equals(utf8(b64urlDecode(body.optString("ic"))))
                    || !session.name.equals(utf8(b64urlDecode(body.optString("name"))))) {
                return status(ENROLL_FAILED, replyAction);
            }
            if (issued.containsKey(session.ic)) {
                return status(CERT_EXISTS, replyAction);
            }
        } else if ("4".equals(type) || "8".equals(type)) {
            X509Certificate userCert = registeredCert(body.optString("cert"));
            if (userCert == null || !utf8(b64urlDecode(body.optString("name"))).equals(rdn(userCert, BCStyle.CN))) {
                return status(failure, replyAction);
            }
            session.userCert = userCert;
            session.name = rdn(userCert, BCStyle.CN);
            session.ic = rdn(userCert, BCStyle.SERIALNUMBER);
        }
        session.packageName = body.getString("package");
        session.rsc = hexOf(sha256(Base64.getDecoder().decode(body.getString("appcert"))));
        session.rscPrime = hexOf(sha256(sharedPoint(body.getString("point"))));
        session.requestId = hex(12);
        String content = "1." + session.requestId + "." + session.rsc + "." + body.optString("name") + "."
                + b64url(session.packageName.getBytes(StandardCharsets.UTF_8));
        return status(OK, replyAction).put("payload", b64url(signCms(content.getBytes(StandardCharsets.UTF_8))))
                .put("session", session.id);
    }

    private JSONObject executeRegistration(Session session, JSONObject request) throws Exception {
        String reply = "REG_EXECUTE_RESPONSE";
        byte[] plain = openToken(session, payload(request), "1");
        if (plain == null) {
            return status(ENROLL_FAILED, reply);
        }
        String[] signed = utf8(plain).split("\\.");
        if (signed.length != 2) {
            return status(ENROLL_FAILED, reply);
        }
        byte[] textToSign = b64urlDecode(signed[0]);
        String[] fields = utf8(textToSign).split("\\.");
        if (fields.length != 5 || !session.rsc.equals(fields[1]) || !session.requestId.equals(fields[2])) {
            return status(ENROLL_FAILED, reply);
        }
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(b64urlDecode(fields[4]))
                .setProvider(TestPki.PROVIDER);
        Signature signature = Signature.getInstance("SHA256withECDSA", TestPki.PROVIDER);
        signature.initVerify(csr.getPublicKey());
        signature.update(textToSign);
        X500Name subject = csr.getSubject();
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TestPki.PROVIDER)
                .build(csr.getPublicKey())) || !signature.verify(b64urlDecode(signed[1]))
                || !session.name.equals(rdn(subject, BCStyle.CN)) || !session.ic.equals(rdn(subject, BCStyle.SERIALNUMBER))) {
            return status(ENROLL_FAILED, reply);
        }
        session.userCert = TestPki.issue(subject, issueForOtherKey ? TestPki.newKeyPair().getPublic() : csr.getPublicKey(),
                caCert, caKey, false, null);
        markIssued(session.ic, session.userCert);
        session.serverRandom = hex(16);
        return status(OK, reply).put("serverRandom", session.serverRandom).put("session", session.id);
    }

    private JSONObject authorizeStoreCert(Session session, JSONObject request) throws Exception {
        String reply = "STORECERT_AUTHZ_RESPONSE";
        if (session == null || session.userCert == null || !session.serverRandom.equals(request.optString("serverRandom"))) {
            return status(STORECERT_FAILED, reply);
        }
        JSONObject answer = authorize(session, request, "2", reply, STORECERT_FAILED);
        if (OK.equals(answer.optString("status"))) {
            answer.put("x509", Base64.getEncoder().encodeToString(session.userCert.getEncoded()));
        }
        return answer;
    }

    private JSONObject executeStoreCert(Session session, JSONObject request) throws Exception {
        String reply = "STORECERT_EXECUTE_RESPONSE";
        if (session == null || session.serverRandom == null || !session.serverRandom.equals(request.optString("serverRandom"))) {
            return status(STORECERT_FAILED, reply);
        }
        String token = payload(request);
        String type = token.split("\\.").length == 4 ? token.split("\\.")[1] : "";
        byte[] plain = openToken(session, token, type);
        if (plain == null) {
            return status(STORECERT_FAILED, reply);
        }
        // a CMS in the token must be signed with the key of the issued certificate
        try {
            new CMSSignedData(plain);
            if (verifyClientCms(session, plain) == null) {
                return status(STORECERT_FAILED, reply);
            }
        } catch (Exception notCms) {
            // an acknowledgement "b64url(version.RSC.requestID.certHash)": opening it under RSC' is the proof,
            // and a certificate hash in it must be the issued certificate's
            try {
                String[] fields = utf8(b64urlDecode(utf8(plain))).split("\\.");
                if (fields.length == 4 && (!session.rsc.equals(fields[1])
                        || !fields[3].equals(hexOf(sha256(session.userCert.getEncoded()))))) {
                    return status(STORECERT_FAILED, reply);
                }
            } catch (IllegalArgumentException notBase64) {
                // a plain acknowledgement
            }
        }
        return status(OK, reply);
    }

    private JSONObject executeSubmitCert(Session session, JSONObject request, String reply) throws Exception {
        byte[] cms = openToken(session, payload(request), "5");
        String[] fields = cms == null ? null : verifyClientCms(session, cms);
        if (fields == null || !utf8(b64urlDecode(fields[4])).equals("1000")) {
            return status(AUTH_FAILED, reply);
        }
        return status(OK, reply);
    }

    private JSONObject executeSignHash(Session session, JSONObject request) throws Exception {
        String reply = "SIGN_HASH_TOKEN3_RESPONSE";
        byte[] cms = openToken(session, payload(request), "9");
        String[] fields = cms == null || session.hash == null ? null : verifyClientCms(session, cms);
        if (fields == null) {
            return status(AUTH_FAILED, reply);
        }
        Signature signature = Signature.getInstance("NONEwithECDSA", TestPki.PROVIDER);
        signature.initVerify(session.userCert.getPublicKey());
        signature.update(session.hash);
        if (!signature.verify(b64urlDecode(fields[4]))) {
            return status(AUTH_FAILED, reply);
        }
        return status(OK, reply);
    }

    /**
     * Verifies a client CMS: signed with the key of the session's user certificate, content
     * "header.RSC.requestID.b64url(subject).value".
     * @return the five content fields, or null
     */
    private String[] verifyClientCms(Session session, byte[] der) {
        try {
            CMSSignedData cms = new CMSSignedData(der);
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                    .iterator().next();
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(TestPki.PROVIDER).getCertificate(holder);
            if (session.userCert == null || !cert.equals(session.userCert)
                    || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.PROVIDER).build(cert))) {
                return null;
            }
            String[] fields = utf8((byte[]) cms.getSignedContent().getContent()).split("\\.");
            if (fields.length != 5 || !session.rsc.equals(fields[1]) || !session.requestId.equals(fields[2])) {
                return null;
            }
            return fields;
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts a "1.type.requestID.body" token under the session's RSC'; null when it fails. */
    private byte[] openToken(Session session, String token, String type) {
        if (session == null || session.rscPrime == null || token == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length != 4 || !parts[1].equals(type) || !parts[2].equals(session.requestId)) {
            return null;
        }
        try {
            byte[] sealed = b64urlDecode(parts[3]);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unhex(session.rscPrime), "AES"),
                    new GCMParameterSpec(128, sealed, 0, 12));
            cipher.updateAAD(session.requestId.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(sealed, 12, sealed.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    /** The JSON body of an AuthzRequest token of the given type, with a caller certificate of the App CA. */
    private JSONObject authzBody(String token, String type) {
        try {
            String[] parts = token.trim().split("\\.");
            if (parts.length != 4 || !parts[1].equals(type)) {
                return null;
            }
            JSONObject body = new JSONObject(utf8(b64urlDecode(parts[3])));
            X509Certificate appCert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body.getString("appcert"))));
            appCert.verify(appCaCert.getPublicKey());
            appCert.checkValidity();
            String pkg = body.getString("package");
            if (!pkg.equals(rdn(appCert, BCStyle.CN)) || !pkg.equals(utf8(b64urlDecode(parts[2])))) {
                return null;
            }
            return body;
        } catch (Exception e) {
            return null;
        }
    }

    private X509Certificate registeredCert(String b64) {
        try {
            X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
            X509Certificate known = issued.get(rdn(cert, BCStyle.SERIALNUMBER));
            return cert.equals(known) ? cert : null;
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] sharedPoint(String pointHex) {
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256r1");
        ECPoint point = spec.getCurve().validatePoint(new BigInteger(pointHex.substring(0, 64), 16),
                new BigInteger(pointHex.substring(64), 16));
        ECPoint shared = point.multiply(((ECPrivateKey) caKey).getS()).normalize();
        String hex = pad(shared.getAffineXCoord().toBigInteger()) + pad(shared.getAffineYCoord().toBigInteger());
        return unhex(hex);
    }

    private byte[] signCms(byte[] content) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(TestPki.PROVIDER).build())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(TestPki.PROVIDER).build(signerKey),
                        signerCert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(signerCert)));
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    private Nonce takeNonce(JSONObject request) {
        Nonce nonce = nonces.remove(request.optString("nonce"));
        if (nonce == null || nonce.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return nonce;
    }

    private Session session(JSONObject request) {
        String id = request.optString("session");
        return id.isEmpty() ? null : sessions.get(id);
    }

    private static String payload(JSONObject request) {
        return request.optString("payload");
    }

    private static JSONObject status(String status, String action) {
        try {
            return new JSONObject().put("status", status).put("action", action);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String rdn(X509Certificate cert, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        return rdn(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), type);
    }

    static String rdn(X500Name name, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hexOf(random);
    }

    static String hexOf(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String pad(BigInteger value) {
        StringBuilder hex = new StringBuilder(value.toString(16));
        while (hex.length() < 64) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    static String b64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] b64urlDecode(String text) {
        return Base64.getUrlDecoder().decode(text.trim().replace('+', '-').replace('/', '_').replace("=", ""));
    }

    private static String utf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
