package com.valmetix.life.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.valmetix.life.entiy.Constant;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the J-Style wristband, a device this machine lacks. It shows itself to Robolectric's
 * Bluetooth shadows as a bonded "blestep" device and in LE scans, takes every GATT connection the
 * app opens to it, and answers each 16-byte command of the band protocol (byte 15 = checksum) from
 * its own data, which a run or test sets: quarter-hour step and sleep records per day, goal, units,
 * heart-rate records, and the heart rate of the ECG waveform it streams while measuring.
 * Answers arrive on the main looper a few milliseconds after a command, as over the air.
 */
public class Band {
    public static final String ADDRESS = "C0:4B:13:27:9A:01";
    public static final long LATENCY_MS = 5;
    private static final int SAMPLE_RATE = 250;

    public final String name;
    public final boolean heartBand;
    /** Per day: 96 quarter-hour step counts, and sleep motion (0 = not asleep). */
    public final Map<LocalDate, int[]> steps = new TreeMap<>();
    public final Map<LocalDate, int[]> sleep = new TreeMap<>();
    /** Heart-rate records, each {yy, MM, dd, HH, mm, ss, rate}. */
    public final List<int[]> heartRecords = new ArrayList<>();
    public int goal = 10000;
    public boolean imperial;
    public int ecgRate = 72;
    public int rssi = -58;
    public String version = "JS-V2.31";
    /** What the band was told: alarms by slot, the reminder, its name, every command received. */
    public final Map<Integer, byte[]> alarms = new HashMap<>();
    public byte[] reminder;
    public String deviceName;
    public LocalDateTime clock;
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean realTime;
    private boolean measuring;
    private int ecgSample;

    public Band(String name, boolean heartBand) {
        this.name = name;
        this.heartBand = heartBand;
    }

    /** Switches the phone's Bluetooth on and puts the band among its bonded devices. */
    public BluetoothDevice install() {
        return install(true);
    }

    /** As install(); unbonded, a band the phone has never paired with, seen only in scans. */
    public BluetoothDevice install(boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(adapter).setBondedDevices(bonded ? Collections.singleton(device) : Collections.<BluetoothDevice>emptySet());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return device;
    }

    /** Answers the phone's running LE scans with the band's advertisement. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The band goes out of range. */
    public void drop() {
        final BluetoothGatt g = gatt;
        gatt = null;
        realTime = measuring = false;
        if (g != null) {
            shadowOf(g).notifyDisconnection(ADDRESS);
        }
    }

