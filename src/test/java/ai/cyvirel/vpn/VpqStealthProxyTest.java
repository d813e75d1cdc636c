/*
 * Tests VpqStealthProxy through a live relay for a de-fra session via backend.gateway, and tests
 * its Codec directly: sealing, tamper and replay refusal, decoys, and the 128-sequence replay
 * window. It also checks the bucket sizes and valid wire lengths. Each pair of Codecs shares one
 * fixed key, and the boolean constructor argument sets which side each Codec plays.
 */
package ai.cyvirel.vpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpqStealthProxyTest {
    /**
     * Both Codecs of a pair are built from this same 32-byte key, so each can open what the other
     * seals.
     */
    private static final byte[] KEY = new byte[32];

    static {
        Arrays.fill(KEY, (byte) 7);
    }

    @Test
    public void proxyRelaysThroughTheGatewayBothWays() throws Exception {
        StandInBackend backend = StandInBackend.start();
        CyvirelApi.Session session = CyvirelApi.issue("de-fra");
        // Decoys counted so far, compared at the end to show the proxy sent more.
        int decoys = backend.gateway.decoys.get();
        try (VpqStealthProxy proxy = new VpqStealthProxy(session.stealthMasterKey(),
                new InetSocketAddress(session.gatewayHost(), session.stealthUdpPort()), true);
             DatagramSocket wireguard = new DatagramSocket()) {
            proxy.start(null);
            Config loop = CyvirelApi.withLoopbackStealthEndpoint(session.config(),
                proxy.localPort(), VpqStealthProxy.STEALTH_MTU);
            assertEquals(InetEndpoint.parse("127.0.0.1:" + proxy.localPort()),
                loop.getPeers().get(0).getEndpoint().get());
            assertEquals(session.config().getPeers().get(0).getPreSharedKey(),
                loop.getPeers().get(0).getPreSharedKey());
            wireguard.setSoTimeout(5_000);
            assertEquals("first", echo(wireguard, proxy.localPort(), "first"));
            // After the outbound socket is rebound, the second echo shows the relay still works.
            proxy.rebindOutboundSocket(true);
            assertEquals("after rebind", echo(wireguard, proxy.localPort(), "after rebind"));
            // Decoys are sent independently of data, so this waits up to 50 × 100 ms, five
            // seconds, for the count to rise.
            for (int i = 0; i < 50 && backend.gateway.decoys.get() == decoys; i++) Thread.sleep(100);
            assertTrue(backend.gateway.decoys.get() > decoys);
        }
    }

    /**
     * Sends text to the proxy's loopback port and returns the first datagram back; the socket's
     * timeout bounds the wait.
     */
    private static String echo(DatagramSocket socket, int port, String text) throws IOException {
        byte[] sent = text.getBytes(UTF_8);
        socket.send(new DatagramPacket(sent, sent.length, InetAddress.getLoopbackAddress(), port));
        DatagramPacket back = new DatagramPacket(new byte[2048], 2048);
        socket.receive(back);
        return new String(back.getData(), 0, back.getLength(), UTF_8);
    }

    @Test
    public void codecOpensTheOtherSidesFramesAndRefusesTamperAndReplay() throws Exception {
        VpqStealthProxy.Codec client = new VpqStealthProxy.Codec(KEY, true);
        VpqStealthProxy.Codec server = new VpqStealthProxy.Codec(KEY, false);
        byte[] up = client.sealData("ping".getBytes(UTF_8), 0, 4, false);
        // From the assertions, a bucket holds the payload plus 3 bytes and the wire length is the
        // bucket plus 36. The 4 bytes here fit 256, giving 256 + 36 = 292.
        assertEquals(292, up.length);
        assertEquals("ping", new String(server.open(up, up.length), UTF_8));
        // Opening the same frame a second time is a replay and throws.
        assertThrows(IOException.class, () -> server.open(up, up.length));
        byte[] down = server.sealData("pong".getBytes(UTF_8), 0, 4, true);
        byte[] tampered = down.clone();
        // Flipping one bit fails authentication. The untouched frame still opens afterwards, so
        // the failed open did not use up its sequence.
        tampered[tampered.length - 1] ^= 1;
        assertThrows(IOException.class, () -> client.open(tampered, tampered.length));
        assertEquals("pong", new String(client.open(down, down.length), UTF_8));
        byte[] decoy = client.sealDecoy(1);
        // A decoy opens without error but yields null, which StandInGateway counts as a decoy.
        assertNull(server.open(decoy, decoy.length));
        byte[] own = client.sealData(up, 0, 4, false);
        // A frame sealed by the client side is refused when the client side opens it.
        assertThrows(IOException.class, () -> client.open(own, own.length));
    }

    @Test
    public void replayWindowKeeps128SequencesAcrossBothWords() throws Exception {
        VpqStealthProxy.Codec client = new VpqStealthProxy.Codec(KEY, true);
        VpqStealthProxy.Codec server = new VpqStealthProxy.Codec(KEY, false);
        // Each index follows sealing order, from 1 to 131; index 0 stays unused.
        byte[][] frames = new byte[132][];
        for (int seq = 1; seq < frames.length; seq++) {
            frames[seq] = client.sealData(new byte[]{(byte) seq}, 0, 1, false);
        }
        server.open(frames[1], 292);
        // 70 is 69 ahead of 1, more than one 64-bit word, so refusing the replay of 1 needs both
        // words.
        server.open(frames[70], 292);
        assertThrows(IOException.class, () -> server.open(frames[1], 292));
        server.open(frames[30], 292);
        server.open(frames[100], 292);
        assertThrows(IOException.class, () -> server.open(frames[30], 292));
        // After 131 the window covers 4 to 131, which is 128 sequences, so 4 is accepted once and
        // 3 is refused as too old.
        server.open(frames[131], 292);
        server.open(frames[4], 292);
        assertThrows(IOException.class, () -> server.open(frames[4], 292));
        assertThrows(IOException.class, () -> server.open(frames[3], 292));
    }

    @Test
    public void bucketsAndWireLengths() throws Exception {
        // 300 plus 3 exceeds 256, so the bucket is 512; with the flag set the same payload goes to
        // 1024.
        assertEquals(512, VpqStealthProxy.selectBucket(300, false));
        assertEquals(1024, VpqStealthProxy.selectBucket(300, true));
        // 1397 plus 3 is exactly 1400, the largest bucket, so 1398 has no bucket and throws.
        assertEquals(1400, VpqStealthProxy.selectBucket(1397, true));
        assertThrows(IOException.class, () -> VpqStealthProxy.selectBucket(1398, false));
        // 292 and 1436 are the smallest and largest buckets plus 36; 291 and 256 match no bucket.
        assertTrue(VpqStealthProxy.isValidWireLen(292));
        assertTrue(VpqStealthProxy.isValidWireLen(1436));
        assertFalse(VpqStealthProxy.isValidWireLen(291));
        assertFalse(VpqStealthProxy.isValidWireLen(256));
    }
}
