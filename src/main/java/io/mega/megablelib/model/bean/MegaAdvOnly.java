/*
 * Carries a snapshot of one device's state as a mutable value object: a name, MAC, protocol and
 * identity numbers, a serial, the power mode, battery level and status, and pulse rate, SpO2,
 * stage and gesture readings. The constructor fills all fourteen fields at once. Each field then
 * has a plain getter and setter with no checks, so any int is stored as given. toString lists
 * every field in declaration order.
 */
package io.mega.megablelib.model.bean;

public class MegaAdvOnly {

    private String name;
    private String mac;
    private int protocol;//协议版本
    private int id;
    private int version;
    private int session;
    private String megaSN;//设备sn
    /**
     * 1 is on, 2 is off and 3 is upgrade. Other values are stored as given.
     */
    private int mode;//1：开机 2：关机 3：升级
    /**
     * A percentage given in steps of ten. No rounding happens here.
     */
    private int power;//当前的电量百分比 10进位
    private int batteryStatus;//当前电量的状态 1：正在充电 2：正在放电
    /**
     * pr, spo2, stage and gesture are raw ints, and this class enforces no range or unit for any
     * of them.
     */
    private int pr;
    private int spo2;
    private int stage;
    private int gesture;

    /**
     * Stores each argument in the field of the same name, by position. There are eleven int
     * parameters and three String ones, so swapping two of them (for example pr and spo2, or name
     * and mac) still compiles and silently stores wrong values. Keep call sites in this exact
     * order.
     */
    public MegaAdvOnly(String name, String mac, int protocol, int id, int version, int session, String megaSN, int mode
            , int power, int batteryStatus, int pr, int spo2, int stage, int gesture) {
        this.name = name;
        this.mac = mac;
        this.protocol = protocol;
        this.id = id;
        this.version = version;
        this.session = session;
        this.megaSN = megaSN;
        this.mode = mode;
        this.power = power;
        this.batteryStatus = batteryStatus;
        this.pr = pr;
        this.spo2 = spo2;
        this.stage = stage;
        this.gesture = gesture;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public String getMegaSN() {
        return megaSN;
    }

    public void setMegaSN(String megaSN) {
        this.megaSN = megaSN;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public int getPr() {
        return pr;
    }

    public void setPr(int pr) {
        this.pr = pr;
    }

    public int getSpo2() {
        return spo2;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public int getGesture() {
        return gesture;
    }

    public void setGesture(int gesture) {
        this.gesture = gesture;
    }

    /**
     * Strings are wrapped in single quotes and ints are printed bare. A null name, mac or megaSN
     * shows as 'null' in quotes rather than throwing, because string concatenation turns null into
     * the text null.
     */
    @Override
    public String toString() {
        return "MegaAdvOnly{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", protocol=" + protocol +
                ", id=" + id +
                ", version=" + version +
                ", session=" + session +
                ", megaSN='" + megaSN + '\'' +
                ", mode=" + mode +
                ", power=" + power +
                ", batteryStatus=" + batteryStatus +
                ", pr=" + pr +
                ", spo2=" + spo2 +
                ", stage=" + stage +
                ", gesture=" + gesture +
                '}';
    }
}
