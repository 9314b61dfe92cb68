/*
 * Holds a combined blood-oxygen and pulse-rate result: per-second oxygen and pulse arrays with
 * status codes and hand-off events, averages and extremes, low-oxygen event figures, sleep-stage
 * minutes, and time spent at or below a ladder of oxygen thresholds. Public fields are filled by
 * direct assignment after the implicit no-argument constructor. toString prints each public field
 * and no private one. Private ODI3 and ODI4 groups mirror each other field for field, as counts
 * and percentages per oxygen threshold and per event-length bucket.
 */
package io.mega.megableparse;

public class ParsedSpoPrBean {
    //realtime数据原始血氧数据,该数据为每秒1个点,0xFF代表未采集到数据
    public short[] spoArr;
    /**
     * Nothing in this class ties the length of prArr to that of spoArr.
     */
    public short[] prArr;
    public int duration;// 监测时长，单位：ms
    public int timeStart;//记录开始时间戳
    //--spo
    public float spo2Avg;// 平均血氧
    public float spo2Min;
    //--PR
    public int prAvg;
    public int prMax;
    public int prMin;
    // 有氧供血不足的最大持续时间 单位s
    public int maxDownDuration;
    // 有氧供血不足次数
    public int downTimes;
    public float downIndex;//有氧供血不足指数
    /**
     * The 4-suffixed fields repeat maxDownDuration, downTimes, downIndex and downIndexW as a
     * second set. All of them are private and left out of toString.
     */
    private float downIndexW;
    private int maxDownDuration4;
    private int downTimes4;
    private float downIndex4;
    private float downIndexW4;
    //睡眠分期结果
    private int wakeMinutes;
    private int REMMinutes;
    private int lightSleepMinutes;
    private int deepSleepMinutes;
    private int sleepMinutes;
    /**
     * The time ladder runs from 100 down to 60 in steps of 5. Only the 95, 90, 85, 80, 70 and 60
     * entries are public, and those are the ones toString prints.
     */
    private int spo2Less100Time;//血氧<=100的时间
    public int spo2Less95Time;//血氧<=95的时间
    public int spo2Less90Time;
    public int spo2Less85Time;
    public int spo2Less80Time;
    private int spo2Less75Time;
    public int spo2Less70Time;
    private int spo2Less65Time;
    public int spo2Less60Time;

    //血氧低于各阈值的时间比例
    private float spo2Less100TimePercent;//血氧<=100的和记录时间的比例
    public float spo2Less95TimePercent;//血氧<=95的和记录时间的比例
    public float spo2Less90TimePercent;
    public float spo2Less85TimePercent;
    public float spo2Less80TimePercent;
    private float spo2Less75TimePercent;
    public float spo2Less70TimePercent;
    private float spo2Less65TimePercent;
    public float spo2Less60TimePercent;

    public int[] handOffArr;//手指放下移除事件
    public byte[] statusArr;//状态码
    public int binStartSec;// 血氧&脉率起始bin sec
    public int binStopSec;// 血氧&脉率终止bin sec
    // spoArr 起始位置
    public int startPos;
    // spoArr 终止位置
    public int endPos;


    private int ODI3Less100Cnt;
    private int ODI3Less95Cnt;
    private int ODI3Less90Cnt;
    private int ODI3Less85Cnt;
    private int ODI3Less80Cnt;
    private int ODI3Less75Cnt;
    private int ODI3Less70Cnt;
    private int ODI3Less65Cnt;
    private int ODI3Less60Cnt;
    private float ODI3Less100Percent;
    private float ODI3Less95Percent;
    private float ODI3Less90Percent;
    private float ODI3Less85Percent;
    private float ODI3Less80Percent;
    private float ODI3Less75Percent;
    private float ODI3Less70Percent;
    private float ODI3Less65Percent;
    private float ODI3Less60Percent;

