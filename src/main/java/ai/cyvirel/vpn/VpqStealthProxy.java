/*
 * Relays datagrams between a loopback socket and one remote server, wrapping each outbound
 * datagram in an encrypted, authenticated envelope padded to one of four fixed sizes, and
 * unwrapping inbound envelopes back to the local peer. The constructor builds a Codec from a
 * 32-byte master key, which deriveStealthMasterKey can produce, and start() launches an upstream
 * thread, a downstream thread and an optional decoy thread. The three threads share the outbound
 * socket, the last-seen local peer address and the last-traffic timestamp. rebindOutboundSocket
 * swaps the outbound socket under a lock that close() also takes. close() stops the threads by
 * closing the sockets and wipes the Codec keys.
 */
package ai.cyvirel.vpn;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class VpqStealthProxy implements Closeable {

    /**
     * Callback run on each newly created outbound socket, both in start() and after a rebind,
     * before that socket carries traffic.
     */
    @FunctionalInterface
    interface SocketProtector {
        void protect(DatagramSocket sock) throws Exception;
    }

    private static final byte FRAME_MAGIC_DATA = (byte) 0xD1;
    private static final byte FRAME_MAGIC_DECOY = (byte) 0xD0;

    static final int[] STEALTH_BUCKETS = new int[]{256, 512, 1024, 1400};
    static final int DAITA_HDR_LEN = 3;
    /**
     * Largest WG payload that fits the biggest bucket once the 3-byte header is added: 1400 - 3 =
     * 1397.
     */
    static final int MAX_PAYLOAD_LEN = STEALTH_BUCKETS[STEALTH_BUCKETS.length - 1] - DAITA_HDR_LEN;
    static final int SEQ_LEN = 8;
    static final int WIRE_NONCE_LEN = 12;
    static final int WIRE_MAC_LEN = 16;
    /**
     * Fixed bytes around every bucket on the wire: 12 nonce + 8 sequence + 16 MAC = 36.
     */
    static final int WIRE_OVERHEAD_LEN = WIRE_NONCE_LEN + SEQ_LEN + WIRE_MAC_LEN;
    static final int STEALTH_MTU = 1340;

    private static final byte[] MASTER_DERIVE_PREFIX = "VPQ-v2-STEALTH-MASTER".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEYS_EXTRACT_SALT = "VPQ-STEALTH-V2-KEYS".getBytes(StandardCharsets.UTF_8);
    private static final byte[] C2S_ENC_INFO = "VPQ-S2-C2S-ENC".getBytes(StandardCharsets.UTF_8);
    private static final byte[] C2S_MAC_INFO = "VPQ-S2-C2S-MAC".getBytes(StandardCharsets.UTF_8);
    private static final byte[] S2C_ENC_INFO = "VPQ-S2-S2C-ENC".getBytes(StandardCharsets.UTF_8);
    private static final byte[] S2C_MAC_INFO = "VPQ-S2-S2C-MAC".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KS_DOMAIN = "VPQ-S2-KS".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MAC_DOMAIN = "VPQ-S2-MAC".getBytes(StandardCharsets.UTF_8);

    /**
     * Builds the HKDF info as the label bytes followed by the 8-byte session id and expands the
     * 64-byte chain key to the 32 bytes the Codec constructor requires; inputs of the wrong length
     * are rejected before any derivation.
     */
    static byte[] deriveStealthMasterKey(byte[] initialChainKey, byte[] stealthSessionId)
            throws GeneralSecurityException {
        if (initialChainKey == null || initialChainKey.length != 64) {
            throw new IllegalArgumentException("initialChainKey must be 64 bytes");
        }
        if (stealthSessionId == null || stealthSessionId.length != 8) {
            throw new IllegalArgumentException("stealthSessionId must be 8 bytes");
        }
        byte[] info = new byte[MASTER_DERIVE_PREFIX.length + 8];
        System.arraycopy(MASTER_DERIVE_PREFIX, 0, info, 0, MASTER_DERIVE_PREFIX.length);
        System.arraycopy(stealthSessionId, 0, info, MASTER_DERIVE_PREFIX.length, 8);
        return VpqHandshake.hkdfExpand(initialChainKey, info, 32);
    }

    private final Codec codec;
    private final InetSocketAddress remoteEndpoint;
    private final boolean enableDecoys;
    private final DatagramSocket localSock;
    private volatile DatagramSocket remoteSock;
    private final Thread upThread;
    private final Thread downThread;
    private final Thread decoyThread;
    private volatile SocketProtector socketProtector;
    /**
     * Source of the most recent datagram read from the loopback socket; downstream delivers
     * decrypted frames there, and both downstream delivery and decoys wait until it is set.
     */
    private volatile InetSocketAddress wireguardPeerAddr;
    private final Object rebindLock = new Object();
    /**
     * Time of the last successful rebind, used to rate-limit non-forced rebinds to one per 750 ms.
     */
    private volatile long lastRebindMs = 0L;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile long lastTrafficMs = System.currentTimeMillis();
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * A wire length is accepted only if removing the 36 fixed bytes leaves exactly a bucket size,
     * so only 292, 548, 1060 and 1436 pass.
     */
    static boolean isValidWireLen(int len) {
        if (len < WIRE_OVERHEAD_LEN) return false;
        int body = len - WIRE_OVERHEAD_LEN;
        for (int b : STEALTH_BUCKETS) {
            if (b == body) return true;
        }
        return false;
    }

    /**
     * Picks the smallest bucket that holds the payload plus its 3-byte header, then optionally
     * steps up one size. For example, 300 bytes needs 303 and gets 512, or 1024 when preferLarge
     * is set; 1398 needs 1401 and throws.
     */
    static int selectBucket(int wgPayloadLen, boolean preferLarge) throws IOException {
        int required = wgPayloadLen + DAITA_HDR_LEN;
        int idx = -1;
        for (int i = 0; i < STEALTH_BUCKETS.length; i++) {
            if (STEALTH_BUCKETS[i] >= required) { idx = i; break; }
        }
        if (idx < 0) {
            throw new IOException("Payload exceeds Stealth v2 max bucket: " + wgPayloadLen);
        }
        if (preferLarge && idx + 1 < STEALTH_BUCKETS.length) idx++;
        return STEALTH_BUCKETS[idx];
    }

    VpqStealthProxy(
            byte[] masterKey,
            InetSocketAddress remoteServer,
            boolean enableDecoys) throws Exception {
        this.codec = new Codec(masterKey, true);
        this.remoteEndpoint = remoteServer;
        this.enableDecoys = enableDecoys;
        // Binding to loopback on an ephemeral port keeps the plaintext side reachable only from
        // this host; localPort() reports the chosen port.
        localSock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        remoteSock = new DatagramSocket();
        upThread = new Thread(this::upstreamLoop, "vpq-stealth-up");
        downThread = new Thread(this::downstreamLoop, "vpq-stealth-down");
        decoyThread = new Thread(this::decoyLoop, "vpq-stealth-decoy");
        upThread.setDaemon(true);
        downThread.setDaemon(true);
        decoyThread.setDaemon(true);
    }

    int localPort() {
        return localSock.getLocalPort();
    }

    /**
     * The started flag makes repeated calls no-ops. The outbound socket is protected before any
     * thread can send on it.
     */
    void start(SocketProtector sp) throws Exception {
        if (!started.compareAndSet(false, true)) return;
        socketProtector = sp;
        if (sp != null) sp.protect(remoteSock);
        upThread.start();
        downThread.start();
        if (enableDecoys) {
            decoyThread.start();
        }
    }

    /**
     * Replaces the outbound socket with a fresh one. The closed check is repeated inside the lock
     * so a close() that ran meanwhile cannot be followed by a new socket being installed. If
     * creating or protecting the candidate fails, it is closed and the old socket stays in use;
     * lastRebindMs is only updated on success.
     */
    void rebindOutboundSocket(boolean force) {
        if (closed.get()) return;
        SocketProtector sp = socketProtector;
        synchronized (rebindLock) {
            if (closed.get()) return;
            long now = System.currentTimeMillis();
            if (!force && (now - lastRebindMs) < 750L) return;
            DatagramSocket candidate = null;
            try {
                candidate = new DatagramSocket();
                if (sp != null) sp.protect(candidate);
                DatagramSocket old = remoteSock;
                remoteSock = candidate;
                lastRebindMs = now;
                if (old == null) return;
                // Closing the old socket also makes the downstream thread's blocked receive on it
                // throw, so that loop re-reads remoteSock and moves to the new one.
                try { old.close(); } catch (Exception ignored) {}
            } catch (Exception ignored) {
                try { if (candidate != null) candidate.close(); } catch (Exception ignored2) {}
            }
        }
    }

    /**
     * Reads plaintext datagrams from the loopback side, seals each through the Codec and sends it
     * to the server. Per-packet errors, including oversize payloads rejected by sealData, drop
     * that packet and keep looping until close() sets the flag.
     */
    private void upstreamLoop() {
        byte[] buf = new byte[2048];
        SecureRandom rng = new SecureRandom();
        while (!closed.get()) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                localSock.receive(dp);
                wireguardPeerAddr = new InetSocketAddress(dp.getAddress(), dp.getPort());
                // Low two bits of a random int are zero one time in four, so about a quarter of
                // packets use the next larger bucket.
                boolean preferLarge = (rng.nextInt() & 0x3) == 0;
                byte[] wire = codec.sealData(buf, dp.getOffset(), dp.getLength(), preferLarge);
                DatagramPacket out = new DatagramPacket(wire, wire.length, remoteEndpoint);
                try {
                    remoteSock.send(out);
                } catch (IOException sendErr) {
                    if (closed.get()) break;
                    rebindOutboundSocket(false);
                    try {
                        remoteSock.send(out);
                    } catch (IOException ignored) {}
                }
                lastTrafficMs = System.currentTimeMillis();
            } catch (Exception e) {
                if (closed.get()) break;
            }
        }
    }

    /**
     * Receives envelopes from the current outbound socket, opens them and forwards the payload to
     * the recorded local peer. MAC failures, replays and malformed frames throw from open() and
     * are swallowed here, so bad packets are simply dropped.
     */
    private void downstreamLoop() {
        byte[] buf = new byte[2048];
        while (!closed.get()) {
            try {
                // The socket reference is re-read each iteration because a rebind may have
                // replaced and closed the previous one.
                DatagramSocket rs = remoteSock;
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                rs.receive(pkt);
                // Only the server's address is compared, not its port.
                if (!remoteEndpoint.getAddress().equals(pkt.getAddress())) continue;
                byte[] wg = codec.open(pkt.getData(), pkt.getLength());
                // A null result is a decoy frame, which carries nothing to forward.
                if (wg == null) continue;
                InetSocketAddress wgPeer = wireguardPeerAddr;
                if (wgPeer != null) {
                    localSock.send(new DatagramPacket(wg, wg.length, wgPeer));
                    lastTrafficMs = System.currentTimeMillis();
                }
            } catch (Exception e) {
                if (closed.get()) break;
            }
        }
    }

    /**
     * Sends decoy frames at random intervals while the session is active. The wait is drawn from
     * an exponential distribution with a 520 ms mean, then clamped to 220 to 1500 ms; for example,
     * u = 0.5 gives round(0.693 * 520) = 360 ms.
     */
    private void decoyLoop() {
        SecureRandom rng = new SecureRandom();
        while (!closed.get()) {
            try {
                // Keeps u in [0.000001, 1) so the logarithm is never of zero.
                double u = rng.nextDouble() * 0.999999 + 0.000001;
                long wait = Math.round(-Math.log(u) * 520L);
                wait = Math.max(220L, Math.min(1500L, wait));
                Thread.sleep(wait);
                if (closed.get()) break;
                if (wireguardPeerAddr == null) continue;
                // Decoys stop once no real traffic has passed for 90 seconds and resume when
                // traffic does.
                if ((System.currentTimeMillis() - lastTrafficMs) >= 90_000L) continue;
                // 0 or 1 selects the 256- or 512-byte bucket in sealDecoy.
                int choice = rng.nextInt(2);
                byte[] decoy = codec.sealDecoy(choice);
                remoteSock.send(new DatagramPacket(decoy, decoy.length, remoteEndpoint));
            } catch (InterruptedException ie) {
                break;
            } catch (Exception ignored) {
                if (closed.get()) break;
            }
        }
    }

    @Override
    public void close() {
        // The compare-and-set makes close idempotent. Closing both sockets unblocks the receive
        // calls so their loops see the flag and exit, and the interrupt ends the decoy thread's
        // sleep.
        if (!closed.compareAndSet(false, true)) return;
        try { localSock.close(); } catch (Exception ignored) {}
        synchronized (rebindLock) {
            try {
                DatagramSocket rs = remoteSock;
                if (rs != null) rs.close();
            } catch (Exception ignored) {}
        }
        upThread.interrupt();
        downThread.interrupt();
        decoyThread.interrupt();
        codec.wipe();
    }

    /**
     * Holds per-direction keys, the outgoing sequence counter and a 128-entry replay window. The
     * seal and open methods are synchronized, so the upstream and decoy threads can share txSeq
     * and the random source.
     */
    static final class Codec {

        private final SecureRandom rng = new SecureRandom();
        private final byte[] txEnc;
        private final byte[] txMac;
        private final byte[] rxEnc;
        private final byte[] rxMac;
        /**
         * Outgoing sequence numbers start at 1 and increase by one per data or decoy frame.
         */
        private long txSeq = 1L;
        private boolean rxInit = false;
        private long rxMaxSeq = 0L;
        /** Bitmap covering sequences [rxMaxSeq-127 .. rxMaxSeq]. Bit i = seq (rxMaxSeq-i). */
        private long rxBitmapLo = 0L;
        /**
         * Upper half of the window: bit j is sequence rxMaxSeq-64-j.
         */
        private long rxBitmapHi = 0L;

        /**
         * Expands four 32-byte keys from the master key. The side flag swaps which pair is used
         * for sending and receiving, so one side's transmit keys are the other side's receive
         * keys; the proxy always takes the client side. The extracted intermediate key is zeroed
         * whether or not expansion succeeds.
         */
        Codec(byte[] masterKey, boolean clientSide) throws GeneralSecurityException {
            if (masterKey == null || masterKey.length != 32) {
                throw new IllegalArgumentException("masterKey must be 32 bytes");
            }
            boolean allZero = true;
            for (byte b : masterKey) {
                if (b != 0) { allZero = false; break; }
            }
            if (allZero) {
                throw new GeneralSecurityException("Rejected all-zero stealth master key");
            }

            byte[] prk = VpqHandshake.hkdfExtract(KEYS_EXTRACT_SALT, masterKey);
            try {
                byte[] c2sEnc = VpqHandshake.hkdfExpand(prk, C2S_ENC_INFO, 32);
                byte[] c2sMac = VpqHandshake.hkdfExpand(prk, C2S_MAC_INFO, 32);
                byte[] s2cEnc = VpqHandshake.hkdfExpand(prk, S2C_ENC_INFO, 32);
                byte[] s2cMac = VpqHandshake.hkdfExpand(prk, S2C_MAC_INFO, 32);
                if (clientSide) {
                    txEnc = c2sEnc; txMac = c2sMac;
                    rxEnc = s2cEnc; rxMac = s2cMac;
                } else {
                    txEnc = s2cEnc; txMac = s2cMac;
                    rxEnc = c2sEnc; rxMac = c2sMac;
                }
            } finally {
                Arrays.fill(prk, (byte) 0);
            }
        }

        synchronized byte[] sealData(byte[] wg, int off, int len, boolean preferLarge)
                throws IOException, GeneralSecurityException {
            if (len <= 0 || len > MAX_PAYLOAD_LEN) {
                throw new IOException("Invalid WG payload len: " + len);
            }
            int bucket = selectBucket(len, preferLarge);
            return sealEnvelope(txSeq++, FRAME_MAGIC_DATA, wg, off, len, bucket);
        }

        synchronized byte[] sealDecoy(int bucketHint) throws GeneralSecurityException {
            int idx = Math.max(0, Math.min(bucketHint, STEALTH_BUCKETS.length - 1));
            int bucket = STEALTH_BUCKETS[idx];
            return sealEnvelope(txSeq++, FRAME_MAGIC_DECOY, null, 0, 0, bucket);
        }

        /**
         * Lays out nonce(12), sequence(8), magic(1), big-endian length(2), payload and random
         * padding up to the bucket, then a 16-byte MAC. The sequence, header, payload and padding
         * are XOR-encrypted in place, and the MAC then covers the nonce and that ciphertext. For a
         * 256 bucket: cipherLen 264, MAC at offset 276, total 292.
         */
        private byte[] sealEnvelope(long seq, byte magic, byte[] wgPayload, int off, int len, int bucket)
                throws GeneralSecurityException {
            byte[] nonce = new byte[WIRE_NONCE_LEN];
            rng.nextBytes(nonce);

            int cipherLen = SEQ_LEN + bucket;
            int macOff = WIRE_NONCE_LEN + cipherLen;
            int total = WIRE_NONCE_LEN + cipherLen + WIRE_MAC_LEN;
            byte[] wire = new byte[total];

            System.arraycopy(nonce, 0, wire, 0, WIRE_NONCE_LEN);

            ByteBuffer.wrap(wire, WIRE_NONCE_LEN, SEQ_LEN).putLong(seq);

            int hdr = WIRE_NONCE_LEN + SEQ_LEN;  // index where DAITA hdr starts = 20
            wire[hdr] = magic;
            wire[hdr + 1] = (byte) ((len >>> 8) & 0xFF);
            wire[hdr + 2] = (byte) (len & 0xFF);

            if (wgPayload != null && len > 0) {
                System.arraycopy(wgPayload, off, wire, hdr + DAITA_HDR_LEN, len);
            }
            int padStart = hdr + DAITA_HDR_LEN + len;
            int padLen = macOff - padStart;
            if (padLen > 0) {
                byte[] padBuf = new byte[padLen];
                rng.nextBytes(padBuf);
                System.arraycopy(padBuf, 0, wire, padStart, padLen);
            }

            xorKeystream(txEnc, nonce, wire, WIRE_NONCE_LEN, cipherLen);

            byte[] mac = computeMac16(txMac, nonce, wire, WIRE_NONCE_LEN, cipherLen);
            System.arraycopy(mac, 0, wire, macOff, WIRE_MAC_LEN);
            return wire;
        }

        /**
         * Verifies the MAC over the ciphertext in constant time before decrypting a copy. The
         * replay window is only checked at first and updated after the header is fully validated,
         * so an authenticated but malformed frame does not consume its sequence number. Returns
         * the payload, or null for a decoy.
         */
        synchronized byte[] open(byte[] wire, int total) throws IOException, GeneralSecurityException {
            if (!isValidWireLen(total)) {
                throw new IOException("Invalid Stealth v2 wire len: " + total);
            }
            byte[] nonce = Arrays.copyOfRange(wire, 0, WIRE_NONCE_LEN);
            int cipherLen = total - WIRE_NONCE_LEN - WIRE_MAC_LEN;
            int macPos = WIRE_NONCE_LEN + cipherLen;
            byte[] wireMac = Arrays.copyOfRange(wire, macPos, macPos + WIRE_MAC_LEN);
            byte[] calcMac = computeMac16(rxMac, nonce, wire, WIRE_NONCE_LEN, cipherLen);
            if (!MessageDigest.isEqual(calcMac, wireMac)) {
                throw new IOException("Stealth v2 MAC mismatch");
            }
            byte[] body = Arrays.copyOfRange(wire, WIRE_NONCE_LEN, macPos);
            xorKeystream(rxEnc, nonce, body, 0, cipherLen);

            long seq = ByteBuffer.wrap(body, 0, SEQ_LEN).getLong();
            if (!peekReplayValid(seq)) {
                throw new IOException("Replayed Stealth v2 seq");
            }

            byte magic = body[SEQ_LEN];
            int wgLen = ((body[SEQ_LEN + 1] & 0xFF) << 8) | (body[SEQ_LEN + 2] & 0xFF);
            byte[] wg;
            if (magic == FRAME_MAGIC_DECOY) {
                if (wgLen != 0) throw new IOException("Nonzero decoy length");
                wg = null;
            } else if (magic == FRAME_MAGIC_DATA) {
                // The length must be positive and the header plus payload must fit in the bucket,
                // which is cipherLen minus the 8 sequence bytes.
                if (wgLen <= 0 || wgLen + DAITA_HDR_LEN > cipherLen - SEQ_LEN) {
                    throw new IOException("Invalid DAITA data length");
                }
                wg = Arrays.copyOfRange(body, SEQ_LEN + DAITA_HDR_LEN,
                        SEQ_LEN + DAITA_HDR_LEN + wgLen);
            } else {
                throw new IOException("Unknown DAITA magic");
            }
            acceptReplay(seq);
            return wg;
        }

        /**
         * Accepts any sequence before the first frame and any sequence above the highest seen,
         * using unsigned comparison. Older sequences are accepted only within 127 of the maximum
         * and only if their bit is clear. For example, with max 100, seq 90 checks bit 10 of the
         * low word, and seq 100 - 128 is rejected.
         */
        private boolean peekReplayValid(long seq) {
            if (!rxInit) return true;
            if (Long.compareUnsigned(seq, rxMaxSeq) > 0) return true;
            long age = rxMaxSeq - seq;
            if (Long.compareUnsigned(age, 128L) >= 0) return false;
            int i = (int) age;
            long bit = (i < 64) ? ((rxBitmapLo >>> i) & 1L) : ((rxBitmapHi >>> (i - 64)) & 1L);
            return bit == 0L;
        }

        /**
         * On a new maximum, shifts the window so each old bit moves up by the gap and marks the
         * new maximum at bit 0. For a gap of 70, low bit i lands at high bit i+6. A gap of 128 or
         * more clears the whole window. Otherwise the older sequence's bit is set.
         */
        private void acceptReplay(long seq) {
            if (!rxInit) {
                rxInit = true;
                rxMaxSeq = seq;
                rxBitmapLo = 1L;
                rxBitmapHi = 0L;
                return;
            }
            if (Long.compareUnsigned(seq, rxMaxSeq) > 0) {
                long shift = seq - rxMaxSeq;
                if (Long.compareUnsigned(shift, 128L) >= 0) {
                    rxBitmapLo = 1L;
                    rxBitmapHi = 0L;
                } else {
                    int s = (int) shift;
                    if (s >= 64) {
                        rxBitmapHi = rxBitmapLo << (s - 64);
                        rxBitmapLo = 1L;
                    } else {
                        // Bits shifted out of the top of the low word carry into the high word;
                        // shift is between 1 and 63 here, so neither shift amount reaches 64.
                        rxBitmapHi = (rxBitmapHi << s) | (rxBitmapLo >>> (64 - s));
                        rxBitmapLo = (rxBitmapLo << s) | 1L;
                    }
                }
                rxMaxSeq = seq;
                return;
            }
            int offset = (int) (rxMaxSeq - seq);
            if (offset < 64) {
                rxBitmapLo |= (1L << offset);
            } else {
                rxBitmapHi |= (1L << (offset - 64));
            }
        }

        /**
         * Zeroes the four key arrays in place; the Codec cannot seal or open usable frames
         * afterwards.
         */
        void wipe() {
            Arrays.fill(txEnc, (byte) 0);
            Arrays.fill(txMac, (byte) 0);
            Arrays.fill(rxEnc, (byte) 0);
            Arrays.fill(rxMac, (byte) 0);
        }

        /**
         * HMAC-SHA512 over a domain label, the nonce and the ciphertext, truncated from 64 to 16
         * bytes.
         */
        private static byte[] computeMac16(byte[] macKey, byte[] nonce, byte[] data, int off, int len)
                throws GeneralSecurityException {
            Mac hmac = Mac.getInstance("HmacSHA512");
            hmac.init(new SecretKeySpec(macKey, "HmacSHA512"));
            hmac.update(MAC_DOMAIN);
            hmac.update(nonce);
            hmac.update(data, off, len);
            return Arrays.copyOf(hmac.doFinal(), WIRE_MAC_LEN);
        }

        /**
         * Generates keystream in 64-byte HMAC-SHA512 blocks of the domain label, nonce and a
         * big-endian 4-byte counter, and XORs it over the range. A 1400 bucket has cipherLen 1408,
         * which takes 22 blocks. The same call both encrypts and decrypts.
         */
        private static void xorKeystream(byte[] encKey, byte[] nonce, byte[] buf, int off, int len)
                throws GeneralSecurityException {
            Mac hmac = Mac.getInstance("HmacSHA512");
            SecretKeySpec keySpec = new SecretKeySpec(encKey, "HmacSHA512");
            byte[] ctr = new byte[4];
            int written = 0;
            int counter = 0;
            while (written < len) {
                hmac.init(keySpec);
                hmac.update(KS_DOMAIN);
                hmac.update(nonce);
                ctr[0] = (byte) ((counter >>> 24) & 0xFF);
                ctr[1] = (byte) ((counter >>> 16) & 0xFF);
                ctr[2] = (byte) ((counter >>> 8) & 0xFF);
                ctr[3] = (byte) (counter & 0xFF);
                hmac.update(ctr);
                byte[] blk = hmac.doFinal();
                int n = Math.min(blk.length, len - written);
                for (int i = 0; i < n; i++) {
                    buf[off + written + i] ^= blk[i];
                }
                written += n;
                counter++;
            }
        }
    }
}
