/*
 * Shows details for the currently active peripheral: its title, hardware revision and manufacturer
 * number, plus range and accuracy fields for pressure sensors. onCreate caches the database
 * helper, the hosting activity and the font. onCreateView, which the fragment lifecycle calls
 * after it, fetches the peripheral again each time and fills the text views according to the
 * sensor type. For types that match none of the branches, only the fonts are set.
 */
package com.melvenia.itt.ialert.equipfragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

public class DeviceInfoFragment extends Fragment {

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public DeviceInfoFragment() {
        // Required empty public constructor
    }

    private DBHelper db;

    private Typeface proBook;

    private ITTPeripheral peripheral;

    private AfterDrawerActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DBHelper.getInstance();
        // The cast throws ClassCastException if the fragment is hosted by another activity type.
        activity = (AfterDrawerActivity) getActivity();
        proBook = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_info, container, false);

        // Read on every view creation, so the screen reflects the current selection; a null
        // peripheral would throw at getItemTitle below.
        peripheral = ScanScreenHelper.getActivePeripheral();

        TextView textView1 = (TextView)rootView.findViewById(R.id.textView1);
        TextView textView2 = (TextView)rootView.findViewById(R.id.textView2);
        TextView textView3 = (TextView)rootView.findViewById(R.id.textView3);
        TextView textView4 = (TextView)rootView.findViewById(R.id.textView4);
        TextView textView5 = (TextView)rootView.findViewById(R.id.textView5);
        TextView textView6 = (TextView)rootView.findViewById(R.id.textView6);
        TextView textView7 = (TextView)rootView.findViewById(R.id.textView7);
        TextView textView8 = (TextView)rootView.findViewById(R.id.textView8);

        textView1.setTypeface(proBook);
        textView2.setTypeface(proBook);
        textView3.setTypeface(proBook);
        textView4.setTypeface(proBook);
        textView5.setTypeface(proBook);
        textView6.setTypeface(proBook);
        textView7.setTypeface(proBook);
        textView8.setTypeface(proBook);

        String bleID = peripheral.getItemTitle();

        LEPacket packet = peripheral.getPacket();

        ITTPeripheral.SensorType type = peripheral.getSensorType();

        // Comparing ordinals of the same enum works the same as comparing the constants.
        if(type.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()){

            // The three pressure rows apply only to pressure sensors, so they are hidden for this
            // type.
            rootView.findViewById(R.id.pressure_minimum).setVisibility(View.GONE);

            rootView.findViewById(R.id.pressure_maximum).setVisibility(View.GONE);

            rootView.findViewById(R.id.pressure_accuracy).setVisibility(View.GONE);

            textView1.setText(R.string.ialert2_info);
            textView2.setText(bleID);
            int hardwareRevision = packet.getHardwareSoftwareRevision();
            // The versions map turns the revision code into a label, with the raw number as the
            // fallback when no entry exists.
            textView3.setText(AdvertisingPacket.getVersionsMap().get(hardwareRevision) != null ?
                         (String) AdvertisingPacket.getVersionsMap().get(hardwareRevision) : String.valueOf(hardwareRevision));
            textView4.setText(peripheral.getManufacturerNumber());

        }else if(type.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                type.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

            rootView.findViewById(R.id.pressure_minimum).setVisibility(View.GONE);

            rootView.findViewById(R.id.pressure_maximum).setVisibility(View.GONE);

            rootView.findViewById(R.id.pressure_accuracy).setVisibility(View.GONE);

            if(type.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()){
                textView1.setText(R.string.ialert3_info);
            }else{
                textView1.setText(R.string.ialert3_OHS_info);
            }

            textView2.setText(bleID);

            int hardwareRevision = packet.getHardwareSoftwareRevision();
            // Unlike iAlert2, the revision is shown as a raw number with no map lookup.
            textView3.setText(String.valueOf(hardwareRevision));
            textView4.setText(peripheral.getManufacturerNumber());

        }else if(type.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

            // These extra views are looked up only in this branch, since the other branches hide
            // the pressure rows.
            TextView textView9 = (TextView) rootView.findViewById(R.id.textView9);
            TextView textView11 = (TextView) rootView.findViewById(R.id.textView11);
            TextView textView13 = (TextView) rootView.findViewById(R.id.textView13);
            TextView textView10 = (TextView) rootView.findViewById(R.id.textView10);
            TextView textView12 = (TextView) rootView.findViewById(R.id.textView12);
            TextView textView14 = (TextView) rootView.findViewById(R.id.textView14);

            textView9.setTypeface(proBook);
            textView11.setTypeface(proBook);
            textView13.setTypeface(proBook);
            textView10.setTypeface(proBook);
            textView12.setTypeface(proBook);
            textView14.setTypeface(proBook);

            textView1.setText(R.string.pressure_sensor);
            textView2.setText(bleID);
            int hardwareRevision = packet.getHardwareSoftwareRevision();
            // Revision code 2 shows "1.0", codes 6 or 12 show "2.0", and any other code shows
            // itself, so 3 shows "3.0".
            if(hardwareRevision == 2){
                textView3.setText("1.0");
            }else if(hardwareRevision == 6 || hardwareRevision == 12){
                textView3.setText("2.0");
            }else {
                textView3.setText(hardwareRevision + ".0");
            }
            textView4.setText(peripheral.getManufacturerNumber());


            // The lookup is keyed by the title shown as the BLE ID. With no stored type, the
            // screen falls back to a range of 100 and an accuracy of 0.25.
            ITTPressureSensor.ITTPressureSensorType pressureType = db.getPressureSensorType(bleID);

            double range = pressureType != null ? pressureType.getRange() : 100;
            double selectedRangeIndex = pressureType != null ? pressureType.getAccuracy() : 0.25;

            // The minimum pressure is the same for every sensor type; the maximum comes from the range.
            String minimumPressure = "-14.7 psi";

            textView10.setText(minimumPressure);
            // The range is truncated for display, so 150.5 shows "150".
            textView12.setText(String.valueOf((int)range));
            // Holds the type's accuracy, shown unformatted, so the default shows "0.25".
            textView14.setText(String.valueOf(selectedRangeIndex));
        }

        return rootView;
    }

}
