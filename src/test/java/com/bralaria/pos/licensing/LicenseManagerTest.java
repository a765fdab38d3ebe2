/*
 * Exercises LicenseManager's refusal paths without a genuine signed key. It uses a correctly
 * shaped key with a filler signature, garbled text, repeated failures leading to lockout, and
 * revocation. It also checks that a fresh manager has no licence, shop id or AI access.
 */
package com.bralaria.pos.licensing;

import com.bralaria.pos.model.AiAccessResult;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class LicenseManagerTest {

    /** A key of the right shape and length, signed by nobody the build trusts. */
    private static String madeUpKey() {
        byte[] payload = LicenseFormatV3.buildPayload(LicenseFormatV3.shopHash("LRK00001"),
                LicenseFormatV3.machineIdHash("any"), LicenseFormatV3.EXPIRY_PERMANENT, new byte[8]);
        // The signature is filled with 7s so its last byte can be recognized after decoding.
        byte[] sig = new byte[LicenseFormatV3.SIGNATURE_LEN];
        Arrays.fill(sig, (byte) 7);
        return LicenseFormatV3.encode(payload, sig);
    }

    @Test
    void keysRoundTripThroughBase32ButMadeUpAndGarbledKeysAreRefused() {
        String key = madeUpKey();
        // Decoding the lower-cased key shows decodeBlob accepts either case. The first byte is the
        // format version and the last is the last signature byte.
        byte[] blob = LicenseFormatV3.decodeBlob(key.toLowerCase());
        assertNotNull(blob, "a well-formed key decodes");
        assertEquals(LicenseFormatV3.VERSION, blob[0]);
        assertEquals(7, blob[LicenseFormatV3.TOTAL_LEN - 1]);

        LicenseManager lm = new LicenseManager();
        // A key of the right shape with a wrong signature fails, and the status becomes INVALID.
        assertFalse(lm.activateKey(key, "LRK00001"));
        assertEquals(LicenseManager.LicenseStatus.INVALID, lm.getStatus());
        assertFalse(lm.activateKey("BLT3-#not*a*key"));
        assertEquals(LicenseManager.LicenseStatus.INVALID, lm.getStatus());
        assertFalse(lm.isLicensed());
        assertNull(lm.getLockoutMessage());

        // After invalidateLicense the status stays REVOKED, even when a key is tried again.
        lm.invalidateLicense("revoked by the portal");
        assertFalse(lm.activateKey(key, "LRK00001"));
        assertEquals(LicenseManager.LicenseStatus.REVOKED, lm.getStatus(), "a revoked install stays revoked");
    }

    @Test
    void repeatedFailuresLockActivationOut() {
        LicenseManager lm = new LicenseManager();
        // No attempt before the MAX_FAILED_ATTEMPTS-th is locked out. After that many failures a
        // lockout message appears, and a well-formed key is still refused.
        for (int i = 0; i < LicenseManager.MAX_FAILED_ATTEMPTS; i++) {
            assertNull(lm.getLockoutMessage(), "not locked before attempt " + (i + 1));
            assertFalse(lm.activateKey("garbage-" + i, "LRK00001"));
        }
        String msg = lm.getLockoutMessage();
        assertNotNull(msg);
        assertTrue(msg.startsWith("Too many failed activation attempts"), msg);
        assertFalse(lm.activateKey(madeUpKey(), "LRK00001"));
    }

    @Test
    void unlicensedInstallHasNoAiAccess() {
        LicenseManager lm = new LicenseManager();
        assertFalse(lm.isLicensed());
        assertNull(lm.getShopId());
        AiAccessResult access = lm.checkAiAccess();
        assertFalse(access.isGranted());
        assertEquals(AiAccessResult.NOT_LICENSED, access);
        assertEquals(LicenseManager.ShopBindResult.UNKNOWN, lm.getShopBindState());
    }
}