    /**
     * The event-length buckets run from under 10 s to under 60 s in steps of 10 s, plus one bucket
     * for longer than 60 s. Each Cnt field has a matching Percent field below it.
     */
    private int ODI3Less10sCnt;
    private int ODI3Less20sCnt;
    private int ODI3Less30sCnt;
    private int ODI3Less40sCnt;
    private int ODI3Less50sCnt;
    private int ODI3Less60sCnt;
    private int ODI3Longer60sCnt;

    private float ODI3Less10sPercent;
    private float ODI3Less20sPercent;
    private float ODI3Less30sPercent;
    private float ODI3Less40sPercent;
    private float ODI3Less50sPercent;
    private float ODI3Less60sPercent;
    private float ODI3Longer60sPercent;


    /**
     * Same layout as the ODI3 group above, threshold for threshold and bucket for bucket.
     */
    private int ODI4Less100Cnt;
    private int ODI4Less95Cnt;
    private int ODI4Less90Cnt;
    private int ODI4Less85Cnt;
    private int ODI4Less80Cnt;
    private int ODI4Less75Cnt;
    private int ODI4Less70Cnt;
    private int ODI4Less65Cnt;
    private int ODI4Less60Cnt;
    private float ODI4Less100Percent;
    private float ODI4Less95Percent;
    private float ODI4Less90Percent;
    private float ODI4Less85Percent;
    private float ODI4Less80Percent;
    private float ODI4Less75Percent;
    private float ODI4Less70Percent;
    private float ODI4Less65Percent;
    private float ODI4Less60Percent;

    private int ODI4Less10sCnt;
    private int ODI4Less20sCnt;
    private int ODI4Less30sCnt;
    private int ODI4Less40sCnt;
    private int ODI4Less50sCnt;
    private int ODI4Less60sCnt;
    private int ODI4Longer60sCnt;

    private float ODI4Less10sPercent;
    private float ODI4Less20sPercent;
    private float ODI4Less30sPercent;
    private float ODI4Less40sPercent;
    private float ODI4Less50sPercent;
    private float ODI4Less60sPercent;
    private float ODI4Longer60sPercent;

    /**
     * Each array prints as its length, or as null when unassigned, so this does not throw on a
     * partly filled instance.
     */
    @Override
    public String toString() {
        return "ParsedSpoPrBean{" +
                "spoArr.len=" + (spoArr == null ? null : spoArr.length) +
                ", prArr.len=" + (prArr == null ? null : prArr.length) +
                ", duration=" + duration +
                ", timeStart=" + timeStart +
                ", spo2Avg=" + spo2Avg +
                ", spo2Min=" + spo2Min +
                ", prAvg=" + prAvg +
                ", prMax=" + prMax +
                ", prMin=" + prMin +
                ", maxDownDuration=" + maxDownDuration +
                ", downTimes=" + downTimes +
                ", downIndex=" + downIndex +
                ", spo2Less95Time=" + spo2Less95Time +
                ", spo2Less90Time=" + spo2Less90Time +
                ", spo2Less85Time=" + spo2Less85Time +
                ", spo2Less80Time=" + spo2Less80Time +
                ", spo2Less70Time=" + spo2Less70Time +
                ", spo2Less60Time=" + spo2Less60Time +
                ", spo2Less95TimePercent=" + spo2Less95TimePercent +
                ", spo2Less90TimePercent=" + spo2Less90TimePercent +
                ", spo2Less85TimePercent=" + spo2Less85TimePercent +
                ", spo2Less80TimePercent=" + spo2Less80TimePercent +
                ", spo2Less70TimePercent=" + spo2Less70TimePercent +
                ", spo2Less60TimePercent=" + spo2Less60TimePercent +
                ", handOffArr.len=" + (handOffArr == null ? null : handOffArr.length) +
                ", statusArr.len=" + (statusArr == null ? null : statusArr.length) +
                ", binStartSec=" + binStartSec +
                ", binStopSec=" + binStopSec +
                ", startPos=" + startPos +
                ", endPos=" + endPos +
                '}';
    }
}
