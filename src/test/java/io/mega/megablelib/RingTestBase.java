/*
 * Base class for the Robolectric tests. Before each test it creates a new FakeApiServer, a
 * FakeRing answering at MAC, and a client built against the server's URL with a Recorder as
 * callback; after each test it tears all three down. The Recorder appends every callback's name to
 * seen and its arguments to the events queue. The await helpers consume that queue in arrival
 * order, each within a WAIT_MS bound. connect, reconnect and bind are built on await, so the
 * events they wait for are gone from the queue when they return.
 */
package io.mega.megablelib;

import io.mega.megablelib.model.MegaBleDevice;
import io.mega.megablelib.model.bean.MegaBleHeartBeat;
import io.mega.megablelib.model.bean.MegaV2LiveSpoLive;
import io.mega.megablelib.model.bean.MegaV2LiveSpoMonitor;
import io.mega.megablelib.model.bean.MegaV2LiveSport;
import io.mega.megablelib.model.bean.MegaV2Mode;
import io.mega.megablelib.model.bean.MegaV2PeriodSetting;
import io.mega.stubs.FakeApiServer;
import io.mega.stubs.FakeRing;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Joins the library to the ring and API server stand-ins as the example does, and records every
 * callback so that a test can wait for one, with a bound.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RingTestBase {
    static final String USER_ID = "0a1b2c3d4e5f60718293a4b5";
    static final String MAC = "D4:11:22:33:44:5A";
    /**
     * Each await and each awaitReleased waits at most this many milliseconds; awaitStatus may
     * chain several awaits and so take longer.
     */
    static final long WAIT_MS = 15000;

    FakeRing ring;
    FakeApiServer server;
    MegaBleClient client;
    /**
     * Callbacks may come on threads other than the test's own, so events is a blocking queue;
     * await and assertNone take from it.
     */
    final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Holds names only and keeps them even after events are consumed or cleared; it is guarded by
     * its own lock.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUpRing() throws Exception {
        server = new FakeApiServer();
        ring = new FakeRing(MAC, "MegaRing");
        // server.url() makes the client send its requests to the fake server.
        client = new MegaBleBuilder().withSecretId("test-id").withSecretKey("test-key")
                .withServerUrl(server.url()).withContext(RuntimeEnvironment.getApplication())
                .withCallback(new Recorder()).build();
    }

    @After
    public void tearDownRing() {
        // job11 and job18 turn debug logging on; it is reset here, together with the link, the
        // ring and the server.
        client.disConnect();
        client.setDebugEnable(false);
        ring.shutdown();
        server.stop();
    }

    /** The arguments of the next callback of that name; the ones before it are passed over. */
    Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // poll waits for the time still left. A non-matching event is dropped from the queue,
        // though its name stays in seen, and a null from poll means the time ran out.
        for (Object[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e[0].equals(name)) return e;
        }
        // fail throws, so the null return below is never reached.
        fail("no " + name + " within " + WAIT_MS + " ms; seen " + seen());
        return null;
    }

    /** The next onOperationStatus for cmd, and its status. */
    int awaitStatus(int cmd) throws InterruptedException {
        while (true) {
            Object[] e = await("onOperationStatus");
            // Statuses of other commands are dropped, and each await restarts its own WAIT_MS
            // bound.
            if ((int) e[1] == cmd) return (int) e[2];
        }
    }

    /** Fails if a callback of that name comes within ms. */
    void assertNone(String name, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Every event in the window is consumed, not only those with that name.
        for (Object[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e[0].equals(name)) fail("unexpected " + name);
        }
    }

    void connect() throws InterruptedException {
        // Unlike job02, this connects without a scan record.
        client.connect(MAC, "MegaRing");
        await("onStart");
    }

    /** Disconnects, waits until the library has released the link, and connects again. */
    void reconnect() throws InterruptedException {
        client.disConnect();
        // This await takes the disconnect report.
        await("onConnectionStateChange");
        awaitReleased();
        connect();
    }

    /** The library releases the link just after it reports the disconnect; waits for that, with a bound. */
    void awaitReleased() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Each probe asks for balanced priority, and the request returns true while a link exists.
        // On timeout the method returns without failing.
        while (client.updateBleConnectionPriority(MegaBleConst.CONNECTION_PRIORITY_BALANCED) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Connects and binds without a token; returns the token. */
    String bind() throws InterruptedException {
        connect();
        client.startWithoutToken(USER_ID, MAC);
        String token = (String) await("onTokenReceived")[1];
        // Returns only after onSetUserInfo, so the setup callbacks up to that one are already
        // consumed.
        await("onSetUserInfo");
        return token;
    }

    /** The names of the callbacks so far. */
    List<String> seen() {
        synchronized (seen) {
            // Returns a copy taken under the lock, so callers can iterate over it while callbacks
            // are still being added.
            return new ArrayList<>(seen);
        }
    }

    static void assertBytes(byte[] expected, byte[] actual) {
        // Comparing hex strings makes a failure message show both arrays in hex.
        assertEquals(UtilsData.bytesToHexString(expected), UtilsData.bytesToHexString(actual));
    }

    private class Recorder extends MegaBleCallback {
        /**
         * e[0] is the name and the rest are the callback's arguments. The name is added to seen
         * before the event is queued, so any event that await returns is already listed in seen.
         */
        private void on(Object... e) {
            synchronized (seen) {
                seen.add((String) e[0]);
            }
            events.add(e);
        }

        @Override public void onStart() { on("onStart"); }
        @Override public void onConnectionStateChange(boolean connected, MegaBleDevice device) { on("onConnectionStateChange", connected, device); }
        @Override public void onError(int code) { on("onError", code); }
        @Override public void onDfuBleConnectionChange(boolean connected, MegaBleDevice device) { on("onDfuBleConnectionChange", connected, device); }
        @Override public void onSetUserInfo() { on("onSetUserInfo"); }
        @Override public void onIdle() { on("onIdle"); }
        @Override public void onV2LiveSpoMonitor(MegaV2LiveSpoMonitor spo) { on("onV2LiveSpoMonitor", spo); }
        @Override public void onV2LiveSport(MegaV2LiveSport sport) { on("onV2LiveSport", sport); }
        @Override public void onV2LiveSpoLive(MegaV2LiveSpoLive spo) { on("onV2LiveSpoLive", spo); }
        @Override public void onV2ModeReceived(MegaV2Mode mode) { on("onV2ModeReceived", mode); }
        @Override public void onKnockDevice() { on("onKnockDevice"); }
        @Override public void onEnsureBindWhenTokenNotMatch() { on("onEnsureBindWhenTokenNotMatch"); }
        @Override public void onTokenReceived(String token) { on("onTokenReceived", token); }
        @Override public void onRssiReceived(int rssi) { on("onRssiReceived", rssi); }
        @Override public void onDeviceInfoReceived(MegaBleDevice device) { on("onDeviceInfoReceived", device); }
        /**
         * Records a copy, so the asserted bytes are the ones present at callback time.
         */
        @Override public void onReadSn(byte[] valueRaw) { on("onReadSn", valueRaw.clone()); }
        @Override public void onBatteryChanged(int battery, int dfu) { on("onBatteryChanged", battery, dfu); }
        @Override public void onReadyToDfu() { on("onReadyToDfu"); }
        @Override public void onSyncingDataProgress(int progress) { on("onSyncingDataProgress", progress); }
        @Override public void onSyncMonitorDataComplete(byte[] data, int stopType, int dataType, String uid, int steps) { on("onSyncMonitorDataComplete", data, stopType, dataType, uid, steps); }
        @Override public void onSyncDailyDataComplete(byte[] data) { on("onSyncDailyDataComplete", data); }
        @Override public void onSyncNoDataOfMonitor() { on("onSyncNoDataOfMonitor"); }
        @Override public void onSyncNoDataOfDaily() { on("onSyncNoDataOfDaily"); }
        @Override public void onOperationStatus(int cmd, int status) { on("onOperationStatus", cmd, status); }
        /**
         * Only total and count are kept; hr and spo are dropped.
         */
        @Override public void onRawdataCount(int total, int count, int hr, int spo) { on("onRawdataCount", total, count); }
        @Override public void onRawdataPath(String path) { on("onRawdataPath", path); }
        /**
         * The cast passes the int[][] as a single argument; without it, the array, being an
         * Object[], would be spread as the varargs array.
         */
        @Override public void onRawdataParsed(int[][] values) { on("onRawdataParsed", (Object) values); }
        @Override public void onHeartBeatReceived(MegaBleHeartBeat heartbeat) { on("onHeartBeatReceived", heartbeat); }
        @Override public void onV2PeriodSettingReceived(MegaV2PeriodSetting setting) { on("onV2PeriodSettingReceived", setting); }
    }
}
