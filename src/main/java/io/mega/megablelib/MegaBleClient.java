/*
 * Manages one BLE connection to a ring-style device and turns its GATT traffic into calls on
 * MegaBleCallback. connect opens GATT with a generated callback. After service discovery succeeds,
 * initBleSdk resolves the characteristics, builds the command and response managers around the
 * current mGatt and mDevice, and opens the notify pipes. Incoming notifications are routed by
 * characteristic UUID to the response manager or to the raw-data managers. Each read, write,
 * descriptor or RSSI acknowledgement calls commandCompleted so the command manager can move on.
 * startDfu follows a separate path: it sends the DFU command, scans for the device's DFU-mode
 * address and reconnects with its own minimal GATT callback.
 */
package io.mega.megablelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.mega.megablelib.model.MegaBleDevice;
import io.mega.megablelib.model.bean.MegaAdvertisingParsedEntity;
import io.mega.megableparse.MegaDailyParsedResult;
import io.mega.megableparse.MegaPrBean;
import io.mega.megableparse.MegaSpoPrBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * This is a central class in this sdk.
 * Typical use:
 * 1) new MegaBleClient(Context context, MegaBleCallback megaBleCallback)
 * 2) MegaBleClient.connect(String mac, String name)
 * 3) MegaBleClient.startWithoutToken() or MegaBleClient.startWithToken()
 * This is a high level API in this sdk. In most case, all you need to do is call this class and handle the callback
 *
 * @see MegaCmdApiManager
 * @see MegaBleResponseManager
 */
public class MegaBleClient {
  private static final String TAG = "MegaBleClient";
  /**
   * Name stored on mDevice during a DFU reconnect; because it contains "targ" once lower-cased,
   * later checks in startDfu and the DFU discovery callback treat the device as already in DFU
   * mode.
   */
  private static final String DFU_NAME = "DfuTarg";

  /**
   * The single live connection: connect replaces it, and clearBle or destroyGatt set it to null,
   * so null means no connection exists.
   */
  private BluetoothGatt mGatt;
  private Context mContext;
  private MegaCmdApiManager mCmdApiManager;
  private MegaBleResponseManager mResponseManager;
  private MegaBleCallback megaBleCallback;
  /**
   * Fed from the log-data characteristic only while enabled through enableRawdataSpo or
   * enableRawdataPulse; disableRawdata sets it back to null.
   */
  private MegaRawdataManager rawdataManager;
  /**
   * While this is null, notify-channel packets go to the response manager instead of being queued
   * as raw data.
   */
  private MegaRawdataManager rawdataManagerOld;
  private MegaBleDevice mDevice;

  /**
   * Resolved again after every service discovery; on an EEG-layout device the indicate/write and
   * notify/writeN fields refer to the same characteristic objects.
   */
  private BluetoothGattCharacteristic characteristicIndicate;
  private BluetoothGattCharacteristic characteristicNotify;
  private BluetoothGattCharacteristic characteristicRead;
  private BluetoothGattCharacteristic characteristicWrite;
  private BluetoothGattCharacteristic characteristicWriteN;
  private BluetoothGattCharacteristic characteristicLogData;

  /**
   * Only stores the context and callback; nothing touches Bluetooth until connect is called.
   */
  MegaBleClient(Context context, MegaBleCallback megaBleCallback) {
    this.mContext = context;
    this.megaBleCallback = megaBleCallback;
  }

  private MegaBleClient() { }

  /**
   * The standard lookup runs first and the EEG lookup second, so when the EEG service exists its
   * characteristics overwrite the standard ones. If neither layout supplies an indicate
   * characteristic, no managers are built and no pipes are opened.
   */
  private void initBleSdk() {
    initCharacteristic();
    initCharacteristicEEG();

    if (characteristicIndicate != null) {
      initManagers();
      openNotifyPipes();
    }
  }

  /**
   * A new MegaBleDevice is created per connection. The response manager receives this object in
   * initManagers, so it must exist before discovery completes.
   */
  private void initCurrentDevice(String name, String mac, byte[] adv) {
    mDevice = new MegaBleDevice();
    mDevice.setName(name);
    mDevice.setMac(mac);
    mDevice.setAdvertise(adv);
  }

