/*
 * Bundles the result of parsing a daily-monitoring record: two timestamps, a format version, the
 * sampling interval, the valid data length and the list of MegaDailyBean samples. Fields are
 * public and mutable. The list is held by reference, so later changes to it by the caller show up
 * here.
 */
package io.mega.megableparse;

import java.util.List;

public class MegaDailyParsedResult {
    //日常监测解析结果
    public int timeSyncCompleted;//同步时间
    public int timeDeviceBooted;//设备开机时间
    public short dailyVer;//版本
    public int dailyUnit;// 日常监测间隔周期
    public int dailyValidSize;//日常监测有效长度
    public List<MegaDailyBean> dailyBeans;

    public MegaDailyParsedResult() {
    }

    public MegaDailyParsedResult(int timeSyncCompleted, int timeDeviceBooted, short dailyVer, int dailyUnit, int dailyValidSize, List<MegaDailyBean> dailyBeans) {
        this.timeSyncCompleted = timeSyncCompleted;
        this.timeDeviceBooted = timeDeviceBooted;
        this.dailyVer = dailyVer;
        this.dailyUnit = dailyUnit;
        this.dailyValidSize = dailyValidSize;
        this.dailyBeans = dailyBeans;
    }

    /**
     * The list is printed through its own toString, so every MegaDailyBean appears in full; a null
     * list prints as null.
     */
    @Override
    public String toString() {
        return "MegaDailyParsedResult{" +
                "timeSyncCompleted=" + timeSyncCompleted +
                ", timeDeviceBooted=" + timeDeviceBooted +
                ", dailyVer=" + dailyVer +
                ", dailyUnit=" + dailyUnit +
                ", dailyValidSize=" + dailyValidSize +
                ", dailyBeans=" + dailyBeans +
                '}';
    }
}
