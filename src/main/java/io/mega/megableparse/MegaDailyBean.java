package io.mega.megableparse;

public class MegaDailyBean {

    public int time;//距离钟点  时间戳
    public int stepsDiff;//步数
    public short hr;//hr 心率
    /**
     * Stored as short, so the value must fit in -32768..32767.
     */
    public short intensityDiff;//活动度
    /**
     * Fields are public and mutable. afeMode is 1 for sport and 2 for sleep, and nothing checks
     * it.
     */
    public short afeMode; //当前的afe 模式 sport mode：1，sleep mode：2

    public MegaDailyBean() {
    }

    public MegaDailyBean(int time, int stepsDiff, short hr, short intensityDiff, short afeMode) {
        this.time = time;
        this.stepsDiff = stepsDiff;
        this.hr = hr;
        this.intensityDiff = intensityDiff;
        this.afeMode = afeMode;
    }

    @Override
    public String toString() {
        return "MegaDailyBean{" +
                "time=" + time +
                ", stepsDiff=" + stepsDiff +
                ", hr=" + hr +
                ", intensityDiff=" + intensityDiff +
                ", afeMode=" + afeMode +
                '}';
    }
}
