/*
 * Robolectric test that drives the library the way an app would, from scan through connect,
 * handshake, live readings, battery, period settings, data sync, parsing, raw data, disconnect,
 * reconnect and firmware update preparation. Every library callback goes through show, which
 * prints it and queues its name in events. The test then calls await for the next expected name.
 * Because await throws away every event before its match, the awaits must follow the order in
 * which the callbacks actually fire. The callback keeps the synced byte records in monitorRecord
 * and dailyRecord, and the later parse calls read them from there.
 */
package io.mega.example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import io.mega.megablelib.MegaAuth;
import io.mega.megablelib.MegaBleBuilder;
import io.mega.megablelib.MegaBleCallback;
import io.mega.megablelib.MegaBleClient;
import io.mega.megablelib.MegaBleConst;
import io.mega.megablelib.MegaRawdataConfig;
import io.mega.megablelib.enums.MegaBleBattery;
import io.mega.megablelib.model.MegaBleDevice;
import io.mega.megablelib.model.bean.MegaBleHeartBeat;
import io.mega.megablelib.model.bean.MegaV2LiveSpoLive;
import io.mega.megablelib.model.bean.MegaV2Mode;
import io.mega.megablelib.model.bean.MegaV2PeriodSetting;
import io.mega.megableparse.MegaDailyParsedResult;
import io.mega.megableparse.MegaSpoPrBean;
import io.mega.stubs.FakeApiServer;
import io.mega.stubs.FakeRing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the library, against the ring and API server stand-ins in stubs/:
 * mvn -B test -Dtest=RingExample
 */
@RunWith(RobolectricTestRunner.class)
public class RingExample {
    /**
     * Sent with startWithoutToken as the user's id.
     */
    private static final String USER_ID = "5f1a2b3c4d5e6f7081920a1b";
    /**
     * Callbacks add to this queue and await takes from it. A blocking queue lets await wait with a
     * timeout while the library adds events from its own thread.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Prints each callback and notes its name. */
    private final MegaBleCallback callback = new MegaBleCallback() {
        // deepToString prints the contents of byte arrays and nested int arrays rather than their
        // identity.
        private void show(String event, Object... values) {
            System.out.println("[callback] " + event + " " + Arrays.deepToString(values));
            events.add(event);
        }

        // device can be null here, so the MAC is read only when a device is present.
        @Override public void onConnectionStateChange(boolean connected, MegaBleDevice device) { show("onConnectionStateChange", connected, device == null ? null : device.getMac()); }
        @Override public void onStart() { show("onStart"); }
        @Override public void onTokenReceived(String token) { show("onTokenReceived", token); }
        @Override public void onReadSn(byte[] valueRaw) { show("onReadSn", valueRaw); }
        @Override public void onDeviceInfoReceived(MegaBleDevice device) { show("onDeviceInfoReceived", device.getHwVer(), device.getFwVer(), device.getBlVer(), device.getSn(), device.isRunning()); }
        @Override public void onSetUserInfo() { show("onSetUserInfo"); }
        @Override public void onIdle() { show("onIdle"); }
        @Override public void onHeartBeatReceived(MegaBleHeartBeat heartbeat) { show("onHeartBeatReceived", heartbeat); }
        @Override public void onRssiReceived(int rssi) { show("onRssiReceived", rssi); }
        // cmd is printed in hex.
        @Override public void onOperationStatus(int cmd, int status) { show("onOperationStatus", Integer.toHexString(cmd), status); }
        @Override public void onV2LiveSpoLive(MegaV2LiveSpoLive spo) { show("onV2LiveSpoLive", spo); }
        @Override public void onV2ModeReceived(MegaV2Mode mode) { show("onV2ModeReceived", mode); }
        @Override public void onBatteryChanged(int battery, int dfu) { show("onBatteryChanged", battery, MegaBleBattery.getDescription(dfu)); }
        @Override public void onV2PeriodSettingReceived(MegaV2PeriodSetting record) { show("onV2PeriodSettingReceived", record); }
        // Only the final 100 is queued, so progress steps neither flood the log nor pile up in
        // events.
        @Override public void onSyncingDataProgress(int progress) { if (progress == 100) show("onSyncingDataProgress", progress); }
        @Override public void onSyncMonitorDataComplete(byte[] data, int stopType, int dataType, String uid, int steps) {
            // Each completion overwrites this field, so after syncData it holds the last monitor
            // record that completed, and parseSpoPr later reads that one.
            monitorRecord = data;
            show("onSyncMonitorDataComplete", data.length + " bytes", stopType, dataType, uid, steps);
        }
        @Override public void onSyncNoDataOfMonitor() { show("onSyncNoDataOfMonitor"); }
        // Kept for parseDailyEntry after the daily sync ends.
        @Override public void onSyncDailyDataComplete(byte[] data) { dailyRecord = data; show("onSyncDailyDataComplete", data.length + " bytes"); }
        @Override public void onSyncNoDataOfDaily() { show("onSyncNoDataOfDaily"); }
        @Override public void onRawdataPath(String path) { show("onRawdataPath", path); }
        // Only the callback with total 5 is shown, so await("onRawdataCount") waits for that
        // point.
        @Override public void onRawdataCount(int total, int count, int hr, int spo) { if (total == 5) show("onRawdataCount", total, count); }
        // rawShown counts every call, but only the first is shown. The (Object) cast passes the
        // int[][] as one vararg instead of spreading its rows into separate values.
        @Override public void onRawdataParsed(int[][] values) { if (rawShown++ == 0) show("onRawdataParsed", (Object) values); }
        @Override public void onDfuBleConnectionChange(boolean connected, MegaBleDevice device) { show("onDfuBleConnectionChange", connected, device == null ? null : device.getMac()); }
        @Override public void onReadyToDfu() { show("onReadyToDfu"); }
    };
    private byte[] monitorRecord, dailyRecord;
    private int rawShown;

