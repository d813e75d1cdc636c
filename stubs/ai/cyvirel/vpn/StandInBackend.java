/*
 * Stand-in for the tunnel backend, which can't be reached here: a small HTTPS JSON server on this
 * machine that does the server's side of every route CyvirelApi calls. It serves the release it
 * was given and the regions of stubs/regions.json, holds real X25519, ML-KEM-1024 and Classic
 * McEliece 6960119f keys for its node bundle, runs the server half of the VPQ handshake, records
 * and revokes sessions and reports the caller's own address. start() makes a self-signed key
 * store with the JDK's keytool, points the JVM's trust store and the cyvirel.api setting at it.
 */
package ai.cyvirel.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.generators.CMCEKeyPairGenerator;
import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator;
import org.bouncycastle.crypto.kems.CMCEKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.params.CMCEKeyGenerationParameters;
import org.bouncycastle.crypto.params.CMCEParameters;
import org.bouncycastle.crypto.params.CMCEPrivateKeyParameters;
import org.bouncycastle.crypto.params.CMCEPublicKeyParameters;
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.json.JSONArray;
import org.json.JSONObject;

final class StandInBackend {
    static final String NODE_ID = "node-1";
    static final long MCELIECE_KEY_VERSION = 3;
    private static final String PASS = "stand-in";
    private static StandInBackend shared;

    final StandInGateway gateway = new StandInGateway();
    /** The release that the latest-build route reports. */
    volatile long releaseCode = 15;
    volatile String releaseName = "1.5.0";
    /** The regions of stubs/regions.json; a test may add entries. */
    final JSONArray regions;
    /** Set by a test to make the /session reply misbehave; null sends it as made. */
    volatile Tamper sessionTamper;
    /** The User-Agent of the latest request. */
    volatile String lastUserAgent;
    /** Issued sessions: id to the client's public key. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    interface Tamper {
        void apply(JSONObject reply) throws Exception;
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair wgKeys = new KeyPair();
    private final X25519PrivateKeyParameters x25519 = new X25519PrivateKeyParameters(random);
    private final byte[] x25519Pub = x25519.generatePublicKey().getEncoded();
    private final AsymmetricCipherKeyPair mlkem;
    private final AsymmetricCipherKeyPair mceliece;
    final JSONObject bundle;

    /** One backend per class loader, since CyvirelApi reads its setting once. */
    static synchronized StandInBackend start() throws Exception {
        if (shared == null) shared = new StandInBackend();
        return shared;
    }

