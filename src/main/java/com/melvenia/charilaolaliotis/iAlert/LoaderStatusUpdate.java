/*
 * Same status callback as the dialog version, but drives the stages of a ConnectFragment through
 * reshape on the main looper. Connected maps to 1, services discovered to 2, sending command to 3,
 * and VRMS received to 4. Disconnect also reshapes to 4, but only while the fragment is visible,
 * and it always shows a short disconnected toast. setMessage ignores its input. Any other status
 * string does nothing.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

public class LoaderStatusUpdate implements GattCallback.BluetoothGattStatusUpdate {

    private Context mContext;
    private ConnectFragment mConnectFragment;

    public LoaderStatusUpdate(Context mContext, ConnectFragment mConnectFragment) {
        this.mContext = mContext;
        this.mConnectFragment = mConnectFragment;


    }


    @Override
    public void setMessage(String message, Boolean isVRMS) {
    }

    @Override
    public void onStatusChanged(final String status) {

        // Posting puts reshape and the toast on the main thread whichever thread reported the
        // status.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {

                    mConnectFragment.reshape(1);


                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {

                    mConnectFragment.reshape(2);
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS")) {

                    mConnectFragment.reshape(4);


                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                    mConnectFragment.reshape(3);

                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {

                    // The visibility check guards only the reshape call; the toast appears either
                    // way.
                    if (mConnectFragment.isVisible())
                    {
                        mConnectFragment.reshape(4);
                    }

                    Toast.makeText(mContext,mContext.getResources().getString(R.string.disconnected), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

}