    @Test
    public void run() throws Exception {
        FakeApiServer server = new FakeApiServer();
        FakeRing ring = new FakeRing("C0:11:22:33:44:5A", "MegaRing");
        // A night of SpO2 (an hour awake, then sleep with two dips below 90), a sport session, a day.
        int[][] night = new int[3 * 3600][];
        for (int s = 0; s < night.length; s++) {
            // Within each 5400-second window, seconds 5001 to 5039 are a dip, so the dips fall at
            // s 5001–5039 and 10401–10439, 39 seconds each.
            boolean dip = s % 5400 > 5000 && s % 5400 < 5040;
            // Outside dips SpO2 cycles 95–98 and pulse cycles 58–64. Stage is 1 for the first 3600
            // s, then 2 + s/1800 % 3 changes every half hour: s=3600 gives 4, 5400 gives 2, 7200
            // gives 3, 9000 gives 4.
            night[s] = new int[]{dip ? 87 : 95 + s % 4, 58 + s % 7, s < 3600 ? 1 : 2 + s / 1800 % 3};
        }
        ring.addMonitorRecord(1, 0, FakeRing.MODE_MONITOR, 420, FakeRing.spoBody(1765000000L, night));
        int[] sport = new int[600];
        // Pulse climbs one beat every 10 s, from 90 at s=0 to 149 at s=599.
        for (int s = 0; s < sport.length; s++) sport[s] = 90 + s / 10;
        ring.addMonitorRecord(2, 0, FakeRing.MODE_SPORT, 1800, FakeRing.sportBody(1765040000L, sport));
        int[][] day = new int[48][];
        // Each entry is steps, heart rate, intensity and mode. For example i=14 gives 518 % 500 =
        // 18 steps, rate 74 and intensity 5.
        for (int i = 0; i < day.length; i++) day[i] = new int[]{i * 37 % 500, 60 + i % 20, i % 9, 1};
        ring.addDailyRecord(FakeRing.dailyBody(1764990000L, 1, 1800, day));
        ring.setLive(96, 61);
        ring.setRawValues(new int[][]{{120000, 240000}, {121000, 239000}});

        Application app = RuntimeEnvironment.getApplication();
        MegaBleClient client = new MegaBleBuilder().withSecretId("demo-id").withSecretKey("demo-key")
                .withServerUrl(server.url()).withContext(app).withCallback(callback).build();
        // The megaBle folder listed at the end only has the log and record files because debug is
        // on.
        client.setDebugEnable(true);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LinkedBlockingQueue<byte[]> scans = new LinkedBlockingQueue<>();
        BluetoothAdapter.LeScanCallback scan = (BluetoothDevice device, int rssi, byte[] record) -> {
            System.out.println("[scan] " + MegaBleClient.parseScanRecord(device, record));
            scans.add(record);
        };
        // Scanning starts before the ring advertises, so its advertisement is not missed.
        adapter.startLeScan(scan);
        ring.advertise();
        // Waits up to 5 s. If nothing was seen, adv is null when it is passed to connect.
        byte[] adv = scans.poll(5, TimeUnit.SECONDS);
        adapter.stopLeScan(scan);

        client.connect(ring.getMac(), "MegaRing", adv);
        // Each await below consumes events up to and including the named one.
        await("onStart");
        client.startWithoutToken(USER_ID, ring.getMac());
        await("onSetUserInfo");
        client.setUserInfo((byte) 35, (byte) 1, (byte) 172, (byte) 68, (byte) 75);
        await("onIdle");
        // Live SpO2 mode is enabled before live output is switched on. The first live sample is
        // awaited, and then live output is turned off.
        client.enableV2ModeLiveSpo(true);
        client.toggleLive(true);
        await("onV2LiveSpoLive");
        client.toggleLive(false);
        client.getV2Mode();
        await("onV2ModeReceived");
        client.getV2Batt();
        // The first battery callback answers getV2Batt. After ring.setBattery the ring pushes a
        // change on its own, and the second await catches that.
        await("onBatteryChanged");
        ring.setBattery(64, 1);
        await("onBatteryChanged");
        client.enableV2PeriodMonitor(true, true, 3600, 5400);
        client.getV2PeriodSetting();
        await("onV2PeriodSettingReceived");
        client.findMe();
        await("onHeartBeatReceived");

        client.syncData();
        // The ring holds two monitor records, so two completions come, followed by the no-data
        // callback that ends the sync.
        await("onSyncMonitorDataComplete");
        await("onSyncMonitorDataComplete");
        await("onSyncNoDataOfMonitor");
        System.out.println("[server] uploads: " + server.uploads().size());
        client.syncDailyData();
        // This waits for the no-data callback, which skips over onSyncDailyDataComplete, the
        // callback that has already filled dailyRecord.
        await("onSyncNoDataOfDaily");
        MegaDailyParsedResult daily = client.parseDailyEntry(dailyRecord);
        // get(size - 1) needs at least one parsed entry.
        System.out.println("[parseDailyEntry] booted " + daily.timeDeviceBooted + ", unit " + daily.dailyUnit
                + " s, " + daily.dailyBeans.size() + " entries, last " + daily.dailyBeans.get(daily.dailyBeans.size() - 1));
        // Parsing is asynchronous. Both outcomes queue "parsed", so a failure is printed instead
        // of making await time out.
        client.parseSpoPr(monitorRecord, new MegaAuth.Callback<MegaSpoPrBean>() {
            @Override public void onSuccess(MegaSpoPrBean info) { System.out.println("[parseSpoPr] " + info); events.add("parsed"); }
            @Override public void onFail(String log) { System.out.println("[parseSpoPr] onFail " + log); events.add("parsed"); }
        });
        await("parsed");

        // With file output on, raw packets are also written to a file whose path reaches
        // onRawdataPath.
        client.enableRawdataSpo(new MegaRawdataConfig(true));
        await("onRawdataParsed");
        await("onRawdataCount");
        client.disableRawdata();
        System.out.println("[priority] " + client.updateBleConnectionPriority(MegaBleConst.CONNECTION_PRIORITY_BALANCED));

        client.disConnect();
        await("onConnectionStateChange");
        // The library releases the link just after telling the app; connect again once it has.
        while (client.updateBleConnectionPriority(MegaBleConst.CONNECTION_PRIORITY_BALANCED)) Thread.sleep(10);
        client.connect(ring.getMac(), "MegaRing", adv);
        await("onStart");
        client.startDfu(ring.getMac());
        await("onReadyToDfu");
        // With debug on, the SDK saved its log and each synced record to its folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "megaBle");
        String[] files = folder.list();
        // Sorted so the printed file list has a fixed order.
        Arrays.sort(files);
        System.out.println("[files] " + Arrays.toString(files) + ", log lines: "
                + Files.readAllLines(new File(folder, "megaBleLog.txt").toPath()).size());
        System.out.println("[done] SDK parse version " + MegaBleClient.megaParseVesrion());
        ring.shutdown();
        server.stop();
    }

    /** Waits, at most 20 s, for the next callback of that name. */
    private void await(String name) throws InterruptedException {
        // The deadline is fixed once, so the 20 s covers every skipped event together, not each
        // poll separately.
        long end = System.currentTimeMillis() + 20000;
        // poll gets the time that remains. It returns null once that runs out, which ends the loop
        // and leads to the AssertionError.
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.equals(name)) return;
        }
        throw new AssertionError("no " + name);
    }
}