    private StandInBackend() throws Exception {
        regions = new JSONArray(Files.readString(Path.of("stubs", "regions.json")));
        MLKEMKeyPairGenerator mlkemGen = new MLKEMKeyPairGenerator();
        mlkemGen.init(new MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_1024));
        mlkem = mlkemGen.generateKeyPair();
        CMCEKeyPairGenerator cmceGen = new CMCEKeyPairGenerator();
        cmceGen.init(new CMCEKeyGenerationParameters(random, CMCEParameters.mceliece6960119f));
        mceliece = cmceGen.generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        bundle = new JSONObject()
            .put("protocolVersion", VpqHandshake.PROTOCOL_VERSION)
            .put("pqVerified", true)
            .put("kemBackend", "liboqs")
            .put("nodeId", NODE_ID)
            .put("mcelieceKeyVersion", MCELIECE_KEY_VERSION)
            .put("x25519PubKey", b64.encodeToString(x25519Pub))
            .put("mlkem1024PubKey", b64.encodeToString(
                ((MLKEMPublicKeyParameters) mlkem.getPublic()).getEncoded()))
            .put("mceliecePubKey", b64.encodeToString(
                ((CMCEPublicKeyParameters) mceliece.getPublic()).getEncoded()));

        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("cyvirel.api", "https://localhost:" + server.getAddress().getPort());
    }

    /** Server TLS from a self-signed key store for localhost, which the JVM also trusts. */
    private static SSLContext tls() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) {
            Path file = Files.createTempDirectory("stand-in").resolve("backend.p12");
            Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", PASS).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            store = file.toString();
            System.setProperty("javax.net.ssl.trustStore", store);
            System.setProperty("javax.net.ssl.trustStorePassword", PASS);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        lastUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
        try {
            if (method.equals("GET") && path.equals("/downloads/r2/tunnel-vpn-android-latest.json")) {
                send(ex, 200, new JSONObject().put("versionCode", releaseCode)
                    .put("versionName", releaseName).toString());
            } else if (method.equals("GET") && path.equals("/vpn/regions")) {
                send(ex, 200, regions.toString());
            } else if (method.equals("GET") && path.equals("/vpn/vpq/bundle")) {
                String query = ex.getRequestURI().getRawQuery();
                JSONObject region = region(URLDecoder.decode(
                    query == null ? "" : query.replaceFirst("^regionId=", ""), "UTF-8"));
                if (region == null || !region.optBoolean("vpq")) send(ex, 404, "{}");
                else send(ex, 200, bundle.toString());
            } else if (method.equals("POST") && path.equals("/session")) {
                try (InputStream in = ex.getRequestBody()) {
                    JSONObject reply = session(new JSONObject(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    Tamper tamper = sessionTamper;
                    if (tamper != null) tamper.apply(reply);
                    send(ex, 200, reply.toString());
                }
            } else if (method.equals("DELETE") && path.startsWith("/session/")) {
                boolean held = sessions.remove(path.substring("/session/".length())) != null;
                send(ex, held ? 200 : 404, new JSONObject().put("success", held).toString());
            } else if (method.equals("GET") && path.equals("/cdn-cgi/trace")) {
                send(ex, 200, "h=localhost\nip="
                    + ex.getRemoteAddress().getAddress().getHostAddress() + "\n");
            } else {
                send(ex, 404, "{}");
            }
        } catch (Exception e) {
            send(ex, 400, "{}");
        }
    }

    private JSONObject region(String id) throws Exception {
        for (int i = 0; i < regions.length(); i++) {
            if (id.equals(regions.getJSONObject(i).optString("id"))) return regions.getJSONObject(i);
        }
        return null;
    }

    /** Records a session for the posted public key and answers its tunnel config. */
    private JSONObject session(JSONObject request) throws Exception {
        String regionId = request.getString("regionId");
        JSONObject region = region(regionId);
        if (region == null || !region.getJSONObject("health").optBoolean("ok")) {
            throw new IOException("Unknown region");
        }
        String clientPubKey = Key.fromBase64(request.getString("clientPubKey")).toBase64();
        String endpoint = InetAddress.getLoopbackAddress().getHostAddress() + ":" + gateway.port();
        String config = "[Interface]\nAddress = 10.64.0.2/32, fd00:64::2/128\nDNS = 10.64.0.1\n\n"
            + "[Peer]\nPublicKey = " + wgKeys.getPublicKey().toBase64() + "\n"
            + "AllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = " + endpoint + "\n";
        JSONObject reply = new JSONObject()
            .put("regionId", regionId)
            .put("expiresAt", Instant.now().plusSeconds(3600).toString())
            .put("wg", new JSONObject().put("config", config)
                .put("serverPublicKey", wgKeys.getPublicKey().toBase64())
                .put("endpoint", endpoint));
        if (request.has("vpqInit")) reply.put("vpqConfirm", confirm(request.getJSONObject("vpqInit")));
        String id = "sess_" + UUID.randomUUID();
        sessions.put(id, clientPubKey);
        return reply.put("id", id);
    }

    /**
     * The server half of the VPQ handshake: X25519 agreement and both decapsulations with this
     * node's private keys, the same derivation as the client, and a stealth session on the
     * gateway.
     */
    JSONObject confirm(JSONObject init) throws Exception {
        if (init.getInt("protocolVersion") != VpqHandshake.PROTOCOL_VERSION
            || init.getLong("mcelieceKeyVersion") != MCELIECE_KEY_VERSION) {
            throw new IOException("Unknown VPQ version");
        }
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] clientPub = b64.decode(init.getString("clientX25519PubKey"));
        byte[] mlkemCt = b64.decode(init.getString("mlkem1024Ct"));
        byte[] mcelieceCt = b64.decode(init.getString("mcelieceCt"));
        byte[] xss = new byte[32];
        X25519Agreement agreement = new X25519Agreement();
        agreement.init(x25519);
        agreement.calculateAgreement(
            new X25519PublicKeyParameters(clientPub, 0), xss, 0);
        VpqHandshake.DerivedMaterial derived = VpqHandshake.deriveTripleHybrid(
            NODE_ID, MCELIECE_KEY_VERSION, x25519Pub, clientPub,
            mlkemCt, mcelieceCt, b64.decode(init.getString("clientNonce")), xss,
            new MLKEMExtractor((MLKEMPrivateKeyParameters) mlkem.getPrivate())
                .extractSecret(mlkemCt),
            new CMCEKEMExtractor((CMCEPrivateKeyParameters) mceliece.getPrivate())
                .extractSecret(mcelieceCt));
        byte[] stealthSessionId = new byte[8];
        random.nextBytes(stealthSessionId);
        gateway.add(VpqStealthProxy.deriveStealthMasterKey(derived.chainKey(), stealthSessionId));
        Base64.Encoder enc = Base64.getEncoder();
        return new JSONObject()
            .put("protocolVersion", VpqHandshake.PROTOCOL_VERSION)
            .put("mcelieceKeyVersion", MCELIECE_KEY_VERSION)
            .put("epoch", 1)
            .put("confirmMac", enc.encodeToString(derived.confirmMac()))
            .put("stealthSessionId", enc.encodeToString(stealthSessionId))
            .put("stealthUdpPort", gateway.port());
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
