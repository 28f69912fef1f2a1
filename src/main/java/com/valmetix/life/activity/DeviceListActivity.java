/*
 * Shows a dialog-style list of wristband candidates and returns the chosen one's address to the
 * caller. init first lists bonded devices whose name starts with "blestep". It then disconnects
 * any connected band, registers mHandler with WristBandDevice and starts an LE scan. Scan results
 * arrive as what=5 messages and go to addDevice, which records each RSSI by address and appends
 * devices not yet listed. DeviceAdapter draws deviceList using that RSSI map.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetix.life.R;
import com.valmetix.life.tool.WristBandDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Activity appears as a dialog. It lists any paired devices and devices
 * detected in the area after discovery. When a device is chosen by the user,
 * the MAC address of the device is sent back to the parent Activity in the
 * result Intent.
 */
public class DeviceListActivity extends Activity {

    // Member fields
    private DeviceAdapter deviceAdapter;
    private BluetoothAdapter mBtAdapter;
    private List<BluetoothDevice> deviceList;
    /**
     * Holds the RSSI for each device address, updated on every report. Bonded devices enter with
     * 0, which getView treats as having no reading.
     */
    private Map<String, Integer> devRssiValues;
    private TextView mEmptyList;

    /**
     * Each message carries the device and its RSSI in a Bundle. addDevice is run through
     * runOnUiThread because it changes the list behind the adapter.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5: // a device was found by the scan
                    final Bundle mRssiBundle = msg.getData();
                    final BluetoothDevice device = mRssiBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    final int rssi = mRssiBundle.getInt("RSSI");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            addDevice(device, rssi);
                            }
                    });
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothManager iBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBtAdapter = iBluetoothManager.getAdapter();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it; only the cancel button or a selection
        // finishes the activity.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.device_list);
        WristBandDevice.getInstance(DeviceListActivity.this);
        // Registers the handler so scan results are delivered to this screen.
        WristBandDevice.setmDeviceListHandle(mHandler);

        Button iBtnCancel = (Button) findViewById(R.id.btn_cancel);
        iBtnCancel.setOnClickListener(v -> DeviceListActivity.this.finish());

        init();
    }

    private void init() {
        deviceList = new ArrayList<BluetoothDevice>();
        deviceAdapter = new DeviceAdapter(this, deviceList);
        devRssiValues = new HashMap<String, Integer>();

        // Find and set up the ListView for the devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice bondedDevice : pairedDevices) {
            // Only names longer than 7 characters whose first 7 are "blestep" qualify, e.g.
            // "blestep01", while exactly "blestep" is skipped. These devices enter with RSSI 0.
            if(bondedDevice.getName().length() > 7){
                String compareName = bondedDevice.getName().substring(0,7);
                if("blestep".equals(compareName)){
                    addDevice(bondedDevice, 0);
                }
            }

        }

        if(WristBandDevice.getInstance(DeviceListActivity.this).isConnected()){
            WristBandDevice.getInstance(DeviceListActivity.this).disconnect();
        }  // disconnect the current device before scanning
        WristBandDevice.getInstance(DeviceListActivity.this);
        WristBandDevice.setmDeviceListHandle(mHandler);
        WristBandDevice.getInstance(DeviceListActivity.this).startLeScan();  // start search device
    }

    /**
     * The RSSI is stored on every call, so a device seen again updates its shown value. The row is
     * added and the adapter notified only the first time, as decided by deviceList.contains.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        devRssiValues.put(device.getAddress(), rssi);
        if (!deviceList.contains(device)) {
            deviceList.add(device);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            WristBandDevice.getInstance(DeviceListActivity.this).stopLeScan();// stop search device
            // Return the chosen device's MAC address
            Intent intent = new Intent();
            // deviceList is the same list the adapter shows, so position indexes the tapped row.
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceList.get(position).getAddress());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    class DeviceAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        List<BluetoothDevice> dev;

        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            mContext = context;
            inflater = LayoutInflater.from(mContext);
            dev = devices;
        }

        @Override
        public int getCount() {
            return dev.size();
        }

        @Override
        public Object getItem(int position) {
            return dev.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewGroup = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.device_element, null);
            }
            if (convertView != null) {
                viewGroup = (ViewGroup) convertView;
                BluetoothDevice device = dev.get(position);

                TextView addr, name, paired, rssi;
                addr = (TextView) viewGroup.findViewById(R.id.address);
                name = (TextView) viewGroup.findViewById(R.id.name);
                paired = (TextView) viewGroup.findViewById(R.id.paired);
                rssi = (TextView) viewGroup.findViewById(R.id.rssi);
                rssi.setVisibility(View.VISIBLE);
                // The stored RSSI is narrowed to a byte for display. An entry exists for every
                // listed device because addDevice puts it before adding the row.
                byte rssiVal = (byte)(int)(devRssiValues.get(device.getAddress()));
                // Zero means no scan reading, so the row hides the RSSI line and shows the paired
                // label. A non-zero reading shows the RSSI, and the label is hidden for bonded
                // devices and shown for the others.
                if (rssiVal != 0) {
                    rssi.setText("Rssi = " + rssiVal);
                    addr.setText(device.getAddress());
                    name.setText(device.getName());

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        name.setTextColor(Color.BLACK);
                        addr.setTextColor(Color.BLACK);
                        paired.setVisibility(View.GONE);
                        rssi.setVisibility(View.VISIBLE);
                        rssi.setTextColor(Color.BLACK);
                    } else {
                        name.setTextColor(Color.BLACK);
                        addr.setTextColor(Color.BLACK);
                        paired.setTextColor(Color.BLACK);
                        paired.setVisibility(View.VISIBLE);
                        paired.setText(R.string.connected);
                        rssi.setTextColor(Color.BLACK);
                        rssi.setVisibility(View.VISIBLE);
                    }
                } else {
                    name.setText(device.getName());
                    addr.setText(device.getAddress());
                    name.setTextColor(Color.BLACK);
                    addr.setTextColor(Color.BLACK);
                    paired.setVisibility(View.VISIBLE);
                    paired.setText(R.string.connected);
                    rssi.setVisibility(View.GONE);
                }
            } else {
                viewGroup = (ViewGroup) inflater.inflate(R.layout.device_element, null);
            }
            return viewGroup;
        }

    }

    public final class ViewHolder {
        public TextView address;
        public TextView name;
        public TextView paired;
        public TextView rssi;
    }
}
