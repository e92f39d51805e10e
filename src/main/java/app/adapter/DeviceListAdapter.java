/*
 * Holds nearby Bluetooth devices for a list, keeping each address once and ordering rows by signal
 * strength, strongest first. addDevice filters and de-duplicates through an address map, re-sorts
 * the shared list and refreshes the view. clear empties the list and the map together, so a
 * cleared address can be added again. getView recycles rows through a holder and shows each
 * device's display name with a fixed icon.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.Logger;
import app.device.ZkBluetoothDevice;

import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private List<ZkBluetoothDevice> devices;
    /**
     * Addresses already in the list. Only the keys are read, so it acts as a set and must be
     * cleared together with devices.
     */
    private HashMap<String, Integer> deviceIndex;
    private LayoutInflater inflater;

    public DeviceListAdapter(Context context) {
        if (devices == null) {
            devices = new ArrayList<>();
        }
        deviceIndex = new HashMap<>();
        inflater = LayoutInflater.from(context);
    }

    private void sortDevices() {
        Collections.sort(devices, new Comparator<ZkBluetoothDevice>() {
            @Override
            public int compare(ZkBluetoothDevice o1, ZkBluetoothDevice o2) {
                // Sorts by descending RSSI. For o1 at -70 and o2 at -40 this returns -40 - (-70) =
                // 30, so the -40 device sorts first.
                return o2.getRssi() - o1.getRssi();
            }
        });
    }

    public void addDevice(ZkBluetoothDevice device) {
        Logger.verbose("DoorAccessNearbyDeviceAdapter ","add Device   "+(device != null ? device.getAddress() : null));
        // Drops null devices and addresses whose trimmed length is not 17, the length of six
        // two-digit hex pairs joined by five colons. The duplicate check below uses the untrimmed
        // address.
        if(device == null || device.getAddress() == null || device.getAddress().trim().length() != 17) {
            return;
        }
        if(deviceIndex.containsKey(device.getAddress())) {
            return;
        }

        devices.add(device);
        deviceIndex.put(device.getAddress(),1);
        // The whole list is re-sorted on every add, so row positions can shift after each new
        // device.
        sortDevices();
        notifyDataSetChanged();
    }

    public List<ZkBluetoothDevice> getDevices() {
        if(devices != null) {
            return devices;
        } else {
            return  null;
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        if(devices.size() > i) {
            return devices.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DeviceHolder holder;
        if(view == null) {
            view = inflater.inflate(R.layout.list_single_item_bt_device, viewGroup, false);
            holder = new DeviceHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (DeviceHolder)view.getTag();
        }

        ZkBluetoothDevice device = devices.get(i);

        // With a null display name the text is not set, so a recycled row keeps the name it showed
        // before.
        if(device.getDisplayName() != null) {
            holder.name.setText(device.getDisplayName());
        }

        holder.icon.setImageResource(R.drawable.icn_unlock_green);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void clear() {
        devices.clear();
        deviceIndex.clear();
        notifyDataSetChanged();
    }

    static class DeviceHolder {
        TextView name;
        ImageView icon;

        public DeviceHolder(View view) {
            icon = (ImageView)view.findViewById(R.id.iv_device_icon);
            name = (TextView)view.findViewById(R.id.tv_device_name);
        }
    }
}