  /**
   * getService and getCharacteristic return null for absent entries, so any characteristic the
   * device lacks stays null here.
   */
  private void initCharacteristic() {
    final BluetoothGattService gattService = mGatt.getService(MegaBleConfig.ROOT);
    if (gattService != null) {
      characteristicIndicate = gattService.getCharacteristic(MegaBleConfig.INDICATE);
      characteristicNotify = gattService.getCharacteristic(MegaBleConfig.NOTIFY);
      characteristicRead = gattService.getCharacteristic(MegaBleConfig.READ);
      characteristicWrite = gattService.getCharacteristic(MegaBleConfig.WRITE);
      characteristicWriteN = gattService.getCharacteristic(MegaBleConfig.WRITE_N);
    }

    final BluetoothGattService logService = mGatt.getService(MegaBleConfig.LOG_SERVER);
    if (logService != null) {
      characteristicLogData = logService.getCharacteristic(MegaBleConfig.LOG_DATA);
    }
  }

  /**
   * On this layout the control characteristic both carries writes and sends indications, and the
   * data characteristic both takes unacknowledged writes and sends notifications.
   */
  private void initCharacteristicEEG() {
    final BluetoothGattService rootSvc = mGatt.getService(MegaBleConfig.EEG_SVC_ROOT);
    if (rootSvc != null) {
      characteristicWrite = rootSvc.getCharacteristic(MegaBleConfig.EEG_CH_CTRL);
      characteristicIndicate = characteristicWrite;
      characteristicWriteN = rootSvc.getCharacteristic(MegaBleConfig.EEG_CH_DATA);
      characteristicNotify = characteristicWriteN;
      characteristicRead = rootSvc.getCharacteristic(MegaBleConfig.EEG_CH_INFO);
    }

    final BluetoothGattService logSvc = mGatt.getService(MegaBleConfig.EEG_SVC_LOG_ROOT);
    if (logSvc != null) {
      characteristicLogData = logSvc.getCharacteristic(MegaBleConfig.EEG_CH_LOG_DATA);
    }
  }

  /**
   * Rebuilt on every successful discovery so the managers hold the current connection's
   * characteristics and the current mDevice.
   */
  private void initManagers() {
    mCmdApiManager = new MegaCmdApiManager(mGatt, characteristicIndicate,
        characteristicNotify, characteristicRead, characteristicWrite,
        characteristicWriteN, characteristicLogData);
    mResponseManager = new MegaBleResponseManager(mCmdApiManager, megaBleCallback, mDevice);
  }

  /**
   * Acknowledgements for the descriptor writes arrive in onDescriptorWrite, which fires onStart
   * once the notify characteristic's descriptor is written.
   */
  private void openNotifyPipes() {
    mCmdApiManager.enableMainPipes(true);
  }

  /**
   * Routes one notification by comparing its UUID against the resolved indicate, notify and
   * log-data characteristics in that order.
   */
  private void despatchResponse(BluetoothGattCharacteristic characteristic) {
    final UUID uuid = characteristic.getUuid();
    if (uuid.equals(characteristicIndicate.getUuid())) {
      mResponseManager.handleIndicateResponse(characteristic);
    } else if (uuid.equals(characteristicNotify.getUuid())) {
      if (rawdataManagerOld == null) {
        mResponseManager.handleNotifyResponse(characteristic);
      } else {
        final byte[] data = characteristic.getValue();
        if (data == null || data.length == 0) {
          return;
        }
        Log.d(TAG, "a[0]: " + data[0]);
        // Only packets whose first byte is 0xf0 or 0x5b are queued; all others are dropped. For
        // example, the Java byte 0xF0 is -16, and masking with 0xff gives 240, which matches 0xf0.
        if ((data[0] & 0xff) == 0xf0 ||  (data[0] & 0xff) == 0x5b) {
          rawdataManagerOld.queue(data);
          megaBleCallback.onRawdataCount(
              rawdataManagerOld.getCount(),
              rawdataManagerOld.getCountFromBle(),
              0, 0);
        }
      }
    } else if (uuid.equals(characteristicLogData.getUuid())) {
      // Log-data packets are ignored unless raw data collection has been enabled.
      if (rawdataManager != null) {
        final byte[] data = characteristic.getValue();
        rawdataManager.queue(data);
        megaBleCallback.onRawdataCount(
            rawdataManager.getCount(),
            rawdataManager.getCountFromBle(),
            0, 0);
        // Each packet is also parsed on its own, and the result reaches the callback only when the
        // parser returns non-null.
        final int[][] ints = UtilsBle.parseRawDataSpo(data);
        if (ints != null) {
          megaBleCallback.onRawdataParsed(ints);
        }
      }
    }
  }

