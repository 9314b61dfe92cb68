/*
 * Reassembles a large data transfer from the watch and answers it with report packets.
 * handleTransmitPermitted records the data kind and, once setDevice has been called, builds a
 * prefix from device and user bytes. For each sub-block, an indicate with byte 2 equal to 0 resets
 * the receive state, notifies deliver numbered chunks, and an indicate with byte 2 equal to 1
 * either reports missing chunks or checks the CRC, acknowledges and appends the block. When the
 * appended length reaches the announced total, monitor or daily data gets the prefix, goes to the
 * callback, and the next sync is requested 1.2 seconds later.
 */
package io.mega.megablelib;

import android.annotation.SuppressLint;
import android.util.Base64;

import io.mega.megablelib.model.MegaBleDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

class MegaBleBigDataManager {

    private static final String TAG = MegaBleBigDataManager.class.getSimpleName();
    /**
     * The expected chunk count assumes 19 payload bytes per chunk and a 2-byte CRC at the end of
     * each sub-block.
     */
    private static final int CRC_LEN = 2;
    private static final int PAYLOAD_LEN = 19;

    static class Prefix {
        byte[] origin4, hwswblBytes, snBytes;
        byte[] uidBytes;
        byte[] stepBytes;
        byte stopType;

        Prefix(byte[] origin4, byte stopType, byte[] hwswblBytes, byte[] snBytes, byte[] uidBytes) {
            this.origin4 = origin4;
            this.stopType = stopType;
            this.hwswblBytes = hwswblBytes;
            this.snBytes = snBytes;
            this.uidBytes = uidBytes;
        }

        /**
         * Serialized as the four origin bytes, one length byte, then stop type, hwswbl bytes,
         * serial bytes, 12 uid bytes and 4 step bytes; the length byte is cast from an int, so
         * only its low 8 bits are kept.
         */
        byte[] toBytes() {

            byte[] payload = UtilsData.concat(
                    new byte[]{stopType},
                    hwswblBytes,
                    snBytes,
                    uidBytes,
                    stepBytes);

            return UtilsData.concat(
                    origin4,
                    new byte[]{(byte) payload.length},
                    payload);
        }

        String uidToString() {
            StringBuilder uid = new StringBuilder();
            for (byte bId : uidBytes) {
                // Each uid byte becomes two lowercase hex digits, so 12 bytes give a 24-character
                // string.
                uid.append(String.format("%02x", bId));
            }
            return uid.toString();
        }
    }

    interface IBigDataCallback {
        void writeReportPack(byte[] reportPack);

        void onProgress(int progress);

        void onMonitorDataComplete(byte[] monitorData, int dataStopType, int dataType, String uid, int step);

        void onDailyDataComplete(byte[] dailyData);

        void syncMonitorData();

        void syncDailyData();
    }

    private IBigDataCallback mBigDataCallback;
    /**
     * Accumulates validated sub-blocks across the whole transfer; progress and completion compare
     * its length with totalLen.
     */
    private byte[] totalBytes = new byte[]{};
    private int totalLen;
    private int subLen;
    private int steps; // 总步数
    /**
     * Chunks of the current sub-block keyed by sequence number, so a repeated chunk is stored only
     * once.
     */
    private HashMap<Integer, byte[]> subSnMap;
    private byte[] mReportPack;
    /**
     * 16-byte bitmap with one bit per received sequence number, covering numbers 0 to 127; it is
     * copied into the report when chunks are missing.
     */
    private byte[] mReportPackMissPack;
    private Prefix prefix;
    private int dataStopType, dataType;
    private MegaBleDevice device;

    MegaBleBigDataManager(IBigDataCallback callback) {
        mBigDataCallback = callback;
    }

    public byte[] getTotalBytes() {
        return totalBytes;
    }

    public int getDataStopType() {
        return dataStopType;
    }

    public int getDataType() {
        return dataType;
    }

