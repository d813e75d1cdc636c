/*
 * Runs CyvirelApi under Robolectric against StandInBackend, covering version identification,
 * release checks, the region list, plain and post-quantum session issuing, revocation, the exit
 * address and config parsing. Before each test, setUp gets the backend and calls
 * CyvirelApi.identify. After each test, tearDown puts back the backend fields that tests change,
 * so the order in which tests run does not matter. The one test that adds a region removes it in a
 * finally block for the same reason, because every test shares one backend.
 */
package ai.cyvirel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyvirelApiTest {
    /**
     * This is an IPv4 and an IPv6 default route on one line;
     * parseConfigRefusesScopeRouteAndPeerFaults shows that the IPv4 route alone is refused.
     */
    private static final String ROUTES = "AllowedIPs = 0.0.0.0/0, ::/0\n";
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // start() builds the backend only on its first call and then returns that same instance,
        // so sessions and regions carry over from test to test.
        backend = StandInBackend.start();
        // identify has to run before the version and release calls;
        // newerReleaseOnlyWhenStrictlyNewerWellFormedAndIdentified shows that newerRelease gives
        // null without it.
        CyvirelApi.identify(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // These are the values StandInBackend starts with, so the next test sees the default
        // release again.
        backend.sessionTamper = null;
        backend.releaseCode = 15;
        backend.releaseName = "1.5.0";
    }

    @Test
    public void identifyReadsTheOwnManifestAndSetsTheUserAgent() throws Exception {
        // The installed 1.4.0 is below the backend's default 1.5.0, which is why
        // newerReleaseReportsTheNewerBuild expects a result.
        assertEquals("1.4.0", CyvirelApi.installedVersion());
        // regions() is called only to make one request, whose User-Agent the backend stores in
        // lastUserAgent.
        CyvirelApi.regions();
        assertEquals("TunnelVPN-Android/1.4.0 (Android 15)", backend.lastUserAgent);
    }

    @Test
    public void newerReleaseReportsTheNewerBuild() {
        assertEquals(new CyvirelApi.Release(15, "1.5.0"), CyvirelApi.newerRelease());
    }

    @Test
    public void newerReleaseOnlyWhenStrictlyNewerWellFormedAndIdentified() throws Exception {
        // Code 14 is not strictly above the installed build, so no release is reported.
        backend.releaseCode = 14;
        assertNull(CyvirelApi.newerRelease());
        backend.releaseCode = 15;
        // With the same code 15, a name carrying a suffix such as -beta counts as malformed and
        // gives null.
        backend.releaseName = "1.5.0-beta";
        assertNull(CyvirelApi.newerRelease());
        backend.releaseName = "1.5.0";
        // Reflection clears the private agent and raises installedCode to Long.MAX_VALUE, so
        // newerRelease runs as if identify had not; the identify call afterwards restores both,
        // which the final assertNotNull checks.
        Field agent = CyvirelApi.class.getDeclaredField("agent");
        Field installedCode = CyvirelApi.class.getDeclaredField("installedCode");
        agent.setAccessible(true);
        installedCode.setAccessible(true);
        agent.set(null, null);
        installedCode.setLong(null, Long.MAX_VALUE);
        assertNull(CyvirelApi.newerRelease());
        CyvirelApi.identify(RuntimeEnvironment.getApplication());
        assertNotNull(CyvirelApi.newerRelease());
    }

    @Test
    public void regionsListsTheHealthyOnesAsCityCountry() throws Exception {
        assertEquals("[Frankfurt, Germany, Amsterdam, Netherlands]",
            CyvirelApi.regions().toString());
    }

    @Test
    public void regionsLeaveOutMalformedIds() throws Exception {
        // The added entry is healthy, but its id is refused as malformed, so the count stays at
        // the original two.
        backend.regions.put(new JSONObject(
            "{\"id\": \"Oslo_1\", \"city\": \"Oslo\", \"country\": \"Norway\", \"health\": {\"ok\": true}}"));
        try {
            assertEquals(2, CyvirelApi.regions().size());
        } finally {
            // Removes the entry just appended, because every later test uses the same backend.
            backend.regions.remove(backend.regions.length() - 1);
        }
    }

    @Test
    public void issueOpensAPlainSessionForTheLocalKey() throws Exception {
        // As the assertions show, nl-ams gets no post-quantum handshake: no pre-shared key and no
        // stealth.
        CyvirelApi.Session session = CyvirelApi.issue("nl-ams");
        // backend.sessions maps each session id to the client public key it received, so this
        // equality ties the config's key pair to the backend's record.
        assertEquals(session.config().getInterface().getKeyPair().getPublicKey().toBase64(),
            backend.sessions.get(session.id()));
        assertFalse(session.vpqVerified());
        assertFalse(session.stealthActive());
        assertFalse(session.config().getPeers().get(0).getPreSharedKey().isPresent());
    }

    @Test
    public void issueRunsThePostQuantumHandshakeWhereABundleExists() throws Exception {
        // de-fra runs the handshake, so the peer gains a pre-shared key, and stealth targets the
        // UDP port of backend.gateway.
        CyvirelApi.Session session = CyvirelApi.issue("de-fra");
        assertTrue(session.vpqVerified());
        assertEquals(VpqHandshake.SUITE_LABEL, session.vpqSuite());
        assertTrue(session.config().getPeers().get(0).getPreSharedKey().isPresent());
        assertTrue(session.stealthActive());
        assertEquals(backend.gateway.port(), session.stealthUdpPort());
    }

    @Test
    public void revokeIsTrueOnlyForAHeldSession() throws Exception {
        // The first revoke removes the backend record; the second finds nothing and gives false.
        String id = CyvirelApi.issue("nl-ams").id();
        assertTrue(CyvirelApi.revoke(id));
        assertFalse(backend.sessions.containsKey(id));
        assertFalse(CyvirelApi.revoke(id));
    }

    @Test
    public void issueRefusalsRevokeTheIssuedSessionButNotAMalformedId() throws Exception {
        // Each fault overwrites one reply field after the backend has already recorded the
        // session: a different region, a server-made private key, a past expiry, or another
        // transport. issue must throw and revoke that recorded session.
        String[][] faults = {{"regionId", "de-fra"}, {"clientPrivateKey", "server-made"},
            {"expiresAt", "2020-01-01T00:00:00Z"}, {"effective_transport", "openvpn"}};
        List<String> ids = new ArrayList<>();
        for (String[] fault : faults) {
            // The tamper keeps the id it sent, so the check can look up exactly that session.
            backend.sessionTamper = reply -> ids.add(reply.put(fault[0], fault[1]).getString("id"));
            assertThrows(fault[0], IOException.class, () -> CyvirelApi.issue("nl-ams"));
            assertFalse(fault[0], backend.sessions.containsKey(ids.get(ids.size() - 1)));
        }
        // Appending "/x" makes the id malformed; issue still throws, but the backend keeps the
        // session under the untouched id.
        backend.sessionTamper = reply -> ids.add(reply.put("id", reply.getString("id") + "/x")
            .getString("id"));
        assertThrows(IOException.class, () -> CyvirelApi.issue("nl-ams"));
        assertTrue(backend.sessions.containsKey(ids.get(ids.size() - 1).replace("/x", "")));
    }

    @Test
    public void exitAddressIsTheAddressTheBackendSaw() throws Exception {
        // The backend's trace route answers with the caller address it saw, which over loopback is
        // 127.0.0.1.
        assertEquals("127.0.0.1", CyvirelApi.exitAddress(null));
    }

    @Test
    public void parseConfigInjectsTheLocalKeyAndPsk() throws Exception {
        KeyPair local = new KeyPair();
        // Any base64 32-byte key works as a pre-shared key, so a fresh public key is used.
        String psk = new KeyPair().getPublicKey().toBase64();
        // The local private key replaces the one in the text, and psk becomes the peer's
        // PresharedKey.
        Config config = CyvirelApi.parseConfig(config(ROUTES), local, psk);
        assertEquals(local.getPrivateKey().toBase64(),
            config.getInterface().getKeyPair().getPrivateKey().toBase64());
        assertEquals(psk, config.getPeers().get(0).getPreSharedKey().get().toBase64());
    }

    @Test
    public void parseConfigRefusesScopeRouteAndPeerFaults() {
        String psk = new KeyPair().getPublicKey().toBase64();
        String twoPeers = config(ROUTES) + "[Peer]\nPublicKey = " + psk + "\n";
        // Each case compares the exact IOException message. Here a PresharedKey already present in
        // the text is refused when a psk is passed.
        assertRefused("Unexpected plaintext PresharedKey on VPQ session",
            config(ROUTES + "PresharedKey = " + psk + "\n"), psk);
        assertRefused("Unexpected peer block count", twoPeers, psk);
        // The same two-peer text with psk null is reported as a scope fault instead of a
        // peer-count fault, so which message appears depends on which check fails first.
        assertRefused("Unexpected tunnel scope", twoPeers, null);
        assertRefused("Missing default route", config("AllowedIPs = 0.0.0.0/0\n"), null);
        // Adding IncludedApplications to the interface, ahead of the DNS line, counts as a scope
        // fault.
        assertRefused("Unexpected tunnel scope",
            config(ROUTES).replace("DNS", "IncludedApplications = com.example\nDNS"), null);
    }

    /**
     * Builds one interface and one peer with fresh keys and a loopback endpoint; peerLines lands
     * at the end of the [Peer] block.
     */
    private static String config(String peerLines) {
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
            + "\nAddress = 10.64.0.2/32\nDNS = 10.64.0.1\n[Peer]\nPublicKey = "
            + new KeyPair().getPublicKey().toBase64() + "\nEndpoint = 127.0.0.1:51820\n"
            + peerLines;
    }

    /**
     * Parses raw with a fresh key pair and checks that the IOException carries exactly message.
     */
    private static void assertRefused(String message, String raw, String psk) {
        assertEquals(message, assertThrows(IOException.class,
            () -> CyvirelApi.parseConfig(raw, new KeyPair(), psk)).getMessage());
    }
}