  /**
   * Disconnects and closes the client before dropping the reference, then clears the device record
   * while keeping the same object.
   */
  private void clearBle() {
    if (mGatt == null) return;
    mGatt.disconnect();
    mGatt.close();
    mGatt = null;
    if (mDevice != null) {
      mDevice.clear();
    }
  }

  private BluetoothGattCallback generateBluetoothGattCallback() {
    return new BluetoothGattCallback() {
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A high connection priority is requested before discovery starts; discovery then leads to
        // onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          updateBleConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
          MLog.d(TAG, "Connected to GATT server.");
          MLog.d(TAG, "Attempting to start service discovery:" +
              mGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          MLog.e(TAG, "Disconnected from GATT server.");
          // The app is told first, then the response manager handles the disconnect, and only then
          // is the GATT client released.
          if (megaBleCallback != null) {
            megaBleCallback.onConnectionStateChange(false, null);
          }
          if (mResponseManager != null) {
            mResponseManager.handleDisConnect();
          }
          clearBle();
          destroyGatt();
        }
      }
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          MLog.d(TAG, "onServicesDiscovered GATT_SUCCESS");
          // The connection is reported as established only after discovery succeeds, and just
          // before the managers and pipes are set up.
          megaBleCallback.onConnectionStateChange(true, mDevice);
          initBleSdk();
        } else {
          MLog.e(TAG, "onServicesDiscovered Error, status: " + status);
        }
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        final UUID uuid = descriptor.getCharacteristic().getUuid();
        MLog.d(TAG, "onDescriptorWrite " + uuid + ", status: " + status);

