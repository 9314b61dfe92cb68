/*
 * Holds one live blood-oxygen reading: a status, an SpO2 value and a pulse rate. The values are
 * set through the three-argument constructor or the setters, with no range checks.
 */
package io.mega.megablelib.model.bean;

/**
 * Mega设备工作中实时血氧测量解析bean
 */
public class MegaV2LiveSpoLive {

    private int status;//状态
    private int spo;//血氧值 0~100;0xFF：未采集到血氧
    private int pr;//脉率  脉率上限值 250

    public MegaV2LiveSpoLive() {
    }

    public MegaV2LiveSpoLive(int status, int spo, int pr) {
        this.status = status;
        this.spo = spo;
        this.pr = pr;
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

    /**
     * The label is SpoLive rather than the class name, and the fields appear as spo, pr, status
     * instead of in declaration order.
     */
    @Override
    public String toString() {
        return "SpoLive{" +
                "spo=" + spo +
                ", pr=" + pr +
                ", status=" + status +
                '}';
    }
}
