/*
 * Talks to a JSON-over-HTTPS backend to list healthy regions, check for a newer app build, open
 * and revoke tunnel sessions, and read the device's egress address. identify should run first: it
 * sets the User-Agent and the installed version code, and until then installedCode stays
 * Long.MAX_VALUE so newerRelease never reports an update. issue creates a WireGuard key pair
 * locally and, when a node bundle exists, runs the VPQ handshake. It then posts only the public
 * key, validates the reply and rebuilds the config through parseConfig, which injects the local
 * private key and derived PSK. Backend calls other than exitAddress go through request, which
 * disables redirects and caches and caps the response size.
 */
package ai.cyvirel.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Network;
import android.os.Build;
import android.util.Patterns;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the connection API. A session is requested for one region;
 * the key pair is generated on the device and only its public key is sent.
 */
final class CyvirelApi {
    private static final String BASE =
        System.getProperty("cyvirel.api", "https://api.tunnel-provider.example");
    private static final String LATEST =
        "/downloads/r2/tunnel-vpn-android-latest.json";
    /**
     * Response cap used by read, counted in decoded chars rather than bytes (128 Ki).
     */
    private static final int DEFAULT_MAX_CHARS = 131_072;
    /**
     * Much larger cap (2.5 Mi chars) reserved for the VPQ node bundle, with its own longer read
     * timeout below.
     */
    private static final int VPQ_BUNDLE_MAX_CHARS = 2_621_440;
    private static final int VPQ_BUNDLE_READ_TIMEOUT_MS = 20_000;
    /**
     * Stays null until identify succeeds or fails once; configure sends no User-Agent while it is
     * null.
     */
    private static volatile String agent;
    /**
     * Sentinel value: no long can exceed it, so the check in newerRelease fails until identify
     * stores the real code.
     */
    private static volatile long installedCode = Long.MAX_VALUE;
    private static volatile String installedName = "";

