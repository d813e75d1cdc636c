/*
 * Runs the client side of a key exchange that mixes X25519 with ML-KEM-1024 and Classic McEliece
 * encapsulations into one preshared key. The order is fixed: parseBundle checks a node's JSON and
 * builds a NodeBundle, initiate does the three key operations and returns a PendingHandshake, the
 * caller sends its vpqInit JSON, and finalizeConfirm checks the server's reply against it.
 * deriveTripleHybrid hashes every public input into a SHA-512 transcript and uses it as the HKDF
 * salt over the three concatenated secrets. It then expands the PSK, a confirm key and a chain
 * key. Temporary secrets are zeroed in finally blocks on every exit path.
 */
package ai.cyvirel.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.kems.CMCEKEMGenerator;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.CMCEParameters;
import org.bouncycastle.crypto.params.CMCEPublicKeyParameters;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor below blocks instances.
 */
final class VpqHandshake {

    static final int PROTOCOL_VERSION = 1;
    static final int X25519_KEY_LEN = 32;
    /**
     * The fixed sizes below are checked both on keys taken from the node and on the ciphertexts
     * and secrets BouncyCastle returns, so the transcript layout stays fixed.
     */
    static final int MLKEM1024_PK_LEN = 1568;
    static final int MLKEM1024_CT_LEN = 1568;
    static final int MCELIECE6960119F_PK_LEN = 1047319;
    static final int MCELIECE6960119F_CT_LEN = 194;
    static final int SHARED_SECRET_LEN = 32;
    static final String SUITE_LABEL = "ML-KEM-1024 + Classic-McEliece-6960119f + X25519";

    /**
     * Fed first into the transcript hash, so a transcript for this suite cannot match one built
     * for other inputs.
     */
    static final byte[] PROTOCOL_DOMAIN =
            "CYVIREL-VPQ-V1-X25519-MLKEM1024-MCELIECE6960119F".getBytes(StandardCharsets.UTF_8);
    /**
     * Followed by the epoch as 8 big-endian bytes to form the HKDF info for the PSK; the three
     * info labels keep the PSK, confirm key and chain key distinct even though they share one PRK.
     */
    static final byte[] PSK_INFO_PREFIX =
            "VPQ-v1-WG-PSK-EPOCH-".getBytes(StandardCharsets.UTF_8);
    static final byte[] CONFIRM_INFO =
            "VPQ-v1-CONFIRM-KEY".getBytes(StandardCharsets.UTF_8);
    static final byte[] CHAIN_INFO =
            "VPQ-v1-CHAIN-KEY".getBytes(StandardCharsets.UTF_8);

    /**
     * Built only by parseBundle, which has already checked every length and the backend.
     */
    record NodeBundle(
            String nodeId,
            long mcelieceKeyVersion,
            byte[] x25519PubKey,
            byte[] mlkem1024PubKey,
            byte[] mceliecePubKey,
            String kemBackend,
            long rotationIntervalSeconds) {
    }

    /**
     * Holds the state between initiate and finalizeConfirm. vpqInit is the message to send; the
     * three private arrays are the same arrays deriveTripleHybrid returned, not copies, so wipe
     * zeroes them in place.
     */
    static final class PendingHandshake {
        final JSONObject vpqInit;
        final long expectedMcElieceKeyVersion;
        final String kemBackend;

        private final byte[] expectedConfirmMac;
        private final byte[] psk1;
        private final byte[] chainKey;

        PendingHandshake(
                JSONObject vpqInit,
                long expectedMcElieceKeyVersion,
                String kemBackend,
                byte[] expectedConfirmMac,
                byte[] psk1,
                byte[] chainKey) {
            this.vpqInit = vpqInit;
            this.expectedMcElieceKeyVersion = expectedMcElieceKeyVersion;
            this.kemBackend = kemBackend;
            this.expectedConfirmMac = expectedConfirmMac;
            this.psk1 = psk1;
            this.chainKey = chainKey;
        }

        void wipe() {
            Arrays.fill(expectedConfirmMac, (byte) 0);
            Arrays.fill(psk1, (byte) 0);
            Arrays.fill(chainKey, (byte) 0);
        }
    }

