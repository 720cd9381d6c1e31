/*
 * Checks the cipher engine's contract: no encryption before init, and a round trip that adds only
 * a fixed header. Empty, oversized, truncated and altered input are rejected, and a per-app key
 * equals SHA-256 of the raw key followed by the app id.
 */
package com.vivo.security.vkeybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs the cipher test before the key test, whose init call would otherwise come first
 * if both share the engine from getInstance.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VCryptorEngineTest {

    @Test
    public void cipherRefusesBeforeInitThenRoundTripsAndRejectsBadInput() throws Exception {
        VCryptorEngine engine = VCryptorEngine.getInstance();
        byte[] plain = "<pem><global alarm=\"1\"/></pem>".getBytes(StandardCharsets.UTF_8);
        try {
            engine.encrypt(plain);
            fail("encrypt before init");
        } catch (IllegalStateException expected) {
        }

        assertEquals(0, engine.init());
        byte[] packet = engine.encrypt(plain);
        // The 30-byte sample becomes HEAD_LEN + 30 bytes, so the payload is the same length as the
        // text.
        assertEquals(VCryptor.HEAD_LEN + plain.length, packet.length);
        assertArrayEquals(plain, engine.decrypt(packet));

        try {
            engine.encrypt(new byte[0]);
            fail("empty content");
        } catch (IllegalArgumentException expected) {
        }
        try {
            engine.encrypt(new byte[VCryptor.MAX_LEN + 1]);
            fail("content too long");
        } catch (IllegalArgumentException expected) {
        }
        try {
            engine.decrypt(new byte[VCryptor.HEAD_LEN - 1]);
            fail("packet shorter than its header");
        } catch (IllegalArgumentException expected) {
        }
        // A copy is damaged so that packet stays intact; flipping the low bit of the last byte is
        // enough to fail the check.
        byte[] damaged = Arrays.copyOf(packet, packet.length);
        damaged[damaged.length - 1] ^= 1;
        try {
            engine.decrypt(damaged);
            fail("damaged payload");
        } catch (VCryptorPayloadCheckException expected) {
        }
    }

    @Test
    public void keyWithAppIdIsItsSha256() throws Exception {
        VCryptorEngine engine = VCryptorEngine.getInstance();
        engine.init();
        byte[] raw = engine.getKey(0, null);
        assertNotNull(raw);
        byte[] appId = "com.vivo.pem".getBytes(StandardCharsets.UTF_8);
        byte[] joined = Arrays.copyOf(raw, raw.length + appId.length);
        System.arraycopy(appId, 0, joined, raw.length, appId.length);
        assertArrayEquals(VCryptorEngine.sha256(joined), engine.getKey(0, appId));
        // Index 1 is already past the key table.
        try {
            engine.getKey(1, null);
            fail("index past the key table");
        } catch (KeyIndexOutofBoundsException expected) {
        }
    }
}