    void handleTransmitPermitted(int[] byteData) {

        // [3] ID, [4] dataStopType, [6] dataType, [7..18] uid
        dataStopType = byteData[4];
        dataType = byteData[6];
        if (device != null)
            prefix = new Prefix(new byte[]{(byte) byteData[3], (byte) byteData[6], 1, 0},
                    (byte) dataStopType,
                    device.getRawHwSwBl(),
                    device.getRawSn(),
                    new byte[]{
                            (byte) byteData[7],
                            (byte) byteData[8],
                            (byte) byteData[9],
                            (byte) byteData[10],
                            (byte) byteData[11],
                            (byte) byteData[12],

                            (byte) byteData[13],
                            (byte) byteData[14],
                            (byte) byteData[15],
                            (byte) byteData[16],
                            (byte) byteData[17],
                            (byte) byteData[18],
                    });
    }

    public MegaBleDevice getDevice() {
        return device;
    }

    public void setDevice(MegaBleDevice device) {
        this.device = device;
    }

    @SuppressLint({"DefaultLocale", "UseSparseArrays"})
    void handleCtrlIndicate(int[] byteData) {
        if (byteData[2] == 0) {
            //[Sub 1]
            //totalLen = Prefix + totalDataLen(u32)
            totalLen = (byteData[3] << 24) | (byteData[4] << 16) | (byteData[5] << 8) | byteData[6];

            subLen = byteData[7] << 8 | byteData[8];

            // Step bytes are taken only from the first sub-block header after a new prefix, kept
            // raw for the prefix and decoded little-endian for the callback; for example 10 27 00
            // 00 gives 10000.
            if (prefix != null && prefix.stepBytes == null) {
                prefix.stepBytes = new byte[]{(byte) byteData[10], (byte) byteData[11], (byte) byteData[12], (byte) byteData[13]};
                steps = (byteData[10] | (byteData[11] << 8) | (byteData[12] << 16) | (byteData[13] << 24));
            }

            MLog.d(TAG, String.format("Total length: %d, sub length: %d", totalLen, subLen));

            // 初始化大数据存储对象
            subSnMap = new HashMap<>();

            // 已收到子包的位图
            mReportPackMissPack = new byte[16];
        } else if (byteData[2] == 1) {

            //[Sub n]
            // 此时校验是否收到所有的“子数据”
            int maxSubSnCount = (int) Math.ceil((double) (subLen + CRC_LEN) / PAYLOAD_LEN);
            int missPartLen = maxSubSnCount - subSnMap.size();

            mReportPack = new byte[20];
            // The report echoes the first two bytes of the closing indicate.
            mReportPack[0] = (byte) byteData[0];
            mReportPack[1] = (byte) byteData[1];

            if (missPartLen == 0) {
                handleNoMiss(byteData);
            } else {
                handleMiss(missPartLen);
            }
        }
    }

    void handleNotify(byte[] v) {
        // 尚未初始化中断包，必须先 receive indicate
        if (null == mReportPackMissPack) {
            MLog.w(TAG, "Big data receive warning: Notify comes ahead of indicate, app_report_pack_misspart has not been initiated");
            return;
        }

        if (v == null || v.length == 0) return;

        // The first byte is the unsigned sequence number; numbers above 127 do not fit the bitmap
        // and are ignored. For example number 10 sets bit 2 of bitmap byte 1.
        int subSn = v[0] & 0xFF;
        if (subSn / 8 >= mReportPackMissPack.length) {
            MLog.w(TAG, "Big data receive warning: sub sn out of range: " + subSn);
            return;
        }
        if (!subSnMap.containsKey(subSn)) {
            // Only the bytes after the sequence number are kept.
            subSnMap.put(subSn, Arrays.copyOfRange(v, 1, v.length));
            //设置对应位为1
            mReportPackMissPack[subSn / 8] |= (1 << (subSn % 8));
        }
    }

