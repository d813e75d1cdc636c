/*
 * Stand-in for a VPN node's stealth UDP front, which is not rebuilt here: a plain UDP socket on
 * this machine that opens each envelope with the server side of VpqStealthProxy.Codec for one of
 * its sessions' stealth master keys, drops decoys and sends each data payload back sealed with the
 * same Codec, so a round trip through the proxy shows the relay works both ways.
 */
package ai.cyvirel.vpn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class StandInGateway {
    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final List<VpqStealthProxy.Codec> codecs = new CopyOnWriteArrayList<>();
    /** Decoy frames that opened under a session key. */
    final AtomicInteger decoys = new AtomicInteger();

    StandInGateway() throws IOException {
        Thread thread = new Thread(this::serve, "stand-in-gateway");
        thread.setDaemon(true);
        thread.start();
    }

    int port() { return socket.getLocalPort(); }

    void add(byte[] stealthMasterKey) throws GeneralSecurityException {
        codecs.add(new VpqStealthProxy.Codec(stealthMasterKey, false));
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                for (VpqStealthProxy.Codec codec : codecs) {
                    byte[] payload;
                    try {
                        payload = codec.open(in.getData(), in.getLength());
                    } catch (IOException notThisSession) {
                        continue;
                    }
                    if (payload == null) {
                        decoys.incrementAndGet();
                    } else {
                        byte[] wire = codec.sealData(payload, 0, payload.length, false);
                        socket.send(new DatagramPacket(wire, wire.length, in.getSocketAddress()));
                    }
                    break;
                }
            } catch (Exception dropped) {
                // A datagram that can't be handled is dropped, as a node would.
            }
        }
    }
}
