/*
 * Keeps the decoded fields of one periodic status message from a working device: a version, a
 * battery percentage and four status flags. It can be filled through the six-argument constructor,
 * or built empty and filled through setters. toString prints all six fields in declaration order.
 */
package io.mega.megablelib.model.bean;

/**
 * Mega设备工作中心跳包解析bean
 */
public class MegaBleHeartBeat {

    private int version;
    private int battPercent;//电池电量  0-100
    /**
     * Every status field below is a 0/1 flag. The class stores ints and does not reject other
     * values.
     */
    private int deviceStatus;//设备状态 0：否 1：是
    private int mode;//设备模式 0：inactive，1：active mode
    private int recordStatus;//记录仪状态	0：否，1：是
    private int periodMonitorStatus;//间歇监测状态	0x00：间歇监测关闭；0x01：间歇监测开启

    /**
     * Leaves every field at 0. An unfilled instance therefore cannot be told apart from one whose
     * values really are 0.
     */
    public MegaBleHeartBeat() {
    }

    /**
     * All six parameters are ints, so the compiler cannot catch a swapped pair such as
     * recordStatus and periodMonitorStatus. Pass arguments in declaration order.
     */
    public MegaBleHeartBeat(int version, int battPercent, int deviceStatus, int mode, int recordStatus, int periodMonitorStatus) {
        this.version = version;
        this.battPercent = battPercent;
        this.deviceStatus = deviceStatus;
        this.mode = mode;
        this.recordStatus = recordStatus;
        this.periodMonitorStatus = periodMonitorStatus;
    }

    public int getBattPercent() {
        return battPercent;
    }

    public void setBattPercent(int battPercent) {
        this.battPercent = battPercent;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public void setRecordStatus(int recordStatus) {
        this.recordStatus = recordStatus;
    }

    public int getPeriodMonitorStatus() {
        return periodMonitorStatus;
    }

    public void setPeriodMonitorStatus(int periodMonitorStatus) {
        this.periodMonitorStatus = periodMonitorStatus;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "MegaBleHeartBeat{" +
                "version=" + version +
                ", battPercent=" + battPercent +
                ", deviceStatus=" + deviceStatus +
                ", mode=" + mode +
                ", recordStatus=" + recordStatus +
                ", periodMonitorStatus=" + periodMonitorStatus +
                '}';
    }
}