    /**
     * As built by finalizeConfirm, epoch is always 1, suiteLabel is SUITE_LABEL and pskBase64 is
     * the standard Base64 text of the 32-byte psk1.
     */
    record VerifiedVpq(
            String pskBase64,
            long epoch,
            String kemBackend,
            String suiteLabel,
            byte[] stealthMasterKey,
            int stealthUdpPort,
            boolean daitaEnabled) {

        /** 32-byte stealth master key; null when there is no stealth session. */
        public byte[] stealthMasterKey() { return stealthMasterKey; }

        /** UDP port of the stealth session; 0 unless stealth. */
        public int stealthUdpPort() { return stealthUdpPort; }

        /** Whether the server enabled DAITA for this session. */
        public boolean daitaEnabled() { return daitaEnabled; }

        /** True when this handshake produced a stealth session. */
        boolean stealthActive() {
            return stealthMasterKey != null
                && stealthMasterKey.length == 32
                && stealthUdpPort > 0;
        }

        /** Wipes the stealth master key. */
        void wipeStealthKey() {
            if (stealthMasterKey != null) {
                Arrays.fill(stealthMasterKey, (byte) 0);
            }
        }
    }

    private VpqHandshake() {}

    static NodeBundle parseBundle(JSONObject node) throws IOException {
        // A missing field defaults to -1 and therefore fails this check, the same as a wrong
        // version.
        int protocolVersion = node.optInt("protocolVersion", -1);
        if (protocolVersion != PROTOCOL_VERSION) {
            throw new IOException("Unsupported VPQ protocol version: " + protocolVersion);
        }

        boolean pqVerified = node.optBoolean("pqVerified", false);
        String kemBackend = node.optString("kemBackend", "");
        // Both conditions must hold: a node that reports pqVerified false or any backend other
        // than "liboqs" is refused before any key is decoded.
        if (!pqVerified || !"liboqs".equals(kemBackend)) {
            throw new IOException("Refused unverified VPQ backend: " + kemBackend);
        }

        String nodeId = node.optString("nodeId", "");
        // Length is counted in Java chars, so a 1 to 128 char id is accepted.
        if (nodeId.isEmpty() || nodeId.length() > 128) {
            throw new IOException("Invalid VPQ nodeId");
        }

        long mcelieceKeyVersion = node.optLong("mcelieceKeyVersion", -1L);
        if (mcelieceKeyVersion < 0) {
            throw new IOException("Invalid mcelieceKeyVersion");
        }

        byte[] x25519PubKey = decodeB64(node.optString("x25519PubKey", ""), "x25519PubKey");
        byte[] mlkem1024PubKey = decodeB64(node.optString("mlkem1024PubKey", ""), "mlkem1024PubKey");
        byte[] mceliecePubKey = decodeB64(node.optString("mceliecePubKey", ""), "mceliecePubKey");
        if (x25519PubKey.length != X25519_KEY_LEN) {
            throw new IOException("Invalid node X25519 key length: " + x25519PubKey.length);
        }
        if (mlkem1024PubKey.length != MLKEM1024_PK_LEN) {
            throw new IOException("Invalid node ML-KEM-1024 key length: " + mlkem1024PubKey.length);
        }
        if (mceliecePubKey.length != MCELIECE6960119F_PK_LEN) {
            throw new IOException("Invalid node Classic McEliece key length: " + mceliecePubKey.length);
        }

        // Enforces a 30 second floor and defaults to 120 when absent: a node sending 10 gets 30,
        // one sending 300 keeps 300.
        long rotationIntervalSeconds = Math.max(30L, node.optLong("rotationIntervalSeconds", 120L));

        return new NodeBundle(
                nodeId,
                mcelieceKeyVersion,
                x25519PubKey,
                mlkem1024PubKey,
                mceliecePubKey,
                kemBackend,
                rotationIntervalSeconds);
    }

