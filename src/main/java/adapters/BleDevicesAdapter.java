/*
 * Lists the BLE devices found by a scan as RecyclerView rows, holding the caller's own ArrayList
 * by reference rather than a copy. Each bind fills in the name, the address and the connection
 * state; the state is found by comparing the row's device with HomeActivity's connected device.
 * Row taps and turn-off taps are passed to HomeFragment along with the row's holder, so the
 * fragment can update that row. addDevice, removeAllDevices and removeAllDevicesExcept change the
 * list without notifying, so the caller must refresh the view afterwards; clearItems and
 * addDeviceAddress refresh it themselves.
 */
package adapters;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HomeActivity;
import com.calrerio.braneno.fragments.HomeFragment;

import java.util.ArrayList;

import app.analysis.FileLogger;

/**
 * The BLE devices found by the scan, one row each, in HomeFragment's device list. A tap on a row
 * connects (HomeFragment.connectToDevice); the row's turn-off button asks to turn the connected
 * device off (HomeFragment.confirmTurnOff).
 */
public class BleDevicesAdapter extends RecyclerView.Adapter<BleDevicesAdapter.DeviceViewHolder> {

    private final String logTag = "BleDevicesAdapter";

    /**
     * Must be a HomeActivity, because onBindViewHolder casts it to one to read the connected
     * device.
     */
    private final Activity activity;
    private final HomeFragment homeFragment;
    private final ArrayList<BluetoothDevice> devices;

    public BleDevicesAdapter(Activity activity, HomeFragment homeFragment, ArrayList<BluetoothDevice> devices) {
        this.activity = activity;
        this.homeFragment = homeFragment;
        this.devices = devices;
    }

    /**
     * One row: name, address, connection state and the turn-off button (shown while connected).
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView addressView;
        final TextView statusView;
        final ImageButton turnOffButton;
        /**
         * Set again on every bind. It is null until the first bind, and the row tap checks for
         * that.
         */
        BluetoothDevice device;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.bleDeviceNameTextView);
            addressView = itemView.findViewById(R.id.bleDeviceAddressTextView);
            statusView = itemView.findViewById(R.id.bleDeviceStatusTextView);
            turnOffButton = itemView.findViewById(R.id.bleDeviceTurnOffButton);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (device != null) {
                        FileLogger.debug(logTag, "Row tapped: " + device.getAddress());
                        homeFragment.connectToDevice(DeviceViewHolder.this, device);
                    }
                }
            });

            turnOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled before the request is made, so repeated taps cannot
                    // send more requests. It stays disabled until setTurnOffEnabled(true) or
                    // setConnected(true) runs again for this row.
                    setTurnOffEnabled(false);
                    homeFragment.confirmTurnOff(DeviceViewHolder.this, device);
                }
            });
        }

        public void setTurnOffEnabled(boolean enabled) {
            turnOffButton.setEnabled(enabled);
        }

        public void setConnected(boolean connected) {
            statusView.setText(connected ? R.string.device_connected : R.string.device_not_connected_row);
            turnOffButton.setVisibility(connected ? View.VISIBLE : View.GONE);
            // When connected, the button is shown and enabled. When not connected, it is hidden
            // and disabled.
            setTurnOffEnabled(connected);
        }
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_device_row, parent, false);
        return new DeviceViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        BluetoothDevice device = devices.get(position);
        holder.device = device;
        // An unnamed device shows its address in both text views.
        holder.nameView.setText(device.getName() != null ? device.getName() : device.getAddress());
        holder.addressView.setText(device.getAddress());
        // BluetoothDevice equality compares addresses, so a separately obtained instance of the
        // same device still counts as connected. A null connected device matches no row.
        holder.setConnected(device.equals(((HomeActivity) activity).getConnectedDevice()));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Out-of-range positions are ignored. This includes the -1 that getPositionOf returns for an
     * unlisted address.
     */
    public void notifyRowChanged(int position) {
        if (position >= 0 && position < devices.size())
            notifyItemChanged(position);
    }

    public void clearItems() {
        devices.clear();
        notifyDataSetChanged();
    }

    /** Adds the device with this address (as the scan reported it), if it is not listed yet. */
    public void addDeviceAddress(String address) {
        // The list is refreshed even when the address was already listed and nothing was added.
        addDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        notifyDataSetChanged();
    }

    /** Adds a device found by the scan, once. */
    public void addDevice(BluetoothDevice device) {
        // Duplicates are matched by address, so the first instance added is the one kept.
        if (getPositionOf(device.getAddress()) == -1)
            devices.add(device);
    }

    public void removeAllDevices() {
        devices.clear();
    }

    /** Keeps only the connected device in the list. */
    public void removeAllDevicesExcept(BluetoothDevice device) {
        // The loop runs backwards so a removal never shifts an index still to be visited. For
        // example, keeping B in [A, B, C]: i=2 removes C, i=1 keeps B, i=0 removes A. A null
        // device removes every entry.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (!devices.get(i).equals(device))
                devices.remove(i);
        }
    }

    /** Position of the device with this address in the list, or -1. */
    public int getPositionOf(String address) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(address))
                return i;
        }
        return -1;
    }
}
