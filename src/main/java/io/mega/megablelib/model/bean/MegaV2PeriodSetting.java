/*
 * Holds one reading of a ring's timed-monitoring setting as six plain ints, with getters, setters
 * and a toString; nothing is checked or derived here. The time left until the next run is kept as
 * separate hours, minutes and seconds. In JobsTest's job09, 3725 seconds is read back as 1 h, 2
 * min and 5 s, and 1800 is read back as maxTime.
 */
package io.mega.megablelib.model.bean;

/**
 * Mega设备定时监测设置解析bean
 */
public class MegaV2PeriodSetting {

    private int enable;//定时监测 0：关闭 1：开启
    private int loop;//循环测试 0：否 1：是
    private int hoursLeft;//距下次监测的剩余时间: 时
    private int minutesLeft;//剩余时间: 分
    private int secondsLeft;//剩余时间: 秒
    private int maxTime;//单次监测的最长时间

    public MegaV2PeriodSetting() {
    }

    /**
     * Each value is stored exactly as given, with no range check, so minutes and seconds stay
     * within 0 to 59 only if the caller has already split them that way.
     */
    public MegaV2PeriodSetting(int enable, int loop, int hoursLeft, int minutesLeft, int secondsLeft, int maxTime) {
        this.enable = enable;
        this.loop = loop;
        this.hoursLeft = hoursLeft;
        this.minutesLeft = minutesLeft;
        this.secondsLeft = secondsLeft;
        this.maxTime = maxTime;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public int getHoursLeft() {
        return hoursLeft;
    }

    public void setHoursLeft(int hoursLeft) {
        this.hoursLeft = hoursLeft;
    }

    public int getMinutesLeft() {
        return minutesLeft;
    }

    public void setMinutesLeft(int minutesLeft) {
        this.minutesLeft = minutesLeft;
    }

    public int getSecondsLeft() {
        return secondsLeft;
    }

    public void setSecondsLeft(int secondsLeft) {
        this.secondsLeft = secondsLeft;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    @Override
    public String toString() {
        // The label is PeriodSetting, not the class name, so log searches must use that word.
        return "PeriodSetting{" +
                "enable=" + enable +
                ", loop=" + loop +
                ", hoursLeft=" + hoursLeft +
                ", minutesLeft=" + minutesLeft +
                ", secondsLeft=" + secondsLeft +
                ", maxTime=" + maxTime +
                '}';
    }
}
