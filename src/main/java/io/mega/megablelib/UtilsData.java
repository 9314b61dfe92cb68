/*
 * Static conversions between bytes and the values the SDK exchanges: hex text, unsigned bytes,
 * user ids, MAC addresses, tokens, digests, times and big-endian ints. There is also joining,
 * slicing and bit splitting of byte arrays.
 */
package io.mega.megablelib;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeMap;

/**
 * 字节与数据转换工具
 */
class UtilsData {
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Two uppercase digits per byte, for example {0x0A, (byte) 0xFF} gives "0AFF". Null gives an
     * empty string.
     */
    static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Each byte widened to 0..255.
     */
    static int[] bytesToUint8Array(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking undoes sign extension: (byte) -1 becomes 255.
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    /**
     * A user id of 24 hex digits gives its 12 bytes.
     */
    static byte[] userIdToBytes(String userId) {
        byte[] bytes = new byte[12];
        // Stops once fewer than two digits remain, leaving the rest zero. A 10-digit id fills 5
        // bytes and leaves 7 zeros. A non-hex pair throws NumberFormatException.
        for (int i = 0; i < bytes.length && i * 2 + 2 <= userId.length(); i++) {
            bytes[i] = (byte) Integer.parseInt(userId.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" gives 6 bytes.
     */
    static byte[] macToBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < bytes.length; i++) {
            // Fewer than six parts throws ArrayIndexOutOfBoundsException, and parts after the
            // sixth are ignored.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * A token as onTokenReceived gives it, "1,2,3,4,5,6", gives its 6 bytes.
     */
    static byte[] randomToBytes(String token) {
        String[] parts = token.split(",");
        byte[] bytes = new byte[6];
        for (int i = 0; i < bytes.length; i++) {
            // trim allows spaces after commas. Values above 127 wrap in the byte cast, for example
            // "200" becomes -56.
            bytes[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return bytes;
    }

    static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    static byte[] md5ToBytes(String text) {
        try {
            // getBytes uses the platform's default charset. If no digest is produced, 16 zero
            // bytes are returned, the same length as an MD5 digest.
            return MessageDigest.getInstance("MD5").digest(text.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[16];
        }
    }

    static String intsJoin(int[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(values[i]);
        }
        return builder.toString();
    }

    /**
     * @param seconds unix time in seconds
     */
    static String stampToDate(long seconds) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    /**
     * Big-endian: bytes[0] is the highest byte.
     */
    static int byte4ToInt(byte[] bytes) {
        // For example {0, 0, 1, 2} gives 258.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * Big-endian: the highest byte first.
     */
    static byte[] intToByte4(int value) {
        // The reverse of byte4ToInt: 258 gives {0, 0, 1, 2}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            // Null arrays are skipped both when sizing and when copying.
            if (array != null) length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            if (array == null) continue;
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Joins the sub-packets in ascending order of their numbers.
     */
    static byte[] concat(HashMap<Integer, byte[]> map) {
        // The TreeMap sorts by key, so {2: b, 0: a, 1: c} joins as a, c, b.
        return concat(new TreeMap<>(map).values().toArray(new byte[0][]));
    }

    static byte[] subBytes(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        // Throws when start + length runs past the end of bytes.
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    /**
     * Bit 0 first.
     */
    static short[] byteToBits(byte b) {
        short[] bits = new short[8];
        for (int i = 0; i < 8; i++) {
            // For example 0x05 gives {1, 0, 1, 0, 0, 0, 0, 0}. Masking with 0x01 keeps a negative
            // byte's sign bits out of each result.
            bits[i] = (short) ((b >> i) & 0x01);
        }
        return bits;
    }
}
