/*
 * Builds the fixed 20-byte command packets the library writes to the wearable. Every builder
 * starts from initPack, which sets the command code at index 0, a zero at index 1 and the shared
 * client status byte at index 2, then fills arguments from index 3 on; bytes a builder does not
 * set stay zero. Multi-byte integers are packed big-endian, highest byte first. The only shared
 * state is the static status byte, read each time a packet is built, so setStatusClient must run
 * before building the packets that should carry the new value.
 */
package io.mega.megablelib;

/**
 * 制作命令
 */
class CmdMaker {

    /**
     * Status byte copied into index 2 of every packet; it starts at zero and changes only through
     * setStatusClient. Packets already built keep the value they were made with.
     */
    private static byte STATUS_CLIENT = 0;

    /**
     * Replaces the status byte for all later packets; any byte value is accepted as given.
     */
    public static void setStatusClient(byte STATUS_CLIENT) {
        CmdMaker.STATUS_CLIENT = STATUS_CLIENT;
    }

    /**
     * 绑定uid的命令
     *
     * @param userId 用户标识
     * @param mac    mac地址
     * @return command
     */
    static byte[] makeBindMacPackage(String userId, String mac) {
        // Layout: 12 user id bytes at indices 3 to 14, then 5 encrypted MAC bytes at 15 to 19,
        // which exactly fills the 20-byte packet. arraycopy copies fixed counts, so the helper
        // results must hold at least 12 and 5 bytes or it throws IndexOutOfBoundsException.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_FAKEBIND);

        byte[] userIdBytes = UtilsData.userIdToBytes(userId);
        System.arraycopy(userIdBytes, 0, pack, 3, 12);

        byte[] encryptedBytes = UtilsCrypt.encryptMac(mac);
        System.arraycopy(encryptedBytes, 0, pack, 3 + 12, 5);

        return pack;
    }

    /**
     * 绑定uid的令牌包
     *
     * @param userId 用户标识
     * @param token  令牌
     * @return command
     */
    static byte[] makeBindTokenPackage(String userId, String token) {
        // Same command code and layout as the MAC bind packet; the two differ only in where bytes
        // 15 to 19 come from, here the encrypted token.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_FAKEBIND);

        byte[] userIdBytes = UtilsData.userIdToBytes(userId);
        System.arraycopy(userIdBytes, 0, pack, 3, 12);

        byte[] encryptedBytes = UtilsCrypt.encryptToken(token);
        System.arraycopy(encryptedBytes, 0, pack, 3 + 12, 5);

        return pack;
    }

    /**
     * 制作"查询uid绑定"命令
     *
     * @return command
     */
    static byte[] makeBindMasterPackage() {
        // Fills the user id slot with a fresh 12-character random string and follows it with bytes
        // 11 to 15 of that string's MD5 digest, so each call yields a different packet pairing a
        // value with part of its hash. getBytes uses the platform charset, so the string must
        // encode to at least 12 bytes.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_FAKEBIND);

        String randomString = UtilsData.getRandomString(12);
        System.arraycopy(randomString.getBytes(), 0, pack, 3, 12);
        System.arraycopy(UtilsData.md5ToBytes(randomString), 11, pack, 3 + 12, 5);

        return pack;
    }

