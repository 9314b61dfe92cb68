/*
 * Drives each public job of MegaBleClient against the FakeRing and FakeApiServer that RingTestBase
 * creates fresh for every test, then checks the callbacks its Recorder captured. Most tests follow
 * one pattern: call the client, then await callbacks or operation statuses by name. await drops
 * every earlier event that does not match, so a test's awaits must follow the order in which the
 * library emits callbacks; awaiting a later one first discards the earlier one. seen() keeps every
 * name regardless, so it serves for counts and presence checks.
 */
package io.mega.megablelib;

import android.bluetooth.BluetoothAdapter;

import io.mega.megablelib.enums.MegaBleBattery;
import io.mega.megablelib.model.MegaBleDevice;
import io.mega.megablelib.model.bean.MegaAdvOnly;
import io.mega.megablelib.model.bean.MegaAdvertisingParsedEntity;
import io.mega.megablelib.model.bean.MegaBleHeartBeat;
import io.mega.megablelib.model.bean.MegaV2LiveSpoLive;
import io.mega.megablelib.model.bean.MegaV2LiveSpoMonitor;
import io.mega.megablelib.model.bean.MegaV2LiveSport;
import io.mega.megablelib.model.bean.MegaV2Mode;
import io.mega.megablelib.model.bean.MegaV2PeriodSetting;
import io.mega.megableparse.MegaDailyBean;
import io.mega.megableparse.MegaDailyParsedResult;
import io.mega.megableparse.MegaPrBean;
import io.mega.megableparse.MegaSpoPrBean;
import io.mega.stubs.FakeApiServer;
import io.mega.stubs.FakeRing;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One test for each job of the library's public surface, through MegaBleBuilder and MegaBleClient.
 */
public class JobsTest extends RingTestBase {

    @Test
    public void job01_buildNeedsIdKeyContextAndCallback() {
        // An empty anonymous subclass is accepted as a callback; the fourth case below shows that
        // leaving the callback out is what build rejects.
        MegaBleCallback callback = new MegaBleCallback() { };
        assertNotNull(new MegaBleBuilder().withSecretId("id").withSecretKey("key")
                .withContext(RuntimeEnvironment.getApplication()).withCallback(callback).build());
        // MegaAuth keeps id and key in static fields, so each builder is made just before it builds.
        Runnable[] missing = {
                () -> new MegaBleBuilder().withSecretId(null).withSecretKey("key").withContext(RuntimeEnvironment.getApplication()).withCallback(callback).build(),
                () -> new MegaBleBuilder().withSecretId("id").withSecretKey(null).withContext(RuntimeEnvironment.getApplication()).withCallback(callback).build(),
                () -> new MegaBleBuilder().withSecretId("id").withSecretKey("key").withCallback(callback).build(),
                () -> new MegaBleBuilder().withSecretId("id").withSecretKey("key").withContext(RuntimeEnvironment.getApplication()).build(),
        };
        // Each lambda leaves out exactly one of id, key, context and callback, and every one must
        // throw a RuntimeException with the message "param null".
        for (Runnable build : missing) {
            try {
                build.run();
                // fail throws AssertionError, which is an Error rather than a RuntimeException, so
                // the catch below does not swallow a build that wrongly succeeds.
                fail("built without a param");
            } catch (RuntimeException e) {
                assertEquals("param null", e.getMessage());
            }
        }
    }

    @Test
    public void job02_connectReportsTheDeviceAfterDiscoveryThenStart() throws Exception {
        // Passing the lower-case address together with a scan record checks that the reported
        // device's MAC comes back in the upper-case form of MAC.
        client.connect(MAC.toLowerCase(), "MegaRing", ring.scanRecord(MAC));
        Object[] connected = await("onConnectionStateChange");
        assertTrue((boolean) connected[1]);
        MegaBleDevice device = (MegaBleDevice) connected[2];
        assertEquals(MAC, device.getMac());
        assertEquals("MegaRing", device.getName());
        // The advertised MACs are checked only after onStart, and AdvMac2 must be the DFU address
        // that FakeRing advertises.
        await("onStart");
        assertEquals(MAC, device.AdvMac1);
        assertEquals(ring.getDfuMac(), device.AdvMac2);
        new MegaBleDevice().setAdvertise(ring.scanRecord("C0:11:22:33:44:55"));
        assertEquals(MAC, device.AdvMac1); // each device keeps its own advertised MACs
    }

