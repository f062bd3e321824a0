/*
 * Shows two buttons that pick a report range of the last 30 or 90 days, store its start time as a
 * preference and open a report activity chosen by the active peripheral's sensor type. newInstance
 * puts the device string into the arguments bundle and onCreateView reads it back, so the fragment
 * must be built through newInstance, or given a "device" argument, before its view is created.
 * Both buttons call startGenerator, which passes the device and the selection number on to the
 * activity it starts.
 */
package com.melvenia.pdfactivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Report.iAlert3ReportActivity;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.KeyStoreController;

import java.util.concurrent.TimeUnit;

public class ReportSelectionFragment  extends Fragment {

    /**
     * Set in onCreateView from getActivity(); startGenerator uses it as the Intent context, so it
     * is only valid once the view has been created.
     */
    private AfterDrawerActivity activity;
    View view;

    private Button selectionbuttton1,selectionbuttton2;
    private String device;

    /**
     * Stores the device under the "device" key, the same key onCreateView reads; a fragment built
     * without it gets a null device or a null arguments bundle.
     */
    public static ReportSelectionFragment newInstance(String device) {

        ReportSelectionFragment fragment = new ReportSelectionFragment();
        Bundle args = new Bundle();
        args.putString("device",device);

        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_report_selection, null);

        // The cast throws ClassCastException if the host activity is not an AfterDrawerActivity.
        activity = (AfterDrawerActivity) getActivity();
        // getArguments() returns null when the fragment was not built through newInstance or
        // setArguments, and this line then throws.
        device=getArguments().getString("device");

        // The font is loaded from assets each time the view is created, and the header and both
        // buttons share it.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/BlenderPro-Bold.ttf");

        TextView doctitle= (TextView) this.view.findViewById(R.id.reportselectionheader);
        doctitle.setTypeface(font);


        selectionbuttton1 =  (Button) this.view.findViewById(R.id.reportselection1);
        selectionbuttton2 =  (Button) this.view.findViewById(R.id.reportselection2);
        selectionbuttton1.setTypeface(font);
        selectionbuttton2.setTypeface(font);

        selectionbuttton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startGenerator(1);

            }
        });

        selectionbuttton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGenerator(2);
            }
        });


        return this.view;
    }

    /**
     * Selection 1 gives a 30-day range and any other value gives 90 days. For example, 30 days is
     * 2,592,000,000 ms and 90 days is 7,776,000,000 ms, which exceeds the int range; the result
     * stays correct because convert and currentTimeMillis both work in long.
     */
    public  void  startGenerator(int  selection){

        long reportStartMillis=0;
        if(selection==1) {
            reportStartMillis = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS);
        }else{
            reportStartMillis=  System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.DAYS);
        }

        // The range start is written under the reportdaterange key before any activity is started.
        // It is written even when the sensor type matches neither branch below.
        KeyStoreController.getKeyStore().setPreference(GlobalDefaults.reportdaterange,reportStartMillis);

        ITTPeripheral.SensorType type=ScanScreenHelper.getActivePeripheral().getSensorType();

        // Comparing ordinals is equivalent to comparing the enum constants directly. A type can
        // match at most one of the two checks, so at most one activity starts. Other sensor types
        // start nothing.
        if (type.ordinal()==ITTPeripheral.SensorType.iAlert2.ordinal()) {
            Intent intent = new Intent(activity, ReportActivity.class);
            intent.putExtra("device",device);
            intent.putExtra("sel",selection);
            startActivity(intent);
        }

        if (type.ordinal()==ITTPeripheral.SensorType.iAlert3.ordinal() || type.ordinal()==ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                Intent intent = new Intent(activity, iAlert3ReportActivity.class);
                intent.putExtra("device", device);
                intent.putExtra("sel",selection);

                startActivity(intent);
        }

    }




}
