/*
 * Handles one band over Bluetooth LE: scan results go to the device-list handler, connect opens a
 * GATT link, and onServicesDiscovered switches on notifications before marking the link ready and
 * sending message 3. Outgoing packets pass through one queue guarded by its own lock; the writing
 * flag lets only one GATT write be outstanding, and each write callback calls writeNext for the
 * next packet. A dropped link clears the queue, resets isSync and sends message 2.
 */
package com.valmetix.life.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valmetix.life.entiy.Constant;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.sql.InewAgreementListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * The band over Bluetooth LE: scan, GATT connection, 16-byte command packets (byte 15 = sum of
 * bytes 0..14) written one at a time, and every notification handed to ResolveData.
 */
public class WristBandDevice {

    private static WristBandDevice instance;
    /** gets msg 3 (connected, ready) and 2 (dropped), and every answer ResolveData decodes */
    public static Handler mActivityHandler;
    private static Handler mDeviceListHandle;

    private final Context context;
    private InewAgreementListener listener;
    /**
     * volatile because binder callbacks replace or clear it while other threads read it; readers
     * copy it to a local first.
     */
    private volatile BluetoothGatt mGatt;
    private volatile boolean connected;
    /** packets waiting for the previous GATT write to finish (Android takes one at a time) */
    private final LinkedList<Object[]> queue = new LinkedList<>();
    /**
     * Read and changed only under the queue lock; true from the moment a sender claims the queue
     * until writeNext finds it empty.
     */
    private boolean writing;

