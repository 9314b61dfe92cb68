/*
 * Pairs a battery level with a charge status. Both are plain ints, set either by the two-argument
 * constructor or, after the no-argument constructor, through setters, and nothing checks their
 * range.
 */
package io.mega.megablelib.model.bean;

/**
 * Mega设备工作中电池状态
 */
public class MegaBattLive {

    private int battVal;//电池电量 (0,100)
    private int status;//当前状态 0：正在放电，1：正在充电

    public MegaBattLive() {
    }

    public MegaBattLive(int battVal, int status) {
        this.battVal = battVal;
        this.status = status;
    }

    public int getBattVal() {
        return battVal;
    }

    public void setBattVal(int battVal) {
        this.battVal = battVal;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "MegaBattLive{" +
                "battVal=" + battVal +
                ", status=" + status +
                '}';
    }
}
