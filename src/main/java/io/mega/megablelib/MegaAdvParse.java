/*
 * Parses a 62-byte BLE advertisement into a MegaAdvOnly. The record is walked as length-prefixed
 * fields: each starts with a length byte, and the index jumps ahead by one plus that length. The
 * flags and service fields are skipped, the MAC and name come from the third and fourth fields,
 * and the fifth field's protocol byte chooses the decoder; only protocol 1 is decoded, any other
 * gives null.
 */
package io.mega.megablelib;

import io.mega.megablelib.model.bean.MegaAdvOnly;

public class MegaAdvParse {

    public static MegaAdvOnly parse(byte[] scanRecord) {
        if (scanRecord.length != 62) return null;

        int[] uint8Array = UtilsData.bytesToUint8Array(scanRecord);
        int index = 0;
        int i;
        // flag
        i = uint8Array[index];
        index += (1 + i);

        // services id
        i = uint8Array[index];
        index += (1 + i);

        // mac (last 6 bytes of this field, reversed)
        i = uint8Array[index];
        String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                uint8Array[index + i],
                uint8Array[index + i - 1],
                uint8Array[index + i - 2],
                uint8Array[index + i - 3],
                uint8Array[index + i - 4],
                uint8Array[index + i - 5]);
        index += (1 + i);

        // device name
        i = uint8Array[index];
        StringBuilder nameBuilder = new StringBuilder();
        // The length counts one byte before the name, so the name is i - 1 characters starting two
        // bytes past the length; each unsigned byte becomes one char.
        for (int j = 0; j < i - 1; j++) {
            nameBuilder.append((char) uint8Array[index + 2 + j]);
        }
        String name = nameBuilder.toString();

        index += (1 + i);

        // adv
        i = uint8Array[index + 2];

        if (i == 1) return parseByProtocol1(uint8Array, index, name, mac, i);

        else return null;
    }

    private static MegaAdvOnly parseByProtocol1(int[] uint8Array, int index, String name, String mac, int protocol) {
        // Offsets are relative to the payload field's length byte; bytes 6 to 11 are skipped, and
        // the record must follow this layout since no offset is checked against the array.
        int bleVerApi = uint8Array[index + 3];
        int pkgVerProtocol = uint8Array[index + 4];
        int wristHeight = uint8Array[index + 5];

        //sn
        String hex_sn = UtilsBle.parseSnEnter(new int[]{uint8Array[index + 12], uint8Array[index + 13],
                uint8Array[index + 14], uint8Array[index + 15],
                uint8Array[index + 16], uint8Array[index + 17]});

        int workingMode = uint8Array[index + 18];

        int adv_battery = uint8Array[index + 19];
        int adv_battery_status = uint8Array[index + 20];

        int pr = uint8Array[index + 21];
        int spo = uint8Array[index + 22];
        int status = uint8Array[index + 23];
        int gesture = uint8Array[index + 24];

        return new MegaAdvOnly(
                name,
                mac,
                protocol,
                bleVerApi,
                pkgVerProtocol,
                wristHeight,
                hex_sn,
                workingMode,
                adv_battery,
                adv_battery_status,
                pr,
                spo,
                status,
                gesture);
    }
}
