package io.mega.megablelib;

import io.mega.megableparse.MegaDailyBean;
import io.mega.megableparse.MegaDailyParsedResult;
import io.mega.megableparse.MegaPrBean;
import io.mega.megableparse.MegaSpoPrBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the records that syncData and syncDailyData hand the app into reports.
 * A monitor record is the big-data prefix (byte 4 holds the length of the payload after it)
 * followed by the body; a daily record has the 4-byte sync time in front of that.
 */
class MegaParse {
    private static final int NONE = 0xFF;
    private static final int DOWN_LIMIT = 90;
    private static final int SPO_SAMPLE_LEN = 3;
    private static final int DAILY_HEADER_LEN = 9;
    private static final int DAILY_ENTRY_LEN = 5;

    /**
     * SpO2 body: start time (u32 BE seconds), then one sample a second: SpO2, pulse rate, sleep stage.
     *
     * @return null when the record is too short for its header
     */
    static MegaSpoPrBean parseMegaSpoPr(byte[] bytes, int len) {
        int body = bodyStart(bytes, len, 0);
        if (body < 0) return null;
        int[] u8 = UtilsData.bytesToUint8Array(bytes);
        int samples = (len - body - 4) / SPO_SAMPLE_LEN;

        MegaSpoPrBean bean = new MegaSpoPrBean();
        bean.startAt = readU32(u8, body);
        bean.endAt = bean.startAt + samples;
        bean.duration = samples * 1000;
        bean.prArr = new short[samples];
        bean.o2Arr = new float[samples];
        bean.stageArr = new byte[samples];
        int[] spo = new int[samples];
        int[] pr = new int[samples];
        int[] stageCount = new int[5];
        for (int i = 0; i < samples; i++) {
            int at = body + 4 + i * SPO_SAMPLE_LEN;
            spo[i] = u8[at];
            pr[i] = u8[at + 1];
            bean.o2Arr[i] = u8[at];
            bean.prArr[i] = (short) u8[at + 1];
            bean.stageArr[i] = (byte) u8[at + 2];
            if (u8[at + 2] < stageCount.length) stageCount[u8[at + 2]]++;
        }
        int[] prStats = stats(pr);
        bean.maxPr = prStats[0];
        bean.avgPr = prStats[1];
        bean.minPr = prStats[2];
        bean.handOffArr = handOffs(spo);

        int[] spoStats = stats(spo);
        int present = spoStats[3];
        bean.avgO2 = present == 0 ? 0 : (float) spoStats[4] / present;
        bean.minO2 = spoStats[2];
        int[] limits = {60, 70, 80, 85, 90, 95};
        int[] under = new int[limits.length];
        int run = 0;
        for (int value : spo) {
            for (int k = 0; k < limits.length; k++) {
                if (value != NONE && value <= limits[k]) under[k]++;
            }
            if (value < DOWN_LIMIT) {
                if (run++ == 0) bean.downTimes++;
                bean.maxDownDuration = Math.max(bean.maxDownDuration, run);
            } else {
                run = 0;
            }
        }
        bean.secondsUnder60 = under[0];
        bean.secondsUnder70 = under[1];
        bean.secondsUnder80 = under[2];
        bean.secondsUnder85 = under[3];
        bean.secondsUnder90 = under[4];
        bean.secondsUnder95 = under[5];
        bean.shareUnder60 = share(under[0], present);
        bean.shareUnder70 = share(under[1], present);
        bean.shareUnder80 = share(under[2], present);
        bean.shareUnder85 = share(under[3], present);
        bean.shareUnder90 = share(under[4], present);
        bean.shareUnder95 = share(under[5], present);
        bean.downIndex = present == 0 ? 0 : bean.downTimes * 3600f / present;

        bean.offhandMinutes = stageCount[0] / 60;
        bean.wakeMinutes = stageCount[1] / 60;
        bean.remMinutes = stageCount[2] / 60;
        bean.lightMinutes = stageCount[3] / 60;
        bean.deepMinutes = stageCount[4] / 60;
        return bean;
    }