    /** The wearer walks: adds steps to the current quarter of today, reported live in real-time mode. */
    public void walk(int count) {
        LocalDateTime now = LocalDateTime.now();
        day(steps, now.toLocalDate())[now.getHour() * 4 + now.getMinute() / 15] += count;
        if (realTime) {
            send(liveTotals(0x09));
        }
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(Constant.UUID_RESUME_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Constant.UUID_PHOTO_SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(Constant.UUID_DATA_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(Constant.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] command = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                if (g == gatt) {
                    received.add(command);
                    answer(command);
                }
            }
        });
        air.postDelayed(() -> {
            if (gatt == g) {
                shadow.notifyConnection(ADDRESS);
            }
        }, LATENCY_MS);
    }

    /** The commands the band received with this first byte. */
    public List<byte[]> commands(int code) {
        List<byte[]> found = new ArrayList<>();
        synchronized (received) {
            for (byte[] command : received) {
                if ((command[0] & 0xff) == code) {
                    found.add(command);
                }
            }
        }
        return found;
    }

    private void answer(byte[] c) {
        int code = c[0] & 0xff;
        if (c.length != 16 || checksum(c.clone())[15] != c[15]) {
            return; // a corrupt command is ignored
        }
        List<byte[]> out = new ArrayList<>();
        switch (code) {
            case 0x01:
                clock = LocalDateTime.of(2000 + bcd(c[1]), bcd(c[2]), bcd(c[3]), bcd(c[4]), bcd(c[5]), bcd(c[6]));
                out.add(packet(0x01));
                break;
            case 0x07: {
                LocalDate d = LocalDate.now().minusDays(c[1] & 0xff);
                int s = total(d);
                byte[] a = packet(0x07, 0, 0);
                date(a, 3, d);
                put(a, 6, 3, s);
                put(a, 12, 3, calories(s));
                out.add(a);
                byte[] b = packet(0x07, 1, 0);
                date(b, 3, d);
                put(b, 6, 3, distance(s));
                put(b, 9, 2, activeMinutes(d));
                out.add(b);
                break;
            }
            case 0x08: {
                byte[] a = packet(0x08);
                put(a, 11, 2, total(LocalDate.now().minusDays(c[1] & 0xff)) * 100 / goal);
                out.add(a);
                break;
            }
            case 0x09:
                realTime = true;
                out.add(liveTotals(0x09));
                break;
            case 0x0A:
                realTime = false;
                out.add(packet(0x0A));
                break;
            case 0x0B:
                goal = ((c[2] & 0xff) << 16) + ((c[3] & 0xff) << 8) + (c[4] & 0xff); // byte 1: 0 steps, 1 distance, 2 calories
                out.add(packet(0x0B));
                break;
            case 0x12:
                steps.clear();
                sleep.clear();
                heartRecords.clear();
                alarms.clear();
                reminder = null;
                out.add(packet(0x12));
                break;
            case 0x23:
                alarms.put(c[1] & 0xff, c.clone());
                out.add(packet(0x23));
                break;
            case 0x25:
                reminder = c.clone();
                out.add(packet(0x25));
                break;
            case 0x27: {
                byte[] a = packet(0x27);
                for (int i = 0; i < version.length() && i < 14; i++) {
                    a[i + 1] = (byte) version.charAt(i);
                }
                out.add(a);
                break;
            }
            case 0x3D: {
                StringBuilder n = new StringBuilder();
                for (int i = 1; i < 15 && c[i] != 0; i++) {
                    n.append((char) c[i]);
                }
                deviceName = n.toString();
                out.add(packet(0x3D));
                break;
            }
            case 0x43:
                out.addAll(records(LocalDate.now().minusDays(c[1] & 0xff)));
                break;
            case 0x4B:
                out.add(packet(0x4B, goal >> 16, goal >> 8, goal));
                break;
            case 0x4F:
                out.add(packet(0x4F, imperial ? 1 : 0));
                break;
            case 0x96: {
                int index = c[1] & 0xff;
                if (index >= 1 && index <= heartRecords.size()) { // the app counts records from 1
                    int[] r = heartRecords.get(index - 1);
                    out.add(packet(0x96, hex(r[0]), hex(r[1]), hex(r[2]), hex(r[3]), hex(r[4]), hex(r[5]), r[6]));
                } else {
                    out.add(packet(0x96, 0xff, 0xff, 0xff));
                }
                break;
            }
            case 0x98:
                measuring = false;
                break;
            case 0x99:
                if (heartBand) {
                    measuring = true;
                    ecgSample = 0;
                    stream();
                }
                break;
            default:
                out.add(packet(code));
                break;
        }
        send(out.toArray(new byte[0][]));
    }

    /** 96 quarter-hour records of a day (0xF0), or one 0xFF packet when the day has none. */
    private List<byte[]> records(LocalDate d) {
        List<byte[]> out = new ArrayList<>();
        int[] s = steps.get(d);
        int[] z = sleep.get(d);
        if (s == null && z == null) {
            out.add(packet(0x43, 0xff));
            return out;
        }
        for (int i = 0; i < 96; i++) {
            byte[] p = packet(0x43, 0xf0);
            date(p, 2, d);
            p[5] = (byte) i;
            if (z != null && z[i] != 0) {
                p[6] = 1;
                for (int k = 7; k < 15; k++) {
                    p[k] = (byte) Math.max(0, z[i]);
                }
            } else if (s != null) {
                put(p, 9, 1, s[i]);
                put(p, 10, 1, s[i] >> 8);
            }
            out.add(p);
        }
        return out;
    }

    /** Streams ECG packets (0xA9, 14 samples) and the heart rate (0x94) while measuring. */
    private void stream() {
        if (!measuring || gatt == null) {
            return;
        }
        List<byte[]> out = new ArrayList<>();
        for (int n = 0; n < 5; n++) {
            byte[] p = packet(0xA9);
            for (int i = 1; i < 15; i++) {
                p[i] = (byte) ecg(ecgSample++);
            }
            out.add(p);
        }
        if (ecgSample % (SAMPLE_RATE * 2) < 70) {
            out.add(packet(0x94, ecgRate));
        }
        send(out.toArray(new byte[0][]));
        air.postDelayed(this::stream, 70 * 1000 / SAMPLE_RATE);
    }

    /** One sample of a waveform with an R peak every 60/ecgRate seconds, as an unsigned byte. */
    private int ecg(int sample) {
        double period = 60.0 * SAMPLE_RATE / ecgRate;
        double t = sample % period;
        double r = 100 * Math.exp(-Math.pow((t - period / 3) / 2.5, 2));
        double tWave = 18 * Math.exp(-Math.pow((t - period / 3 - 0.3 * SAMPLE_RATE * period / SAMPLE_RATE) / 12, 2));
        return (int) Math.round(110 + r + tWave) & 0xff;
    }

    private byte[] liveTotals(int code) {
        int s = total(LocalDate.now());
        byte[] p = packet(code);
        put(p, 1, 3, s);
        put(p, 7, 3, calories(s));
        put(p, 10, 3, distance(s));
        put(p, 13, 2, activeMinutes(LocalDate.now()));
        return p;
    }

    private void send(final byte[]... packets) {
        if (packets.length == 0) {
            return;
        }
        final BluetoothGatt g = gatt;
        air.postDelayed(() -> {
            for (byte[] p : packets) {
                if (g != gatt || app == null) {
                    return;
                }
                notify.setValue(checksum(p));
                app.onCharacteristicChanged(g, notify);
            }
        }, LATENCY_MS);
    }

    public int total(LocalDate d) {
        int sum = 0;
        for (int s : day(steps, d)) {
            sum += s;
        }
        return sum;
    }

    /** Kilocalories x100 (0.04 kcal a step). */
    public static int calories(int steps) {
        return steps * 4;
    }

    /** Tens of metres (0.7 m a step). */
    public static int distance(int steps) {
        return steps * 7 / 100;
    }

    private int activeMinutes(LocalDate d) {
        int minutes = 0;
        for (int s : day(steps, d)) {
            minutes += s > 0 ? 15 : 0;
        }
        return minutes;
    }

    private static int[] day(Map<LocalDate, int[]> days, LocalDate d) {
        int[] q = days.get(d);
        if (q == null) {
            q = new int[96];
            days.put(d, q);
        }
        return q;
    }

    private static byte[] packet(int code, int... bytes) {
        byte[] p = new byte[16];
        p[0] = (byte) code;
        for (int i = 0; i < bytes.length; i++) {
            p[i + 1] = (byte) bytes[i];
        }
        return p;
    }

    /** Byte 15 = sum of bytes 0..14; set on every packet as it goes out. */
    private static byte[] checksum(byte[] p) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += p[i];
        }
        p[15] = (byte) sum;
        return p;
    }

    private static void put(byte[] p, int at, int size, int value) {
        for (int i = size - 1; i >= 0; i--, value >>= 8) {
            p[at + i] = (byte) value;
        }
    }

    private static void date(byte[] p, int at, LocalDate d) {
        p[at] = (byte) hex(d.getYear() % 100);
        p[at + 1] = (byte) hex(d.getMonthValue());
        p[at + 2] = (byte) hex(d.getDayOfMonth());
    }

    /** A number written in BCD (34 -> 0x34). */
    private static int hex(int n) {
        return Integer.parseInt(String.valueOf(n), 16);
    }

    private static int bcd(byte b) {
        return Integer.parseInt(String.format("%02X", b));
    }
}
