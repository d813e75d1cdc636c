/*
 * Checks that VpqHandshake refuses bad input: parseBundle for a node bundle, and finalizeConfirm
 * for the server's confirm. The backend builds both correctly, so each case changes one field of a
 * good message and expects an IOException labelled with that field.
 */
package ai.cyvirel.vpn;

import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpqHandshakeTest {
    private final SecureRandom random = new SecureRandom();

    @Test
    public void parseBundleRefusesWrongVersionUnverifiedBackendAndBadKeys() throws Exception {
        JSONObject bundle = StandInBackend.start().bundle;
        // The last fault is a 1567-byte ML-KEM key, one byte short of the 1568 bytes an
        // ML-KEM-1024 public key has.
        Object[][] faults = {{"protocolVersion", 2}, {"pqVerified", false},
            {"kemBackend", "bouncycastle"}, {"nodeId", ""}, {"mcelieceKeyVersion", -1},
            {"mlkem1024PubKey", Base64.getEncoder().encodeToString(new byte[1567])}};
        for (Object[] fault : faults) {
            // Copying through toString lets each fault start from the untouched bundle instead of
            // piling up.
            JSONObject node = new JSONObject(bundle.toString()).put((String) fault[0], fault[1]);
            assertThrows((String) fault[0], IOException.class, () -> VpqHandshake.parseBundle(node));
        }
    }

    @Test
    public void finalizeConfirmRefusesWhatTheServerDidNotConfirm() throws Exception {
        StandInBackend backend = StandInBackend.start();
        VpqHandshake.NodeBundle node = VpqHandshake.parseBundle(backend.bundle);
        Object[][] faults = {{"protocolVersion", 2}, {"mcelieceKeyVersion", 2}, {"epoch", 2},
            {"confirmMac", Base64.getEncoder().encodeToString(new byte[32])},
            {"stealthSessionId", Base64.getEncoder().encodeToString(new byte[7])},
            {"stealthUdpPort", 65536}};
        for (Object[] fault : faults) {
            // Each fault needs a fresh initiate, because the backend computes its confirm from
            // that one init.
            VpqHandshake.PendingHandshake pending = VpqHandshake.initiate(node, random);
            JSONObject confirm = backend.confirm(pending.vpqInit).put((String) fault[0], fault[1]);
            assertThrows((String) fault[0], IOException.class,
                () -> VpqHandshake.finalizeConfirm(pending, confirm));
        }
        VpqHandshake.PendingHandshake pending = VpqHandshake.initiate(node, random);
        // A missing confirm is refused as well.
        assertThrows(IOException.class, () -> VpqHandshake.finalizeConfirm(pending, null));
    }
}
