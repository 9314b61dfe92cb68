/*
 * A serializable record of one ring. It holds the scan name, address, advertising bytes and the
 * version and serial fields. Those fields are filled from the map that UtilsBle.parseReadData
 * builds under the KEY_ constants. setAdvertise also fills AdvMac1 and AdvMac2, and clear resets
 * the parsed state.
 */
package io.mega.megablelib.model;

import io.mega.megablelib.UtilsBle;

import java.io.Serializable;
import java.util.Arrays;

public class MegaBleDevice implements Serializable {
    private String name;
    private String mac;
    /**
     * MACs parsed from the advertise data
     */
    public String AdvMac1, AdvMac2;
    private byte[] advertise;

    /**
     * other info <br>
     * format like "HW: v1.0 BL: v0.0 hwCheck: ... run: off" (hardware details)
     */
    private String otherInfo;
    private String hwVer;
    private String fwVer;
    private String blVer;
    private String sn;
    private byte[] rawSn;
    private byte[] rawHwSwBl;
    private boolean isRunning;
    /**
     * These strings are the keys of the map that UtilsBle.parseReadData returns.
     */
    public static final String KEY_OTHERINFO = "otherInfo";
    public static final String KEY_HWVER = "hwVer";
    public static final String KEY_FWVER = "fwVer";
    public static final String KEY_BLVER = "blVer";
    public static final String KEY_SN = "sn";
    public static final String KEY_RUNNING_FLAG = "isRunning";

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

    public byte[] getAdvertise() {
        return advertise;
    }

    /**
     * The advertise array is stored as is. The two MACs change only when the record is at least 42
     * bytes, so a null or short record keeps the old values.
     */
    public void setAdvertise(byte[] advertise) {
        this.advertise = advertise;
        if (advertise == null) {
            return;
        }
        String[] adv = UtilsBle.getAdvMac(advertise);
        if (adv == null || adv.length <= 0)
            return;
        AdvMac1 = adv[0];
        AdvMac2 = adv[1];
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    public String getHwVer() {
        return hwVer;
    }

    public void setHwVer(String hwVer) {
        this.hwVer = hwVer;
    }

    public String getFwVer() {
        return fwVer;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    public String getBlVer() {
        return blVer;
    }

    public void setBlVer(String blVer) {
        this.blVer = blVer;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public byte[] getRawSn() {
        return rawSn;
    }

    public void setRawSn(byte[] rawSn) {
        this.rawSn = rawSn;
    }

    public byte[] getRawHwSwBl() {
        return rawHwSwBl;
    }

    public void setRawHwSwBl(byte[] rawHwSwBl) {
        this.rawHwSwBl = rawHwSwBl;
    }

    @Override
    public String toString() {
        // The raw SN, raw version bytes and advertised MACs are left out of this text.
        return "MegaBleDevice{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", advertise=" + Arrays.toString(advertise) +
                ", otherInfo='" + otherInfo + '\'' +
                ", hwVer='" + hwVer + '\'' +
                ", fwVer='" + fwVer + '\'' +
                ", blVer='" + blVer + '\'' +
                ", sn='" + sn + '\'' +
                ", isRunning=" + isRunning +
                '}';
    }

    /**
     * Name, mac, rawSn and rawHwSwBl are kept. AdvMac1 and AdvMac2 also keep their old values,
     * because setAdvertise(null) returns before touching them.
     */
    public void clear() {
        this.setOtherInfo(null);
        this.setHwVer(null);
        this.setFwVer(null);
        this.setSn(null);
        this.setBlVer(null);
        this.setRunning(false);
        this.setAdvertise(null);
    }
}
