/*
 * Holds one sample from continuous blood-oxygen monitoring: status, SpO2, pulse rate and how long
 * monitoring has run. It has the same fields as MegaV2LiveSpoLive plus a duration, and like it
 * stores ints unchecked.
 */
package io.mega.megablelib.model.bean;

/**
 * Mega设备工作中血氧持续监测解析bean
 */
public class MegaV2LiveSpoMonitor {

    private int status;//状态
    private int spo;//血氧值 0~100;0xFF：未采集到血氧
    private int pr;//脉率  脉率上限值 250
    private int duration;//持续监测的时长

    public MegaV2LiveSpoMonitor() {
    }

    public MegaV2LiveSpoMonitor(int status, int spo, int pr, int duration) {
        this.status = status;
        this.spo = spo;
        this.pr = pr;
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSpo() {
        return spo;
    }

    public void setSpo(int spo) {
        this.spo = spo;
    }

    public int getPr() {
        return pr;
    }

    public void setPr(int pr) {
        this.pr = pr;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Printed under the label SpoMonitor, with spo and pr first, then status and duration, not in
     * declaration order.
     */
    @Override
    public String toString() {
        return "SpoMonitor{" +
                "spo=" + spo +
                ", pr=" + pr +
                ", status=" + status +
                ", duration=" + duration +
                '}';
    }
}
