/*
 * STAND-IN for the smart ring, which can't be had here. It plays one ring at a MAC address under
 * Robolectric's Bluetooth shadows: it offers the ring's GATT services, answers each command the
 * library writes with the indications and notifications a ring sends, streams live and raw values,
 * hands over its records in sub-parts with CRC-16/XMODEM, and restarts in DFU mode on request.
 * Everything it holds (records, live values, battery, raw values, device info, name) comes from
 * its caller. Every GATT event reaches the library on the ring's own thread, one at a time, and
 * none once the gatt is closed, as Android delivers them.
 */
package io.mega.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FakeRing {
    public static final int MODE_MONITOR = 1, MODE_SPORT = 2, MODE_DAILY = 3, MODE_LIVE = 4, MODE_PULSE = 6;
    public static final int KIND_MONITOR = 0xEF, KIND_DAILY = 0xF1;
    public static final String DFU_NAME = "DfuTarg";

    private static final UUID ROOT = uuid16("FAB1"), WRITE = uuid16("FAB2"), WRITE_N = uuid16("FAB3"),
            INDICATE = uuid16("FAB4"), NOTIFY = uuid16("FAB5"), READ = uuid16("FAB6"),
            LOG_SERVER = uuid16("FAF1"), LOG_DATA = uuid16("FAF3"), CCCD = uuid16("2902");
    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_CTRL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final int PACKET_DATA = 19, SUB_PART = 1900, LOW_BATTERY = 10, HEARTBEAT_VERSION = 2;
    private static final long CONNECT_DELAY_MS = 100, LINK_DOWN_MS = 30, LIVE_PERIOD_MS = 1000, RAW_PERIOD_MS = 50;

    /** One record the ring holds until it has handed it over. */
    private static class Record {
        final int id, stopType, dataType, steps;
        final byte[] body;

        Record(int id, int stopType, int dataType, int steps, byte[] body) {
            this.id = id;
            this.stopType = stopType;
            this.dataType = dataType;
            this.steps = steps;
            this.body = body;
        }
    }

    private final String mac, dfuMac, name;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final HandlerThread thread = new HandlerThread("FakeRing");
    private final Handler handler;
    private final Timer timer = new Timer("FakeRing-timer", true);
    private final SecureRandom random = new SecureRandom();

    // What the caller gives it.
    private int battery = 80, batteryStatus = 0, rssi = -58, spo = 97, pr = 64;
    private byte[] deviceInfo = deviceInfo(0x12, 0x21, 7, 0x10, new byte[]{20, 5, 0, 1, 2, 26}, 0x0F, 0);
    private int[][] rawValues = {{100000, 200000}};
    private final Deque<Record> monitorRecords = new ArrayDeque<>(), dailyRecords = new ArrayDeque<>();

    // The ring's own state.
    private byte[] token, boundUserId, pendingUserId;
    private int mode = MODE_DAILY;
    private long modeSince = System.currentTimeMillis();
    private int periodEnable, periodLoop, periodMaxSeconds, periodTimeLeft;
    private byte[] logCmd;
    private TimerTask liveTask, rawTask, advertiseTask;
    private int rawIndex;

    // The link.
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCallback app;
    private BluetoothGattService rootService, logService, dfuService;
    private final Set<UUID> enabled = new HashSet<>();

    // A record being handed over.
    private Record sending;
    private int sendingKind, subIndex, dropPacketOnce = -1;
    private boolean corruptOnce, withoutDfuService;

    public FakeRing(String mac, String name) {
        this.mac = mac.toUpperCase();
        this.dfuMac = nextMac(this.mac);
        this.name = name;
        thread.start();
        handler = new Handler(thread.getLooper());
        prepare(this.mac, name, false);
        prepare(dfuMac, DFU_NAME, true);
    }

    public String getMac() {
        return mac;
    }

    public String getDfuMac() {
        return dfuMac;
    }

    public void setLive(int spo, int pr) {
        this.spo = spo;
        this.pr = pr;
    }

    public void setDeviceInfo(byte[] deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setRawValues(int[][] rawValues) {
        this.rawValues = rawValues;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (shadowGatt != null) shadowGatt.setRssi(rssi);
    }

    /** A new battery level; a connected ring tells the app with a battery notice. */
    public void setBattery(int level, int status) {
        handler.post(() -> {
            battery = level;
            batteryStatus = status;
            send(NOTIFY, bytes(0xD2, 0, 0, level, status));
        });
    }

    public void addMonitorRecord(int id, int stopType, int dataType, int steps, byte[] body) {
        handler.post(() -> monitorRecords.add(new Record(id, stopType, dataType, steps, body)));
    }

    public void addDailyRecord(byte[] body) {
        handler.post(() -> dailyRecords.add(new Record(0, 0, MODE_DAILY, 0, body)));
    }

    /** The next sub-part goes out without packet n once. */
    public void dropPacketOnce(int n) {
        handler.post(() -> dropPacketOnce = n);
    }

    /** The next sub-part goes out with one data byte spoiled once. */
    public void corruptOnce() {
        handler.post(() -> corruptOnce = true);
    }

    /** From the next connection on, offers no DFU service outside DFU mode. */
    public void withoutDfuService() {
        withoutDfuService = true;
    }

    /** Sends its scan record once to everything scanning. */
    public void advertise() {
        handler.post(() -> advertiseAs(mac));
    }

    public void shutdown() {
        timer.cancel();
        thread.quitSafely();
    }

    //======================= records in the layouts the ring stores =======================//

    /** SpO2 monitor body: start time u32 BE, then SpO2, pulse rate and sleep stage a second. */
    public static byte[] spoBody(long startAt, int[][] samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(u32(startAt));
        for (int[] s : samples) out.writeBytes(bytes(s[0], s[1], s[2]));
        return out.toByteArray();
    }

    /** Sport body: start time u32 BE, then one pulse rate a second. */
    public static byte[] sportBody(long startAt, int[] prs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(u32(startAt));
        for (int p : prs) out.write(p);
        return out.toByteArray();
    }

    /** Daily body: boot time, version, unit, count, then steps u16 BE, heart rate, intensity, AFE mode. */
    public static byte[] dailyBody(long bootAt, int version, int unit, int[][] entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(u32(bootAt));
        out.writeBytes(bytes(version, unit >> 8, unit, entries.length >> 8, entries.length));
        for (int[] e : entries) out.writeBytes(bytes(e[0] >> 8, e[0], e[1], e[2], e[3]));
        return out.toByteArray();
    }

    /** The 20 bytes of the READ characteristic. */
    public static byte[] deviceInfo(int hw, int fw, int fwRevision, int bl, byte[] sn, int checkBits, int runState) {
        byte[] info = new byte[20];
        info[0] = (byte) hw;
        info[1] = (byte) fw;
        info[2] = (byte) (fwRevision >> 8);
        info[3] = (byte) fwRevision;
        info[4] = (byte) bl;
        System.arraycopy(sn, 0, info, 5, 6);
        info[11] = (byte) checkBits;
        info[12] = (byte) runState;
        return info;
    }

    /**
     * 62 bytes: flags, service list, manufacturer data ending in the address (reversed), the name;
     * then the scan response: protocol, battery, ring size, second address, serial, monitoring flag,
     * mode and the "MRingV2" signature at 53..59.
     */
    public byte[] scanRecord(String address) {
        byte[] r = new byte[62];
        byte[] head = bytes(2, 0x01, 0x06, 3, 0x03, 0xB1, 0xFA, 13, 0xFF, 0x4D, 0x47);
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(reversedMac(address), 0, r, 15, 6);
        r[21] = 9;
        r[22] = 0x09;
        byte[] shortName = Arrays.copyOf((address.equals(dfuMac) ? DFU_NAME : name).getBytes(), 8);
        System.arraycopy(shortName, 0, r, 23, 8);
        r[31] = 30;
        r[32] = (byte) 0xFF;
        r[33] = 1;
        r[34] = (byte) battery;
        r[35] = 2;
        System.arraycopy(reversedMac(dfuMac), 0, r, 36, 6);
        System.arraycopy(deviceInfo, 5, r, 42, 6);
        r[48] = (byte) (mode == MODE_MONITOR ? 1 : 0);
        r[49] = (byte) mode;
        System.arraycopy("MRingV2".getBytes(), 0, r, 53, 7);
        return r;
    }

    //======================= the link =======================//

    private void prepare(String address, String deviceName, boolean dfu) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(deviceName);
        shadowDevice.setGattConnectionInterceptor(g -> attach(g, address, dfu));
    }

    /** Runs inside connectGatt: offers the services, and reports the link once connectGatt has returned. */
    private void attach(BluetoothGatt newGatt, String address, boolean dfu) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        rootService = new BluetoothGattService(ROOT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(rootService, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(rootService, WRITE_N, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(rootService, INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        addCharacteristic(rootService, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(rootService, READ, BluetoothGattCharacteristic.PROPERTY_READ).setValue(deviceInfo);
        logService = new BluetoothGattService(LOG_SERVER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(logService, LOG_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        // In this stub, the DFU service holds only the control point (…1531…). The legacy DFU
        // service that uses this UUID also has a packet characteristic (…1532…) that receives the
        // firmware. The stub also sends no notification on the control point, while that protocol
        // answers each control-point command with one. So a connection in DFU mode here can only
        // be opened; no image can be sent.
        dfuService = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(dfuService, DFU_CTRL, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE);
        for (BluetoothGattService service : dfu ? new BluetoothGattService[]{dfuService}
                : withoutDfuService ? new BluetoothGattService[]{rootService, logService}
                : new BluetoothGattService[]{rootService, logService, dfuService}) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setRssi(rssi);
        shadow.setGattCallback(new Relay(newGatt, shadow, appCallback));
        handler.post(() -> {
            stopTasks();
            if (dfu) cancel(advertiseTask);
            gatt = newGatt;
            shadowGatt = shadow;
            app = appCallback;
            enabled.clear();
        });
        timer.schedule(posting(() -> shadow.notifyConnection(address)), CONNECT_DELAY_MS);
    }

    private static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** Takes each event the shadow gives synchronously and hands it to the app on the ring's thread. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt g;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback to;

        Relay(BluetoothGatt g, ShadowBluetoothGatt shadow, BluetoothGattCallback to) {
            this.g = g;
            this.shadow = shadow;
            this.to = to;
        }

        private void deliver(Runnable event) {
            handler.post(() -> {
                if (!shadow.isClosed()) event.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.post(() -> {
                    if (g == FakeRing.this.gatt) stopTasks();
                });
                // As on a device, the link takes a moment to come down; a gatt closed meanwhile hears nothing.
                timer.schedule(posting(() -> deliver(() -> to.onConnectionStateChange(g, status, newState))), LINK_DOWN_MS);
                return;
            }
            deliver(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            boolean on = descriptor.getValue() != null && descriptor.getValue()[0] != 0;
            deliver(() -> {
                to.onDescriptorWrite(g, descriptor, status);
                pipe(uuid, on);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] value = c.getValue().clone();
            deliver(() -> {
                to.onCharacteristicWrite(g, c, status);
                written(uuid, value);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            deliver(() -> to.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            deliver(() -> to.onReadRemoteRssi(g, rssi, status));
        }
    }

    /** A notification or indication, sent only while the app has its pipe open. */
    private void send(UUID uuid, byte[] value) {
        if (gatt == null || shadowGatt.isClosed() || !shadowGatt.isConnected() || !enabled.contains(uuid)) return;
        BluetoothGattService service = uuid.equals(LOG_DATA) ? logService : uuid.equals(DFU_CTRL) ? dfuService : rootService;
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private void indicate(int cmd, int status, int... payload) {
        byte[] value = new byte[20];
        value[0] = (byte) cmd;
        value[2] = (byte) status;
        for (int i = 0; i < payload.length; i++) value[3 + i] = (byte) payload[i];
        send(INDICATE, value);
    }

    private void pipe(UUID uuid, boolean on) {
        if (on) enabled.add(uuid);
        else enabled.remove(uuid);
        if (uuid.equals(LOG_DATA)) {
            cancel(rawTask);
            rawTask = null;
            if (on && logCmd != null && logCmd[0] == 0 && (logCmd[1] == 0 || logCmd[1] == 5)) {
                rawTask = every(this::sendRaw, RAW_PERIOD_MS);
            }
        }
    }

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(WRITE)) {
            command(value);
        } else if (uuid.equals(LOG_DATA)) {
            logCmd = value;
        } else if (uuid.equals(DFU_CTRL) && value.length == 2 && value[0] == 0x01 && value[1] == 0x04) {
            restartInDfu();
        }
    }

    //======================= commands =======================//

    private void command(byte[] b) {
        int[] u = new int[b.length];
        for (int i = 0; i < b.length; i++) u[i] = b[i] & 0xFF;
        int cmd = u[0];
        switch (cmd) {
            case 0xB0:
                bind(b);
                break;
            case 0xE0: // set time: echo it
                indicate(cmd, 0, u[3], u[4], u[5], u[6]);
                break;
            case 0xE3: // user info
            case 0xB1: // find me
                indicate(cmd, 0);
                break;
            case 0xD3: // heartbeat
                indicate(cmd, 0, HEARTBEAT_VERSION, battery, 1, mode,
                        monitorRecords.isEmpty() ? 0 : 1, periodEnable);
                break;
            case 0xED: // live on / off
                indicate(cmd, 0);
                cancel(liveTask);
                liveTask = u[3] == 0 ? every(this::sendLive, LIVE_PERIOD_MS) : null;
                break;
            case 0xD0:
                setMode(cmd, MODE_MONITOR);
                break;
            case 0xD5:
                setMode(cmd, MODE_SPORT);
                break;
            case 0xD6:
                setMode(cmd, MODE_DAILY);
                break;
            case 0xD7:
                setMode(cmd, MODE_LIVE);
                break;
            case 0xDB:
                setMode(cmd, MODE_PULSE);
                break;
            case 0xF6: { // get mode
                int duration = modeSeconds();
                indicate(cmd, 0, mode, duration >> 24, duration >> 16, duration >> 8, duration);
            } break;
            case 0xD2: // get battery
                indicate(cmd, 0, battery, batteryStatus);
                break;
            case 0xD9: // period monitor
                periodEnable = u[3];
                periodLoop = u[4];
                periodMaxSeconds = (u[5] << 24) | (u[6] << 16) | (u[7] << 8) | u[8];
                periodTimeLeft = (u[9] << 24) | (u[10] << 16) | (u[11] << 8) | u[12];
                indicate(cmd, 0);
                break;
            case 0xF8: // period setting: time left as h, m, s; max time little-endian
                indicate(cmd, 0, periodEnable, periodLoop, periodTimeLeft / 3600, periodTimeLeft / 60 % 60,
                        periodTimeLeft % 60, periodMaxSeconds, periodMaxSeconds >> 8, periodMaxSeconds >> 16,
                        periodMaxSeconds >> 24);
                break;
            case 0xEB:
                sync(u[3]);
                break;
            case KIND_MONITOR:
            case KIND_DAILY:
                report(u);
                break;
            default:
                indicate(cmd, 0x9F);
                break;
        }
    }

    private void bind(byte[] b) {
        byte[] userId = Arrays.copyOfRange(b, 3, 15);
        byte[] key = Arrays.copyOfRange(b, 15, 20);
        if ((b[3] == 'Y' || b[3] == 'N') && allZero(Arrays.copyOfRange(b, 4, 20))) { // ensure bind
            if (b[3] == 'Y' && pendingUserId != null) {
                issueToken(pendingUserId);
            } else {
                indicate(0xB0, 0xA4);
            }
            pendingUserId = null;
        } else if (battery < LOW_BATTERY) {
            indicate(0xB0, 0, 3);
        } else if (Arrays.equals(key, pairingCode(macBytes(mac)))) {
            if (boundUserId != null && !Arrays.equals(boundUserId, userId)) {
                indicate(0xB0, 0, 2); // knock the ring to confirm another user
            } else {
                issueToken(userId);
            }
        } else if (token != null && Arrays.equals(key, pairingCode(token)) && Arrays.equals(userId, boundUserId)) {
            indicate(0xB0, 0, 1);
        } else {
            pendingUserId = userId;
            indicate(0xB0, 0, 4);
        }
    }

    private void issueToken(byte[] userId) {
        token = new byte[6];
        random.nextBytes(token);
        boundUserId = userId;
        indicate(0xB0, 0, 0, token[0] & 0xFF, token[1] & 0xFF, token[2] & 0xFF, token[3] & 0xFF,
                token[4] & 0xFF, token[5] & 0xFF);
    }

    /** The pairing code the app sends: bytes 11..15 of AES-ECB over the 6 bytes with the placeholder key. */
    private static byte[] pairingCode(byte[] six) {
        try {
            byte[] block = Arrays.copyOf(six, 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(block, "AES"));
            return Arrays.copyOfRange(cipher.doFinal(block), 11, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void setMode(int cmd, int newMode) {
        mode = newMode;
        modeSince = System.currentTimeMillis();
        indicate(cmd, 0);
    }

    private int modeSeconds() {
        return (int) ((System.currentTimeMillis() - modeSince) / 1000);
    }

    private void sendLive() {
        if (liveTask == null) return;
        int d = modeSeconds();
        switch (mode) {
            case MODE_MONITOR:
                send(NOTIFY, bytes(0xED, 0, 1, 0, spo, pr, d >> 24, d >> 16, d >> 8, d));
                break;
            case MODE_SPORT:
                send(NOTIFY, bytes(0xED, 0, 2, 0, pr, d >> 24, d >> 16, d >> 8, d));
                break;
            case MODE_LIVE:
            case MODE_PULSE:
                send(NOTIFY, bytes(0xED, 0, mode, 0, spo, pr));
                break;
            default:
                break;
        }
    }

    private void sendRaw() {
        int[] v = rawValues[rawIndex++ % rawValues.length];
        send(LOG_DATA, bytes(0x5B, 0x06, v[0] >> 16, v[0] >> 8, v[0], v[1] >> 16, v[1] >> 8, v[1]));
    }

    //======================= record hand-over =======================//

    private void sync(int kind) {
        Deque<Record> records = kind == KIND_MONITOR ? monitorRecords : dailyRecords;
        Record record = records.peek();
        if (record == null) {
            indicate(0xEB, 0x02, 0, 0, kind);
            return;
        }
        sending = record;
        sendingKind = kind;
        subIndex = 0;
        int[] permission = new int[16];
        permission[0] = record.id;
        permission[1] = record.stopType;
        permission[2] = kind;
        permission[3] = record.dataType;
        for (int i = 0; i < 12; i++) permission[4 + i] = boundUserId == null ? 0 : boundUserId[i] & 0xFF;
        indicate(0xEB, 0, permission);
        sendSubPart(null);
    }

    private byte[] subPart() {
        int from = subIndex * SUB_PART;
        byte[] part = Arrays.copyOfRange(sending.body, from, Math.min(sending.body.length, from + SUB_PART));
        int crc = crc16(part);
        byte[] withCrc = Arrays.copyOf(part, part.length + 2);
        withCrc[part.length] = (byte) (crc >> 8);
        withCrc[part.length + 1] = (byte) crc;
        return withCrc;
    }

    /** The header, the packets not marked in received (all when it is null), and the end. */
    private void sendSubPart(byte[] received) {
        byte[] data = subPart();
        int total = sending.body.length, len = data.length - 2, steps = sending.steps;
        if (received == null) {
            indicate(sendingKind, 0, total >> 24, total >> 16, total >> 8, total, len >> 8, len, subIndex,
                    steps, steps >> 8, steps >> 16, steps >> 24);
        }
        for (int sn = 0; sn * PACKET_DATA < data.length; sn++) {
            if (received != null && (received[sn / 8] & (1 << (sn % 8))) != 0) continue;
            if (sn == dropPacketOnce) {
                dropPacketOnce = -1;
                continue;
            }
            byte[] packet = new byte[1 + Math.min(PACKET_DATA, data.length - sn * PACKET_DATA)];
            packet[0] = (byte) sn;
            System.arraycopy(data, sn * PACKET_DATA, packet, 1, packet.length - 1);
            if (corruptOnce) {
                corruptOnce = false;
                packet[1] ^= 0x5A;
            }
            send(NOTIFY, packet);
        }
        indicate(sendingKind, 1);
    }

    /** The app's report on a sub-part: ack, missing packets, or a failed CRC. */
    private void report(int[] u) {
        if (sending == null) return;
        if (u[2] == 1) {
            subIndex++;
            if (subIndex * SUB_PART < sending.body.length) {
                sendSubPart(null);
            } else {
                (sendingKind == KIND_MONITOR ? monitorRecords : dailyRecords).remove(sending);
                sending = null;
            }
        } else if (u[3] == 0xFF) {
            sendSubPart(null);
        } else {
            byte[] received = new byte[16];
            for (int i = 0; i < 16; i++) received[i] = (byte) u[4 + i];
            sendSubPart(received);
        }
    }

    //======================= DFU =======================//

    /** Drops the link and advertises at the DFU address until the app connects there. */
    private void restartInDfu() {
        stopTasks();
        shadowGatt.notifyDisconnection(mac);
        advertiseTask = every(() -> advertiseAs(dfuMac), 100);
    }

    private void advertiseAs(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, scanRecord(address));
        }
    }

    //======================= helpers =======================//

    /** A timer task that hands the work to the ring's thread. */
    private TimerTask posting(Runnable task) {
        return new TimerTask() {
            @Override
            public void run() {
                handler.post(task);
            }
        };
    }

    private TimerTask every(Runnable task, long periodMs) {
        TimerTask t = posting(task);
        timer.schedule(t, periodMs, periodMs);
        return t;
    }

    private static void cancel(TimerTask task) {
        if (task != null) task.cancel();
    }

    private void stopTasks() {
        cancel(liveTask);
        cancel(rawTask);
        liveTask = rawTask = null;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] u32(long v) {
        return bytes((int) (v >> 24), (int) (v >> 16), (int) (v >> 8), (int) v);
    }

    private static boolean allZero(byte[] b) {
        for (byte x : b) if (x != 0) return false;
        return true;
    }

    private static byte[] macBytes(String address) {
        String[] parts = address.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private static byte[] reversedMac(String address) {
        byte[] b = macBytes(address);
        byte[] r = new byte[6];
        for (int i = 0; i < 6; i++) r[i] = b[5 - i];
        return r;
    }

    /** The address a ring takes in DFU mode: the last byte plus one, wrapping. */
    private static String nextMac(String address) {
        int last = (Integer.parseInt(address.substring(address.length() - 2), 16) + 1) & 0xFF;
        return address.substring(0, address.length() - 2) + String.format("%02X", last);
    }
}
