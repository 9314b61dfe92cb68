/*
 * Holds one pulse-rate monitoring result: start and end timestamps, duration, pulse-rate
 * statistics, the rate series and hand-off events, all as public mutable fields.
 */
package io.mega.megableparse;

public class MegaPrBean {

    public long startAt;//监测开始的开机时间戳
    public long endAt;//监测结束时的开机时间戳
    public int duration;//监测时长，单位：ms
    public int maxPr;// 最大脉率
    public int avgPr;
    public int minPr;
    public short[] prArr;//脉率
    public int[] handOffArr;//手指放下移除事件

    /**
     * Reads prArr.length and handOffArr.length directly, so both arrays must be assigned first;
     * otherwise this throws NullPointerException.
     */
    @Override
    public String toString() {
        return "MegaPrBean{" +
                "startAt=" + startAt +
                ", endAt=" + endAt +
                ", duration=" + duration +
                ", maxPr=" + maxPr +
                ", avgPr=" + avgPr +
                ", minPr=" + minPr +
                ", prArr.len=" + prArr.length +
                ", handOffArr.len=" + handOffArr.length +
                '}';
    }
}