    /**
     * Sport body: start time (u32 BE seconds), then one pulse rate a second.
     *
     * @param start first sample taken
     * @param end   sample after the last taken; 0 means up to the last
     * @return null when the record is too short for its header
     */
    static MegaPrBean parseMegaPrRange(byte[] bytes, int len, int start, int end) {
        int body = bodyStart(bytes, len, 0);
        if (body < 0) return null;
        int[] u8 = UtilsData.bytesToUint8Array(bytes);
        int total = len - body - 4;
        int to = end == 0 ? total : Math.min(end, total);
        int from = Math.max(0, Math.min(start, to));
        int[] pr = new int[to - from];

        MegaPrBean bean = new MegaPrBean();
        bean.prArr = new short[pr.length];
        for (int i = 0; i < pr.length; i++) {
            pr[i] = u8[body + 4 + from + i];
            bean.prArr[i] = (short) pr[i];
        }
        bean.startAt = readU32(u8, body) + from;
        bean.endAt = bean.startAt + pr.length;
        bean.duration = pr.length * 1000;
        int[] prStats = stats(pr);
        bean.maxPr = prStats[0];
        bean.avgPr = prStats[1];
        bean.minPr = prStats[2];
        bean.handOffArr = handOffs(pr);
        return bean;
    }

    /**
     * Daily body: boot time u32 BE, version u8, unit u16 BE (seconds between entries), valid
     * count u16 BE, then 5-byte entries: steps u16 BE, heart rate, intensity, AFE mode.
     *
     * @return null when the record is too short for its header
     */
    static MegaDailyParsedResult parseDailyEntry(byte[] bytes) {
        int body = bodyStart(bytes, bytes.length, 4);
        if (body < 0 || bytes.length < body + DAILY_HEADER_LEN) return null;
        int[] u8 = UtilsData.bytesToUint8Array(bytes);
        int booted = (int) readU32(u8, body);
        int unit = (u8[body + 5] << 8) | u8[body + 6];
        int valid = (u8[body + 7] << 8) | u8[body + 8];
        List<MegaDailyBean> beans = new ArrayList<>();
        for (int i = 0; i < valid; i++) {
            int at = body + DAILY_HEADER_LEN + i * DAILY_ENTRY_LEN;
            if (at + DAILY_ENTRY_LEN > bytes.length) break;
            beans.add(new MegaDailyBean(booted + i * unit, (u8[at] << 8) | u8[at + 1],
                    (short) u8[at + 2], (short) u8[at + 3], (short) u8[at + 4]));
        }
        return new MegaDailyParsedResult((int) readU32(u8, 0), booted, (short) u8[body + 4], unit, valid, beans);
    }

    /**
     * @return where the body starts, after the prefix at offset; -1 when the record cannot hold the
     * prefix and a start time
     */
    private static int bodyStart(byte[] bytes, int len, int offset) {
        if (bytes == null || len > bytes.length || len < offset + 5) return -1;
        int body = offset + 5 + (bytes[offset + 4] & 0xFF);
        return len < body + 4 ? -1 : body;
    }

    private static long readU32(int[] u8, int at) {
        return ((long) u8[at] << 24) | (u8[at + 1] << 16) | (u8[at + 2] << 8) | u8[at + 3];
    }

    /**
     * @return max, rounded average, min, count and sum of the values that are not 0xFF; zeros when none
     */
    private static int[] stats(int[] values) {
        int max = 0, min = Integer.MAX_VALUE, sum = 0, count = 0;
        for (int value : values) {
            if (value == NONE) continue;
            max = Math.max(max, value);
            min = Math.min(min, value);
            sum += value;
            count++;
        }
        return count == 0 ? new int[5] : new int[]{max, Math.round((float) sum / count), min, count, sum};
    }

    /**
     * @return the indexes where the reading switches between present and 0xFF
     */
    private static int[] handOffs(int[] values) {
        List<Integer> switches = new ArrayList<>();
        for (int i = 1; i < values.length; i++) {
            if ((values[i] == NONE) != (values[i - 1] == NONE)) switches.add(i);
        }
        int[] result = new int[switches.size()];
        for (int i = 0; i < result.length; i++) result[i] = switches.get(i);
        return result;
    }

    private static float share(int seconds, int present) {
        return present == 0 ? 0 : (float) seconds / present;
    }
}