    /**
     * Returns early once agent is set, so only the first call's values are kept.
     */
    static void identify(Context context) {
        if (agent != null) return;
        String name = "";
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // A null versionName becomes "null" through String.valueOf; everything outside
            // letters, digits, '.', '_' and '-' is stripped, e.g. "1.2 beta" gives "1.2beta".
            name = String.valueOf(info.versionName).replaceAll("[^0-9A-Za-z._-]", "");
            // getLongVersionCode exists only from API 28; older releases fall back to the int
            // versionCode field.
            installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignore) {
            // On any lookup failure the sentinel is restored, so no update is ever offered.
            installedCode = Long.MAX_VALUE;
        }
        installedName = name;
        // An empty name is sent as "0"; the OS release string is filtered with the same character
        // class.
        agent = "TunnelVPN-Android/" + (name.isEmpty() ? "0" : name)
            + " (Android " + String.valueOf(Build.VERSION.RELEASE).replaceAll(
            "[^0-9A-Za-z._-]", "") + ")";
    }

    static String installedVersion() { return installedName; }

    /**
     * Returns null when nothing newer exists or on any network or JSON failure, so callers never
     * see an exception.
     */
    static Release newerRelease() {
        try {
            JSONObject json =
                new JSONObject(request("GET", LATEST, null));
            long code = json.getLong("versionCode");
            String name = json.getString("versionName");
            // Accepts only a strictly higher code up to 2,000,000,000 and a name of two to four
            // dot-separated groups of 1–4 digits: "1.10.3" passes, while "1" or "1.2.3.4.5" fails.
            if (code > installedCode && code <= 2_000_000_000L
                && name.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}")) {
                return new Release(code, name);
            }
        } catch (Exception ignore) {}
        return null;
    }

    /** Healthy regions with a well-formed id, labelled "city, country". */
    static List<Region> regions() throws Exception {
        JSONArray json = new JSONArray(request("GET", "/vpn/regions", null));
        List<Region> regions = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            JSONObject health = entry.optJSONObject("health");
            // Short-circuit order means id is only read for healthy entries; a healthy entry
            // missing id, city or country throws a JSONException for the whole call.
            if (health != null && health.optBoolean("ok")
                && entry.getString("id").matches("[a-z0-9-]{1,80}")) {
                regions.add(new Region(entry.getString("id"),
                    entry.getString("city") + ", " + entry.getString("country")));
            }
        }
        return regions;
    }

    /**
     * Either returns a fully validated Session or throws; after the server has issued an id, every
     * failure also revokes that session.
     */
    static Session issue(String regionId) throws Exception {
        KeyPair keyPair = new KeyPair();
        // A 404 yields null, and the session then runs without VPQ, so no PSK is added.
        VpqHandshake.NodeBundle bundle = fetchVpqBundle(regionId);
        VpqHandshake.PendingHandshake pending = null;
        if (bundle != null) {
            pending = VpqHandshake.initiate(bundle, new SecureRandom());
        }
        JSONObject json;
        try {
            JSONObject session = new JSONObject()
                .put("regionId", regionId)
                .put("clientPubKey", keyPair.getPublicKey().toBase64())
                .put("obfuscation", "none");
            if (pending != null) session.put("vpqInit", pending.vpqInit);
            json = new JSONObject(
                request("POST", "/session", session, DEFAULT_MAX_CHARS, 15_000));
        } catch (Exception e) {
            if (pending != null) pending.wipe();
            throw e;
        }
        String id = json.getString("id");
        // The id is checked before it can reach revoke, where it is concatenated into the URL
        // path; a malformed id is rejected without a revoke attempt.
        if (!id.matches("sess_[A-Za-z0-9-]{1,80}")) {
            if (pending != null) pending.wipe();
            throw new IOException("Invalid session ID");
        }
        try {
            // A reply carrying a server-made private key, or naming a transport other than
            // wireguard-udp, is refused; a missing effective_transport counts as wireguard-udp.
            if (json.has("clientPrivateKey")
                || !"wireguard-udp".equals(
                    json.optString("effective_transport", "wireguard-udp"))) {
                throw new IOException("Unexpected tunnel type");
            }
            if (!regionId.equals(json.getString("regionId"))) {
                throw new IOException("Different gateway location");
            }
            VpqHandshake.VerifiedVpq vpq = null;
            if (pending != null) {
                vpq = VpqHandshake.finalizeConfirm(pending,
                    json.optJSONObject("vpqConfirm"));
                // Cleared so the catch below skips wiping once finalizeConfirm has been handed the
                // handshake.
                pending = null;
            }
            JSONObject wg = json.getJSONObject("wg");
            Config config = parseConfig(wg.getString("config"), keyPair,
                vpq == null ? null : vpq.pskBase64());
            // parseConfig guarantees exactly one peer with an endpoint, so get(0) and the Optional
            // get() cannot fail here.
            Peer peer = config.getPeers().get(0);
            // The peer key and endpoint inside the config text must match the separately sent
            // serverPublicKey and endpoint fields.
            if (!peer.getPublicKey().toBase64()
                .equals(wg.getString("serverPublicKey"))
                || !peer.getEndpoint().get().equals(
                    InetEndpoint.parse(wg.getString("endpoint")))) {
                throw new IOException("Unexpected peer");
            }
            String host = peer.getEndpoint().get().getHost();
            // expiresAt must be an ISO-8601 instant; a time already passed is rejected even if
            // everything else checks out.
            long expires = Instant.parse(json.getString("expiresAt")).toEpochMilli();
            if (expires <= System.currentTimeMillis()) throw new IOException("Session expired");
            boolean vpqVerified = vpq != null;
            // Without VPQ the suite is "", the stealth key is null and the port 0, so
            // stealthActive returns false.
            return new Session(id, json.getString("regionId"), expires,
                config, host, vpqVerified,
                vpq == null ? "" : vpq.suiteLabel(),
                vpq == null ? null : vpq.stealthMasterKey(),
                vpq == null ? 0 : vpq.stealthUdpPort(),
                vpq != null && vpq.daitaEnabled());
        } catch (Exception e) {
            if (pending != null) pending.wipe();
            revoke(id); // any partial session must be terminated immediately
            throw e;
        }
    }

    /** VPQ bundle for the region, or null when the server answers 404. */
    static VpqHandshake.NodeBundle fetchVpqBundle(String regionId)
            throws Exception {
        String path = "/vpn/vpq/bundle?regionId="
            + URLEncoder.encode(regionId, "UTF-8");
        try {
            return VpqHandshake.parseBundle(new JSONObject(
                request("GET", path, null, VPQ_BUNDLE_MAX_CHARS,
                        VPQ_BUNDLE_READ_TIMEOUT_MS)));
        } catch (HttpFailure e) {
            if (e.status == 404) return null;
            throw e;
        }
    }

    /**
     * Plain variant with no PSK, so no PresharedKey checks or injection take place.
     */
    static Config parseConfig(String raw, KeyPair keyPair) throws Exception {
        return parseConfig(raw, keyPair, null);
    }

    /**
     * Copies the config with the given MTU and the single peer's endpoint
     * pointed at the given local loopback port.
     */
    static Config withLoopbackStealthEndpoint(Config config, int port, int mtu)
            throws Exception {
        // Only the key pair, addresses, DNS servers and the new MTU are carried over; other
        // interface settings are not copied.
        Interface iface = config.getInterface();
        Interface.Builder ib = new Interface.Builder()
            .setKeyPair(iface.getKeyPair())
            .addAddresses(iface.getAddresses())
            .addDnsServers(iface.getDnsServers())
            .setMtu(mtu);
        Peer peer = config.getPeers().get(0);
        Peer.Builder pb = new Peer.Builder()
            .setPublicKey(peer.getPublicKey())
            .addAllowedIps(peer.getAllowedIps())
            .setEndpoint(InetEndpoint.parse("127.0.0.1:" + port));
        // Keeps the PSK when present, so a VPQ-derived key survives the endpoint rewrite.
        if (peer.getPreSharedKey().isPresent()) {
            pb.setPreSharedKey(peer.getPreSharedKey().get());
        }
        if (peer.getPersistentKeepalive().isPresent()) {
            pb.setPersistentKeepalive(peer.getPersistentKeepalive().get());
        }
        return new Config.Builder().setInterface(ib.build()).addPeer(pb.build()).build();
    }

    static Config parseConfig(String raw, KeyPair keyPair, String psk)
            throws Exception {
        // Rebuilt config text: server lines pass through unchanged, while the private key and any
        // PSK come from this device.
        StringBuilder safe = new StringBuilder();
        int pskOccurrences = 0;
        int interfaceOccurrences = 0;
        for (String line : raw.split("\\r?\\n")) {
            // Text after '#' is cut off only for matching; the appended line keeps its original
            // form.
            String trimmed = line.split("#", 2)[0].trim();
            // Drop any server-sent private key; the local one is injected below.
            if (trimmed.matches("(?i)PrivateKey\\s*=.*")) continue;
            // On VPQ sessions the PSK is derived locally; a plaintext one is rejected.
            if (psk != null
                && trimmed.matches("(?i)PresharedKey\\s*=.*")) {
                throw new IOException(
                    "Unexpected plaintext PresharedKey on VPQ session");
            }
            // Appended before injection so the injected key lands directly under its section
            // header.
            safe.append(line).append('\n');
            if (trimmed.equalsIgnoreCase("[Interface]")) {
                interfaceOccurrences++;
                safe.append("PrivateKey = ")
                    .append(keyPair.getPrivateKey().toBase64()).append('\n');
            } else if (psk != null
                       && trimmed.equalsIgnoreCase("[Peer]")) {
                // Inject the locally derived PSK into the peer section.
                pskOccurrences++;
                safe.append("PresharedKey = ").append(psk).append('\n');
            }
        }
        // With a PSK exactly one [Peer] header must appear; two headers give a count of 2 and fail
        // here.
        if (psk != null && pskOccurrences != 1) {
            throw new IOException("Unexpected peer block count");
        }
        Config config = Config.parse(new BufferedReader(new StringReader(safe.toString())));
        Interface iface = config.getInterface();
        // interfaceOccurrences counts header lines in the text, while the peer count comes from
        // the parsed result; both must be exactly one.
        if (interfaceOccurrences != 1
            || config.getPeers().size() != 1
            || iface.getAddresses().isEmpty()
            || iface.getDnsServers().isEmpty()
            // Per-app include/exclude filters are not allowed.
            || !iface.getIncludedApplications().isEmpty()
            || !iface.getExcludedApplications().isEmpty()) {
            throw new IOException("Unexpected tunnel scope");
        }
        Peer peer = config.getPeers().get(0);
        // Guards against the parser having dropped the injected PresharedKey line.
        if (psk != null && !peer.getPreSharedKey().isPresent()) {
            throw new IOException("Missing locally derived VPQ PresharedKey");
        }
        // Require default routes for both IPv4 and IPv6.
        boolean ipv4 = false;
        boolean ipv6 = false;
        for (InetNetwork allowed : peer.getAllowedIps()) {
            if (allowed.getMask() == 0 && allowed.getAddress().isAnyLocalAddress()) {
                ipv4 |= allowed.getAddress() instanceof Inet4Address;
                ipv6 |= allowed.getAddress() instanceof Inet6Address;
            }
        }
        if (!peer.getEndpoint().isPresent() || !ipv4 || !ipv6) {
            throw new IOException("Missing default route");
        }
        return config;
    }

    /** Best-effort revoke; returns whether the backend accepted it. */
    static boolean revoke(String id) {
        try {
            return new JSONObject(request("DELETE", "/session/" + id, null))
                .optBoolean("success");
        } catch (Exception e) { return false; }
    }

    static String exitAddress(Network vpnNetwork) throws Exception {
        URL url = new URL(BASE + "/cdn-cgi/trace");
        // A non-null network binds the request to that network, so the address seen is the
        // tunnel's exit; null uses the default route.
        HttpsURLConnection c = (HttpsURLConnection)
            (vpnNetwork == null ? url.openConnection() : vpnNetwork.openConnection(url));
        try {
            configure(c, 8_500);
            // Bypass caches so the egress address is measured fresh.
            c.setRequestProperty("Accept", "text/plain");
            c.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 fails here with a plain IOException, not an HttpFailure.
            if (c.getResponseCode() != 200) throw new IOException("Egress check failed");
            String body = read(c, DEFAULT_MAX_CHARS);
            for (String line : body.split("\\r?\\n")) {
                if (line.startsWith("ip=")
                    && Patterns.IP_ADDRESS.matcher(line.substring(3)).matches()) {
                    return line.substring(3);
                }
            }
            throw new IOException("Missing egress address");
        } finally { c.disconnect(); }
    }

    private static String request(String method, String path, JSONObject body)
            throws Exception {
        // Default call: 128 Ki cap and an 8.5 s read timeout.
        return request(method, path, body, DEFAULT_MAX_CHARS, 8_500);
    }

    private static String request(String method, String path, JSONObject body,
                                  int maxChars, int readTimeoutMs)
            throws Exception {
        HttpsURLConnection c = (HttpsURLConnection)
            new URL(BASE + path).openConnection();
        try {
            configure(c, readTimeoutMs);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Redirects are not followed, so a 3xx also lands here as an HttpFailure carrying its
            // status.
            if (code < 200 || code >= 300) throw new HttpFailure(code);
            return read(c, maxChars);
        } finally { c.disconnect(); }
    }

    /**
     * Shared setup: no redirects or caching, 6.5 s connect timeout, JSON Accept, and the
     * User-Agent once identify has set it.
     */
    private static void configure(HttpsURLConnection c, int readTimeoutMs) {
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setConnectTimeout(6_500);
        c.setReadTimeout(readTimeoutMs);
        c.setRequestProperty("Accept", "application/json");
        // Read once into a local so the null check and the use see the same value of the volatile
        // field.
        String localAgent = agent;
        if (localAgent != null) c.setRequestProperty("User-Agent", localAgent);
    }

    private static String read(HttpsURLConnection c, int limit) throws IOException {
        try (InputStream in = c.getInputStream();
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4_096];
            for (int read; (read = reader.read(buffer)) != -1;) {
                // Checked before appending, so a body of exactly limit chars passes and one char
                // more throws.
                if (builder.length() + read > limit) {
                    throw new IOException("Response too large");
                }
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        }
    }

    /**
     * A non-2xx response. Carrying the status (rather than only a message)
     * lets fetchVpqBundle treat a 404 as an absent bundle.
     */
    static final class HttpFailure extends IOException {
        /**
         * HTTP status code of the failed response.
         */
        final int status;

        HttpFailure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    record Region(String id, String label) {
        /**
         * Anything that renders a Region through toString shows only its label.
         */
        @Override public String toString() { return label; }
    }
    record Release(long code, String name) {}
    /**
     * expires is epoch milliseconds; the stealth fields are empty unless VPQ was verified.
     */
    record Session(String id, String region, long expires, Config config,
                   String gatewayHost, boolean vpqVerified, String vpqSuite,
                   byte[] stealthMasterKey, int stealthUdpPort,
                   boolean daitaEnabled) {
        boolean stealthActive() {
            // Requires a 32-byte key and a positive port.
            return stealthMasterKey != null && stealthMasterKey.length == 32
                && stealthUdpPort > 0;
        }
    }
}
