/*
 * Turns raw GATT values from the ring into callback events and follow-up commands. Indications
 * carry command replies, with the opcode in byte 0 and the status in byte 2; notifications carry
 * battery, live data and big-data packets; reads return device info. A step counter drives
 * connection setup: bind reply, loop tasks, device-info read, set time, user info, idle, each step
 * started by the reply to the one before. A MegaBleBigDataManager, created when the ring grants a
 * sync, is shared by both paths, taking control frames from indications and data packets from
 * notifications.
 */
package io.mega.megablelib;

import android.bluetooth.BluetoothGattCharacteristic;

import io.mega.megablelib.model.MegaBleDevice;
import io.mega.megablelib.model.bean.MegaBleHeartBeat;
import io.mega.megablelib.model.bean.MegaV2LiveSpoLive;
import io.mega.megablelib.model.bean.MegaV2LiveSpoMonitor;
import io.mega.megablelib.model.bean.MegaV2LiveSport;
import io.mega.megablelib.model.bean.MegaV2Mode;
import io.mega.megablelib.model.bean.MegaV2PeriodSetting;

import java.util.HashMap;

class MegaBleResponseManager {
    private static final String TAG = MegaBleResponseManager.class.getSimpleName();

    private MegaCmdApiManager mCmdApiManager;
    
    private MegaBleCallback megaBleCallback;
    /**
     * Null until a sync is granted and set back to null when a sync is refused; while null,
     * transfer control and data frames are dropped.
     */
    private MegaBleBigDataManager mBigDataManager;
    private MegaBleDevice device;
    
    // flag针对串行操作
    private int stepCounter = 0;
    /**
     * Step numbers match the value stepCounter holds after nextStep increments it; the counter
     * starts at 0 and only grows, so each step runs once and any call after step 5 matches
     * nothing.
     */
    private static final int STEP_BIND_OK = 1;
    private static final int STEP_READ_DEVICE_INFO = 2;
    private static final int STEP_SET_TIME = 3;
    private static final int STEP_SET_USERINFO = 4;
    private static final int STEP_IDLE = 5;

    private LoopTaskManager mLoopTaskManager;

    MegaBleResponseManager (MegaCmdApiManager cmdApiManager, MegaBleCallback callback, MegaBleDevice device) {
        mCmdApiManager = cmdApiManager;
        megaBleCallback = callback;
        this.device = device;
    }


