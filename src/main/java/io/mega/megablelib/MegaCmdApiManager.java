/*
 * Turns device requests into Bluetooth GATT operations and runs them one at a time through a
 * first-in, first-out queue. Each request method builds a payload with CmdMaker, or none for reads
 * and pipe toggles, logs it in hex and wraps it in a BLECommand that queueCommand appends to
 * commandQueue. processCommands takes the head only while bleProcessing is false, sets the flag
 * and dispatches on the command type. The dispatch is a write, a read, an RSSI read, or a
 * notification/indication toggle on one of the held characteristics. The flag is cleared only by
 * commandCompleted, which must be called once the started GATT operation finishes before the next
 * command can run.
 */
package io.mega.megablelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p> cmd api manager.
 * <p> Command Queue
 */
class MegaCmdApiManager {
    private static final String TAG = "MegaCmdApiManager";

    /**
     * Connection on which every queued operation is issued; it is set once in the constructor and
     * never replaced.
     */
    private BluetoothGatt mGatt;
    /**
     * Characteristics handed in by the constructor, each used by its own dispatch path: indicate
     * and notify for the main pipes, read for device info, write with response, writeN without
     * response, and log control both as a pipe and as a no-response write target.
     */
    private BluetoothGattCharacteristic characteristicIndicate;
    private BluetoothGattCharacteristic characteristicNotify;
    private BluetoothGattCharacteristic characteristicRead;
    private BluetoothGattCharacteristic characteristicWrite;
    private BluetoothGattCharacteristic characteristicWriteN;
    private BluetoothGattCharacteristic characteristicLogCtrl;
    /**
     * Not a constructor argument: it stays null until startDfu looks it up, and enablePipe and
     * writeDfu treat a null value as a missing characteristic.
     */
    private BluetoothGattCharacteristic characteristicDfuCtrl;

    /**
     * Dispatch codes stored in BLECommand.type and matched in processCommands. They only need to
     * be distinct; a code with no case there falls to the default branch.
     */
    private static final int TYPE_WRITE = 0;
    private static final int TYPE_WRITE_N = 1;
    private static final int TYPE_READ = 2;
    private static final int TYPE_READ_RSSI = 3;
    private static final int TYPE_WRITE_DFU = 4;
    private static final int TYPE_INDICATE = 10000;
    private static final int TYPE_NOTIFY = 10001;
    private static final int TYPE_LOG_NOTIFY = 10002;
    private static final int TYPE_LOG_WRITE_N = 10003;
    private static final int TYPE_DFU_CTRL = 10004;

    /**
     * Pending commands in the order they were queued; processCommands takes from the head, so
     * commands never run out of order.
     */
    private ConcurrentLinkedQueue<BLECommand> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a command is dispatched until commandCompleted runs; while it is true,
     * queueCommand only appends.
     */
    private boolean bleProcessing;

    /**
     * Stores references only and issues no GATT operation, so indications and notifications arrive
     * only after enableMainPipes has been queued and run.
     */
    MegaCmdApiManager(BluetoothGatt gatt, BluetoothGattCharacteristic characteristicIndicate,
                      BluetoothGattCharacteristic characteristicNotify, BluetoothGattCharacteristic characteristicRead,
                      BluetoothGattCharacteristic characteristicWrite, BluetoothGattCharacteristic characteristicWriteN,
                      BluetoothGattCharacteristic characteristicLogCtrl) {
        this.mGatt = gatt;
        this.characteristicIndicate = characteristicIndicate;
        this.characteristicNotify = characteristicNotify;
        this.characteristicRead = characteristicRead;
        this.characteristicWrite = characteristicWrite;
        this.characteristicWriteN = characteristicWriteN;
        this.characteristicLogCtrl = characteristicLogCtrl;
    }

    /**
     * <p>enable or disable the indicate and notify pipes
     *
     * @param enable true to enable indicate/notify; false to disable
     */
    void enableMainPipes(boolean enable) {
        // Both toggles go through the queue, so on an idle manager INDICATE is dispatched at once
        // and NOTIFY waits in commandQueue until the INDICATE descriptor write is reported through
        // commandCompleted.
        queuePipe(TYPE_INDICATE, enable);
        queuePipe(TYPE_NOTIFY, enable);
    }