    /**
     * Generates a fresh X25519 key pair, agrees with the node's X25519 key and encapsulates to
     * both post-quantum keys. Each call therefore gives a new transcript and new keys, even for
     * the same node.
     */
    static PendingHandshake initiate(NodeBundle node, SecureRandom random) throws Exception {
        // Allocated up front so the finally block can always zero it; the two KEM secrets stay
        // null until produced, hence the null checks there.
        byte[] xss = new byte[SHARED_SECRET_LEN];
        byte[] mlkemSs = null;
        byte[] mcelieceSs = null;
        byte[] clientNonce = new byte[32];
        try {
            X25519PrivateKeyParameters clientPriv = new X25519PrivateKeyParameters(random);
            byte[] clientX25519Pub = clientPriv.generatePublicKey().getEncoded();

            X25519Agreement agreement = new X25519Agreement();
            agreement.init(clientPriv);
            // Writes the 32-byte shared secret straight into xss at offset 0.
            agreement.calculateAgreement(
                    new X25519PublicKeyParameters(node.x25519PubKey(), 0),
                    xss,
                    0);

            SecretWithEncapsulation mlkemEnc = new MLKEMGenerator(random)
                    .generateEncapsulated(new MLKEMPublicKeyParameters(
                            MLKEMParameters.ml_kem_1024, node.mlkem1024PubKey()));
            byte[] mlkemCt = mlkemEnc.getEncapsulation();
            mlkemSs = mlkemEnc.getSecret();
            if (mlkemCt.length != MLKEM1024_CT_LEN || mlkemSs.length != SHARED_SECRET_LEN) {
                throw new IOException("Unexpected ML-KEM-1024 encapsulation size");
            }

            SecretWithEncapsulation mcelieceEnc = new CMCEKEMGenerator(random)
                    .generateEncapsulated(new CMCEPublicKeyParameters(
                            CMCEParameters.mceliece6960119f, node.mceliecePubKey()));
            byte[] mcelieceCt = mcelieceEnc.getEncapsulation();
            mcelieceSs = mcelieceEnc.getSecret();
            if (mcelieceCt.length != MCELIECE6960119F_CT_LEN || mcelieceSs.length != SHARED_SECRET_LEN) {
                throw new IOException("Unexpected Classic McEliece encapsulation size");
            }

            // The nonce is drawn after all three key operations and enters both the transcript and
            // vpqInit, so the server can rebuild the same hash.
            random.nextBytes(clientNonce);
            DerivedMaterial derived = deriveTripleHybrid(
                    node.nodeId(),
                    node.mcelieceKeyVersion(),
                    node.x25519PubKey(),
                    clientX25519Pub,
                    mlkemCt,
                    mcelieceCt,
                    clientNonce,
                    xss,
                    mlkemSs,
                    mcelieceSs);
            // The client keeps only the expected MAC, so the confirm key is zeroed at once.
            Arrays.fill(derived.confirmKey(), (byte) 0);

            Base64.Encoder encoder = Base64.getEncoder();
            // Carries the client-generated transcript inputs. nodeId and the node's X25519 key are
            // not sent, because the server already holds them.
            JSONObject vpqInit = new JSONObject()
                    .put("protocolVersion", PROTOCOL_VERSION)
                    .put("mcelieceKeyVersion", node.mcelieceKeyVersion())
                    .put("clientX25519PubKey", encoder.encodeToString(clientX25519Pub))
                    .put("mlkem1024Ct", encoder.encodeToString(mlkemCt))
                    .put("mcelieceCt", encoder.encodeToString(mcelieceCt))
                    .put("clientNonce", encoder.encodeToString(clientNonce));

            return new PendingHandshake(
                    vpqInit,
                    node.mcelieceKeyVersion(),
                    node.kemBackend(),
                    derived.confirmMac(),
                    derived.psk1(),
                    derived.chainKey());
        } finally {
            Arrays.fill(xss, (byte) 0);
            if (mlkemSs != null) Arrays.fill(mlkemSs, (byte) 0);
            if (mcelieceSs != null) Arrays.fill(mcelieceSs, (byte) 0);
        }
    }

