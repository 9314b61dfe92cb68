/*
 * Holds a pulse-rate monitoring result in a layout marked deprecated in favour of MegaPrBean. It
 * contains the rate series, duration, start time, average, max and min rates, hand-off events, and
 * start and stop bin seconds, all as public fields with no declared constructor.
 */
package io.mega.megableparse;

import java.util.Arrays;

/**
 * 该类原先方案，不建议使用，改用 MegaPrBean 类
 */
@Deprecated
public class ParsedPrBean {
    //脉率

    public short[] prArr;
    public int duration;//监测时长，单位：ms
    public int timeStart;//记录开始时间戳
    public int prAvg;// 平均脉率
    public int prMax;// 最大脉率
    public int prMin;
    public int[] handOffArr;//手指放下移除事件
    public int binStartSec;// 脉率起始bin sec
    public int binStopSec;// 脉率终止bin sec

    /**
     * A null prArr prints as null instead of a length. handOffArr is printed element by element
     * through Arrays.toString, which prints null for a null array.
     */
    @Override
    public String toString() {
        return "ParsedPrBean{" +
                "prArr=" + (prArr == null ? null : prArr.length) +
                ", duration=" + duration +
                ", timeStart=" + timeStart +
                ", prAvg=" + prAvg +
                ", prMax=" + prMax +
                ", prMin=" + prMin +
                ", handOffArr=" + Arrays.toString(handOffArr) +
                ", binStartSec=" + binStartSec +
                ", binStopSec=" + binStopSec +
                '}';
    }
}
