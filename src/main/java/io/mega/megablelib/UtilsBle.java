/*
 * Helpers that turn raw ring bytes into readable strings and values. parseReadData decodes the
 * version and status frame into a map keyed by the MegaBleDevice KEY_ constants. It passes bytes 5
 * to 10 to parseSnEnter, which picks the V0 or V1 serial-number layout from the top three bits of
 * byte 0. The other helpers work on their own: the DFU address, the stop-reason text, the two MACs
 * in the advertising record, the app package name and SpO2 sample frames.
 */
package io.mega.megablelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.mega.megablelib.model.MegaBleDevice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class UtilsBle {
    /**
     * Needs at least 13 unsigned byte values, each 0..255. Each version byte packs major in the
     * high nibble and minor in the low nibble, so 0x12 gives "1.2".
     */
    static HashMap<String, String> parseReadData(int[] values) {

        int hwMajorVer = (values[0] & 0xf0) >> 4;
        int hwMinorVer = values[0] & 0x0f;

        int fwMajorVer = (values[1] & 0xf0) >> 4;
        int fwMinorVer = values[1] & 0x0f;
        // The firmware revision is a 16-bit big-endian value, so bytes 0x01, 0x04 give revision
        // 260 and a version such as "2.0.260".
        int fwRevisionVer = (values[2] << 8) | values[3];

        int bootloaderMajorVer = (values[4] & 0xf0) >> 4;
        int bootloaderMinorVer = (values[4]) & 0x0f;

        // Stays "0000" when byte 5 is zero; otherwise the serial comes from parseSnEnter and can
        // be "" for an unknown layout.
        String sn = "0000";
        if (values[5] != 0)  //不为0，说明是新版的。
            sn = parseSnEnter(new int[]{values[5], values[6], values[7], values[8], values[9], values[10]});

        // hardware self-check flags, one bit per component
        short[] checkBits = UtilsData.byteToBits((byte) values[11]);

        String hwCheckFlag = "I2C[" + (checkBits[0] != 0 ? "y" : "n") + "]"
                + " GS[" + (checkBits[1] != 0 ? "y" : "n") + "]"
                + " 4404[" + (checkBits[2] != 0 ? "y" : "n") + "]"
                + " BQ[" + (checkBits[3] != 0 ? "y" : "n") + "] ";
        // Any state other than 0 or 1 reads as "pause", and pause still counts as running in
        // isRunning.
        String runState = values[12] == 0 ? "off" : (values[12] == 1 ? "on" : "pause");
        boolean isRunning = values[12] != 0;//0 就是false 不在测量中

        String hwVer = String.format("%s.%s", hwMajorVer, hwMinorVer);
        String fwVer = String.format("%s.%s.%s", fwMajorVer, fwMinorVer, fwRevisionVer);
        String blVer = String.format("%s.%s", bootloaderMajorVer, bootloaderMinorVer);
        String otherInfo = String.format("HW: v%s BL: v%s hwCheck: %s run: %s", hwVer, blVer, hwCheckFlag, runState);

        HashMap<String, String> map = new HashMap<>();
        map.put(MegaBleDevice.KEY_OTHERINFO, otherInfo);
        map.put(MegaBleDevice.KEY_HWVER, hwVer);
        map.put(MegaBleDevice.KEY_FWVER, fwVer);
        map.put(MegaBleDevice.KEY_BLVER, blVer);
        map.put(MegaBleDevice.KEY_SN, sn);
        map.put(MegaBleDevice.KEY_RUNNING_FLAG, isRunning + "");
        return map;
    }

    /**
     * The top three bits of the first 16-bit word select the layout. A first byte of 0x00..0x1F
     * gives version 0, and 0x20..0x3F gives version 1. Any other version returns "".
     */
    static String parseSnEnter(int[] snBytes) {
        int verYYmm = snBytes[0] << 8 | snBytes[1];
        int snVer = ((verYYmm >> 13) & 0x07);

        if (snVer == 1) {
            return parseSnV1(snBytes);
        } else if (snVer == 0) {
            return parseSnV0(snBytes);
        }
        return "";
    }

    private static String parseSnV0(int[] snBytes) {
        // The type prefix comes from the low three bits of byte 5. Except for "P11T", bits 3-6 are
        // appended as a decimal suffix.
        String snType = Objects.equals(MegaBleConfig.RING_SN_TYPE.get(snBytes[5] & 0x07), "P11T")
                ? MegaBleConfig.RING_SN_TYPE.get(snBytes[5] & 0x07)
                : MegaBleConfig.RING_SN_TYPE.get(snBytes[5] & 0x07) + ((snBytes[5] >> 3) & 0x0f);

        // Bytes 0 and 1 are printed as two-digit fields, and bytes 2-4 as one six-digit number.
        return String.format(Locale.ENGLISH,
                "%s%02d%02d%06d",
                snType,
                snBytes[0], snBytes[1],
                (snBytes[2] << 16) | (snBytes[3] << 8) | snBytes[4]);
    }

    private static String parseSnV1(int[] snBytes) {
        String snType = "0000";
        int snSize = 0;
        int snYear = 0;
        int snMonth = 0;
        int snNum = 0;
        int typeIndex;
        int sizeIndex;

        int verYYmm = snBytes[0] << 8 | snBytes[1];

        // Example: bytes 0x2C, 0x48 form 0x2C48, which gives year 24 (bits 7-12) and month 9 (bits
        // 3-6). The version bits above them are 1.
        snYear = (verYYmm >> 7) & 0x3f;
        snMonth = (verYYmm >> 3) & 0x0f;
        snNum = (snBytes[2] << 16) | (snBytes[3] << 8) | snBytes[4];

        typeIndex = (snBytes[5] >> 5) & 0x07;
        sizeIndex = (snBytes[5] >> 4) & 0x01;

        // Only code 5 uses the type and size tables. The whole byte 29 (0x1D, code 13) maps to a
        // fixed "C11E" size 4. Any other byte keeps "0000" with size 0.
        int snCode = snBytes[5] & 0x0f;

        try {
            if (snCode == 5) {
                snType = MegaBleConfig.RING_TYPE_MAP.get(snCode)[typeIndex];//类型
                snSize = MegaBleConfig.RING_SIZE_MAP.get(snType)[sizeIndex];//尺寸
            } else if (snBytes[5] == 29) {
                snType = "C11E";
                snSize = 4;
            }

            return String.format(Locale.ENGLISH,
                    "%s%d%02d%02d%06d",
                    snType, snSize, snYear, snMonth, snNum);

        } catch (Exception e) {
            // A failed table lookup, such as an index past a table's end, ends up here, and the
            // method returns "".
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Adds one to the last hex byte of the address. "%02X" plus taking the last two chars makes FF
     * wrap to "00" without a carry into the byte before it. The last two chars must be hex, or
     * parseInt throws.
     */
    static String getDfuMac(String macStd) {
        String part1 = macStd.substring(0, macStd.length() - 2);
        String part2 = macStd.substring(macStd.length() - 2);
        int lastByte = Integer.parseInt(part2, 16);
        String hex = String.format("%02X", lastByte + 1);
        return part1 + hex.substring(hex.length() - 2);
    }

    /**
     * Codes 1-5 each have a Chinese reason text; 0 and any unknown code give "".
     */
    static String getMonitorStopReason(int state) {
        switch (state) {
            case 0:
                return "";
            case 1:
                return "上次监测超时，已自动关闭";
            case 2:
                return "上次监测由于戒指重启而关闭";
            case 3:
                return "上次监测由于戒指内存溢出而关闭";
            case 4:
                return "上次监测由于戒指低电而关闭";
            case 5:
                return "上次监测由于戒指flash错误而关闭";
            default:
                return "";
        }
    }

    public static String[] getAdvMac(final byte[] scanRecord) {
        // Records shorter than 42 bytes return null, since index 41 is the highest byte read.
        if (scanRecord.length < 42)
            return null;

        // "%S" uppercases the hex, so bytes 15..20 of 0x01..0x06 print as "06:05:04:03:02:01".
        String AdvMac1 = String.format("%S:%S:%S:%S:%S:%S",
                //pos (15,16,17,18,19-20)--> (20,19,18,17,16-15)
                String.format("%02x", scanRecord[20] & 0xFF),
                String.format("%02x", scanRecord[19] & 0xFF),
                String.format("%02x", scanRecord[18] & 0xFF),
                String.format("%02x", scanRecord[17] & 0xFF),
                String.format("%02x", scanRecord[16] & 0xFF),
                String.format("%02x", scanRecord[15] & 0xFF));

        String AdvMac2 = String.format("%S:%S:%S:%S:%S:%S",
                //pos (36,37,38,39,40,41)-->(41,40,39,38,37,36)
                String.format("%02x", scanRecord[41] & 0xFF),
                String.format("%02x", scanRecord[40] & 0xFF),
                String.format("%02x", scanRecord[39] & 0xFF),
                String.format("%02x", scanRecord[38] & 0xFF),
                String.format("%02x", scanRecord[37] & 0xFF),
                String.format("%02x", scanRecord[36] & 0xFF));
        return new String[]{AdvMac1, AdvMac2};
    }

    /**
     * Returns null if the lookup throws.
     */
    public static String getPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Byte 0 must be 0x5E or 0x5B, and byte 1 gives the payload length. A length of 6 gives one
     * pair and 12 gives two pairs; any other length gives null. Each value is 24-bit big-endian,
     * so 0x00, 0x01, 0x02 gives 258.
     */
    static int[][] parseRawDataSpo(byte[] values) {
        int[] u8Values = UtilsData.bytesToUint8Array(values);
        if (u8Values[0] != 0x5E && u8Values[0] != 0x5B)//0x5E 是计算spo结果   0x5B 是测量过程中的结果
            return null;
        switch (u8Values[1]) {//count
            case 0x06: {
                return new int[][]{
                        {
                                (u8Values[2] << 16)
                                        | (u8Values[3] << 8)
                                        | u8Values[4],
                                (u8Values[5] << 16) | (u8Values[6] << 8) | u8Values[7]
                        }
                };

            }
            case 0x0C: {
                return new int[][]{
                        {
                                (u8Values[2] << 16) | (u8Values[3] << 8) | u8Values[4],
                                (u8Values[5] << 16) | (u8Values[6] << 8) | u8Values[7]
                        },
                        {
                                (u8Values[8] << 16) | (u8Values[9] << 8) | u8Values[10],
                                (u8Values[11] << 16) | (u8Values[12] << 8) | u8Values[13]
                        }
                };
            }
        }
        return null;
    }
}