    /**
     * Every check must pass before any key material is released, and the finally block wipes
     * pending whether this returns or throws. Each PendingHandshake is meant for one call.
     */
    static VerifiedVpq finalizeConfirm(PendingHandshake pending, JSONObject vpqConfirm) throws IOException {
        try {
            if (vpqConfirm == null) {
                throw new IOException("VPQ handshake failed closed: server omitted vpqConfirm");
            }

            int protocolVersion = vpqConfirm.optInt("protocolVersion", -1);
            if (protocolVersion != PROTOCOL_VERSION) {
                throw new IOException("Unexpected VPQ confirm protocolVersion: " + protocolVersion);
            }

            // A missing version reads as -1 and never matches, since parseBundle only accepts
            // versions of 0 or more.
            if (vpqConfirm.optLong("mcelieceKeyVersion", -1L) != pending.expectedMcElieceKeyVersion) {
                throw new IOException("Stale Classic McEliece key version in vpqConfirm");
            }

            long epoch = vpqConfirm.optLong("epoch", -1L);
            if (epoch != 1L) {
                throw new IOException("Unexpected VPQ initial epoch: " + epoch);
            }

            byte[] confirmMac = decodeB64(vpqConfirm.optString("confirmMac", ""), "confirmMac");
            // The length is checked first because MessageDigest.isEqual compares whole arrays; a
            // 32-byte value still has to match every byte of the expected MAC.
            if (confirmMac.length != 32 || !MessageDigest.isEqual(pending.expectedConfirmMac, confirmMac)) {
                throw new IOException("VPQ confirmation MAC verification failed");
            }

            if (isAllZero(pending.psk1)) {
                throw new IOException("Rejected all-zero VPQ preshared key");
            }

            // The PSK is encoded before the finally block zeroes psk1, so the string survives the
            // wipe.
            String pskBase64 = Base64.getEncoder().encodeToString(pending.psk1);
            // Falls back to the backend recorded at initiate when the server omits the field.
            String kemBackend = vpqConfirm.optString("kemBackend", pending.kemBackend);

            // Stealth fields are optional; an empty stealthSessionId means no stealth session.
            String stealthSessionIdB64 = vpqConfirm.optString("stealthSessionId", "");
            byte[] stealthMasterKey = null;
            int stealthUdpPort = 0;
            boolean daitaEnabled = false;
            if (!stealthSessionIdB64.isEmpty()) {
                byte[] stealthSessionId = decodeB64(stealthSessionIdB64, "stealthSessionId");
                stealthUdpPort = vpqConfirm.optInt("stealthUdpPort", 0);
                // The session id must decode to exactly 8 bytes and the port must lie in 1 to
                // 65535; otherwise the whole confirm is rejected, not just the stealth part.
                if (stealthSessionId.length != 8
                        || stealthUdpPort <= 0
                        || stealthUdpPort > 65535) {
                    throw new IOException("Invalid stealthSessionId or stealthUdpPort in vpqConfirm");
                }
                try {
                    // Uses the 64-byte chain key while pending is still intact; after the finally
                    // block runs it would be zeros.
                    stealthMasterKey = VpqStealthProxy.deriveStealthMasterKey(
                        pending.chainKey, stealthSessionId);
                } catch (GeneralSecurityException ex) {
                    throw new IOException("Stealth v2 key derivation failed", ex);
                }
                // DAITA defaults to enabled only inside a stealth session; without one it stays
                // false.
                daitaEnabled = vpqConfirm.optBoolean("daitaEnabled", true);
            }

            return new VerifiedVpq(
                pskBase64, epoch, kemBackend, SUITE_LABEL,
                stealthMasterKey, stealthUdpPort, daitaEnabled);
        } finally {
            pending.wipe();
        }
    }

