/*
 * Holds one combined blood-oxygen and pulse-rate result: timing, pulse-rate statistics and series,
 * an oxygen series, sleep-stage results with minutes per stage, low-oxygen event figures, and the
 * time and share spent at or below six oxygen thresholds. There is no declared constructor.
 * Instances therefore start with zeroed numbers and null arrays, and are filled by direct
 * assignment to the public fields.
 */
package io.mega.megableparse;

public class MegaSpoPrBean {

    public long startAt;
    public long endAt;
    public int duration;//监测时长，单位：ms

    //--PR
    public int maxPr;// 最大脉率
    public int avgPr;
    public int minPr;
    public short[] prArr;//脉率
    public int[] handOffArr;//手指放下移除事件

    //血氧相关
    public float[] o2Arr;
    // action数据
    public byte[] stageArr;// 睡眠分期结果，0:离床；1:醒；2:REM；3:浅睡; 4:深睡
    public int maxDownDuration;// 有氧供血不足的最大持续时间 单位s
    public int offhandMinutes;// 离床 分钟
    public int wakeMinutes;// 睡眠识别醒状态分钟
    public int remMinutes;// REM状态分钟
    public int lightMinutes;// 浅睡状态分钟
    public int deepMinutes;// 深睡状态分钟
    public float downIndex;//有氧供血不足指数
    public int downTimes;// 有氧供血不足次数

    public float minO2;// 最低血氧
    public float avgO2;// 平均血氧


    /**
     * Each secondsUnderN field has a matching shareUnderN field for the same threshold N, with N
     * taking the values 60, 70, 80, 85, 90 and 95.
     */
    public int secondsUnder60;// <=60%时间 单位秒
    public int secondsUnder70;
    public int secondsUnder80;
    public int secondsUnder85;
    public int secondsUnder90;
    public int secondsUnder95;
    public float shareUnder60;// <=60%时间占比
    public float shareUnder70;
    public float shareUnder80;
    public float shareUnder85;
    public float shareUnder90;
    public float shareUnder95;


    /**
     * Reads the lengths of prArr, handOffArr, o2Arr and stageArr without null checks. All four
     * must be assigned before this is called, or it throws NullPointerException. Arrays appear
     * only as their lengths.
     */
    @Override
    public String toString() {
        return "MegaSpoPrBean{" +
                "startAt=" + startAt +
                ", endAt=" + endAt +
                ", duration=" + duration +
                ", maxPr=" + maxPr +
                ", avgPr=" + avgPr +
                ", minPr=" + minPr +
                ", prArr.len=" + prArr.length +
                ", handOffArr.len=" + handOffArr.length +
                ", o2Arr.len=" + o2Arr.length +
                ", stageArr.len=" + stageArr.length +
                ", maxDownDuration=" + maxDownDuration +
                ", offhandMinutes=" + offhandMinutes +
                ", wakeMinutes=" + wakeMinutes +
                ", remMinutes=" + remMinutes +
                ", lightMinutes=" + lightMinutes +
                ", deepMinutes=" + deepMinutes +
                ", downIndex=" + downIndex +
                ", downTimes=" + downTimes +
                ", minO2=" + minO2 +
                ", avgO2=" + avgO2 +
                ", secondsUnder60=" + secondsUnder60 +
                ", secondsUnder70=" + secondsUnder70 +
                ", secondsUnder80=" + secondsUnder80 +
                ", secondsUnder85=" + secondsUnder85 +
                ", secondsUnder90=" + secondsUnder90 +
                ", secondsUnder95=" + secondsUnder95 +
                ", shareUnder60=" + shareUnder60 +
                ", shareUnder70=" + shareUnder70 +
                ", shareUnder80=" + shareUnder80 +
                ", shareUnder85=" + shareUnder85 +
                ", shareUnder90=" + shareUnder90 +
                ", shareUnder95=" + shareUnder95 +
                '}';
    }
}
