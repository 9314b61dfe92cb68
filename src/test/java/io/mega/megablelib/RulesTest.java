/*
 * Checks the library's rules and error paths by driving its client against a FakeRing and waiting
 * for the callbacks or command statuses that follow. Ring setters post their change to the ring's
 * own thread, and the client's writes reach the ring on that same thread later, so each change is
 * in place before the next command is answered. The pure parsing checks, for scan records, serial
 * numbers and the DFU address, need no connection at all.
 */
package io.mega.megablelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import io.mega.megablelib.model.bean.MegaAdvOnly;
import io.mega.stubs.FakeRing;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends RingTestBase {

    @Test
    public void bindRepliesKnockLowPowerAndRefusedRebind() throws Exception {
        bind();
        // A 12-byte user id other than the bound one carries a valid pairing code, so the ring
        // asks for a knock instead of issuing a token.
        client.startWithoutToken("ffeeddccbbaa998877665544", MAC);
        await("onKnockDevice");
        // A level of 5 is below the ring's threshold of 10, and the ring checks battery before the
        // pairing code, so even USER_ID is refused.
        ring.setBattery(5, 0);
        client.startWithoutToken(USER_ID, MAC);
        assertEquals(MegaBleConst.STATUS_LOWPOWER, awaitStatus(MegaBleConfig.CMD_FAKEBIND));

        ring.setBattery(60, 0);
        reconnect();
        // This token does not match the random one the ring issued, so the ring keeps the user id
        // pending and asks for the bind to be confirmed.
        client.startWithToken(USER_ID, "9,9,9,9,9,9");
        await("onEnsureBindWhenTokenNotMatch");
        // Declining the confirmation makes the ring drop the pending id without issuing a token,
        // so no token arrives within a second.
        client.ensureBind(false);
        assertNone("onTokenReceived", 1000);
    }

    @Test
    public void noDataRepliesTellMonitorFromDaily() throws Exception {
        connect();
        client.syncData();
        assertEquals(MegaBleConst.STATUS_NO_DATA, awaitStatus(MegaBleConfig.CMD_SYNCDATA));
        await("onSyncNoDataOfMonitor");
        assertFalse(seen().contains("onSyncNoDataOfDaily"));
        client.syncDailyData();
        await("onSyncNoDataOfDaily");
        // A daily no-data reply must not fire the monitor callback a second time.
        assertEquals(1, Collections.frequency(seen(), "onSyncNoDataOfMonitor"));
    }

    @Test
    public void lostPacketAndFailedCrcAreSentAgainAndTheRecordStaysWhole() throws Exception {
        connect();
        // The body is 4 + 4000 = 4004 bytes, handed over as sub-parts of 1900, 1900 and 204 bytes;
        // the first, with its 2-byte CRC, goes out as 101 packets of up to 19 bytes.
        int[] prs = new int[4000];
        for (int i = 0; i < prs.length; i++) prs[i] = 70 + i % 50;
        byte[] body = FakeRing.sportBody(1765040000L, prs);
        // Both faults hit the first sub-part: packet 3 is missing and the first packet sent has a
        // spoiled byte, so the record is whole only if both are sent again.
        ring.dropPacketOnce(3);
        ring.corruptOnce();
        ring.addMonitorRecord(3, 0, FakeRing.MODE_SPORT, 900, body);
        client.syncData();
        byte[] record = (byte[]) await("onSyncMonitorDataComplete")[1];
        // The record may carry a header, so only its last body.length bytes are compared.
        assertBytes(body, Arrays.copyOfRange(record, record.length - body.length, record.length));
        // With the record handed over, the ring has none left, and the next sync ends in a no-data
        // reply.
        await("onSyncNoDataOfMonitor");
    }

    @Test
    public void scanRecordsOfWrongLengthOrSignatureAreRefused() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        byte[] record = ring.scanRecord(MAC);
        assertNull(MegaBleClient.parseScanRecord(device, Arrays.copyOf(record, 61)));
        byte[] unsigned = record.clone();
        // Byte 59 is the last character of the "MRingV2" signature at 53..59.
        unsigned[59] = '1';
        assertNull(MegaBleClient.parseScanRecord(device, unsigned));
        // The record is whole, but its address does not match this device.
        assertNull(MegaBleClient.parseScanRecord(adapter.getRemoteDevice("01:02:03:04:05:06"), record));
        assertNull(UtilsBle.getAdvMac(new byte[41]));
    }

    @Test
    public void advParseReadsEachFieldOfProtocolOne() {
        byte[] record = new byte[62];
        int[] head = {2, 0x01, 0x06, 3, 0x03, 0xB1, 0xFA, 7, 0xFF, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 5, 0x09, 'R', 'i', 'n', 'g',
                30, 0xFF, 1, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0x2C, 0x30, 0, 1, 2, 29, 1, 90, 2, 72, 98, 4, 6};
        // The bytes hold flags, service list, the address reversed at 9..14, the name, then
        // protocol 1 at 23 and the serial at 33..38.
        for (int i = 0; i < head.length; i++) record[i] = (byte) head[i];
        MegaAdvOnly adv = MegaAdvParse.parse(record);
        assertEquals("Ring", adv.getName());
        assertEquals("11:22:33:44:55:66", adv.getMac());
        assertArrayEquals(new int[]{1, 3, 4, 5, 1, 90, 2, 72, 98, 4, 6}, new int[]{adv.getProtocol(), adv.getId(),
                adv.getVersion(), adv.getSession(), adv.getMode(), adv.getPower(), adv.getBatteryStatus(),
                adv.getPr(), adv.getSpo2(), adv.getStage(), adv.getGesture()});
        assertEquals("C11E42406000258", adv.getMegaSN());
        // Protocol 2 at byte 23 is not the layout this parser reads, so it refuses the record.
        record[23] = 2;
        assertNull(MegaAdvParse.parse(record));
        assertNull(MegaAdvParse.parse(new byte[61]));
    }

    @Test
    public void serialNumbersOfBothVersionsAndAnUnknownOne() {
        assertEquals("P11T2005000258", UtilsBle.parseSnEnter(new int[]{20, 5, 0, 1, 2, 7 | 3 << 3}));
        assertEquals("P11E22406000258", UtilsBle.parseSnEnter(new int[]{0x2C, 0x30, 0, 1, 2, 0x35}));
        // A first byte of 0x40 matches neither version, so the serial comes back empty.
        assertEquals("", UtilsBle.parseSnEnter(new int[]{0x40, 0x30, 0, 1, 2, 0x35}));
    }

    @Test
    public void dfuAddressIsTheLastBytePlusOneWrapping() {
        assertEquals("AA:BB:CC:DD:EE:10", UtilsBle.getDfuMac("AA:BB:CC:DD:EE:0F"));
        // 0xFF + 1 wraps to 00 without carrying into the fifth byte.
        assertEquals("AA:BB:CC:DD:EE:00", UtilsBle.getDfuMac("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void shortDeviceInfoReadStillCompletesTheCommand() throws Exception {
        // Eight bytes instead of the usual 20, so the device info cannot be reported, yet the
        // commands that follow must still complete.
        ring.setDeviceInfo(new byte[8]);
        connect();
        client.startWithoutToken(USER_ID, MAC);
        await("onTokenReceived");
        client.findMe();
        assertEquals(0, awaitStatus(MegaBleConfig.CMD_FINDME));
        assertFalse(seen().contains("onDeviceInfoReceived"));
    }
}
