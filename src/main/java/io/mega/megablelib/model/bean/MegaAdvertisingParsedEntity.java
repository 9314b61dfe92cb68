/*
 * Holds a parsed summary of one device: MAC, serial, battery level, ring size, a monitoring flag
 * and a mode. These are set through the six-argument constructor and can be changed later through
 * unchecked setters. toString prints every field in declaration order.
 */
package io.mega.megablelib.model.bean;

public class MegaAdvertisingParsedEntity {

    private String mac;
    private String sn;
    private int battery;//0-100
    private int ringSize;
    private boolean isMonitoring;
    private int mode;

    /**
     * mac and sn are both Strings, and battery and ringSize are adjacent ints, so transposed
     * arguments compile without error.
     */
    public MegaAdvertisingParsedEntity(String mac, String sn, int battery, int ringSize, boolean isMonitoring, int mode) {
        this.mac = mac;
        this.sn = sn;
        this.battery = battery;
        this.ringSize = ringSize;
        this.isMonitoring = isMonitoring;
        this.mode = mode;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getRingSize() {
        return ringSize;
    }

    public void setRingSize(int ringSize) {
        this.ringSize = ringSize;
    }

    public boolean isMonitoring() {
        return isMonitoring;
    }

    /**
     * The boolean pair is named isMonitoring and setMonitoring, while the field itself keeps the
     * is prefix.
     */
    public void setMonitoring(boolean monitoring) {
        isMonitoring = monitoring;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        return "MegaAdvertisingParsedEntity{" +
                "mac='" + mac + '\'' +
                ", sn='" + sn + '\'' +
                ", battery=" + battery +
                ", ringSize=" + ringSize +
                ", isMonitoring=" + isMonitoring +
                ", mode=" + mode +
                '}';
    }
}