    private WristBandDevice(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized WristBandDevice getInstance(Context context) {
        if (instance == null) {
            instance = new WristBandDevice(context);
            // The MyApplication handler is taken only at first creation and only if none was set;
            // setActivityHandler replaces it later.
            if (mActivityHandler == null) {
                mActivityHandler = MyApplication.getInstance().getmHandler();
            }
        }
        return instance;
    }

    public static WristBandDevice getInstance(Context context, InewAgreementListener listener) {
        WristBandDevice device = getInstance(context);
        // Each call replaces the listener, so only the latest caller gets onConnect and
        // onDisconnect.
        device.listener = listener;
        return device;
    }

    public void setActivityHandler(Handler handler) {
        mActivityHandler = handler;
    }

    /** the device list gets each scan result as msg 5: EXTRA_DEVICE and "RSSI" */
    public static void setmDeviceListHandle(Handler handler) {
        mDeviceListHandle = handler;
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Copied to a local so a handler cleared on another thread between the check and the
            // send causes no null dereference.
            Handler handler = mDeviceListHandle;
            if (handler == null) {
                return;
            }
            Message msg = handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
            bundle.putInt("RSSI", rssi);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    };

    public void startLeScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.startLeScan(scanCallback);
        }
    }

    public void stopLeScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(BluetoothDevice device, boolean autoConnect) {
        // The earlier link is closed first so only one GATT client is held; connected stays false
        // until service discovery finishes.
        BluetoothGatt old = mGatt;
        if (old != null) {
            old.close();
        }
        connected = false;
        mGatt = device.connectGatt(context, autoConnect, gattCallback);
    }

    public void disconnect() {
        connected = false;
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                MyApplication.isSync = false; // a sync cut short starts again on the next connect
                // Queued packets for the lost link are dropped and the flag reset, so the next
                // link starts sending from an empty queue.
                synchronized (queue) {
                    queue.clear();
                    writing = false;
                }
                gatt.close();
                // connect() may already have stored a newer GATT; only the one that dropped is
                // cleared.
                if (mGatt == gatt) {
                    mGatt = null;
                }
                sendToActivity(2);
                if (listener != null) {
                    listener.onDisconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(Constant.UUID_RESUME_SERVICE);
            BluetoothGattCharacteristic notify = service == null ? null
                    : service.getCharacteristic(Constant.UUID_DATA_NOTIFY);
            // Without this service or characteristic the link stays not connected and no message 3
            // goes out.
            if (notify == null) {
                return;
            }
            // the notification switch is the first write; commands queue behind it
            synchronized (queue) {
                // writing is set before the descriptor write so commands queued meanwhile,
                // including any from listener.onConnect, wait behind it instead of racing it.
                queue.clear();
                writing = true;
            }
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(Constant.UUID_CLIENT_CONFIG);
            // pending stays false when the descriptor is missing or writeDescriptor refuses; then
            // no onDescriptorWrite will come, so the queue is drained by hand at the end.
            boolean pending = false;
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                pending = gatt.writeDescriptor(config);
            }
            connected = true;
            MyApplication.mDevice = gatt.getDevice();
            context.getSharedPreferences("bluetooth_info", Context.MODE_PRIVATE).edit()
                    .putString("bluetooth_device", gatt.getDevice().getAddress()).commit();
            sendToActivity(3);
            if (listener != null) {
                listener.onConnect();
            }
            // Runs after onConnect so the commands it queued go out in this drain.
            if (!pending) {
                writeNext();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status is not checked: the queue resumes whether the switch succeeded or not.
            writeNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ResolveData.DecodeRecvData(characteristic.getValue(), context);
        }
    };

    private static void sendToActivity(int what) {
        Handler handler = mActivityHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /** Sends a 16-byte packet; byte 15 is set to the checksum. */
    public void writeDataToPedometer(UUID service, UUID characteristic, byte[] data) {
        // Shorter input is zero-padded and longer input cut to 16 bytes; whatever the caller put
        // in byte 15 is replaced.
        byte[] packet = Arrays.copyOf(data, 16);
        int sum = 0;
        // Summed as signed bytes, whose low 8 bits match the unsigned sum mod 256: {0x07, 0x02}
        // gives 9, byte 0x09; 0xF0 and 0x20 give -16 + 32 = 16, byte 0x10.
        for (int i = 0; i < 15; i++) {
            sum += packet[i];
        }
        packet[15] = (byte) sum;
        synchronized (queue) {
            queue.add(new Object[]{service, characteristic, packet});
            // A write is in flight, so this packet waits for its callback; otherwise this thread
            // takes the sender role and sends now.
            if (writing) {
                return;
            }
            writing = true;
        }
        writeNext();
    }

    /**
     * Sends command cmd alone, except 1 (set time: yy MM dd HH mm ss in BCD, bytes 1..6) and
     * 0x3D (device name: TransmitData.deviceID in bytes 1..14).
     */
    public void writeDataToPedometer(UUID service, UUID characteristic, int cmd) {
        byte[] packet = new byte[16];
        packet[0] = (byte) cmd;
        if (cmd == 1) {
            // Each two-digit field is parsed as hex, turning decimal digits into BCD nibbles:
            // seconds "37" become byte 0x37, minutes "59" become 0x59.
            String now = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
            for (int i = 0; i < 6; i++) {
                packet[i + 1] = (byte) Integer.parseInt(now.substring(2 * i, 2 * i + 2), 16);
            }
        } else if (cmd == 0x3D && TransmitData.deviceID != null) {
            // Only each char's low 8 bits are kept; names over 14 chars are cut, shorter ones
            // leave zeros.
            for (int i = 0; i < TransmitData.deviceID.length && i < 14; i++) {
                packet[i + 1] = (byte) TransmitData.deviceID[i];
            }
        }
        writeDataToPedometer(service, characteristic, packet);
    }

    /** cmd (0x07, 0x08, 0x43) for the day dayOffset days before today, in byte 1. */
    public void WriteSomedayData(UUID service, UUID characteristic, BluetoothDevice device, byte cmd, byte dayOffset) {
        // cmd 0x07 with dayOffset 2 becomes 07 02, thirteen zero bytes, then checksum 0x09.
        writeDataToPedometer(service, characteristic, new byte[]{cmd, dayOffset});
    }

    /** cmd 0x96: heart-rate record number index, in byte 1. */
    public void WriteSomedayDataHeart(UUID service, UUID characteristic, BluetoothDevice device, byte cmd, byte index) {
        writeDataToPedometer(service, characteristic, new byte[]{cmd, index});
    }

    /**
     * Sends until writeCharacteristic accepts a packet or the queue is empty; a refused packet, or
     * one with no GATT, service or characteristic, is logged and dropped so the queue never
     * stalls.
     */
    private void writeNext() {
        while (true) {
            Object[] next;
            synchronized (queue) {
                next = queue.poll();
                if (next == null) {
                    // Cleared in the same locked step that finds the queue empty, so a packet
                    // added right after always restarts sending itself.
                    writing = false;
                    return;
                }
            }
            BluetoothGatt gatt = mGatt;
            BluetoothGattService service = gatt == null ? null : gatt.getService((UUID) next[0]);
            BluetoothGattCharacteristic characteristic = service == null ? null
                    : service.getCharacteristic((UUID) next[1]);
            if (characteristic != null) {
                characteristic.setValue((byte[]) next[2]);
                // A write with response, whose onCharacteristicWrite callback sends the next
                // packet.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (gatt.writeCharacteristic(characteristic)) {
                    return; // onCharacteristicWrite sends the next one
                }
            }
            LogUtils.e("WristBandDevice", "write failed: " + ResolveData.bytesToString((byte[]) next[2]));
        }
    }
}