    /**
     * <p>bind with mac, without token
     */
    void bindWithoutToken(String userId, String mac) {
        // The payload is built from userId and mac and, like every CmdMaker command here, sent
        // with TYPE_WRITE, which means a with-response write on characteristicWrite.
        byte[] cmd = CmdMaker.makeBindMacPackage(userId, mac);
        MLog.d(TAG, "[cmd] bindWithoutToken -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * <p>bind with token
     */
    void bindWithToken(String userId, String token) {
        byte[] cmd = CmdMaker.makeBindTokenPackage(userId, token);
        MLog.d(TAG, "[cmd] bindWithToken -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void bindWithMasterToken() {
        byte[] cmd = CmdMaker.makeBindMasterPackage();
        MLog.d(TAG, "[cmd] bindWithMasterToken -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void setTime() {
        byte[] cmd = CmdMaker.makeSetTimeCmd();
        MLog.d(TAG, "[cmd] setTime -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void setUserInfo(byte age, byte gender, byte height, byte weight, byte stepLength) {
        byte[] cmd = CmdMaker.makeUserInfoCmd(age, gender, height, weight, stepLength);
        MLog.d(TAG, "[cmd] setUserInfo -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void sendHeartBeat() {
        byte[] cmd = CmdMaker.makeHeartBeatCmd();
        MLog.d(TAG, "[cmd] sendHeartBeat -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * Carries no payload; the RSSI value arrives later through the connection's callback, not from
     * this method, and commandCompleted must follow it.
     */
    void readRssi() {
        MLog.d(TAG, "[cmd] read rssi -> []");
        queueReadRssi();
    }

    void toggleLiveData(boolean wantEnable) {
        byte[] cmd = CmdMaker.makeLiveCmd(wantEnable);
        MLog.d(TAG, "[cmd] toggleLiveData " + wantEnable + " -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void enableEcg(boolean enable) {
        byte[] cmd = CmdMaker.makeEcgCmd(enable);
        MLog.d(TAG, "[cmd] enableEcg " + enable + " -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * Reads characteristicRead asynchronously; the value is not returned here, and the queue stays
     * blocked until commandCompleted is called.
     */
    void readDeviceInfo() {
        MLog.d(TAG, "[cmd] read device info -> []");
        queueRead();
    }

    void toggleMonitor(boolean wantEnable) {
        byte[] cmd = CmdMaker.makeMonitorCmd(wantEnable);
        MLog.d(TAG, "[cmd] toggleMonitor " + wantEnable + " -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void syncMonitorData() {
        byte[] cmd = CmdMaker.makeSyncMonitorDataCmd();
        MLog.d(TAG, "[cmd] syncMonitorData -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void syncDailyData() {
        byte[] cmd = CmdMaker.makeSyncDailyDataCmd();
        MLog.d(TAG, "[cmd] syncDailyData -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * The bytes are sent exactly as passed in, without CmdMaker framing, but still through the
     * with-response write path.
     */
    void writeReportPack(byte[] reportPackage) {
        MLog.d(TAG, "[cmd] big data reportPack -> " + UtilsData.bytesToHexString(reportPackage));
        queueWrite(reportPackage);
    }

    /**
     * enable or disable the log server pipe
     */
    void enableLogServerPipe(boolean enable) {
        // Toggles notifications on characteristicLogCtrl, the same characteristic that
        // sendCustomLogCmd writes to.
        queuePipe(TYPE_LOG_NOTIFY, enable);
    }

    /**
     * ensure bind
     */
    void ensureBind(boolean ensure) {
        byte[] cmd = CmdMaker.makeEnsureBind(ensure);
        MLog.d(TAG, "[cmd] ensureBind -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * find me cmd
     */
    void findMe() {
        byte[] cmd = CmdMaker.makeFindMeCmd();
        MLog.d(TAG, "[cmd] findMe -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * crash log cmd
     */
    void crashLog() {
        byte[] cmd = CmdMaker.makeCrashLogCmd();
        MLog.d(TAG, "[cmd] crashLog -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * reset cmd
     */
    void reset() {
        byte[] cmd = CmdMaker.makeResetCmd();
        MLog.d(TAG, "[cmd] reset -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * shutdown cmd
     */
    void shutdown() {
        byte[] cmd = CmdMaker.makeShutdownCmd();
        MLog.d(TAG, "[cmd] shutdown -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test cpu cmd
     */
    void testCPU() {
        byte[] cmd = CmdMaker.makeTestCPUCmd();
        MLog.d(TAG, "[cmd] testCPU -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test g-sensor cmd
     */
    void testGsensor() {
        byte[] cmd = CmdMaker.makeTestGsensorCmd();
        MLog.d(TAG, "[cmd] testGsensor -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test HR cmd
     */
    void testHr(byte onHandTime, byte offHandTime) {
        // Two-byte form; the five-byte overload below passes three extra bytes through to
        // CmdMaker.
        byte[] cmd = CmdMaker.makeTestHrCmd(onHandTime, offHandTime);
        MLog.d(TAG, "[cmd] testHr -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test HR cmd
     */
    void testHr(byte onHandTime, byte offHandTime, byte arg1, byte arg2, byte arg3) {
        byte[] cmd = CmdMaker.makeTestHrCmd(onHandTime, offHandTime, arg1, arg2, arg3);
        MLog.d(TAG, "[cmd] testHr -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test screen cmd
     */
    void testScreen() {
        byte[] cmd = CmdMaker.makeTestScreenCmd();
        MLog.d(TAG, "[cmd] testScreen -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test charger cmd
     */
    void testCharger(byte duration) {
        byte[] cmd = CmdMaker.makeTestChargerCmd(duration);
        MLog.d(TAG, "[cmd] testCharger -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test charger BQ25120 cmd
     */
    void testBQ25120() {
        byte[] cmd = CmdMaker.makeTestBQ25120Cmd();
        MLog.d(TAG, "[cmd] testBQ25120 -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test AD8232 cmd
     */
    void testAD8232(byte onHandTime, byte offHandTime) {
        byte[] cmd = CmdMaker.makeTestAD8232Cmd(onHandTime, offHandTime);
        MLog.d(TAG, "[cmd] testAD8232 -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test PD cmd
     */
    void testPD(boolean enable) {
        byte[] cmd = CmdMaker.makeTestPDCmd(enable);
        MLog.d(TAG, "[cmd] testPD -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test copyImage
     */
    void testCopyImage() {
        byte[] cmd = CmdMaker.makeTestCopyImageCmd();
        MLog.d(TAG, "[cmd] testCopyImage -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * test over
     */
    void testOver(int mode) {
        // mode is an int and is passed unchanged to CmdMaker, which decides how it is encoded.
        byte[] cmd = CmdMaker.makeTestOverCmd(mode);
        MLog.d(TAG, "[cmd] testOver -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * fast old cmd
     */
    void enableFastOld(boolean enable) {
        byte[] cmd = CmdMaker.makeEnableFastOldCmd(enable);
        MLog.d(TAG, "[cmd] enableFastOld -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * raw data old cmd
     */
    void enableRawdataOld(boolean enable) {
        byte[] cmd = CmdMaker.makeRawdataCmd(enable);
        MLog.d(TAG, "[cmd] enableRawdataOld -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * V2 Mode SPO Monitor
     */
    void enableV2ModeSpoMonitor(boolean enable, int seconds) {
        // The seconds value is passed unchanged to CmdMaker; this method and the other V2 mode
        // methods differ only in which CmdMaker builder they call.
        byte[] cmd = CmdMaker.makeEnableV2ModeSpoMonitor(enable, seconds);
        MLog.d(TAG, "[cmd] enableV2ModeSpoMonitor -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * V2 Mode ECG & BP
     */
    void enableV2ModeEcgBp(boolean enable, int seconds) {
        byte[] cmd = CmdMaker.makeEnableV2ModeEcgBp(enable, seconds);
        MLog.d(TAG, "[cmd] enableV2ModeEcgBp -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * V2 Mode SPORT
     */
    void enableV2ModeSport(boolean enable, int seconds) {
        byte[] cmd = CmdMaker.makeEnableV2ModeSport(enable, seconds);
        MLog.d(TAG, "[cmd] enableV2ModeSport -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * V2 Mode DAILY
     */
    void enableV2ModeDaily(boolean enable, int seconds) {
        byte[] cmd = CmdMaker.makeEnableV2ModeDaily(enable, seconds);
        MLog.d(TAG, "[cmd] enableV2ModeDaily -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * V2 Mode Live SPO
     */
    void enableV2ModeLiveSpo(boolean enable, int seconds) {
        byte[] cmd = CmdMaker.makeEnableV2ModeLiveSpo(enable, seconds);
        MLog.d(TAG, "[cmd] enableV2ModeLiveSpo -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * V2 Mode Pulse
     */
    void enableV2ModePulse(boolean enable, int seconds) {
        byte[] cmd = CmdMaker.makeEnableV2ModePulse(enable, seconds);
        MLog.d(TAG, "[cmd] enableV2ModePulse -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * get V2 Mode
     */
    void getV2Mode() {
        byte[] cmd = CmdMaker.makeGetV2ModeCmd();
        MLog.d(TAG, "[cmd] getV2Mode -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * get V2 Batt
     */
    void getV2Batt() {
        byte[] cmd = CmdMaker.makeGetV2BattCmd();
        MLog.d(TAG, "[cmd] getV2Batt -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * get boot up time
     */
    void getV2BootupTime() {
        byte[] cmd = CmdMaker.makeGetV2BootupTimeCMD();
        MLog.d(TAG, "[cmd] getV2BootupTime -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * send app notify Dfu cmd
     */
    void sendV2AppNotifyDfuCmd() {
        byte[] cmd = CmdMaker.makeV2AppNotifyDfuCMD();
        MLog.d(TAG, "[cmd] sendV2AppNotifyDfuCmd -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * enable v2 Period monitor
     */
    void enableV2PeriodMonitor(boolean enable, boolean isLoop, int maxMonitorSeconds, int timeLeft) {
        // All four arguments are passed unchanged to CmdMaker; the command goes out as an ordinary
        // write on characteristicWrite.
        byte[] cmd = CmdMaker.makeV2EnablePeriodMonitorCMD(enable, isLoop, maxMonitorSeconds, timeLeft);
        MLog.d(TAG, "[cmd] enableV2PeriodMonitor -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    /**
     * get v2 Period monitor setting
     */
    void getV2PeriodSetting() {
        byte[] cmd = CmdMaker.makeGetV2PeriodSettingCmd();
        MLog.d(TAG, "[cmd] getV2PeriodSetting -> " + UtilsData.bytesToHexString(cmd));
        queueWrite(cmd);
    }

    void startDfu() {
        // Looks up the DFU control characteristic only when DFU starts. The DFU_SERVICE_UUID
        // service is tried first and EEG_SVC_DFU_UUID is the fallback. If neither service exists,
        // characteristicDfuCtrl stays null and the pipe and write below are skipped.
        BluetoothGattService gattService = mGatt.getService(MegaBleConfig.DFU_SERVICE_UUID);
        if (gattService != null) {
            characteristicDfuCtrl = gattService.getCharacteristic(MegaBleConfig.DFU_CTRL_UUID);
        } else {
            gattService = mGatt.getService(MegaBleConfig.EEG_SVC_DFU_UUID);
            if (gattService != null)
                characteristicDfuCtrl = gattService.getCharacteristic(MegaBleConfig.EEG_CH_DFU_CTRL);
        }

        // Queued before the control write, so the descriptor write for the DFU control pipe
        // finishes before the write is dispatched. When no characteristic was found, both commands
        // drain from the queue without any GATT call.
        queuePipe(TYPE_DFU_CTRL, true);

        // This fixed two-byte payload goes to the DFU control characteristic, not to
        // characteristicWrite, because it is queued as TYPE_WRITE_DFU.
        byte[] cmd = {0x01, 0x04};
        MLog.d(TAG, "[cmd] startDfu -> " + UtilsData.bytesToHexString(cmd));
        // Goes through writeDfu, which skips the write and releases the queue if
        // characteristicDfuCtrl was not found in the service.
        queueWriteDfu(cmd);
    }

    /**
     * Caller-built bytes go through the same queue as every other command, so they never overlap
     * another GATT operation.
     */
    void sendCustomCmd(byte[] cmdData) {
        MLog.d(TAG, "[cmd] send custom cmd -> " + UtilsData.bytesToHexString(cmdData));
        queueWrite(cmdData);
    }

    /**
     * Sent without response to characteristicLogCtrl rather than to characteristicWrite.
     */
    void sendCustomLogCmd(byte[] cmdData) {
        MLog.d(TAG, "[cmd] send custom log cmd -> " + UtilsData.bytesToHexString(cmdData));
        queueLogWriteN(cmdData);
    }

    /**
     * The value and write type are set on the shared characteristic object just before the call;
     * only one command is dispatched at a time, so no other queued write changes that value in
     * between.
     */
    private void write(byte[] bytes) {
        characteristicWrite.setValue(bytes);
        characteristicWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (mGatt != null) {
            mGatt.writeCharacteristic(characteristicWrite);
        }
    }

    /**
     * Same steps as write but with WRITE_TYPE_NO_RESPONSE on characteristicWriteN.
     */
    private void writeN(byte[] bytes) {
        characteristicWriteN.setValue(bytes);
        characteristicWriteN.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (mGatt != null) {
            mGatt.writeCharacteristic(characteristicWriteN);
        }
    }

    /**
     * No-response write on the log control characteristic, which is also the characteristic
     * toggled by the TYPE_LOG_NOTIFY pipe.
     */
    private void writeNLog(byte[] bytes) {
        characteristicLogCtrl.setValue(bytes);
        characteristicLogCtrl.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (mGatt != null) {
            mGatt.writeCharacteristic(characteristicLogCtrl);
        }
    }

    /**
     * With-response write to the DFU control characteristic that startDfu looked up.
     */
    private void writeDfu(byte[] bytes) {
        if (characteristicDfuCtrl == null) {
            commandCompleted();
            return;
        }

        characteristicDfuCtrl.setValue(bytes);
        characteristicDfuCtrl.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (mGatt != null) {
            mGatt.writeCharacteristic(characteristicDfuCtrl);
        }
    }

    /**
     * Maps the four pipe codes to their characteristics; any other code leaves characteristic
     * null, which openUpdatePipe reports as failure.
     */
    private void enablePipe(int type, boolean enable) {
        BluetoothGattCharacteristic characteristic = null;
        if (type == TYPE_INDICATE) {
            characteristic = characteristicIndicate;
        } else if (type == TYPE_NOTIFY) {
            characteristic = characteristicNotify;
        } else if (type == TYPE_LOG_NOTIFY) {
            characteristic = characteristicLogCtrl;
        } else if (type == TYPE_DFU_CTRL) {
            characteristic = characteristicDfuCtrl;
        }

        // A pipe that cannot be opened or closed issues no GATT operation, so no callback will
        // release the queue: release it here.
        if (enable) {
            if (!openUpdatePipe(mGatt, characteristic)) commandCompleted();
        } else {
            if (!closeUpdatePipe(mGatt, characteristic)) commandCompleted();
        }
    }

    /**
     * Issues the read with no null check on mGatt, unlike the write paths and the RSSI read.
     */
    private void read() {
        mGatt.readCharacteristic(characteristicRead);
    }

    private void readRemoteRssi() {
        if (mGatt != null) {
            mGatt.readRemoteRssi();
        }
    }

    //===============================================================//
    //======================= CommandQueue ==========================//
    //===============================================================//
    private void queueWrite(byte[] bytes) {
        // Each helper pairs a payload with a dispatch code; reads and pipe toggles carry null
        // data.
        queueCommand(new BLECommand(bytes, TYPE_WRITE));
    }

    private void queueLogWriteN(byte[] bytes) {
        queueCommand(new BLECommand(bytes, TYPE_LOG_WRITE_N));
    }

    private void queueWriteDfu(byte[] bytes) {
        queueCommand(new BLECommand(bytes, TYPE_WRITE_DFU));
    }

    private void queueWriteN(byte[] bytes) {
        queueCommand(new BLECommand(bytes, TYPE_WRITE_N));
    }

    private void queueRead() {
        queueCommand(new BLECommand(null, TYPE_READ));
    }

    private void queueReadRssi() {
        queueCommand(new BLECommand(null, TYPE_READ_RSSI));
    }

    /**
     * Only this helper sets BLECommand.enable; the two-argument constructor leaves it false for
     * every other type.
     */
    private void queuePipe(int type, boolean enable) {
        queueCommand(new BLECommand(null, type, enable));
    }

    /**
     * Appends first, then starts processing only when idle. For example, three writes queued on an
     * idle manager dispatch the first at once and leave two waiting for commandCompleted.
     */
    private void queueCommand(BLECommand command) {
        commandQueue.add(command);
        if (!bleProcessing) {
            processCommands();
        }
    }

    // complete command
    public void commandCompleted() {
        bleProcessing = false;
        processCommands();
    }

    /**
     * Dispatches at most one command per call. When enablePipe or writeDfu calls commandCompleted
     * from inside the switch, this method runs again within the same call stack and dispatches the
     * next command.
     */
    private void processCommands() {
        if (bleProcessing) {
            return;
        }

        // poll returns null on an empty queue; the flag stays false, so the next queueCommand
        // starts its command immediately.
        final BLECommand command = commandQueue.poll();
        if (command == null) {
            return;
        }

        // Set before the switch, so a command that issues no GATT call also leaves the queue
        // blocked. This covers an unknown type and a write or read with a null mGatt. Nothing
        // calls commandCompleted() for those, so the queue stays blocked.
        bleProcessing = true;

        switch (command.type) {
            case TYPE_WRITE:
                write(command.data);
                break;
            case TYPE_WRITE_N:
                writeN(command.data);
                break;
            case TYPE_LOG_WRITE_N:
                writeNLog(command.data);
                break;
            case TYPE_INDICATE:
            case TYPE_NOTIFY:
            case TYPE_LOG_NOTIFY:
                enablePipe(command.type, command.enable);
                break;
            // Handled the same way as the other pipe toggles; the characteristic is whatever
            // startDfu found, possibly null.
            case TYPE_DFU_CTRL:
                enablePipe(command.type, command.enable);
                break;
            case TYPE_WRITE_DFU:
                writeDfu(command.data);
                break;
            case TYPE_READ:
                read();
                break;
            case TYPE_READ_RSSI:
                readRemoteRssi();
                break;
            default:
                break;
        }
    }

    /**
     * One queued request: data is the payload for writes and null for reads and pipes, and enable
     * matters only for pipe types.
     */
    class BLECommand {
        byte[] data;
        int type;
        boolean enable;

        BLECommand(byte[] data, int type) {
            this(data, type, false);
        }

        BLECommand(byte[] data, int type, boolean enable) {
            this.data = data;
            this.type = type;
            this.enable = enable;
        }
    }

    /**
     * <p>open pipe
     *
     * @return if success
     */
    static boolean openUpdatePipe(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }

        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(
                    MegaBleConfig.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig == null) {
                return false;
            }

            // NOTIFY is checked first, so a characteristic that supports both gets notifications.
            // If it supports neither, false is returned even though local delivery was already
            // switched on above.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                return false;
            }
            return gatt.writeDescriptor(clientConfig);
        }
        return false;
    }

    /**
     * <p> close pipe
     *
     * @return if success
     */
    static boolean closeUpdatePipe(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            return false;
        }

        if (gatt.setCharacteristicNotification(characteristic, false)) {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(
                    MegaBleConfig.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig == null) {
                return false;
            }

            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(clientConfig);
        }
        return false;
    }
}
