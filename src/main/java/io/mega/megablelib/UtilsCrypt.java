/*
 * Derives short pairing codes from a MAC string or a token string. It puts six bytes at the start
 * of a zeroed 16-byte block and AES-encrypts that single block. It keeps bytes 11-15 of the
 * ciphertext.
 */
package io.mega.megablelib;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class UtilsCrypt {
    private static byte[] PRIVATE_PAIR_AES_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};//AES key placeholder, length=16

    /**
     * aes加密 mac
     *
     * @param mac not null & uppercase
     */
    static byte[] encryptMac(String mac) {
        byte[] block = new byte[16];
        byte[] macBytes = UtilsData.macToBytes(mac);
        // The MAC's six bytes overwrite bytes 0-5 of the shared static key array, so the key
        // changes with each MAC. The token method writes the same bytes.
        System.arraycopy(macBytes, 0, PRIVATE_PAIR_AES_KEY, 0, 6);
        System.arraycopy(macBytes, 0, block, 0, 6);
        byte[] bytes = encrypt(block, PRIVATE_PAIR_AES_KEY);
        // The result is five bytes, the tail of the 16-byte ciphertext.
        return Arrays.copyOfRange(bytes, 11, 16);
    }

    /**
     * aes加密 token
     */
    static byte[] encryptToken(String token) {
        byte[] block = new byte[16];
        byte[] tokenBytes = UtilsData.randomToBytes(token);
        System.arraycopy(tokenBytes, 0, PRIVATE_PAIR_AES_KEY, 0, 6);
        System.arraycopy(tokenBytes, 0, block, 0, 6);
        byte[] bytes = encrypt(block, PRIVATE_PAIR_AES_KEY);
        return Arrays.copyOfRange(bytes, 11, 16);
    }


    /**
     * ECB with NoPadding accepts only whole 16-byte blocks, and both callers pass exactly one. Any
     * cipher failure returns null.
     */
    private static byte[] encrypt(byte[] raw, byte[] ecbkey) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(ecbkey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(raw);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