    @Test
    public void job03_bindWithoutTokenRunsTheSetupAndStartsTheLoops() throws Exception {
        // The assertions below read these version bytes as follows: 0x23 gives hardware 2.3, 0x34
        // with 0x0102 (258) gives firmware 3.4.258, and 0x11 gives bootloader 1.1.
        byte[] info = FakeRing.deviceInfo(0x23, 0x34, 0x0102, 0x11, new byte[]{20, 5, 0, 1, 2, 26}, 0x05, 1);
        ring.setDeviceInfo(info);
        ring.setRssi(-61);
        connect();
        client.startWithoutToken(USER_ID, MAC);
        // The token must be six comma-separated numbers of one to three digits each, for example
        // 12,0,255,3,77,9.
        assertTrue(((String) await("onTokenReceived")[1]).matches("(\\d{1,3},){5}\\d{1,3}"));
        // onReadSn hands back exactly the device-info bytes the ring was given.
        assertBytes(info, (byte[]) await("onReadSn")[1]);
        MegaBleDevice device = (MegaBleDevice) await("onDeviceInfoReceived")[1];
        assertEquals("2.3", device.getHwVer());
        assertEquals("3.4.258", device.getFwVer());
        assertEquals("1.1", device.getBlVer());
        assertEquals("P11C32005000258", device.getSn());
        assertTrue(device.isRunning());
        await("onSetUserInfo");
        assertEquals(-61, await("onRssiReceived")[1]);
        // With no setBattery call, the ring reports a battery level of 80, the same value
        // getV2Batt gives in job08.
        MegaBleHeartBeat heartBeat = (MegaBleHeartBeat) await("onHeartBeatReceived")[1];
        assertEquals(80, heartBeat.getBattPercent());
        assertEquals(FakeRing.MODE_DAILY, heartBeat.getMode());
    }

    @Test
    public void job04_bindWithTokenKeepsItAndRebindsWhenTheRingHoldsAnother() throws Exception {
        // bind leaves one onTokenReceived in seen. After reconnecting with that same token the
        // count must still be one, so a matching token issues no new token.
        String token = bind();
        reconnect();
        client.startWithToken(USER_ID, token);
        await("onDeviceInfoReceived");
        await("onSetUserInfo");
        assertEquals(1, Collections.frequency(seen(), "onTokenReceived"));

        reconnect();
        // A token the ring does not hold makes the library ask through
        // onEnsureBindWhenTokenNotMatch; ensureBind(true) then rebinds and issues a token
        // different from the first.
        client.startWithToken(USER_ID, "9,9,9,9,9,9");
        await("onEnsureBindWhenTokenNotMatch");
        client.ensureBind(true);
        assertNotEquals(token, await("onTokenReceived")[1]);
        await("onSetUserInfo");
    }

    @Test
    public void job05_setUserInfoEndsTheSetupInIdle() throws Exception {
        bind();
        // bind stops at onSetUserInfo, before any onIdle; only the explicit setUserInfo call below
        // ends the setup with onIdle.
        assertFalse(seen().contains("onIdle"));
        client.setUserInfo((byte) 30, (byte) 1, (byte) 170, (byte) 65, (byte) 70);
        await("onIdle");
    }