    /**
     * Hashes the public inputs into a 64-byte SHA-512 transcript and uses it as the HKDF-Extract
     * salt over the three secrets. It then expands psk1 (32 bytes), confirmKey (32) and chainKey
     * (64) and MACs the transcript with confirmKey.
     */
    static DerivedMaterial deriveTripleHybrid(
            String nodeId,
            long mcelieceKeyVersion,
            byte[] nodeX25519PubKey,
            byte[] clientX25519PubKey,
            byte[] mlkemCt,
            byte[] mcelieceCt,
            byte[] clientNonce,
            byte[] xss,
            byte[] mlkemSs,
            byte[] mcelieceSs) throws GeneralSecurityException, IOException {

        if (xss.length != SHARED_SECRET_LEN || mlkemSs.length != SHARED_SECRET_LEN
                || mcelieceSs.length != SHARED_SECRET_LEN) {
            throw new IOException("Shared secrets must each be 32 bytes");
        }
        // One all-zero input secret is enough to reject the whole derivation.
        if (isAllZero(xss) || isAllZero(mlkemSs) || isAllZero(mcelieceSs)) {
            throw new IOException("Rejected all-zero VPQ shared secret");
        }

        byte[] nodeIdBytes = nodeId.getBytes(StandardCharsets.UTF_8);
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update(PROTOCOL_DOMAIN);
        // Variable-length fields get a 4-byte big-endian length prefix so field borders stay
        // clear: a nodeId of "node-1" adds 00 00 00 06 and then its 6 bytes. The X25519 keys have
        // a fixed size and go in without one.
        sha512.update(u32be(nodeIdBytes.length));
        sha512.update(nodeIdBytes);
        sha512.update(u64be(mcelieceKeyVersion));
        sha512.update(nodeX25519PubKey);
        sha512.update(clientX25519PubKey);
        sha512.update(u32be(mlkemCt.length));
        sha512.update(mlkemCt);
        sha512.update(u32be(mcelieceCt.length));
        sha512.update(mcelieceCt);
        sha512.update(clientNonce);
        byte[] transcriptHash = sha512.digest();

        // Fixed layout: bytes 0 to 31 hold the X25519 secret, 32 to 63 the ML-KEM secret and 64 to
        // 95 the McEliece secret; both sides must use this order.
        byte[] ikm = new byte[96];
        byte[] prk = null;
        try {
            System.arraycopy(xss, 0, ikm, 0, 32);
            System.arraycopy(mlkemSs, 0, ikm, 32, 32);
            System.arraycopy(mcelieceSs, 0, ikm, 64, 32);
            prk = hkdfExtract(transcriptHash, ikm);

            ByteArrayOutputStream pskInfo = new ByteArrayOutputStream(PSK_INFO_PREFIX.length + 8);
            pskInfo.write(PSK_INFO_PREFIX);
            // Hard-codes epoch 1, which is why finalizeConfirm accepts only epoch 1.
            pskInfo.write(u64be(1L));
            byte[] psk1 = hkdfExpand(prk, pskInfo.toByteArray(), 32);
            byte[] confirmKey = hkdfExpand(prk, CONFIRM_INFO, 32);
            byte[] chainKey = hkdfExpand(prk, CHAIN_INFO, 64);
            // The HMAC-SHA512 output is cut to its first 32 bytes, matching the 32-byte length
            // finalizeConfirm requires.
            byte[] confirmMac = hmacSha512Trunc32(confirmKey, transcriptHash);
            return new DerivedMaterial(transcriptHash, psk1, confirmKey, chainKey, confirmMac);
        } finally {
            Arrays.fill(ikm, (byte) 0);
            if (prk != null) {
                Arrays.fill(prk, (byte) 0);
            }
        }
    }

    record DerivedMaterial(
            byte[] transcriptHash,
            byte[] psk1,
            byte[] confirmKey,
            byte[] chainKey,
            byte[] confirmMac) {
    }

    /**
     * HMAC-SHA512 keyed with the salt, so the PRK is 64 bytes.
     */
    static byte[] hkdfExtract(byte[] salt, byte[] ikm) throws GeneralSecurityException {
        return hmacSha512(salt, ikm);
    }

    /**
     * HKDF-Expand with HMAC-SHA512. Each round MACs the previous block, the info and a one-byte
     * counter from 1, and the blocks are joined and cut to length. For 32 or 64 bytes one 64-byte
     * block is enough; 100 bytes would take two rounds and keep 100 of the 128.
     */
    static byte[] hkdfExpand(byte[] prk, byte[] info, int length) throws GeneralSecurityException {
        ByteArrayOutputStream okm = new ByteArrayOutputStream(length + 64);
        byte[] t = new byte[0];
        int counter = 1;
        while (okm.size() < length) {
            // A new Mac is made each round, so no state carries over between blocks apart from t.
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(prk, "HmacSHA512"));
            mac.update(t);
            mac.update(info);
            mac.update((byte) counter);
            t = mac.doFinal();
            okm.write(t, 0, t.length);
            counter++;
        }
        return Arrays.copyOf(okm.toByteArray(), length);
    }

    static byte[] hmacSha512Trunc32(byte[] key, byte[] data) throws GeneralSecurityException {
        return Arrays.copyOf(hmacSha512(key, data), 32);
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        return mac.doFinal(data);
    }

    /**
     * Uses the standard Base64 alphabet. Null and empty values count as missing, and decoder
     * errors become IOException so callers handle only IOException.
     */
    private static byte[] decodeB64(String value, String field) throws IOException {
        if (value == null || value.isEmpty()) {
            throw new IOException("Missing base64 field: " + field);
        }
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Malformed base64 field: " + field, ex);
        }
    }

    /**
     * ORs every byte into one accumulator and never exits early, so the loop time does not depend
     * on where a non-zero byte sits. An empty array counts as all zero.
     */
    private static boolean isAllZero(byte[] value) {
        int acc = 0;
        for (byte b : value) {
            acc |= b & 0xff;
        }
        return acc == 0;
    }

    /**
     * ByteBuffer defaults to big-endian, which gives the byte order the transcript and PSK info
     * use.
     */
    private static byte[] u32be(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static byte[] u64be(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
