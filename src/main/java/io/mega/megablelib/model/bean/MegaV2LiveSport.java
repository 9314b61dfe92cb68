/*
 * Holds one live sport-mode reading: status, pulse rate and how long the session has run. It is
 * filled either through the full constructor or through the empty one followed by setters.
 */
package io.mega.megablelib.model.bean;

/**
 * Mega设备工作中运动模式实时解析bean
 */
public class MegaV2LiveSport {

    private int status;//状态
    private int pr;//脉率  脉率上限值 250;0xFF：未采集到脉率
    private int duration;//运动持续的时长

    public MegaV2LiveSport() {
    }

    public MegaV2LiveSport(int status, int pr, int duration) {
        this.status = status;
        this.pr = pr;
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    @Override
    public String toString() {
        // Prints pr before status, which is not the order the fields are declared in.
        return "Sport{" +
                "pr=" + pr +
                ", status=" + status +
                ", duration=" + duration +
                '}';
    }
}
