/*
 * Receives the events that MegaBleResponseManager parses out of device replies, live notifications
 * and data transfers. Every method has an empty body, so a subclass overrides only the events it
 * needs. During connection setup the calls come in a fixed order: onTokenReceived when the bind
 * reply carries a token, then onSetUserInfo once the set-time reply arrives, then onIdle once the
 * user-info reply arrives.
 */
package io.mega.megablelib;

import io.mega.megablelib.model.MegaBleDevice;
import io.mega.megablelib.model.bean.MegaBleHeartBeat;
import io.mega.megablelib.model.bean.MegaV2LiveSpoLive;
import io.mega.megablelib.model.bean.MegaV2LiveSpoMonitor;
import io.mega.megablelib.model.bean.MegaV2LiveSport;
import io.mega.megablelib.model.bean.MegaV2Mode;
import io.mega.megablelib.model.bean.MegaV2PeriodSetting;

public abstract class MegaBleCallback {
    public void onStart() {

    }

    public void onConnectionStateChange(boolean connected, MegaBleDevice device) {

    }

    public void onError(int code) {

    }

    public void onDfuBleConnectionChange(boolean connected, MegaBleDevice device) {

    }

    public void onSetUserInfo() {

    }

    public void onIdle() {

    }

    public void onV2LiveSpoMonitor(MegaV2LiveSpoMonitor spo) {

    }

    public void onV2LiveSport(MegaV2LiveSport sport) {

    }

    public void onV2LiveSpoLive(MegaV2LiveSpoLive spo) {

    }

    /**
     * Duration is filled only for monitor and sport modes and is 0 for every other mode.
     */
    public void onV2ModeReceived(MegaV2Mode mode) {

    }

    public void onKnockDevice() {

    }

    public void onEnsureBindWhenTokenNotMatch() {

    }

    /**
     * The token is made from the six bytes 4–9 of the bind reply, joined with commas.
     */
    public void onTokenReceived(String token) {

    }

    public void onRssiReceived(int rssi) {

    }

    public void onDeviceInfoReceived(MegaBleDevice device) {

    }

    public void onReadSn(byte[] valueRaw) {

    }

    public void onBatteryChanged(int battery, int dfu) {

    }

    public void onReadyToDfu() {

    }

    public void onSyncingDataProgress(int progress) {

    }

    /**
     * Carries the record with its prefix, then its stop type, data type, user id and steps, as the
     * big-data manager reports them when the monitor transfer ends.
     */
    public void onSyncMonitorDataComplete (byte[] byteArray, int dataStopType, int dataType, String uid, int stepsSum) {

    }

    public void onSyncDailyDataComplete(byte[] byteArray) {

    }

    /**
     * Chosen when a no-data sync reply carries 0xEF in byte 5; a 0 or 0xF1 there gives
     * onSyncNoDataOfDaily instead.
     */
    public void onSyncNoDataOfMonitor() {

    }

    public void onSyncNoDataOfDaily() {

    }
    // 已知的错误状态汇总
    public void onOperationStatus(int cmd, int status) {
    }
    // rawdata更新
    public void onRawdataCount(int total, int count, int hr, int spo) {
    }
    // rawdata进入Flush状态
    public void onRawdataPath(String path) {
    }
    // rawdata已parse
    public void onRawdataParsed(int[][] hr_spo_map) {
    }
    // 心跳
    public void onHeartBeatReceived(MegaBleHeartBeat heartbeat) {
    }

    public void onV2PeriodSettingReceived(MegaV2PeriodSetting record) {

    }
}
