package io.mega.megablelib;

/**
 * CRC16 校验
 */
class UtilsCrc16 {

    /**
     * CRC-16/XMODEM: polynomial 0x1021, initial value 0, no reflection.
     */
    static int CRC_XModem(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
