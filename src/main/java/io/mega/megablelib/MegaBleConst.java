/*
 * Public result codes for callers: error codes, the status values that device replies carry in
 * byte 2 and pass to onOperationStatus, live data states, device modes and connection priorities.
 */
package io.mega.megablelib;

public class MegaBleConst {


    public static final int ERROR_BLE_NO_SUPPORT = -1;
    public static final int ERROR_ENABLE_UPDATE_PIPES = 0;

    /**
     * 0 means success in the status byte; ERROR_ENABLE_UPDATE_PIPES shares the value but is an
     * onError code, so compare each only against its own source.
     */
    public static final int STATUS_OK = 0;
    // Monitor/Daily Data No Exists
    public static final int STATUS_NO_DATA = 0x02;


    public static final int STATUS_SLEEPID_ERR = 0x20;
    public static final int STATUS_CMD_PARAM_CANNOT_RESOLVE = 0X21;
    public static final int STATUS_MONITOR_IS_WORKING = 0x22;
    public static final int STATUS_RECORDS_CTRL_ERR = 0x23;
    public static final int STATUS_AFE44XX_IS_MONITORING = 0x24;
    public static final int STATUS_AFE44XX_IS_SPORTING = 0x25;

    public static final int STATUS_UNKNOWN_CMD = 0X9F;
    public static final int STATUS_RTC_ERR = 0XA0;
    /**
     * Equal to MegaBleConfig.STATUS_LOW_POWER; the response manager also reports it for a bind
     * reply whose byte 3 is 3, where the status byte itself is OK.
     */
    public static final int STATUS_LOWPOWER = 0XA1;
    public static final int STATUS_SPO2_HR_ERR = 0XA2;
    public static final int STATUS_FLASH_ERR = 0XA3;
    public static final int STATUS_REFUSED = 0XA4;
    public static final int STATUS_44XX_ERR = 0XA5;
    public static final int STATUS_GSENSOR_ERR = 0XA6;
    public static final int STATUS_BQ25120_IS_FAULT = 0XA7;

    public static final int STATUS_DEVICE_HW_ERR = 0XB0;

    public static final int STATUS_RECORDS_TIME_SHORT = 0XC0;
    public static final int STATUS_RECORDS_NO_STOP = 0XC1;

    public static final int STATUS_DEVICE_UNKNOWN_ERR = 0XFF;


    static final byte STATUS_CLIENT_ANDROID = 0x00;
    static final byte STATUS_CLIENT_IOS = 0x20;
    static final byte STATUS_CLIENT_BALL = 0x40;

    // LIVE DATA TYPE
    public static final int STATUS_LIVE_VALID = 0x00;
    public static final int STATUS_LIVE_PREPARING = 0x01;
    public static final int STATUS_LIVE_INVALID = 0x02;
    // MODE TYPE
    public static final int MODE_MONITOR = 0x01;
    /**
     * Mode numbers are read from byte 2 of live notifications and byte 3 of the get-mode reply;
     * live and pulse share one live-data layout.
     */
    public static final int MODE_SPORT = 0x02;
    public static final int MODE_DAILY = 0x03;
    public static final int MODE_LIVE = 0x04;
    public static final int MODE_BP = 0x05;
    public static final int MODE_PULSE = 0x06;

    // CONN PRIOR
    public static final int CONNECTION_PRIORITY_HIGH = 1;
    public static final int CONNECTION_PRIORITY_BALANCED = 0;
    public static final int CONNECTION_PRIORITY_LOW_POWER = 2;
}