    void handleIndicateResponse(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        MLog.d(TAG, "onIndicate <- " + UtilsData.bytesToHexString(value));
        int[] valueRaw = UtilsData.bytesToUint8Array(value);
        // Values are unsigned 0–255 after conversion; a reply shorter than three bytes throws
        // ArrayIndexOutOfBoundsException here.
        int cmd = valueRaw[0], status = valueRaw[2];
        switch (cmd) {
            // 找到自己
            case MegaBleConfig.CMD_FINDME: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
            case MegaBleConfig.CMD_SETUSERINFO: {
                // The user-info reply moves setup from step 4 to idle, whatever its status.
                nextStep();
            } break;
            // 绑定
            case MegaBleConfig.CMD_FAKEBIND: {
                if (status == MegaBleConst.STATUS_OK) { // 第一步：确认绑定，收到后查看是否返回token
                    // Byte 3 of a successful bind reply picks the outcome: 0 token, 1 accepted
                    // without token, 2 knock, 3 low battery, 4 token mismatch; only 0 and 1
                    // continue setup, and any other value does nothing.
                    switch (valueRaw[3]) {
                        case 0: { // token
                            // Bytes 4–9 are joined with commas into the token string before setup
                            // advances to step 1.
                            String token = UtilsData.intsJoin(new int[] {
                                    valueRaw[4], valueRaw[5], valueRaw[6], valueRaw[7], valueRaw[8], valueRaw[9]
                                }, ",");
                            megaBleCallback.onTokenReceived(token);
                            nextStep();
                        } break;
                        case 1: {
                            nextStep();
                        } break;
                        case 2: {
                            megaBleCallback.onKnockDevice();
                        } break;
                        case 3: {
                            // 电量低
                            megaBleCallback.onOperationStatus(cmd, MegaBleConst.STATUS_LOWPOWER);
                        } break;
                        // 跟之前token不匹配
                        case 4: {
                            megaBleCallback.onEnsureBindWhenTokenNotMatch();
                        } break;
                    }
                }
            } break;
            case MegaBleConfig.CMD_NOTIBATT: {
                if (status == MegaBleConst.STATUS_OK) {
                    int battery = valueRaw[3];
                    int dfu = valueRaw[4];
                    megaBleCallback.onBatteryChanged(battery, dfu);
                }
            } break;
            // 心跳
            case MegaBleConfig.CMD_HEARTBEAT: {
                megaBleCallback.onHeartBeatReceived(new MegaBleHeartBeat(
                        valueRaw[3], valueRaw[4], valueRaw[5], valueRaw[6], valueRaw[7], valueRaw[8]));
            } break;
            // 设置时间
            case MegaBleConfig.CMD_SETTIME: {
                // Setup advances to step 4 even when the status is not OK.
                if (status == MegaBleConst.STATUS_OK) {
                    // Big-endian: bytes 5F 00 00 01 give 0x5F000001. The shifts are done on int
                    // before widening to long, so a first byte of 0x80 or more gives a negative
                    // value.
                    long timestamp = (valueRaw[3] << 24) | (valueRaw[4] << 16) | (valueRaw[5] << 8) | (valueRaw[6]);
                    MLog.d(TAG, "setTime respond time: "+ UtilsData.stampToDate(timestamp));
                } nextStep();
            } break;
            // monitor mode
            case MegaBleConfig.CMD_MONITOR: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
            // 同步数据
            case MegaBleConfig.CMD_SYNCDATA: {
                megaBleCallback.onOperationStatus(cmd, status);
                // On permission a new manager replaces any previous one; its callbacks send report
                // packets and next-sync requests through mCmdApiManager and forward progress and
                // finished records to the user callback.
                if (MegaBleConst.STATUS_OK == status) { // 发起传输许可，创建ready通道
                    MLog.d(TAG, "Trans permission [yes]...");
                    mBigDataManager = new MegaBleBigDataManager(new MegaBleBigDataManager.IBigDataCallback() {
                        @Override
                        public void writeReportPack(byte[] bytes) {
                            mCmdApiManager.writeReportPack(bytes);
                        }

                        @Override
                        public void onProgress(int progress) {
                            megaBleCallback.onSyncingDataProgress(progress);
                        }

                        @Override
                        public void onMonitorDataComplete(byte[] monitorData, int dataStopType, int dataType, String uid, int step) {
                            megaBleCallback.onSyncMonitorDataComplete(monitorData, dataStopType, dataType, uid, step);
                        }

                        @Override
                        public void onDailyDataComplete(byte[] dailyData) {
                            megaBleCallback.onSyncDailyDataComplete(dailyData);
                        }

                        @Override
                        public void syncMonitorData() {
                            mCmdApiManager.syncMonitorData();
                        }

                        @Override
                        public void syncDailyData() {
                            mCmdApiManager.syncDailyData();
                        }
                    });
                    mBigDataManager.setDevice(device);
                    mBigDataManager.handleTransmitPermitted(valueRaw);
                } else {
                    // A refusal drops any running transfer, so later control and data frames are
                    // ignored.
                    mBigDataManager = null;
                    switch (status) {
                        case MegaBleConst.STATUS_NO_DATA: { // 无monitor或daily记录
                            MLog.d(TAG, "Trans permission [no], no data.");
                            // Byte 5 names the missing record type: 0 or 0xF1 means daily, 0xEF
                            // means monitor; any other value gives no callback.
                            if (valueRaw[5] == 0 || valueRaw[5] == MegaBleConfig.CTRL_DAILY_DATA) {
                                MLog.d(TAG, "No daily data.");
                                megaBleCallback.onSyncNoDataOfDaily();
                            } else if (valueRaw[5] == MegaBleConfig.CTRL_MONITOR_DATA) {
                                MLog.d(TAG, "No monitor data.");
                                megaBleCallback.onSyncNoDataOfMonitor();
                            }
                        } break;
                    }
                }
            } break;
            // 大数据传输的控制指令
            case MegaBleConfig.CTRL_MONITOR_DATA:
            // These first-byte values are transfer control frames, not commands; they are routed
            // only while a transfer manager exists.
            case MegaBleConfig.CTRL_DAILY_DATA: {
                if (mBigDataManager != null) {
                    mBigDataManager.handleCtrlIndicate(valueRaw);
                }
            } break;
            // live data
            case MegaBleConfig.CMD_LIVECTRL: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
            case MegaBleConfig.CMD_V2_MODE_ECG_BP:
            case MegaBleConfig.CMD_V2_MODE_SPORT:
            case MegaBleConfig.CMD_V2_MODE_DAILY:
            case MegaBleConfig.CMD_V2_MODE_LIVE_SPO:
            case MegaBleConfig.CMD_V2_MODE_PULSE: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
            // v2 query mode
            case MegaBleConfig.CMD_V2_GET_MODE: {
                if (status == MegaBleConst.STATUS_OK) {
                    int mode = valueRaw[3];
                    int duration = 0;
                    // Only monitor and sport replies carry a duration, in bytes 4–7, big-endian;
                    // for example 00 00 0E 10 gives 3600. Other modes report 0.
                    if (mode == MegaBleConst.MODE_MONITOR || mode == MegaBleConst.MODE_SPORT) {
                        duration = (valueRaw[4] << 24) | (valueRaw[5] << 16) | (valueRaw[6] << 8) | (valueRaw[7]);
                    }
                    megaBleCallback.onV2ModeReceived(
                            new MegaV2Mode(mode, duration)
                    );
                }
            } break;
            case MegaBleConfig.CMD_V2_PERIOD_MONITOR: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
            case MegaBleConfig.CMD_V2_GET_PERIOD_SETTING: {
                megaBleCallback.onOperationStatus(cmd, status);
                if (status == MegaBleConst.STATUS_OK) {
                    // The limit comes from the signed bytes 8–11, passed to byte4ToInt in reverse
                    // order so byte 11 comes first; bytes 3–7 fill the other fields.
                    int maxTime = UtilsData.byte4ToInt(new byte[] {
                            value[ 11 ], value[ 10 ], value[ 9 ], value[ 8 ]
                    });
                    megaBleCallback.onV2PeriodSettingReceived(
                            new MegaV2PeriodSetting(
                                    valueRaw[3], valueRaw[4], valueRaw[5], valueRaw[6], valueRaw[7], maxTime));
                }
            } break;
            // v2 get bootup rtc back
            case MegaBleConfig.CMD_V2_GET_BOOTUP_TIME: {
                if (status == MegaBleConst.STATUS_OK) {
                    // Decoded the same big-endian way as the set-time reply, but only logged.
                    long timestamp = (valueRaw[3] << 24) | (valueRaw[4] << 16) | (valueRaw[5] << 8) | (valueRaw[6]);
                    MLog.d(TAG, "device bootup time: "+ timestamp);
                }
            } break;
            case MegaBleConfig.CMD_TEST_COPY_IMAGE: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
            case MegaBleConfig.CMD_TEST_OVER: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
            case MegaBleConfig.CMD_TEST_FAST_OLD: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;



            // TEST
            case MegaBleConfig.CMD_TEST_CPUID: {
                // Each four-byte group is printed highest byte first: bytes 3–6 of 01 02 03 04
                // give 04030201, followed by bytes 10 down to 7.
                String cpuid = String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
                    valueRaw[6], valueRaw[5], valueRaw[4], valueRaw[3],
                        valueRaw[10], valueRaw[9], valueRaw[8], valueRaw[7]);
            } break;
            case MegaBleConfig.CMD_TEST_SCREEN: {
                megaBleCallback.onOperationStatus(cmd, status);
            } break;
        }
    }


    void handleNotifyResponse(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Masking to 0–255 is needed because Java bytes are signed; without it 0xED would read as
        // -19 and miss every case.
        switch (value[0] & 0xFF) {
            case MegaBleConfig.CMD_NOTIBATT: {
                megaBleCallback.onBatteryChanged(value[3], value[4]);
            } break;
            // Step notifications take this empty case so they never reach the big-data manager in
            // default.
            case MegaBleConfig.CMD_NOTISTEP: {} break;
            case MegaBleConfig.CMD_LIVECTRL: {
                dispatchV2Live(megaBleCallback, value);
            } break;
            default: {
                // 大数据传输模式，Indicate接收控制指令，Notify接收数据
                if (mBigDataManager != null) {
                    mBigDataManager.handleNotify(value);
                }
            } break;
        }
    }

    HashMap<String, String> handleReadResponse(BluetoothGattCharacteristic characteristic) {
        // Every read response advances setup, whichever characteristic was read; the device-info
        // read at step 2 is what moves setup on to setting the time.
        nextStep();
        int[] valueRaw = UtilsData.bytesToUint8Array(characteristic.getValue());
        return UtilsBle.parseReadData(valueRaw);
    }

    void handleDisConnect() {
        // Stops the heartbeat and RSSI loops started at bind.
        if (mLoopTaskManager != null) {
            mLoopTaskManager.clearLoops();
            mLoopTaskManager = null;
        }
    }

    // 连接初始化的串行步骤
    private void nextStep() {
        stepCounter++;

        switch (stepCounter) {
            case STEP_BIND_OK: {
                // The loop tasks only forward heartbeat and RSSI requests to mCmdApiManager; the
                // recursive nextStep then moves straight on to step 2 without waiting for a reply.
                mLoopTaskManager = new LoopTaskManager(new LoopTaskManager.ILoopTask() {
                    @Override
                    public void sendHeartBeat() {
                        mCmdApiManager.sendHeartBeat();
                    }

                    @Override
                    public void readRssi() {
                        mCmdApiManager.readRssi();
                    }
                });

                nextStep();
            } break;
            case STEP_READ_DEVICE_INFO: {
                // Its reply arrives through handleReadResponse, which advances to step 3.
                mCmdApiManager.readDeviceInfo();
            } break;
            case STEP_SET_TIME: {
                // The CMD_SETTIME indication advances to step 4.
                mCmdApiManager.setTime();
            } break;
            case STEP_SET_USERINFO: {
                // The CMD_SETUSERINFO reply advances to step 5.
                megaBleCallback.onSetUserInfo();
            } break;
            case STEP_IDLE: {
                megaBleCallback.onIdle();
            } break;
        }
    }

    /**
     * Byte 2 holds the ring's mode. Live SpO2 and pulse share one layout, and other modes are ignored.
     */
    private void dispatchV2Live(MegaBleCallback cb, byte[] value) {
        if (cb == null) {
            return;
        }
        
        int[] valueRaw = UtilsData.bytesToUint8Array(value);
        // Layouts by mode: monitor has three values in bytes 3–5 and a big-endian duration in 6–9;
        // sport has two values in 3–4 and a duration in 5–8; live and pulse have three values in
        // 3–5. Modes 3 and 5 match no case and are dropped.
        switch (valueRaw[2]) {
            case MegaBleConst.MODE_MONITOR:
                megaBleCallback.onV2LiveSpoMonitor(
                        new MegaV2LiveSpoMonitor(
                                valueRaw[3], valueRaw[4], valueRaw[5],
                                (valueRaw[6] << 24) | (valueRaw[7] << 16) | (valueRaw[8] << 8) | (valueRaw[9])
                        )
                );
                break;
            case MegaBleConst.MODE_SPORT:
                megaBleCallback.onV2LiveSport(
                        new MegaV2LiveSport(
                                valueRaw[3], valueRaw[4],
                                (valueRaw[5] << 24) | (valueRaw[6] << 16) | (valueRaw[7] << 8) | (valueRaw[8])
                        )
                );
                break;
            case MegaBleConst.MODE_LIVE:
            case MegaBleConst.MODE_PULSE:
                megaBleCallback.onV2LiveSpoLive(
                        new MegaV2LiveSpoLive(valueRaw[3], valueRaw[4], valueRaw[5])
                );
                break;
        }
    }

}