        // onStart means the notify pipe is enabled and the device is ready for startWithToken or
        // startWithoutToken.
        if (uuid.equals(characteristicNotify.getUuid())) {
          megaBleCallback.onStart();
        }
        // Every descriptor write completes the pending command, whatever its status.
        mCmdApiManager.commandCompleted();
      }

      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          MLog.d(TAG, "onRead GATT_SUCCESS, status: " + status
              + "; -> onRead: " +Arrays.toString(characteristic.getValue()));
        } else {
          MLog.e(TAG, "onRead Error, status: " + status);
        }
        byte[] data = characteristic.getValue();
        // The value must hold at least 11 bytes: bytes 0..4 are stored as the raw hw/sw/bl block
        // and bytes 5..10 as the raw serial. For an 11-byte value, both slices cover the whole
        // array.
        if (data == null || data.length < 11) {
          MLog.e(TAG, "onRead Error, unexpected length: " + (data == null ? 0 : data.length));
          // The command is completed even on a short read so that later queued commands are not
          // held back.
          mCmdApiManager.commandCompleted();
          return;
        }
        megaBleCallback.onReadSn(data);
        mDevice.setRawSn(new byte[]{data[5], data[6], data[7], data[8], data[9], data[10]});
        mDevice.setRawHwSwBl(new byte[]{data[0], data[1], data[2], data[3], data[4]});
        HashMap<String, String> map = mResponseManager.handleReadResponse(characteristic);
        mDevice.setOtherInfo(map.get("otherInfo"));
        mDevice.setHwVer(map.get("hwVer"));
        mDevice.setFwVer(map.get("fwVer"));
        mDevice.setBlVer(map.get("blVer"));
        mDevice.setSn(map.get("sn"));
        // A missing "isRunning" entry gives null, which parseBoolean turns into false.
        mDevice.setRunning(Boolean.parseBoolean(map.get("isRunning")));
        megaBleCallback.onDeviceInfoReceived(mDevice);

        MLog.d(TAG, mDevice.toString());
        mCmdApiManager.commandCompleted();
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
          // Only a successful write advances the command manager.
          mCmdApiManager.commandCompleted();
        } else {
          MLog.e(TAG, "onWrite Error, status: " + status);
        }
      }

      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        despatchResponse(characteristic);
      }

      @Override
      public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
          MLog.d(TAG, "onReadRemoteRssi " + rssi);
          // The RSSI reaches the callback only on success, and only then is the pending command
          // completed.
          megaBleCallback.onRssiReceived(rssi);
          mCmdApiManager.commandCompleted();
        } else {
          MLog.e(TAG, "onReadRemoteRssi Error, status: " + status);
        }
      }
    };
  }

  /**
   * Connect to ble
   * @param mac device mac address
   */
  public void connect(String mac, String name) {
    // getRemoteDevice accepts only upper-case hex addresses, so a lower-case address is normalised
    // first.
    mac = mac.toUpperCase();

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      megaBleCallback.onError(MegaBleConst.ERROR_BLE_NO_SUPPORT);
      return;
    }

    // Any previous connection is torn down first so that only one GATT client is ever held.
    clearBle();
    final BluetoothDevice remoteDevice = adapter.getRemoteDevice(mac);
    // autoConnect is false, so this is a direct connection attempt; progress arrives through the
    // generated callback.
    mGatt = remoteDevice.connectGatt(mContext, false, generateBluetoothGattCallback());

    if (mGatt != null) {
      initCurrentDevice(name, mac, null);
    }
  }

  /**
   * Same sequence as the two-argument connect, except that the advertising bytes are kept on the
   * device record.
   */
  public void connect(String mac, String name, byte[] adv) {
    mac = mac.toUpperCase();

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      megaBleCallback.onError(MegaBleConst.ERROR_BLE_NO_SUPPORT);
      return;
    }

    clearBle();
    final BluetoothDevice remoteDevice = adapter.getRemoteDevice(mac);
    mGatt = remoteDevice.connectGatt(mContext, false, generateBluetoothGattCallback());

    if (mGatt != null) {
      initCurrentDevice(name, mac, adv);
    }
  }

  /**
   * Opens a connection to the DFU-mode address without building managers or opening pipes. If the
   * link drops within 2000 ms of this call, a retry is scheduled 1000 ms later with a fresh start
   * time. For example, a drop at 1500 ms retries at about 2500 ms, while a drop at 3000 ms causes
   * a full teardown and onDfuBleConnectionChange(false).
   */
  private void dfuConnect(String mac) {
    clearBle();
    final long startTime = System.currentTimeMillis();
    final BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    mGatt = remoteDevice.connectGatt(mContext, false, new BluetoothGattCallback() {
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          MLog.i(TAG, "dfu, Connected to GATT server.");
          MLog.i(TAG, "dfu, Attempting to start service discovery:" +
              mGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          MLog.e(TAG, "dfu, Disconnected from GATT server.");
          long now = System.currentTimeMillis();
          if (now - startTime < 2000) {
            MLog.e(TAG, "dfu, but interval < 2000, trying to reconnect " + mac);
            new Timer().schedule(new TimerTask() {
              @Override
              public void run() {
                dfuConnect(mac);
              }
            }, 1000);
            return;
          }

          clearBle();
          destroyGatt();
          if (mResponseManager != null) {
            mResponseManager.handleDisConnect();
          }
          if (megaBleCallback != null) {
            megaBleCallback.onDfuBleConnectionChange(false, null);
          }
        }
      }
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          MLog.d(TAG, "dfu, onServicesDiscovered GATT_SUCCESS");
          megaBleCallback.onDfuBleConnectionChange(true, mDevice);
          // mDevice was given DFU_NAME when this connection was made, so this check passes and the
          // app is told the device is ready for the firmware transfer.
          if (mDevice.getName() != null && mDevice.getName().toLowerCase().contains("targ")) {
            megaBleCallback.onReadyToDfu();
          }
        } else {
          MLog.e(TAG, "dfu, onServicesDiscovered Error, status: " + status);
        }
      }
    });

    if (mGatt != null) {
      initCurrentDevice(DFU_NAME, mac, null);
    }
  }

  /**
   * Needs mCmdApiManager, which exists only after discovery succeeds, so call this after onStart.
   */
  public void startWithoutToken(String userId, String mac) {
    mCmdApiManager.bindWithoutToken(userId, mac);
  }

  public void startWithToken(String userId, String token) {
    mCmdApiManager.bindWithToken(userId, token);
  }

  public void setUserInfo(byte age, byte gender, byte height, byte weight, byte stepLength) {
    mCmdApiManager.setUserInfo(age, gender, height, weight, stepLength);
  }

  public void toggleLive(boolean enable) {
    mCmdApiManager.toggleLiveData(enable);
  }

  /**
   * Only requests the disconnect; the GATT client is closed when onConnectionStateChange later
   * reports STATE_DISCONNECTED.
   */
  public void disConnect() {
    if (mResponseManager != null) {
      mResponseManager.handleDisConnect();
    }
    if (mGatt != null) {
      mGatt.disconnect();
    }
  }

  private void destroyGatt() {
    if (mGatt != null) {
      mGatt.close();
      mGatt = null;
    }
  }

  /**
   * If the current device is already the DFU target, readiness is reported at once. Otherwise the
   * DFU command is sent and a scan runs for up to 4 s, looking for the derived address or one of
   * the two advertised addresses on MegaBleDevice. A match stops the scan and reconnects through
   * dfuConnect; with no match, executeBackUpDfuStrategy starts.
   */
  public void startDfu(String mac) {
    if (mDevice == null) {
      return;
    }
    if (mDevice.getName() != null && mDevice.getName().toLowerCase().contains("targ")) {
      megaBleCallback.onReadyToDfu();
      return;
    }

    final BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bleAdapter == null) {
      megaBleCallback.onError(MegaBleConst.ERROR_BLE_NO_SUPPORT);
      return;
    }

    mCmdApiManager.startDfu();
    // The derived address is also the final fallback when both scans find nothing.
    final String dfuMac = UtilsBle.getDfuMac(mac);
    MLog.d(TAG, "backUpDfuMac: " + dfuMac + ", "
        + mDevice.AdvMac1 + ", " + mDevice.AdvMac2);
    final Timer timer = new Timer();
    final BluetoothAdapter.LeScanCallback cb = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final String scannedMac = device.getAddress();
        String matchedMac = null;
        if (scannedMac.equals(dfuMac)) {
          matchedMac = dfuMac;
        } else if (scannedMac.equals(mDevice.AdvMac1)) {
          matchedMac = mDevice.AdvMac1;
        } else if (scannedMac.equals(mDevice.AdvMac2)) {
          matchedMac = mDevice.AdvMac2;
        }
        if (matchedMac != null) {
          // Cancelling the timer here stops the 4 s fallback from starting the backup scan after a
          // match has already been found.
          timer.cancel();
          bleAdapter.stopLeScan(this);
          MLog.d(TAG, "dfuConnect -> " + matchedMac);
          dfuConnect(matchedMac);
        }
      }
    };
    bleAdapter.startLeScan(cb);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        bleAdapter.stopLeScan(cb);
        MLog.d(TAG, "dfuConnect(after 4s), no dfu mac matched. execute backup dfu strategy.");
        executeBackUpDfuStrategy(dfuMac);
      }
    }, 4000);
  }

  /**
   * Second 4 s scan that accepts any device whose advertised name contains "dfu". If nothing
   * matches, it connects straight to the derived address, so the worst case is about 8 s of
   * scanning before a DFU connection attempt.
   */
  private void executeBackUpDfuStrategy(String dfuMac) {
    final BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
    final Timer timer = new Timer();
    final BluetoothAdapter.LeScanCallback backUpCb = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device.getName() != null && device.getName().toLowerCase().contains("dfu")) {
          timer.cancel();
          bleAdapter.stopLeScan(this);
          MLog.d(TAG, "dfuConnect backup -> " + device.getAddress());
          dfuConnect(device.getAddress());
        }
      }
    };
    bleAdapter.startLeScan(backUpCb);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        bleAdapter.stopLeScan(backUpCb);
        MLog.d(TAG, "dfuConnect(after backUpDfu 4s), no dfu mac matched. execute final mac: " + dfuMac);
        dfuConnect(dfuMac);
      }
    }, 4000);
  }

  public void syncData() {
    mCmdApiManager.syncMonitorData();
  }

  public void syncDailyData() {
    mCmdApiManager.syncDailyData();
  }

  public void setDebugEnable(boolean enable) {
    MLog.setDebugEnable(enable);
  }

  /**
   * Has no effect while a raw-data session is active. Otherwise it reports the file path when file
   * output is on, sends the {0, 0} log command three times, then enables the log-server pipe whose
   * packets despatchResponse routes to rawdataManager.
   */
  public void enableRawdataSpo(MegaRawdataConfig cfg) {
    if (rawdataManager != null) return;
    
    rawdataManager = new MegaRawdataManager(cfg);
    if (cfg.isFileEnable()) {
      megaBleCallback.onRawdataPath(rawdataManager.getFilename());
    }

    sendCustomLogCmd(new byte[]{0, 0});
    sendCustomLogCmd(new byte[]{0, 0});
    sendCustomLogCmd(new byte[]{0, 0});
    mCmdApiManager.enableLogServerPipe(true);
  }

  /**
   * Same sequence as enableRawdataSpo, but the command sent three times is {0, 5}.
   */
  public void enableRawdataPulse(MegaRawdataConfig cfg) {
    if (rawdataManager != null) return;
    
    rawdataManager = new MegaRawdataManager(cfg);
    if (cfg.isFileEnable()) {
      megaBleCallback.onRawdataPath(rawdataManager.getFilename());
    }

    sendCustomLogCmd(new byte[]{0, 5});
    sendCustomLogCmd(new byte[]{0, 5});
    sendCustomLogCmd(new byte[]{0, 5});
    mCmdApiManager.enableLogServerPipe(true);
  }

  /**
   * The log-server pipe is disabled even when no raw-data session was active.
   */
  public void disableRawdata() {
    if (rawdataManager != null) {
      MLog.d(TAG, "收到包数: " + rawdataManager.getCount());
      rawdataManager.clear();
      rawdataManager = null;
    }
    mCmdApiManager.enableLogServerPipe(false);
  }

  public void ensureBind(boolean ensure) {
    mCmdApiManager.ensureBind(ensure);
  }

  public void findMe() {
    mCmdApiManager.findMe();
  }

  /**
   * The public mode toggles pass 0 seconds to the private overloads.
   */
  public void enableV2ModeSpoMonitor(boolean ensure) {
    enableV2ModeSpoMonitor(ensure, 0);
  }

  public void enableV2ModeSport(boolean ensure) {
    enableV2ModeSport(ensure, 0);
  }

  public void enableV2ModeDaily(boolean ensure) {
    enableV2ModeDaily(ensure, 0);
  }

  public void enableV2ModeLiveSpo(boolean ensure) {
    enableV2ModeLiveSpo(ensure, 0);
  }

  public void enableV2ModePulse(boolean ensure) {
    mCmdApiManager.enableV2ModePulse(ensure, 0);
  }

  private void enableV2ModeSpoMonitor(boolean ensure, int seconds) {
    mCmdApiManager.enableV2ModeSpoMonitor(ensure, seconds);
  }

  private void enableV2ModeSport(boolean ensure, int seconds) {
    mCmdApiManager.enableV2ModeSport(ensure, seconds);
  }

  private void enableV2ModeDaily(boolean ensure, int seconds) {
    mCmdApiManager.enableV2ModeDaily(ensure, seconds);
  }

  private void enableV2ModeLiveSpo(boolean ensure, int seconds) {
    mCmdApiManager.enableV2ModeLiveSpo(ensure, seconds);
  }

  public void getV2Mode() {
    mCmdApiManager.getV2Mode();
  }

  public void getV2Batt() {
    mCmdApiManager.getV2Batt();
  }

  public void enableV2PeriodMonitor(boolean enable, boolean isLoop, int monitorDuration, int timeLeft) {
    mCmdApiManager.enableV2PeriodMonitor(enable, isLoop, monitorDuration, timeLeft);
  }

  public void getV2PeriodSetting() {
    mCmdApiManager.getV2PeriodSetting();
  }

  /**
   * requestConnectionPriority exists only from API 21 (Lollipop), so this returns false on older
   * platforms or when no connection is held.
   */
  public boolean updateBleConnectionPriority(int priority) {
    if (mGatt == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
    return mGatt.requestConnectionPriority(priority);
  }

  private void sendCustomLogCmd(byte[] cmd) {
    mCmdApiManager.sendCustomLogCmd(cmd);
  }

  /**
   * Runs as a task on MegaHttp's executor: the SDK credentials are checked online first, and only
   * when they are accepted are the bytes parsed. Both outcomes reach the callback from inside that
   * task, not on the calling thread's stack.
   */
  public void parseSpoPr(final byte[] bytes, final MegaAuth.Callback<MegaSpoPrBean> callback) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put("appId", MegaAuth.SECRETID);
    params.put("appKey", MegaAuth.SECRETKEY);
    params.put("androidBundleId", MegaAuth.PACKAGE_NAME);
    MegaHttp.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        final boolean authed = MegaHttp.querySdkAuth(params);
        if (authed) {
          callback.onSuccess(MegaParse.parseMegaSpoPr(bytes, bytes.length));
        } else {
          callback.onFail("Auth Failed.");
        }
      }
    });
  }

  /**
   * Same auth-then-parse flow as parseSpoPr, but the bytes are parsed with parseMegaPrRange over a
   * 0, 0 range.
   */
  public void parseSport(final byte[] bytes, final MegaAuth.Callback<MegaPrBean> callback) {
    final HashMap<String, Object> params = new HashMap<>();
    params.put("appId", MegaAuth.SECRETID);
    params.put("appKey", MegaAuth.SECRETKEY);
    params.put("androidBundleId", MegaAuth.PACKAGE_NAME);
    MegaHttp.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        final boolean authed = MegaHttp.querySdkAuth(params);
        if (authed) {
          callback.onSuccess(MegaParse.parseMegaPrRange(bytes, bytes.length, 0, 0));
        } else {
          callback.onFail("Auth Failed.");
        }
      }
    });
  }

  /**
   * Parses synchronously and locally, with no auth check.
   */
  public MegaDailyParsedResult parseDailyEntry(byte[] bytes) {
    return MegaParse.parseDailyEntry(bytes);
  }

  /**
   * Returns null unless the device has a name, the record is exactly 62 bytes long and the
   * signature bytes match. The serial is a type prefix looked up from the low 3 bits of byte 47,
   * then bits 3..6 of byte 47, then (u8[42]*100+u8[43])*1000000 plus the 24-bit value from bytes
   * 44..46. For example, byte 47 = 26 gives RING_SN_TYPE.get(2) followed by "3", and bytes 42..46
   * = 1,2,0,1,0 give 102000256.
   */
  public static MegaAdvertisingParsedEntity parseScanRecord(BluetoothDevice device, byte[] scanRecord) {
    if (device == null || device.getName() == null) {
      return null;
    }

    if (scanRecord.length != 62) {
      return null;
    }

    // Converting to unsigned values keeps bytes above 127 positive in the comparisons and
    // arithmetic below.
    int[] u8 = UtilsData.bytesToUint8Array(scanRecord);
    // bytes 53..59 must spell "MRingV2"
    if (u8[53] != 77 || u8[54] != 82 || u8[55] != 105 || u8[56] != 110
        || u8[57] != 103 || u8[58] != 86 || u8[59] != 50) {
      return null;
    }

    String sn =
        MegaBleConfig.RING_SN_TYPE.get(u8[47] & 0x07)
            + ((u8[47] >> 3) & 0x0f)
            + ((u8[42] * 100 + u8[43]) * 1000000
                + ((u8[44] << 16) | (u8[45] << 8) | u8[46]));
    // Bytes 34, 35 and 49 are passed through unchanged, and byte 48 becomes a boolean that is true
    // only when it equals 1.
    return new MegaAdvertisingParsedEntity(
        device.getAddress(),
        sn,
        u8[34],
        u8[35],
        u8[48] == 1,
        u8[49]
    );
  }

  /**
   * A fixed constant that does not depend on any connection state.
   */
  public static int megaParseVesrion() {
    return 10120;
  }
}
