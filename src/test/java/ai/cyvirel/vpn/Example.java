/*
 * The README's example: does the Android host's part under Robolectric, starts the stand-in
 * backend and gateway from stubs/, and calls each job once, printing what came back. Only the
 * README's run command selects it; the test run leaves it out.
 */
package ai.cyvirel.vpn;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // start() points the cyvirel.api setting and the JVM trust store at the local HTTPS
        // server, so it has to run before identify and before any request.
        StandInBackend backend = StandInBackend.start();
        CyvirelApi.identify(RuntimeEnvironment.getApplication());
        System.out.println("1. installed version: " + CyvirelApi.installedVersion());
        // Concatenation is evaluated left to right, so newerRelease has already made its request
        // when lastUserAgent is read.
        System.out.println("2. newer release: " + CyvirelApi.newerRelease()
            + ", sent as " + backend.lastUserAgent);
        System.out.println("3. regions: " + CyvirelApi.regions());

        // nl-ams gives a plain session and de-fra one with the post-quantum handshake, as
        // CyvirelApiTest checks.
        CyvirelApi.Session plain = CyvirelApi.issue("nl-ams");
        System.out.println("4. plain session: " + plain.id() + " via " + plain.gatewayHost()
            + ", VPQ verified " + plain.vpqVerified());
        CyvirelApi.Session vpq = CyvirelApi.issue("de-fra");
        System.out.println("5. VPQ session: " + vpq.id() + ", VPQ verified " + vpq.vpqVerified()
            + ", suite " + vpq.vpqSuite() + ", stealth active " + vpq.stealthActive()
            + ", PresharedKey " + vpq.config().getPeers().get(0).getPreSharedKey().isPresent());

        // This prints true, true and then false, because the plain session is already revoked by
        // the third call.
        System.out.println("6. revoked: " + CyvirelApi.revoke(plain.id()) + ", "
            + CyvirelApi.revoke(vpq.id()) + "; again: " + CyvirelApi.revoke(plain.id()));
        System.out.println("7. exit address: " + CyvirelApi.exitAddress(null));

        // The plain session's config text goes back through the two-argument parseConfig with a
        // new local key pair and no pre-shared key.
        String raw = plain.config().toWgQuickString();
        Config good = CyvirelApi.parseConfig(raw, new KeyPair());
        System.out.println("8. config accepted: " + good.getPeers().get(0).getAllowedIps());
        try {
            // The regex rewrites the whole AllowedIPs line to IPv4 only, which parseConfig refuses
            // with the message printed below.
            CyvirelApi.parseConfig(raw.replaceAll("AllowedIPs = .*", "AllowedIPs = 0.0.0.0/0"), new KeyPair());
        } catch (Exception e) {
            System.out.println("8. config without an IPv6 default route refused: " + e.getMessage());
        }

        // The proxy relays to the gateway's stealth UDP port using the session's stealth master
        // key; try-with-resources closes both proxy and socket.
        try (VpqStealthProxy proxy = new VpqStealthProxy(vpq.stealthMasterKey(),
                new InetSocketAddress(vpq.gatewayHost(), vpq.stealthUdpPort()), true);
             DatagramSocket wireguard = new DatagramSocket()) {
            proxy.start(null);
            // Gives the config the peer endpoint on the proxy's loopback port and the stealth MTU.
            Config loop = CyvirelApi.withLoopbackStealthEndpoint(vpq.config(),
                proxy.localPort(), VpqStealthProxy.STEALTH_MTU);
            System.out.println("9. relay endpoint: " + loop.getPeers().get(0).getEndpoint().get()
                + ", MTU " + loop.getInterface().getMtu().get());
            // A lost datagram raises a timeout after five seconds instead of hanging the run.
            wireguard.setSoTimeout(5_000);
            for (int i = 1; i <= 3; i++) {
                byte[] sent = ("datagram " + i).getBytes(StandardCharsets.UTF_8);
                // The datagram goes to the proxy, which seals it for the gateway; the gateway
                // echoes it sealed, and the proxy opens it and sends the plain text back to this
                // socket.
                wireguard.send(new DatagramPacket(sent, sent.length,
                    InetAddress.getLoopbackAddress(), proxy.localPort()));
                DatagramPacket back = new DatagramPacket(new byte[2048], 2048);
                wireguard.receive(back);
                System.out.println("9. came back from the gateway: "
                    + new String(back.getData(), 0, back.getLength(), StandardCharsets.UTF_8));
            }
        }
    }
}
