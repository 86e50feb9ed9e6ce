/*
 * Feeds a list widget with Bluetooth devices, one row per device showing its name and whether it
 * is the connected device. getView builds or reuses a row. It marks the row Connected only when
 * the connected device has a non-empty name equal to that row's device name. addItem and clear
 * change the shared list and call notifyDataSetChanged so the widget redraws.
 */
package in.pridetra.app.focus.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.pridetra.app.focus.R;

import java.util.List;

public class deviceListAdapter extends BaseAdapter {
    Context context;
    List<BluetoothDevice> data;
    /**
     * Fixed at construction, and rows compare against this device by name, not by address.
     */
    BluetoothDevice device_connected;
    private LayoutInflater inflater = null;


    public deviceListAdapter(Context context, List<BluetoothDevice> data, BluetoothDevice device_connected) {
        this.context = context;
        this.data = data;
        this.device_connected=device_connected;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the device, and getItemId does the same.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View vi = view;
        // A recycled row is reused as it is, and both of its texts are overwritten below, so
        // nothing from its previous device remains.
        if (vi == null) vi = inflater.inflate(R.layout.row_bluetooth_list, null);
        TextView device_name = vi.findViewById(R.id.btname);
        TextView device_status = vi.findViewById(R.id.btsts);
        device_name.setText(data.get(i).getName());
        if (device_connected!=null)
        {
           if (device_connected.getName()!=null)
           {
               if (device_connected.getName().length()>0)
               {
                   if (device_connected.getName().equals(data.get(i).getName()))
                   {
                       device_status.setText("Connected");
                   }
                   else
                   {
                       device_status.setText("Not connected");
                   }

               }
                else{ device_status.setText("Not connected");}
           }
           else{device_status.setText("Not connected");}
        }
        else{device_status.setText("Not connected");}

        return vi;
    }
    public void addItem(BluetoothDevice bluetoothDevice)
    {
        data.add(bluetoothDevice);
        notifyDataSetChanged();
    }
    public void clear()
    {
        // Removes every element of the list passed to the constructor, so the caller's own list is
        // emptied too.
        data.removeAll(data);
        notifyDataSetChanged();
    }
}
