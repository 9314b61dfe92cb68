/*
 * Checks MegaParse's SpO2/pulse report, its pulse-range report, and its null result on short
 * input. The records are assembled here from PREFIX and FakeRing bodies, with one sample per
 * second. Every expected value is worked out from the segment sizes, so changing a segment means
 * recomputing the numbers.
 */
package io.mega.megablelib;

import io.mega.megableparse.MegaPrBean;
import io.mega.megableparse.MegaSpoPrBean;
import io.mega.stubs.FakeRing;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The reports behind the licence check in parseSpoPr and parseSport, on records built here.
 */
public class MegaParseTest {
    private static final long START = 1765000000L;
    /** The big-data prefix: four bytes, the payload length, then that payload. */
    private static final byte[] PREFIX = {1, 1, 1, 0, 3, 9, 9, 9};

    @Test
    public void spoPrReportCountsPresentValuesGapsDesaturationsAndStages() {
        List<int[]> samples = new ArrayList<>();
        // count, SpO2, pulse rate, stage: awake, a 0xFF gap, a 70 s desaturation, REM, a 3 s one, deep
        int[][] segments = {{120, 96, 60, 1}, {60, 0xFF, 0xFF, 0}, {70, 85, 70, 3}, {60, 95, 65, 2}, {3, 88, 66, 4}, {177, 95, 65, 4}};
        for (int[] s : segments) {
            for (int i = 0; i < s[0]; i++) samples.add(new int[]{s[1], s[2], s[3]});
        }
        byte[] record = UtilsData.concat(PREFIX, FakeRing.spoBody(START, samples.toArray(new int[0][])));

        // The segments total 490 samples, so endAt is START + 490 and the duration is 490000 ms.
        // The 60 gap samples at indexes 120 to 179 give handOffArr {120, 180}, with the end
        // exclusive, and stageArr[180] is the first desaturation sample.
        MegaSpoPrBean bean = MegaParse.parseMegaSpoPr(record, record.length);
        assertEquals(START, bean.startAt);
        assertEquals(START + 490, bean.endAt);
        assertEquals(490000, bean.duration);
        assertEquals(490, bean.prArr.length);
        assertEquals(490, bean.o2Arr.length);
        assertEquals(3, bean.stageArr[180]);
        assertArrayEquals(new int[]{120, 180}, bean.handOffArr);
        assertEquals(70, bean.maxPr);
        assertEquals(64, bean.avgPr); // 27703 / 430
        assertEquals(60, bean.minPr);
        assertEquals(85, bean.minO2, 0);
        // Averages and shares count only the 430 present samples; the SpO2 sum is 120×96 + 70×85 +
        // 60×95 + 3×88 + 177×95 = 40249.
        assertEquals(40249f / 430, bean.avgO2, 1e-4);
        // Each count includes samples at or below its bound. The 70 samples at 85 give 70 under
        // 85; adding the 3 at 88 gives 73; adding the 237 at 95 gives 310.
        assertArrayEquals(new int[]{0, 0, 0, 70, 73, 310}, new int[]{bean.secondsUnder60, bean.secondsUnder70,
                bean.secondsUnder80, bean.secondsUnder85, bean.secondsUnder90, bean.secondsUnder95});
        assertEquals(0, bean.shareUnder80, 0);
        assertEquals(70f / 430, bean.shareUnder85, 1e-6);
        assertEquals(73f / 430, bean.shareUnder90, 1e-6);
        assertEquals(310f / 430, bean.shareUnder95, 1e-6);
        // The two dips, of 70 s and 3 s, give downTimes 2 and a rate per hour of present time of 2
        // × 3600 / 430.
        assertEquals(2, bean.downTimes);
        assertEquals(70, bean.maxDownDuration);
        assertEquals(2 * 3600f / 430, bean.downIndex, 1e-3);
        // Stage codes 0, 1, 2, 3 and 4 count as offhand, wake, REM, light and deep, in whole
        // minutes: 60 s, 120 s, 60 s, 70 s and 180 s give 1, 2, 1, 1 and 3.
        assertArrayEquals(new int[]{1, 2, 1, 1, 3}, new int[]{bean.offhandMinutes, bean.wakeMinutes,
                bean.remMinutes, bean.lightMinutes, bean.deepMinutes});
    }

    @Test
    public void prRangeTakesStartToEndAndZeroEndMeansAll() {
        byte[] record = UtilsData.concat(PREFIX, FakeRing.sportBody(START, new int[]{80, 90, 0xFF, 0xFF, 100, 110, 120}));

        // Indexes 1 to 6, with the end exclusive, keep 90, 0xFF, 0xFF, 100 and 110. The gap lies
        // at 1 to 3 within the range, and 0xFF is left out of the max, the mean (300 / 3 = 100)
        // and the min.
        MegaPrBean range = MegaParse.parseMegaPrRange(record, record.length, 1, 6);
        assertEquals(START + 1, range.startAt);
        assertEquals(START + 6, range.endAt);
        assertEquals(5000, range.duration);
        assertArrayEquals(new short[]{90, 0xFF, 0xFF, 100, 110}, range.prArr);
        assertArrayEquals(new int[]{1, 3}, range.handOffArr);
        assertEquals(110, range.maxPr);
        assertEquals(100, range.avgPr);
        assertEquals(90, range.minPr);

        // An end of 0 takes the whole record, so the gap moves to {2, 4}.
        MegaPrBean all = MegaParse.parseMegaPrRange(record, record.length, 0, 0);
        assertEquals(7, all.prArr.length);
        assertEquals(120, all.maxPr);
        assertEquals(80, all.minPr);
        assertArrayEquals(new int[]{2, 4}, all.handOffArr);
    }

    @Test
    public void recordsTooShortForTheirHeaderGiveNull() {
        // The length byte promises 9 bytes, but only 2 follow.
        byte[] prefixOnly = {1, 1, 1, 0, 9, 0, 0};
        assertNull(MegaParse.parseMegaSpoPr(prefixOnly, prefixOnly.length));
        assertNull(MegaParse.parseMegaPrRange(prefixOnly, prefixOnly.length, 0, 0));
        // A daily record that stops two bytes after its four-byte boot time, short of a full
        // header.
        byte[] noCount = UtilsData.concat(new byte[4], new byte[]{1, 1, 1, 0, 0}, UtilsData.intToByte4(1), new byte[]{1, 0});
        assertNull(MegaParse.parseDailyEntry(noCount));
    }
}