    @Test
    public void job06_liveDataFollowsTheRingsMode() throws Exception {
        // Every live sample carries SpO2 93 and pulse 71, whatever the mode.
        ring.setLive(93, 71);
        connect();
        client.enableV2ModeSpoMonitor(true);
        client.toggleLive(true);
        // Live control must answer status 0. While live stays on, each later enableV2Mode call
        // changes which live callback delivers the samples.
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_LIVECTRL));
        MegaV2LiveSpoMonitor monitor = (MegaV2LiveSpoMonitor) await("onV2LiveSpoMonitor")[1];
        assertEquals(93, monitor.getSpo());
        assertEquals(71, monitor.getPr());
        client.enableV2ModeSport(true);
        assertEquals(71, ((MegaV2LiveSport) await("onV2LiveSport")[1]).getPr());
        client.enableV2ModeLiveSpo(true);
        MegaV2LiveSpoLive live = (MegaV2LiveSpoLive) await("onV2LiveSpoLive")[1];
        assertEquals(93, live.getSpo());
        assertEquals(71, live.getPr());
        client.toggleLive(false);
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_LIVECTRL));
        // Once live is off, no onV2LiveSpoLive may arrive within 1.5 s; assertNone also consumes
        // every other event in that window.
        assertNone("onV2LiveSpoLive", 1500);
    }

    @Test
    public void job07_v2ModesAnswerAndGetModeReportsTheCurrentOne() throws Exception {
        connect();
        client.enableV2ModeSport(true);
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_V2_MODE_SPORT));
        // Waiting 1.1 s lets the reported sport-mode duration reach at least 1. Pulse mode is read
        // right after the switch, with no wait, so its duration is expected to be 0.
        Thread.sleep(1100);
        client.getV2Mode();
        MegaV2Mode mode = (MegaV2Mode) await("onV2ModeReceived")[1];
        assertEquals(MegaBleConst.MODE_SPORT, mode.getMode());
        assertTrue(mode.getDuration() >= 1);
        client.enableV2ModeDaily(true);
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_V2_MODE_DAILY));
        client.enableV2ModeLiveSpo(true);
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_V2_MODE_LIVE_SPO));
        client.enableV2ModeSpoMonitor(true);
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_V2_MODE_SPO_MONITOR));
        client.enableV2ModePulse(true);
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_V2_MODE_PULSE));
        client.getV2Mode();
        mode = (MegaV2Mode) await("onV2ModeReceived")[1];
        assertEquals(MegaBleConst.MODE_PULSE, mode.getMode());
        assertEquals(0, mode.getDuration());
    }

    @Test
    public void job08_batteryFromGetV2BattAndFromTheRingsNotice() throws Exception {
        connect();
        // getV2Batt answers with level 80 and a second value of 0. setBattery(42, 1) then makes
        // the ring push a notice without any request, and both values come through unchanged.
        client.getV2Batt();
        assertArrayEquals(new Object[]{"onBatteryChanged", 80, 0}, await("onBatteryChanged"));
        ring.setBattery(42, 1);
        assertArrayEquals(new Object[]{"onBatteryChanged", 42, 1}, await("onBatteryChanged"));
    }

    @Test
    public void job09_periodMonitorIsKeptAndReadBack() throws Exception {
        connect();
        // The worked numbers: 3725 seconds comes back split as 1 h, 2 min and 5 s (3600 + 120 +
        // 5), 1800 comes back as maxTime, and true and false come back as enable 1 and loop 0.
        client.enableV2PeriodMonitor(true, false, 1800, 3725);
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_V2_PERIOD_MONITOR));
        client.getV2PeriodSetting();
        MegaV2PeriodSetting setting = (MegaV2PeriodSetting) await("onV2PeriodSettingReceived")[1];
        assertEquals(1, setting.getEnable());
        assertEquals(0, setting.getLoop());
        assertEquals(1, setting.getHoursLeft());
        assertEquals(2, setting.getMinutesLeft());
        assertEquals(5, setting.getSecondsLeft());
        assertEquals(1800, setting.getMaxTime());
    }

    @Test
    public void job10_findMe() throws Exception {
        connect();
        client.findMe();
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_FINDME));
    }

    @Test
    public void job11_syncMonitorDataHandsOverUploadsAndSavesTheRecord() throws Exception {
        client.setDebugEnable(true);
        bind();
        int[][] samples = new int[2500][];
        // These are 2500 samples, with SpO2 cycling from 94 to 98, pulse cycling from 60 to 68,
        // and a third value of 3 throughout.
        for (int i = 0; i < samples.length; i++) samples[i] = new int[]{94 + i % 5, 60 + i % 9, 3};
        byte[] body = FakeRing.spoBody(1765000000L, samples);
        // The arguments 1, MODE_MONITOR and 321 come back in onSyncMonitorDataComplete as
        // stopType, dataType and steps, next to USER_ID; copyOfRange(2, 6) picks exactly those
        // four.
        ring.addMonitorRecord(7, 1, FakeRing.MODE_MONITOR, 321, body);
        client.syncData();
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_SYNCDATA));
        Object[] done = await("onSyncMonitorDataComplete");
        byte[] record = (byte[]) done[1];
        assertArrayEquals(new Object[]{1, FakeRing.MODE_MONITOR, USER_ID, 321}, Arrays.copyOfRange(done, 2, 6));
        // The record is the body behind a header made of four bytes, a length byte at index 4, and
        // that many further bytes. Its length minus the body's length is therefore 5 plus that
        // byte.
        assertEquals(record.length - body.length, 5 + (record[4] & 0xFF));
        assertBytes(body, Arrays.copyOfRange(record, record.length - body.length, record.length));
        assertTrue(seen().contains("onSyncingDataProgress"));
        // MegaParse reads the body's start time back from the whole record, header included.
        assertEquals(1765000000L, MegaParse.parseMegaSpoPr(record, record.length).startAt);
        await("onSyncNoDataOfMonitor");

        List<FakeApiServer.Upload> uploads = server.uploads();
        // Uploads reach the fake server asynchronously, so the list is re-read every 20 ms until
        // one upload appears or WAIT_MS passes. Exactly one upload must come, with the same bytes,
        // stop type and data type.
        for (long end = System.currentTimeMillis() + WAIT_MS; uploads.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            uploads = server.uploads();
        }
        assertEquals(1, uploads.size());
        assertBytes(record, uploads.get(0).data);
        assertEquals(1, uploads.get(0).dataStopType);
        assertEquals(FakeRing.MODE_MONITOR, uploads.get(0).dataType);
        // The record is also saved as a file whose name starts with monitor_ in UtilsFile's
        // folder. Exactly one such file must exist, holding the same bytes.
        File[] saved = UtilsFile.getFolder().listFiles((dir, name) -> name.startsWith("monitor_"));
        assertEquals(1, saved.length);
        assertBytes(record, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void job12_syncDailyDataPutsTheSyncTimeInFront() throws Exception {
        bind();
        byte[] body = FakeRing.dailyBody(1764990000L, 1, 900, new int[][]{{120, 65, 3, 1}, {0, 255, 0, 2}});
        ring.addDailyRecord(body);
        // The sync time is in whole seconds. The time taken before the call bounds the record's
        // first four bytes from below, and the time after the await bounds them from above.
        long before = System.currentTimeMillis() / 1000;
        client.syncDailyData();
        byte[] record = (byte[]) await("onSyncDailyDataComplete")[1];
        long synced = UtilsData.byte4ToInt(record);
        assertTrue(synced >= before && synced <= System.currentTimeMillis() / 1000);
        assertBytes(body, Arrays.copyOfRange(record, record.length - body.length, record.length));
        await("onSyncNoDataOfDaily");
    }

    @Test
    public void job13_parseDailyEntryGivesEachEntry() {
        // dailyBody takes a boot time, a version, a unit and entries of steps, heart rate,
        // intensity and AFE mode, as the assertions below read them back.
        byte[] body = FakeRing.dailyBody(1764990000L, 2, 600, new int[][]{{300, 72, 5, 1}, {4660, 80, 9, 2}, {0, 255, 0, 2}});
        // A record built by hand: the four-byte sync time, then four bytes and a zero length byte,
        // then the body.
        byte[] record = UtilsData.concat(UtilsData.intToByte4(1765000123), new byte[]{1, 3, 1, 0, 0}, body);
        MegaDailyParsedResult result = client.parseDailyEntry(record);
        assertEquals(1765000123, result.timeSyncCompleted);
        assertEquals(1764990000, result.timeDeviceBooted);
        assertEquals(2, result.dailyVer);
        assertEquals(600, result.dailyUnit);
        assertEquals(3, result.dailyValidSize);
        assertEquals(3, result.dailyBeans.size());
        MegaDailyBean second = result.dailyBeans.get(1);
        // The second entry's time is the boot time plus one unit: 1764990000 + 600 = 1764990600.
        // dailyValidSize counts all three entries, including the trailing {0, 255, 0, 2} one.
        assertEquals(1764990600, second.time);
        assertEquals(4660, second.stepsDiff);
        assertEquals(80, second.hr);
        assertEquals(9, second.intensityDiff);
        assertEquals(2, second.afeMode);
    }

    @Test
    public void job14_parseSpoPrAndSportAreRefusedByTheLicenceCheck() throws Exception {
        byte[] record = UtilsData.concat(new byte[]{1, 1, 1, 0, 0}, FakeRing.spoBody(1765000000L, new int[][]{{97, 60, 3}}));
        // The callbacks may come on another thread, so the answers are gathered in a blocking
        // queue. poll returns null if nothing arrives within WAIT_MS, and that null then fails the
        // assertEquals.
        LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        client.parseSpoPr(record, new MegaAuth.Callback<MegaSpoPrBean>() {
            @Override public void onSuccess(MegaSpoPrBean info) { answers.add("parsed"); }
            @Override public void onFail(String log) { answers.add(log); }
        });
        client.parseSport(record, new MegaAuth.Callback<MegaPrBean>() {
            @Override public void onSuccess(MegaPrBean info) { answers.add("parsed"); }
            @Override public void onFail(String log) { answers.add(log); }
        });
        assertEquals("Auth Failed.", answers.poll(WAIT_MS, TimeUnit.MILLISECONDS));
        assertEquals("Auth Failed.", answers.poll(WAIT_MS, TimeUnit.MILLISECONDS));
        // Both calls are refused with "Auth Failed.", and the server sees one auth request per
        // call.
        assertEquals(2, server.authRequests());
    }

    @Test
    public void job15_rawDataIsCountedParsedAndFiled() throws Exception {
        // Two frames of two values each; 0x010203 and 0x0A0B0C must come back as the first parsed
        // row.
        ring.setRawValues(new int[][]{{0x010203, 0x0A0B0C}, {70000, 80000}});
        connect();
        client.enableRawdataSpo(new MegaRawdataConfig(true));
        String path = (String) await("onRawdataPath")[1];
        assertArrayEquals(new int[]{0x010203, 0x0A0B0C}, ((int[][]) await("onRawdataParsed")[1])[0]);
        Object[] count;
        do {
            count = await("onRawdataCount");
        } while ((int) count[1] < 3);
        assertEquals(8 * (int) count[1], count[2]);
        client.enableRawdataPulse(new MegaRawdataConfig(true));
        client.disableRawdata();
        // The sleep lets callbacks queued before disableRawdata arrive, and clear drops them, so
        // the 500 ms window sees only what comes after. seen() is not cleared.
        Thread.sleep(300);
        events.clear();
        assertNone("onRawdataCount", 500);
        long saved = new File(path).length();
        // The file holds at least the three counted frames of 8 bytes each (3 × 8 = 24), and its
        // length is a whole number of frames.
        assertTrue(saved >= 24 && saved % 8 == 0);

        // With a config built from false, counting restarts at 1 and no second onRawdataPath
        // arrives, so seen() still holds only the first one.
        client.enableRawdataPulse(new MegaRawdataConfig(false));
        assertEquals(1, await("onRawdataCount")[1]);
        assertEquals(1, Collections.frequency(seen(), "onRawdataPath"));
    }

    @Test
    public void job16_startDfuReconnectsToTheRingInDfuMode() throws Exception {
        connect();
        // startDfu first reports the normal link as down, then reports a DFU link to the ring's
        // DFU address, then calls onReadyToDfu.
        client.startDfu(MAC);
        assertEquals(false, await("onConnectionStateChange")[1]);
        Object[] dfu = await("onDfuBleConnectionChange");
        assertEquals(true, dfu[1]);
        assertEquals(ring.getDfuMac(), ((MegaBleDevice) dfu[2]).getMac());
        await("onReadyToDfu");
        Thread.sleep(2100); // past the DFU link's reconnect window, so the test ends on a clean teardown
    }

    @Test
    public void job16_startDfuWithoutADfuServiceKeepsTheQueueAndFallsBackToTheDerivedAddress() throws Exception {
        // With no DFU service, the getV2Mode call issued right after startDfu must still be
        // answered, and the DFU link must still use ring.getDfuMac().
        ring.withoutDfuService();
        connect();
        client.startDfu(MAC);
        client.getV2Mode();
        await("onV2ModeReceived");
        Object[] dfu = await("onDfuBleConnectionChange");
        assertEquals(ring.getDfuMac(), ((MegaBleDevice) dfu[2]).getMac());
        await("onReadyToDfu");
        Thread.sleep(2100);
    }

    @Test
    public void job17_disconnectReportsAndReleasesTheLink() throws Exception {
        bind();
        client.disConnect();
        // A disconnect report carries false and a null device.
        assertArrayEquals(new Object[]{"onConnectionStateChange", false, null}, await("onConnectionStateChange"));
        awaitReleased();
        // Once the link is released, a priority request is refused.
        assertFalse(client.updateBleConnectionPriority(MegaBleConst.CONNECTION_PRIORITY_BALANCED));
    }

    @Test
    public void job18_debugLogGoesToTheLogFile() throws Exception {
        client.setDebugEnable(true);
        connect();
        File log = new File(UtilsFile.getFolder(), "megaBleLog.txt");
        // The test does not assume the log lines are already in the file when onStart arrives. It
        // re-reads the file every 20 ms until it holds the services-discovered line or WAIT_MS
        // passes, and then the connected line must be there too. If the file never appears,
        // readAllBytes throws and the test fails.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!(log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("onServicesDiscovered GATT_SUCCESS")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("[INFO] Connected to GATT server."));
    }

    @Test
    public void job19_connectionPriorityOnlyWhileConnected() throws Exception {
        // Before connect there is no link and the request returns false; once connected, it
        // returns true.
        assertFalse(client.updateBleConnectionPriority(MegaBleConst.CONNECTION_PRIORITY_HIGH));
        connect();
        assertTrue(client.updateBleConnectionPriority(MegaBleConst.CONNECTION_PRIORITY_LOW_POWER));
    }

    @Test
    public void job20_advertisingRecordsParse() {
        byte[] record = ring.scanRecord(MAC);
        // parseScanRecord works on a scan record alone, with no connection. The same record also
        // gives the name, MAC and protocol through MegaAdvParse, and both advertised MACs through
        // UtilsBle.
        MegaAdvertisingParsedEntity entity = MegaBleClient.parseScanRecord(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), record);
        assertEquals(MAC, entity.getMac());
        assertEquals("P11C32005000258", entity.getSn());
        assertEquals(80, entity.getBattery());
        assertEquals(2, entity.getRingSize());
        assertFalse(entity.isMonitoring());
        assertEquals(FakeRing.MODE_DAILY, entity.getMode());
        MegaAdvOnly adv = MegaAdvParse.parse(record);
        assertEquals("MegaRing", adv.getName());
        assertEquals(MAC, adv.getMac());
        assertEquals(1, adv.getProtocol());
        assertArrayEquals(new String[]{MAC, ring.getDfuMac()}, UtilsBle.getAdvMac(record));
        // Battery description code 2 maps to "full", and an unknown code such as 9 gives null.
        assertEquals("full", MegaBleBattery.getDescription(2));
        assertNull(MegaBleBattery.getDescription(9));
        assertEquals(10120, MegaBleClient.megaParseVesrion());
    }
}
