/*
 * Shows a list of PairedDevice entries in a RecyclerView, one row per device with its name and a
 * connected or paired label. The adapter keeps its own copy of the device list, which
 * updateDevices replaces as a whole. Each row's holder looks up the device at its current position
 * when tapped and passes it to the DeviceActions handler given at construction.
 */
package com.elrero.android.pivd.bluetooth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrero.android.pivd.R;

import app.core.PairedDevice;

import java.util.ArrayList;
import java.util.List;

public final class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    /**
     * Set to a fresh copy in the constructor and in updateDevices, so later changes to the
     * caller's list show only after the next updateDevices call.
     */
    public List<PairedDevice> devices;
    /**
     * Receives every row tap through onDeviceSelected; the activity decides there whether to
     * connect or unpair.
     */
    public final PairedDevicesActivity.DeviceActions actionHandler;

    public DeviceListAdapter(List<PairedDevice> devices, PairedDevicesActivity.DeviceActions actionHandler) {
        this.devices = new ArrayList<>(devices);
        this.actionHandler = actionHandler;
    }

    public DeviceListAdapter(PairedDevicesActivity.DeviceActions actionHandler) {
        this(new ArrayList<>(), actionHandler);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bluetooth_device_list_item, parent, /* attachToRoot */ false);
        return new DeviceViewHolder(itemView);
    }

    @Override
    public boolean onFailedToRecycleView(DeviceViewHolder holder) {
        // Let the holder be recycled anyway.
        return true;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Rows are bound by position into the current copy, so the position and the list must come
        // from the same updateDevices call.
        holder.bind(devices.get(position));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void updateDevices(List<PairedDevice> newDevices) {
        // Copying here means the activity can pass the manager's list directly without the adapter
        // sharing it.
        devices = new ArrayList<>(newDevices);
        notifyDataSetChanged(); // refresh everything
    }

    /**
     *  ViewHolder for device list items.
     */
    public final class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView nameView;
        public final TextView stateView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            stateView = itemView.findViewById(R.id.device_state);
            nameView = itemView.findViewById(R.id.device_name);
            itemView.setOnClickListener(this);
        }

        public void bind(final PairedDevice device) {
            nameView.setText(device.getDevice().getName());
            stateView.setText(device.isConnected() ? R.string.connected : R.string.paired);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than stored in bind, so after
            // updateDevices swaps the list the tap still maps to the device now shown in that row.
            actionHandler.onDeviceSelected(devices.get(getAdapterPosition()));
        }
    }
}