    /**
     * 制作"心跳"命令
     *
     * @return command
     */
    static byte[] makeHeartBeatCmd() {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_HEARTBEAT);
        pack[3] = 0x01;
        return pack;
    }

    /**
     * 制作"同步时间"命令
     *
     * @return command
     */
    static byte[] makeSetTimeCmd() {
        // Unix time in whole seconds; only its low 32 bits are sent. For example t = 0x5F5E1000
        // gives bytes 5F 5E 10 00 at indices 3 to 6.
        long t = System.currentTimeMillis() / 1000;

        byte[] pack = initPack((byte) MegaBleConfig.CMD_SETTIME);

        // Each mask and shift isolates one byte, highest first, and the byte cast keeps only the
        // low 8 bits of the shifted value.
        pack[3] = (byte) ((t & 0xff000000) >> 24);
        pack[4] = (byte) ((t & 0x00ff0000) >> 16);
        pack[5] = (byte) ((t & 0x0000ff00) >> 8);
        pack[6] = (byte) (t & 0x000000ff);

        return pack;
    }

    /**
     * 制作"同步个人信息"命令
     *
     * @param age        年龄
     * @param gender     性别
     * @param height     身高
     * @param weight     体重
     * @param stepLength 步长
     * @return command
     */
    static byte[] makeUserInfoCmd(byte age, byte gender, byte height, byte weight, byte stepLength) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_SETUSERINFO);

        // Each field is one raw byte at indices 3 to 7 in this order; a value above 127, such as a
        // height of 180, shows as a negative Java byte but keeps its unsigned bit pattern 0xB4.
        pack[3] = age;
        pack[4] = gender;
        pack[5] = height;
        pack[6] = weight;
        pack[7] = stepLength;

        return pack;
    }

    /**
     * 制作"实时数据"命令
     *
     * @return command
     */
    static byte[] makeLiveCmd(boolean on) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_LIVECTRL);
        // The control code is written at index 1, overriding the zero from initPack, and again as
        // the argument at index 3.
        pack[1] = (byte) (on ? MegaBleConfig.CTRL_LIVE_START : MegaBleConfig.CTRL_LIVE_STOP);
        pack[3] = (byte) (on ? MegaBleConfig.CTRL_LIVE_START : MegaBleConfig.CTRL_LIVE_STOP);
        return pack;
    }


    /**
     * 制作"原始数据"命令
     *
     * @return command
     */
    static byte[] makeRawdataCmd(boolean on) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_RAWDATA);
        // Unlike the live and monitor commands, the on/off code goes only into index 3; index 1
        // stays zero.
        pack[3] = (byte) (on ? MegaBleConfig.CTRL_RAWDATA_ON : MegaBleConfig.CTRL_RAWDATA_OFF);
        return pack;
    }

    /**
     * 制作"监测"命令
     *
     * @return command
     */
    static byte[] makeMonitorCmd(boolean on) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_MONITOR);
        // As in the live command, the control code is mirrored into index 1 and index 3.
        pack[1] = (byte) (on ? MegaBleConfig.CTRL_MONITOR_ON : MegaBleConfig.CTRL_MONITOR_OFF);
        pack[3] = (byte) (on ? MegaBleConfig.CTRL_MONITOR_ON : MegaBleConfig.CTRL_MONITOR_OFF);
        return pack;
    }

    /**
     * 制作"ECG"命令
     *
     * @return command
     */
    static byte[] makeEcgCmd(boolean on) {
        // Uses the ECG/BP mode command code with a plain 1 or 0 argument, while
        // makeEnableV2ModeEcgBp sends the same code with a battery flag and a timeout.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_MODE_ECG_BP);
        pack[3] = (byte) (on ? 0x01 : 0x00);
        return pack;
    }

    /**
     * 制作"同步监测历史数据"命令
     *
     * @return command
     */
    static byte[] makeSyncMonitorDataCmd() {
        // Both sync builders share one command code; the argument at index 3 selects monitor
        // history or daily data.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_SYNCDATA);
        pack[3] = (byte) MegaBleConfig.CTRL_MONITOR_DATA;
        return pack;
    }

    /**
     * 制作"同步每日数据"命令
     *
     * @return command
     */
    static byte[] makeSyncDailyDataCmd() {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_SYNCDATA);
        pack[3] = (byte) MegaBleConfig.CTRL_DAILY_DATA;
        return pack;
    }

    /**
     * 制作"恢复出厂设置"命令
     *
     * @return command
     */
    static byte[] makeResetCmd() {
        // Command code alone with no arguments; the reset, shutdown, find-me and crash-log packets
        // differ only at index 0.
        return initPack((byte) MegaBleConfig.CMD_RESET);
    }

    /**
     * 制作"关机"命令
     *
     * @return command
     */
    static byte[] makeShutdownCmd() {
        return initPack((byte) MegaBleConfig.CMD_SHUTDOWN);
    }

    /**
     * 制作"查找穿戴"命令
     *
     * @return command
     */
    static byte[] makeFindMeCmd() {
        return initPack((byte) MegaBleConfig.CMD_FINDME);
    }

    /**
     * 制作"崩溃日志"命令
     *
     * @return command
     */
    static byte[] makeCrashLogCmd() {
        return initPack((byte) MegaBleConfig.CMD_CRASHLOG);
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    // 测试命令
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * 测试CPU心跳频率
     *
     * @return command
     */
    static byte[] makeTestCPUCmd() {
        return initPack((byte) MegaBleConfig.CMD_TEST_CPUID);
    }

    /**
     * 测试Gsensor
     *
     * @return command
     */
    static byte[] makeTestGsensorCmd() {
        return initPack((byte) MegaBleConfig.CMD_TEST_GSENSOR);
    }

    /**
     * 测试HR
     *
     * @param onHandTime  在手检测时间
     * @param offHandTime 关手检测时间
     * @return command
     */
    static byte[] makeTestHrCmd(byte onHandTime, byte offHandTime) {
        // On-hand and off-hand times go to indices 3 and 4; the five-argument overload builds the
        // same packet and adds the flash tag and two flash length bytes at indices 5 to 7.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_TEST_HR);

        pack[3] = onHandTime;
        pack[4] = offHandTime;

        return pack;
    }

    /**
     * 测试HR和FLASH
     *
     * @param onHandTime  在手检测时间
     * @param offHandTime 关手检测时间
     * @return command
     */
    static byte[] makeTestHrCmd(byte onHandTime, byte offHandTime,
                                byte flashTag, byte flashLen1, byte flashLen2) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_TEST_HR);

        pack[3] = onHandTime;
        pack[4] = offHandTime;

        pack[5] = flashTag;
        pack[6] = flashLen1;
        pack[7] = flashLen2;
        return pack;
    }

    /**
     * 测试屏幕颜色
     *
     * @return command
     */
    static byte[] makeTestScreenCmd() {
        return initPack((byte) MegaBleConfig.CMD_TEST_SCREEN);
    }

    /**
     * 测试充电(且充电管脚有反馈)
     *
     * @param chargerTime 充电时间
     * @return command
     */
    static byte[] makeTestChargerCmd(byte chargerTime) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_TEST_CHARGER);

        pack[3] = chargerTime;

        return pack;
    }

    /**
     * 测试BQ25120管脚，关闭Charger和BQ25120
     *
     * @return command
     */
    static byte[] makeTestBQ25120Cmd() {
        return initPack((byte) MegaBleConfig.CMD_TEST_BQ25120);
    }

    /**
     * 测试 AD8232
     *
     * @param ecgTime  高频速率测试
     * @param bati2cErr 关手检测时间
     * @return command
     */
    static byte[] makeTestAD8232Cmd(byte ecgTime, byte bati2cErr) {
        // Both arguments are passed through unchanged at indices 3 and 4.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_TEST_AD8232);

        pack[3] = ecgTime;
        pack[4] = bati2cErr;

        return pack;
    }

    /**
     * 测试 PD
     *
     * @param on 开始测试
     * @return command
     */
    static byte[] makeTestPDCmd(boolean on) {
        // The two-argument initPack places the 1 or 0 flag at index 3.
        return initPack((byte) MegaBleConfig.CMD_TEST_PD, (byte) (on ? 0x01 : 0x00));
    }

    /**
     * 测试 多图片单文件传输
     *
     * @return command
     */
    static byte[] makeTestCopyImageCmd() {
        return initPack((byte) MegaBleConfig.CMD_TEST_COPY_IMAGE);
    }

    /**
     * 测试流程结束
     *
     * @return command
     */
    static byte[] makeTestOverCmd(int result) {
        // Only the low 8 bits of result are kept; for example 300 is sent as 44.
        return initPack((byte) MegaBleConfig.CMD_TEST_OVER, (byte) result);
    }


    /**
     * 开启快速传输模式
     */
    static byte[] makeEnableFastOldCmd(boolean isEnable) {
        return initPack((byte) MegaBleConfig.CMD_TEST_FAST_OLD, (byte) (isEnable ? 0x01 : 0x00));
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    //                 V2 命令
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * 开启v2SPO监测的命令
     *
     * @param needBatteryInfo 定时监测/一直监测
     * @param period          监测的时间间隔
     * @return command
     */
    static byte[] makeEnableV2ModeSpoMonitor(boolean needBatteryInfo, int period) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_MODE_SPO_MONITOR);
        // Among the V2 mode builders, only this one also overwrites index 1, with the fixed value
        // 0xD0.
        pack[1] = (byte) 0xD0;
        // When battery info is wanted the ASCII character 'S' goes to index 3, otherwise zero.
        pack[3] = (byte) (needBatteryInfo ? 'S' : 0x00);

        // The period goes big-endian into indices 4 to 7; for example 60 becomes 00 00 00 3C. The
        // ECG/BP, sport, daily, live SpO2 and pulse builders below use the same
        // flag-plus-32-bit-value layout.
        pack[4] = (byte) ((period & 0xff000000) >> 24);
        pack[5] = (byte) ((period & 0x00ff0000) >> 16);
        pack[6] = (byte) ((period & 0x0000ff00) >> 8);
        pack[7] = (byte) (period & 0x000000ff);

        return pack;
    }

    /**
     * 开启v2ECG/BP监测的命令
     *
     * @param needBatteryInfo 是否需要电池信息
     * @param ecgTimeout      ECG的超时时间
     * @return command
     */
    static byte[] makeEnableV2ModeEcgBp(boolean needBatteryInfo, int ecgTimeout) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_MODE_ECG_BP);
        pack[3] = (byte) (needBatteryInfo ? 'S' : 0x00);

        // Same layout as the SpO2 monitor packet, with the ECG timeout in place of the period and
        // index 1 left at zero.
        pack[4] = (byte) ((ecgTimeout & 0xff000000) >> 24);
        pack[5] = (byte) ((ecgTimeout & 0x00ff0000) >> 16);
        pack[6] = (byte) ((ecgTimeout & 0x0000ff00) >> 8);
        pack[7] = (byte) (ecgTimeout & 0x000000ff);
        return pack;
    }

    /**
     * 开启v2运动模式的命令
     *
     * @param needBatteryInfo 是否需要电池信息
     * @param period          监测的时间间隔
     * @return command
     */
    static byte[] makeEnableV2ModeSport(boolean needBatteryInfo, int period) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_MODE_SPORT);
        pack[3] = (byte) (needBatteryInfo ? 'S' : 0x00);

        pack[4] = (byte) ((period & 0xff000000) >> 24);
        pack[5] = (byte) ((period & 0x00ff0000) >> 16);
        pack[6] = (byte) ((period & 0x0000ff00) >> 8);
        pack[7] = (byte) (period & 0x000000ff);

        return pack;
    }

    /**
     * 开启v2Daily模式的命令
     *
     * @param needBatteryInfo 是否需要电池信息
     * @param period          监测的时间间隔
     * @return command
     */
    static byte[] makeEnableV2ModeDaily(boolean needBatteryInfo, int period) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_MODE_DAILY);
        pack[3] = (byte) (needBatteryInfo ? 'S' : 0x00);

        pack[4] = (byte) ((period & 0xff000000) >> 24);
        pack[5] = (byte) ((period & 0x00ff0000) >> 16);
        pack[6] = (byte) ((period & 0x0000ff00) >> 8);
        pack[7] = (byte) (period & 0x000000ff);
        return pack;
    }


    /**
     * 开启v2实时血氧的命令
     *
     * @param needBatteryInfo 是否需要电池信息
     * @param period          监测的时间间隔
     * @return command
     */
    static byte[] makeEnableV2ModeLiveSpo(boolean needBatteryInfo, int period) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_MODE_LIVE_SPO);
        pack[3] = (byte) (needBatteryInfo ? 'S' : 0x00);

        pack[4] = (byte) ((period & 0xff000000) >> 24);
        pack[5] = (byte) ((period & 0x00ff0000) >> 16);
        pack[6] = (byte) ((period & 0x0000ff00) >> 8);
        pack[7] = (byte) (period & 0x000000ff);
        return pack;
    }


    /**
     * 开启v2实时脉率的命令
     *
     * @param needBatteryInfo 是否需要电池信息
     * @param period          监测的时间间隔
     * @return command
     */
    static byte[] makeEnableV2ModePulse(boolean needBatteryInfo, int period) {
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_MODE_PULSE);
        pack[3] = (byte) (needBatteryInfo ? 'S' : 0x00);

        pack[4] = (byte) ((period & 0xff000000) >> 24);
        pack[5] = (byte) ((period & 0x00ff0000) >> 16);
        pack[6] = (byte) ((period & 0x0000ff00) >> 8);
        pack[7] = (byte) (period & 0x000000ff);
        return pack;
    }


    /**
     * 通知v2读取当前模式的命令
     *
     * @return command
     */
    static byte[] makeGetV2ModeCmd() {
        // The mode, battery, boot-up time, DFU notice and period-setting queries carry no
        // arguments.
        return initPack((byte) MegaBleConfig.CMD_V2_GET_MODE);
    }

    /**
     * 通知v2读取电池信息的命令
     *
     * @return command
     */
    static byte[] makeGetV2BattCmd() {
        return initPack((byte) MegaBleConfig.CMD_NOTIBATT);

    }

    /**
     * 通知v2读取开机时间的命令
     *
     * @return command
     */
    static byte[] makeGetV2BootupTimeCMD() {
        return initPack((byte) MegaBleConfig.CMD_V2_GET_BOOTUP_TIME);
    }

    /**
     * 通知 V2 APP正在更新的命令
     *
     * @return command
     */
    static byte[] makeV2AppNotifyDfuCMD() {
        return initPack((byte) MegaBleConfig.CMD_V2_APP_NOTIFY_DFU_CMD);
    }


    /**
     * 通知 V2 定时监测干预设置
     *
     * @param enable 激活定时监测
     * @param isLoop 是否打开循环测试
     * @return command
     */
    static byte[] makeV2EnablePeriodMonitorCMD(boolean enable, boolean isLoop, int maxMonitorSeconds, int timeLeft) {
        // The enable flag sits at index 3; when disabled nothing more is written and all later
        // bytes stay zero.
        byte[] pack = initPack((byte) MegaBleConfig.CMD_V2_PERIOD_MONITOR, (byte) (enable ? 0x01 : 0x00));
        if (enable) {
            // Enabled layout: loop flag at index 4, maxMonitorSeconds big-endian at 5 to 8,
            // timeLeft big-endian at 9 to 12. For example 3600 seconds becomes 00 00 0E 10.
            pack[4] = (byte) (isLoop ? 0x01 : 0x00);

            pack[5] = (byte) ((maxMonitorSeconds & 0xff000000) >> 24);
            pack[6] = (byte) ((maxMonitorSeconds & 0x00ff0000) >> 16);
            pack[7] = (byte) ((maxMonitorSeconds & 0x0000ff00) >> 8);
            pack[8] = (byte) (maxMonitorSeconds & 0x000000ff);

            pack[9] = (byte) ((timeLeft & 0xff000000) >> 24);
            pack[10] = (byte) ((timeLeft & 0x00ff0000) >> 16);
            pack[11] = (byte) ((timeLeft & 0x0000ff00) >> 8);
            pack[12] = (byte) (timeLeft & 0x000000ff);

        }
        return pack;
    }

    /**
     * 通知 V2 定时监测干预设置
     *
     * @return command
     */
    static byte[] makeGetV2PeriodSettingCmd() {
        return initPack((byte) MegaBleConfig.CMD_V2_GET_PERIOD_SETTING);
    }


    /**
     * 制作"确定绑定关系"命令
     *
     * @return command
     */
    static byte[] makeEnsureBind(boolean keepBind) {
        // Reuses the bind command code, carrying ASCII 'Y' to keep the binding or 'N' otherwise at
        // index 3, the slot where the bind packets start their user id.
        return initPack((byte) MegaBleConfig.CMD_FAKEBIND, (byte) (keepBind ? 'Y' : 'N'));
    }


    ///////////////////////////////////////////////////////////////////////////////////////

    private static byte[] initPack(byte cmd) {
        // A new zero-filled array on every call, so callers may modify the returned packet without
        // affecting others.
        byte[] pack = new byte[20];
        pack[0] = cmd;
        pack[1] = 0x00;
        pack[2] = STATUS_CLIENT;
        return pack;
    }

    /**
     * Same header as the one-argument form, plus the single argument at index 3.
     */
    private static byte[] initPack(byte cmd, byte arg) {
        byte[] pack = new byte[20];
        pack[0] = cmd;
        pack[1] = 0x00;
        pack[2] = STATUS_CLIENT;
        pack[3] = arg;
        return pack;
    }


}