    private void handleNoMiss(int[] byteData) {
        // 全部数据收完了, 合并
        byte[] rawSubBuffer = UtilsData.concat(subSnMap);

        // Too few bytes to hold the data and its CRC is answered like a CRC failure, with ack 0
        // and 0xff at index 3; for example subLen 100 needs at least 102 bytes.
        if (subLen < 0 || rawSubBuffer.length < subLen + CRC_LEN) {
            MLog.e(TAG, "crc wrong!");
            mReportPack[2] = 0x00;//subpart_ack
            mReportPack[3] = (byte) 0xff;//subTotal
            mBigDataCallback.writeReportPack(mReportPack);
            return;
        }

        // 取出数据和CRC,
        byte[] subBuffer = UtilsData.subBytes(rawSubBuffer, 0, subLen);
        byte[] subCrcBuffer = UtilsData.subBytes(rawSubBuffer, subLen, CRC_LEN);

        // The CRC trailer is big-endian and is compared with a CRC-16/XModem computed over the
        // data bytes alone.
        int blecrc = ((subCrcBuffer[1] & 0xFF) | ((subCrcBuffer[0] & 0xFF) << 8));
        int mycrc = UtilsCrc16.CRC_XModem(subBuffer);
        MLog.d(TAG, String.format("blecrc: %d, mycrc: %d", blecrc, mycrc));
        if (mycrc == blecrc) {
            // 通知手表成功接收了

            mReportPack[2] = 0x01;//subpart_ack

            mBigDataCallback.writeReportPack(mReportPack);

            totalBytes = UtilsData.concat(totalBytes, subBuffer);

            // With a zero or negative total, the block is acknowledged and appended but no
            // progress or completion follows.
            if (totalLen <= 0) return;

            // Integer percentage; for example 1000 of 4000 bytes gives 25.
            int progress = totalBytes.length * 100 / totalLen;
            mBigDataCallback.onProgress(progress);

            MLog.d(TAG, "receiving data, progress " + progress);

            // 传输完成
            if (totalLen > 0 && totalLen == totalBytes.length) {

                // 拼接前缀
                byte[] complete = UtilsData.concat(prefix.toBytes(), totalBytes);

                // Byte 0 of the closing indicate selects monitor history or daily data; any other
                // value finishes without a callback.
                if (byteData[0] == MegaBleConfig.CTRL_MONITOR_DATA) { // 监测历史
                    uploadData(complete, dataStopType, dataType);

                    if (MLog.isDebugEnabled())
                        UtilsFile.saveDataToSD(complete, UtilsFile.getDataFileName(), false);

                    mBigDataCallback.onMonitorDataComplete(complete, dataStopType, dataType, prefix.uidToString(), steps);

                    // One-shot timer whose task cancels the timer so its thread ends, then asks
                    // for the next monitor sync 1200 ms after completion.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            mBigDataCallback.syncMonitorData();
                        }
                    }, 1200);

                } else if (byteData[0] == MegaBleConfig.CTRL_DAILY_DATA) { // 每日数据
                    // Daily data is preceded by the current Unix time in seconds as four bytes,
                    // ahead of the prefixed payload.
                    int now = (int) (System.currentTimeMillis() / 1000);
                    byte[] nowBytes = UtilsData.intToByte4(now);
                    byte[] result = UtilsData.concat(nowBytes, complete);

                    if (MLog.isDebugEnabled())
                        UtilsFile.saveDataToSD(result, UtilsFile.getDailyDataFileName(), false);

                    mBigDataCallback.onDailyDataComplete(result);

                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            mBigDataCallback.syncDailyData();
                        }
                    }, 1200);
                }

            }

        } else {
            // crc 校验不通过
            MLog.e(TAG, "crc wrong!");
            mReportPack[2] = 0x00;//subpart_ack
            mReportPack[3] = (byte) 0xff;//subTotal
            mBigDataCallback.writeReportPack(mReportPack);
        }
    }

    private void handleMiss(int missPartLen) {
        mReportPack[2] = 0x00;  //subpart_ack
        // The miss count fills one byte and the 16-byte bitmap fills indices 4 to 19, completing
        // the 20-byte report.
        mReportPack[3] = (byte) missPartLen;//miss count
        System.arraycopy(mReportPackMissPack, 0, mReportPack, 4, mReportPackMissPack.length);

        mBigDataCallback.writeReportPack(mReportPack);
    }

    private void uploadData(final byte[] bytes, final int stopType, final int type) {
        // The whole prefixed buffer is sent Base64-encoded without line breaks, with the stop and
        // data types as separate fields, through a task submitted to MegaHttp.getInstance().
        MegaHttp.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                map.put("dataStopType", stopType);
                map.put("dataType", type);

                MegaHttp.requestPost(map);

            }
        });
    }

}
