/*
 * Holds the fixed values of the ring's BLE protocol: GATT service and characteristic UUIDs,
 * command opcodes, control codes and lookups from numeric codes to ring model names. Opcodes match
 * the first byte of a frame, and MegaBleResponseManager switches on them to route replies. Values
 * are unique only within a group: CMD_V2_MODE_SPO_MONITOR and CMD_MONITOR are both 0xD0, so an
 * indication with that first byte always lands in the monitor case, and the CTRL_ values 0x00–0x02
 * only mean something next to their command.
 */
package io.mega.megablelib;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unused")
public class MegaBleConfig {
    /**
     * Main service holding WRITE, WRITE_N, INDICATE, NOTIFY and READ; all six use the standard
     * Bluetooth base UUID with a 16-bit short id.
     */
    static final UUID ROOT = UUID.fromString("0000FAB1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000FAB2-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_N = UUID.fromString("0000FAB3-0000-1000-8000-00805f9b34fb");
    static final UUID INDICATE = UUID.fromString("0000FAB4-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000FAB5-0000-1000-8000-00805f9b34fb");
    static final UUID READ = UUID.fromString("0000FAB6-0000-1000-8000-00805f9b34fb");
    // CCCD descriptor
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    static final UUID LOG_SERVER = UUID.fromString("0000FAF1-0000-1000-8000-00805f9b34fb");
    static final UUID LOG_CTRL = UUID.fromString("0000FAF2-0000-1000-8000-00805f9b34fb");
    static final UUID LOG_DATA = UUID.fromString("0000FAF3-0000-1000-8000-00805f9b34fb");

    /**
     * The DFU service and its control, packet and version characteristics share one 128-bit base
     * and differ only in the first group.
     */
    static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID DFU_CTRL_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID DFU_PACK_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final UUID DFU_VERSION_UUID = UUID.fromString("00001534-1212-efde-1523-785feabcd123");

    /**
     * A second service family with its own root, control, data and info characteristics, followed
     * by a log service on another base.
     */
    static final UUID EEG_SVC_ROOT = UUID.fromString("F86AFEE0-8B6A-11E9-B0EB-80A589E0081A");
    static final UUID EEG_CH_CTRL = UUID.fromString("F86AFEE1-8B6A-11E9-B0EB-80A589E0081A");
    static final UUID EEG_CH_DATA = UUID.fromString("F86AFEE2-8B6A-11E9-B0EB-80A589E0081A");
    static final UUID EEG_CH_INFO = UUID.fromString("F86AFEE3-8B6A-11E9-B0EB-80A589E0081A");

    static final UUID EEG_SVC_LOG_ROOT = UUID.fromString("4999FEF0-8CFD-11E9-AF28-80A589E0081A");
    static final UUID EEG_CH_LOG_CTRL = UUID.fromString("4999FEF1-8CFD-11E9-AF28-80A589E0081A");
    static final UUID EEG_CH_LOG_DATA = UUID.fromString("4999FEF2-8CFD-11E9-AF28-80A589E0081A");

    static final UUID EEG_SVC_DFU_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID EEG_CH_DFU_CTRL = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");


    // ALL COMMAND
    public static final int CMD_SHUTDOWN = 0XB2; // 178
    /**
     * Opcodes are ints, not bytes, so a reply must be compared after masking its byte to 0–255, as
     * the response manager does.
     */
    public static final int CMD_FAKEBIND = 0XB0;
    public static final int CMD_RESET = 0XE2;
    public static final int CMD_LIVECTRL = 0XED; // 237
    public static final int CMD_RAWDATA = 0XF0;
    public static final int CMD_CRASHLOG = 0XF3;
    public static final int CMD_SETTIME = 0XE0;
    public static final int CMD_SETUSERINFO = 0XE3;
    public static final int CMD_FINDME = 0XB1;
    public static final int CMD_MONITOR = 0XD0;
    public static final int CMD_SYNCDATA = 0XEB;
    public static final int CMD_NOTIBATT = 0XD2;
    public static final int CMD_NOTISTEP = 0XE9;
    public static final int CMD_HEARTBEAT = 0XD3; // 心跳

    static final int CMD_SETWARNINGDATA = 0XE4;
    static final int CMD_SETSCREENSTATE = 0XE5;
    static final int CMD_GETWARNINGSET = 0XEc; // 236
    static final int CMD_GETSCREENSET = 0XEe; // 238
    
    static final int CMD_QUERYMONITORSTATUS = 0XF2;
    static final int CMD_APP_SET_AFE_MODE_CMD = 0xE6;

    static final int CMD_APP_GET_FULL_MEM_DATA = 0XF4;
    static final int CMD_APP_GET_MAP_OPERATION = 0XF5;

    // v2
    public static final int CMD_V2_MODE_SPO_MONITOR = 0XD0;
    /**
     * Written in decimal: 212–215 are 0xD4–0xD7 and 219 is 0xDB; the response manager reports all
     * five through onOperationStatus.
     */
    public static final int CMD_V2_MODE_ECG_BP = 212;
    public static final int CMD_V2_MODE_SPORT = 213;
    public static final int CMD_V2_MODE_DAILY = 214;
    public static final int CMD_V2_MODE_LIVE_SPO = 215;
    public static final int CMD_V2_MODE_PULSE = 219;
    /**
     * 246 is 0xF6; its reply carries the mode in byte 3 and, for monitor or sport, a four-byte
     * duration.
     */
    public static final int CMD_V2_GET_MODE = 246;
    public static final int CMD_V2_GET_BOOTUP_TIME = 247;
    public static final int CMD_V2_APP_NOTIFY_DFU_CMD = 216;
    public static final int CMD_V2_PERIOD_MONITOR = 217;
    public static final int CMD_V2_GET_PERIOD_SETTING = 248;
    // 出厂测试指令
    static final int CMD_TEST_CPUID = 0X70; // 112
    static final int CMD_TEST_FLASH = 0X71;
    static final int CMD_TEST_GSENSOR = 0X72;
    static final int CMD_TEST_HR = 0X73;
    static final int CMD_TEST_SCREEN = 0X74;
    static final int CMD_TEST_CHARGER = 0X75;
    static final int CMD_TEST_PD = 0X76;
    static final int CMD_TEST_AD8232 = 0X77;
    static final int CMD_TEST_BQ25120 = 0X78;
    /**
     * 0x9F here is an opcode; MegaBleConst.STATUS_UNKNOWN_CMD has the same value but is read from
     * the status byte, so the two don't clash.
     */
    public static final int CMD_TEST_COPY_IMAGE = 0X9f;
    static final int CMD_TEST_OVER = 0XA0;

    public static final int CMD_TEST_FAST_OLD = 0XFD;



    // CTRLCODE
    static final int CTRL_LIVE_START = 0x00;
    static final int CTRL_LIVE_STOP = 0x01;
    static final int CTRL_RAWDATA_ON = 0x00;
    static final int CTRL_RAWDATA_OFF = 0x01;
    static final int CTRL_MONITOR_OFF = 0x00;
    static final int CTRL_MONITOR_ON = 0x01;
    static final int CTRL_MONITOR_PAUSE = 0x02;
    static final int CTRL_SCREEN_OFF = 0x01;
    static final int CTRL_SCREEN_ON = 0x00;
    /**
     * Both appear in two places: as the first byte of big-data control indications, and in byte 5
     * of a no-data sync reply, where they tell monitor records from daily ones.
     */
    static final int CTRL_MONITOR_DATA = 0XEF;
    static final int CTRL_DAILY_DATA = 0XF1;
    static final int CTRL_AFE_SPO2 = 0x01;
    static final int CTRL_AFE_EHR = 0x02;

    static final int CTRL_NORMAL_ON = 0x01;
    static final int CTRL_NORMAL_OFF = 0x00;

    // STATUS
    static final int STATUS_LOW_POWER = 0XA1;


    /**
     * Built with double-brace initialisation, which makes an anonymous HashMap subclass, and left
     * mutable; codes 5 and 6 have no entry here, so get returns null for them.
     */
    static final Map<Integer, String> RING_SN_TYPE = new HashMap<Integer, String>() {
        {
            put(0, "P11A");
            put(1, "P11B");
            put(2, "P11C");
            put(3, "P11D");
            put(7, "P11T");
            put(4, "E11D");
        }
    };

    /**
     * Code 5, absent from RING_SN_TYPE, maps to a list of three model names instead of one.
     */
    static final Map<Integer, String[]> RING_TYPE_MAP = new HashMap<Integer, String[]>() {
        {
            put(5, new String[]{"C11E", "P11E", "P11F"});
        }
    };

    /**
     * Keys are exactly the three names listed under code 5 in RING_TYPE_MAP, each with two
     * numbers; any other model name returns null.
     */
    static final Map<String, int[]> RING_SIZE_MAP = new HashMap<String, int[]>() {
        {
            put("C11E", new int[]{2, 3});
            put("P11E", new int[]{1, 2});
            put("P11F", new int[]{1, 2});
        }
    };
}
