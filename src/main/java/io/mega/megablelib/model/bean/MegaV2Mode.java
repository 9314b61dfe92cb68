/*
 * Holds the device's current mode together with how long that mode has lasted. It is the value
 * passed to onV2ModeReceived, whose toString the example prints through show.
 */
package io.mega.megablelib.model.bean;

/**
 * Mega设备当前模式解析bean
 */
public class MegaV2Mode {

    private int mode;//模式, MegaBleConst.MODE_*
    private int duration;//该模式已持续的时长, 仅监测和运动模式有值

    public MegaV2Mode() {
    }

    public MegaV2Mode(int mode, int duration) {
        this.mode = mode;
        this.duration = duration;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // This is the text that appears in the example's onV2ModeReceived output.
        return "V2Mode{" +
                "mode=" + mode +
                ", duration=" + duration +
                '}';
    }
}
