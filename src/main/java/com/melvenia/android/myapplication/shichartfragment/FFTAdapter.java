/*
 * Feeds a list view with the stored FFT records for one device, split into two sections. The
 * constructor loads the records once from DBHelper and frames them with null entries that act as
 * section headers. getView inflates either a header row or a row showing the record's formatted
 * timestamp. Adapter positions and mRecords line up because the adapter is filled from that same
 * list.
 */
package com.melvenia.android.myapplication.shichartfragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FFTAdapter extends ArrayAdapter<FFTRecord> {
    private LayoutInflater inflater;
    /**
     * Backing list read by getView; after loading it holds null, the manual records, null, then
     * the alarm records.
     */
    private ArrayList<FFTRecord> mRecords;
    private DBHelper mDBHelper;
    private String mIalertName;

    public FFTAdapter(Context context, int resource, List<FFTRecord> objects) {
        super(context, R.layout.equiprowlist);
    }

    public FFTAdapter(Context context, int resource, String ialertName) {
        super(context, resource);
        mIalertName = ialertName;

        mDBHelper = DBHelper.getInstance();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // mDBHelper and mIalertName must be set before this call, since getmRecords queries with
        // them.
        this.addAll(getmRecords());
    }

    /**
     * Picks long or short FFTs from the current UnitsManager length setting, and a null result
     * becomes an empty list so the headers still appear. Each call appends two more null headers
     * and the alarm records, and it is called only from the constructor.
     */
    private ArrayList<FFTRecord> getmRecords() {
        if (mRecords == null) {
            if (UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength) {
                mRecords = mDBHelper.getAllLongFFTs(mIalertName);
            } else {
                mRecords = mDBHelper.getAllShortFFTs(mIalertName);
            }
        }

        if (mRecords == null) {
            mRecords = new ArrayList<>();
        }

        // Example: two manual records and one alarm give [null, m1, m2, null, a1], so positions 0
        // and 3 are headers.
        mRecords.add(0, null);
        mRecords.add(null);
        ArrayList<FFTRecord> alarms = mDBHelper.getAllValidAlarmFFTs(mIalertName);
        if(alarms!=null)
        mRecords.addAll(alarms);


        return mRecords;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FFTRecord record = mRecords.get(position);
        View view;
        if (record == null) {
            view = inflater.inflate(R.layout.equipheaderlist, parent, false);
            TextView textView = ((TextView) view.findViewById(R.id.equiplistheader));
            Typeface myriad_pro_light = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
            textView.setTypeface(myriad_pro_light);
            // Position 0 is the manual section header; the only other null is the alarm header.
            if (position == 0) {
                textView.setText(getContext().getResources().getString(R.string.manual_fft));
            } else {
                textView.setText(getContext().getResources().getString(R.string.alarm_fft1));
            }
        } else {
            view = inflater.inflate(R.layout.equiprowlist, parent, false);
            TextView textView = ((TextView) view.findViewById(R.id.equiprowtext));
            Typeface myriad_pro_light = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
            textView.setTypeface(myriad_pro_light);
            SimpleDateFormat formatter = new SimpleDateFormat(getContext().getResources().getString(R.string.date_format_fft));
            String formatedTime = formatter.format(record.getTimestampDate());
            textView.setText(formatedTime);
        }
        return view;
    }
}
