/*
 * Lets the user review and change the high (alarm) and low (warning) threshold records of the
 * device whose name arrives in the intent, and then send them. onCreate loads both records through
 * DBHelper, keeps them in fields and hands the same objects to ThresholdAdapter, so every
 * plus/minus edit made in the list changes the records that the send menu item later checks. The
 * list has four rows: header, high record, header, low record. Each edit either goes through a
 * click listener or through setData, which the AutoRepeatButton rows receive with a type code.
 * onCreate binds BluetoothLeService, onStop unbinds it, and the send dialog uses that service to
 * disconnect.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.userdetails.KeyStoreController;

import java.text.DecimalFormat;

/**
 * An activity that allows the user to review and update thresholds.
 */
public class AlarmsWarningsActivity extends AppCompatActivity {

    // A utility object used to save user data (connect tutorials etc.)
    private KeyStoreController preference;
    /**
     * Preference key that records whether the alarms tutorial has been shown; read through
     * preference in onCreate.
     */
    private static String ALARMS_TUTORIAL = "alarms1st";

    // Intent extra key of the selected iAlert's name.
    public static String SELECTED_DEVICE_KEY = "com.melvenia.norreria.selectedDevice";

    /**
     * Shows the device tag that DBHelper returns for iAlertName, not the raw name.
     */
    private TextView iAlertNameLabel;
    // The selected iAlert's name, passed in through the intent.
    private String iAlertName;

    /**
     * Holds the header and threshold rows built by ThresholdAdapter.
     */
    private ListView listView;
    /**
     * Kept so the button listeners can reach the current adapter through getListAdapter and ask it
     * to redraw.
     */
    private ListAdapter listAdapter;

    /**
     * Book-weight font loaded in onCreate and applied to the device label.
     */
    private Typeface mFont;

    private ConnectFragment mConnectFragment;

    private FrameLayout mTransisionLayout;

    // The step by which a VRMS threshold is changed.
    private static final int VRMS_DELTA = 7;

    // The current high threshold values.
    private ThresholdHighRecord thresholdHigh;

    // The current low threshold values.
    private ThresholdLowRecord thresholdLow;

    // The service which manages the BLE connection.
    BluetoothLeService mService;

    /**
     * Set before bindService is called, and cleared on unbind or service disconnect, so onStop
     * calls unbindService at most once per bind.
     */
    boolean mBound = false;

    public enum TYPE {
        vrmsX,
        vrmsY,
        vrmsZ,
        temperature
    }


    //region private getters and setters

    private ListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Stores the adapter, attaches it to the list and then notifies it. This needs listView to be
     * set first, so it can only run after findViewById in onCreate, and the adapter must be an
     * ArrayAdapter or the cast fails.
     */
    private void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        listView.setAdapter(this.listAdapter);
        ((ArrayAdapter) this.listView.getAdapter()).notifyDataSetChanged();
    }

//endregion

    /**
     * The activity initialization method.
     *
     * @param savedInstances A null value means a new instance of activity, otherwise it is a re-created one.
     */
    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_threshold);

        // Runs after setContentView because it reads the support action bar of the inflated
        // activity.
        configureActionBar();

        mTransisionLayout = (FrameLayout) findViewById(R.id.transition_frame);
        listView = (ListView) findViewById(R.id.threshold_listview);

        // Keeps the screen on for as long as this window is shown, even while the user holds a
        // repeat button.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mFont = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");

        // Show the selected iAlert's tag, or stop if none was passed.
        if (this.getIntent().getExtras() != null) {
            // With extras present but no SELECTED_DEVICE_KEY, iAlertName is null, and that null
            // goes on to DBHelper lookups.
            iAlertName = this.getIntent().getExtras().getString(SELECTED_DEVICE_KEY);

            iAlertNameLabel = (TextView) findViewById(R.id.iAlertName);
            iAlertNameLabel.setText(DBHelper.getInstance().getTag(iAlertName));
            iAlertNameLabel.setTypeface(mFont);
        } else {
            // Since no device is passed into activity stop it.
            finish();
            // Returning here skips the service binding and threshold loading, so onStop finds
            // mBound false and does not unbind.
            return;
        }

        // Bind to the BLE service
        Intent intent = new Intent(this, BluetoothLeService.class);
        // mBound is raised before the bind call and does not depend on bindService succeeding.
        mBound = true;
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Load the selected iAlert's stored thresholds
        ThresholdHighRecord thresholdHigh;
        // These locals hide the fields of the same name, which is why the fields are assigned
        // explicitly a few lines below.
        ThresholdLowRecord thresholdLow;

        DBHelper dbHelper = DBHelper.getInstance();
        // The second argument is passed as null for both lookups; either lookup may return null,
        // and the check below covers that.
        ThresholdHighRecord thresolHigh = dbHelper.getThresolHigh(
                iAlertName, null);
        ThresholdLowRecord thresolLow = dbHelper.getThresoldLow(
                iAlertName, null);

        // When either record is missing, the adapter is never set and both fields stay null, so
        // the list stays empty and the send menu item does nothing.
        if (thresolHigh != null && thresolLow != null) {
            // New records are built from the stored ones, and all edits in this screen go to these
            // new objects, which are also the ones held in the fields.
            thresholdHigh = new ThresholdHighRecord(thresolHigh);
            thresholdLow = new ThresholdLowRecord(thresolLow);
            this.thresholdHigh = thresholdHigh;
            this.thresholdLow = thresholdLow;
            // The low record fits in this array only because ThresholdLowRecord is assignable to
            // ThresholdHighRecord; index 0 is the alarm record and index 1 the warning record,
            // matching what getView reads for rows 1 and 3.
            ThresholdHighRecord[] thresholdHighArray = {thresholdHigh, thresholdLow};

            // Show the thresholds in the list.
            setListAdapter(new ThresholdAdapter(getApplicationContext(), R.id.row, thresholdHighArray));
            // Each call replaces the adapter on the list with a new one over the same array, so
            // the records shown and edited stay the same objects.
            setListAdapter(new ThresholdAdapter(getApplicationContext(), R.id.row, thresholdHighArray));

            // The key store is only reached when both threshold records were found.
            preference = KeyStoreController.getKeyStore();
            // Has the tutorial been shown?
            preference.getBoolean(ALARMS_TUTORIAL, true);
        }
    }
//region BLE Connection
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            // mService stays null until this callback runs, so the dialog button that calls
            // mService.disconnect relies on the binding having finished first.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Tells the service to disconnect and clears mBound, so the following onStop does not
            // call unbindService for a connection that is already gone.
            Log.e("ON CONNECT", "onSoperviceDisconnected");
            mService.disconnect();
            mBound = false;
        }
    };
    @Override
    protected void onStop() {
        // Unbinding here, and not in onDestroy, means the service connection ends whenever the
        // activity leaves the screen, while onCreate binds again only when the activity is
        // recreated.
        super.onStop();

        // Unbind from the service
        if (mBound) {
            // mConnection is the same object that bindService received in onCreate, which
            // unbindService needs in order to match the binding.
            unbindService(mConnection);
            mBound = false;
        }
    }
//endregion

    /**
     * The activity menu creation method.
     *
     * @param menu The activity menu.
     * @return <code>true</code> for the menu to be displayed; <code>false</code> to not show
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.thresholds, menu);
        // Returns what the parent returns after the thresholds menu has been added.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The method that defines the logic for various options of the activity menu.
     *
     * @param item The currently selected menu item.
     * @return <code>true</code> if the item was handled; otherwise the result of the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item is handled here; any other item, such as the home button, falls
        // through to the parent.
        switch (item.getItemId()) {
            case (R.id.action_send_thresholds):{
                // Both fields are null when onCreate found no stored records, and in that case the
                // item is consumed without showing anything.
                if (thresholdHigh != null && thresholdLow != null) {
                    setThresholdHigh(thresholdHigh, thresholdLow);
                }
                // Returns true even when nothing was sent, so the parent never sees this item.
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Sets up a title and a custom view to the action bar.
     */
    private void configureActionBar() {
        // getSupportActionBar returns null when the theme has no action bar, and the calls below
        // assume that it is present.
        ActionBar actionBar = getSupportActionBar();
        // Hide the actionbar shadow
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 255, 255)));
        // A plain white background with elevation 0 removes the shadow line under the bar.
        actionBar.setElevation(0);

        // Load the text view
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        // Wrap-width, full-height parameters with CENTER gravity place the custom title in the
        // middle of the bar.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        TextView textView = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        // A local bold font for the title, separate from the book-weight font in the mFont field.
        Typeface mFont = Typeface.createFromAsset(this.getAssets(), "fonts/BlenderPro-Bold.ttf");
        textView.setTypeface(mFont);
        textView.setText(this.getResources().getString(R.string.alarms_header));
        actionBar.setCustomView(viewActionBar, params);
        actionBar.setDisplayShowCustomEnabled(true);
        // Hiding the default title leaves the custom centered text as the only title shown.
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Validates the thresholds and shows the sending dialog, which disconnects the BLE service when its button is pressed.
     */
    private void setThresholdHigh(final ThresholdHighRecord highRecord, final ThresholdLowRecord lowRecord) {

        // Validate the form and proceed if no issues.
        if(isFormValid())
        {
            // Builds the sending dialog with header text and the device tag, as looked up in
            // DBHelper.
            final ConnectionDialog connectionDialog = new ConnectionDialog(this, false);
            connectionDialog.setmHeaderDesc(getResources().getString(R.string.sending_thresholds_title));
            connectionDialog.setmSubHeaderDesc(DBHelper.getInstance().getTag(iAlertName));

            connectionDialog.show();

            // The listener is attached after show(), so the dialog is already on screen when it
            // gets its button action; that action disconnects the BLE service and then closes the
            // dialog.
            connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
                @Override
                public void onButtonClick() {
                    mService.disconnect();
                    connectionDialog.dismiss();
                }
            });
        }
        else
        {
            // Shown when isFormValid fails, that is, when some warning value is above its matching
            // alarm value.
            Toast.makeText(this, R.string.thresholds_validation_warnings_below_alarms, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks that no enabled low (warning) threshold is above its high (alarm) threshold.
     */
    private Boolean isFormValid(){
        // Reads both fields directly, so it needs thresholdLow and thresholdHigh to be non-null;
        // onOptionsItemSelected checks this before calling it.
        Boolean result = true;

        int xLow = thresholdLow.getXvrms();
        int xHigh = thresholdHigh.getXvrms();
        // An axis passes when low ≤ high, or when either value is 1500 or more. Example: low 800,
        // high 600 fails, while low 800, high 1600 passes.
        result = (xLow <= xHigh || xHigh >= 1500 || xLow >= 1500) ? true : false;
        // Each later check uses "? result : false", so it can only keep or clear the result. One
        // failing axis makes the whole form invalid no matter what the later axes hold.
        result = (thresholdLow.getYvrms() <= thresholdHigh.getYvrms() || thresholdHigh.getYvrms() >= 1500 || thresholdLow.getYvrms() >= 1500) ? result : false;
        result = (thresholdLow.getZvrms() <= thresholdHigh.getZvrms() || thresholdHigh.getZvrms() >= 1500 || thresholdLow.getZvrms() >= 1500) ? result : false;
        // For temperature, an inverted pair passes only when both values are 150 or more. Example:
        // low 160, high 155 passes, while low 160, high 140 fails.
        result = (thresholdLow.getTemperature() <= thresholdHigh.getTemperature() || (thresholdHigh.getTemperature() >= 150 && thresholdLow.getTemperature() >= 150)) ? result : false;

        // The result is a Boolean object; its caller tests it in an if, so it is unboxed there.
        return result;
    }

    /**
     * Lists the high (alarm) and low (warning) threshold values.
     */
    public class ThresholdAdapter extends ArrayAdapter<ThresholdHighRecord> {

        // The used header font.
        private Typeface mFont;


        /**
         * The default constructor.
         *
         * @param context  The context of the adapter.
         * @param resource The resource id passed to the ArrayAdapter.
         * @param objects  The available threshold records.
         */
        public ThresholdAdapter(Context context, int resource, ThresholdHighRecord[] objects) {
            // getView below never calls the parent's getView, so rows come only from the layouts
            // it inflates.
            super(context, resource, objects);
            // Loads its own copy of the book font from the given context's assets for the row
            // labels.
            mFont = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Book.ttf");
        }

        @Override
        public int getViewTypeCount() {
            // Two kinds of row: the headers at positions 0 and 2, and the threshold rows at
            // positions 1 and 3.
            return 2;
        }

        @Override
        public int getCount() {
            // The two headers are not items in the backing array, so with the two records from
            // onCreate the list has 2 + 2 = 4 rows.
            return super.getCount() + 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            final ThresholdHighRecord threshold;
            // convertView is not reused, so each call inflates a fresh row and attaches fresh
            // listeners; notifyDataSetChanged therefore rebuilds every label from the current
            // record values.
            View row = null;

            // Supplies the axis letters used in the X, Y and Z description labels.
            final SensorOpenSpace sensorPrefs = new SensorOpenSpace();

            Viewholder holder = null;

            // Positions 0 and 2 are headers; these use only headerTitleLabel and headerButton from
            // the holder.
            if (position == 0 || position == 2) {
                inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listheader, parent, false);
                holder = new Viewholder();
                holder.headerTitleLabel = ((TextView) row.findViewById(R.id.textlist_header));
                holder.headerButton = (Button) row.findViewById(R.id.scanheaderbutton);
            }
            else {
                inflater = LayoutInflater.from(getContext());
                // Threshold rows need every plus and minus view in threshold_row to be an
                // AutoRepeatButton, since getView casts each of them to that type further down.
                row = inflater.inflate(R.layout.threshold_row, parent, false);
                holder = new Viewholder();
                holder.descriptionX = ((TextView) row.findViewById(R.id.vrmsx_desc));
                holder.valueX = ((TextView) row.findViewById(R.id.vrmsx_val));
                holder.plusX = (ImageButton) row.findViewById(R.id.vrmsx_plus);
                holder.minusX = (ImageButton) row.findViewById(R.id.vrmsx_minus);

                holder.descriptionY = ((TextView) row.findViewById(R.id.vrmsy_desc));
                holder.valueY = ((TextView) row.findViewById(R.id.vrmsy_val));
                holder.plusY = (ImageButton) row.findViewById(R.id.vrmsy_plus);
                holder.minusY = (ImageButton) row.findViewById(R.id.vrmsy_minus);

                holder.descriptionZ = ((TextView) row.findViewById(R.id.vrmsz_desc));
                holder.valueZ = ((TextView) row.findViewById(R.id.vrmsz_val));
                holder.plusZ = (ImageButton) row.findViewById(R.id.vrmsz_plus);
                holder.minusZ = (ImageButton) row.findViewById(R.id.vrmsz_minus);

                holder.descriptionT = ((TextView) row.findViewById(R.id.temp_desc));
                holder.valueT = ((TextView) row.findViewById(R.id.temp_val));
                holder.plusT = (ImageButton) row.findViewById(R.id.temp_plus);
                holder.minusT = (ImageButton) row.findViewById(R.id.temp_minus);

                // Builds labels such as axis letter, dash and the upper-cased vrms string.
                holder.descriptionX.setText(sensorPrefs.getXLabel() + "-" + getResources().getString(R.string.vrms).toUpperCase());
                holder.descriptionY.setText(sensorPrefs.getYLabel() + "-" + getResources().getString(R.string.vrms).toUpperCase());
                holder.descriptionZ.setText(sensorPrefs.getZLabel() + "-" + getResources().getString(R.string.vrms).toUpperCase());

                holder.descriptionX.setTypeface(mFont);
                holder.descriptionY.setTypeface(mFont);
                holder.descriptionZ.setTypeface(mFont);
                holder.valueX.setTypeface(mFont);
                holder.valueY.setTypeface(mFont);
                holder.valueZ.setTypeface(mFont);
                holder.descriptionT.setTypeface(mFont);
                holder.valueT.setTypeface(mFont);
            }
            // The holder is stored as the row tag, though each call builds a new holder and does
            // not read the tag back.
            row.setTag(holder);
            // Position 0 is titled alarms and position 2 warnings, matching the high and low
            // records shown below each.
            if (position == 0 || position == 2) {
                if (position == 0) {
                    holder.headerTitleLabel.setText(getResources().getString(R.string.alarms));
                } else {
                    holder.headerTitleLabel.setText(getResources().getString(R.string.warnings));
                }
                // INVISIBLE, not GONE, keeps the button's space in the header layout.
                holder.headerButton.setVisibility(View.INVISIBLE);
            }
            else{
                // A final copy of the holder, so the anonymous listeners below can capture it.
                final Viewholder finalHolder = holder;

                final UnitsManager unitsManager = new UnitsManager();

                // Row 1 shows array item 0 (the high record) and row 3 shows item 1 (the low
                // record); threshold is final so the listeners below can change that same object.
                if (position == 1) {
                    threshold = getItem(0);
                } else {
                    threshold = getItem(1);
                }

                // The quotes make the unit symbol literal text in the pattern, so the number is
                // followed by a space and the symbol.
                String formatText = "###' " + unitsManager.defaultVelocitySymbol() + "'";

                // This velocity format fills the X, Y and Z labels before the temperature pattern
                // below replaces it for the temperature label.
                final DecimalFormat df = new DecimalFormat(formatText);
                // With two fraction digits fixed and at least one integer digit, 0.5 is formatted
                // as "0.50" followed by the symbol, and 12.345 is rounded to "12.34" or "12.35" by
                // DecimalFormat's half-even rounding.
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                df.setMinimumIntegerDigits(1);
                // The raw count MAX_VRMS_XYZ marks an axis as disabled; otherwise the label shows
                // the value converted to the default unit.
                finalHolder.valueX.setText(threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ
                        ? getResources().getString(R.string.disabled) : df.format(threshold.getXvrmsInDefaultUnit()));
                finalHolder.valueY.setText(threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ
                        ? getResources().getString(R.string.disabled) : df.format(threshold.getYvrmsInDefaultUnit()));
                finalHolder.valueZ.setText(threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ
                        ? getResources().getString(R.string.disabled) : df.format(threshold.getZvrmsInDefaultUnit()));
                // applyPattern replaces the velocity pattern, so the temperature label gets the
                // temperature symbol, and setting zero fraction digits shows whole numbers only.
                formatText = "###' " + unitsManager.defaultTemperatureSymbol() + "'";
                df.applyPattern(formatText);
                df.setMaximumFractionDigits(0);

                // Both MAX_TEMP and MIN_TEMP display as disabled here.
                if(threshold.getTemperature() != ThresholdHighRecord.MAX_TEMP
                        && threshold.getTemperature() != ThresholdHighRecord.MIN_TEMP) {
                    finalHolder.valueT.setText(df.format(threshold.getTemperatureInDefaultUnit(iAlertName)));
                }
                else {
                    finalHolder.valueT.setText(getResources().getString(R.string.disabled));
                }
                ((AutoRepeatButton) holder.plusX).setThreshold(threshold, finalHolder.valueX, this, "X+");
                // Besides the AutoRepeatButton hookup, a single tap runs this listener, and it
                // applies the same X+ rule as setData.
                finalHolder.plusX.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A disabled axis restarts at 0.01 in the default unit; otherwise the raw
                        // count rises by VRMS_DELTA.
                        if (threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                            threshold.setXvrmsInDefaultUnit(0.01);
                        } else {
                            threshold.setXvrms(threshold.getXvrms() + VRMS_DELTA);
                            // Passing MAX_VRMS_XY_COUNTS, or landing exactly on 0, turns the axis
                            // back to disabled, so stepping up past the top wraps the value to
                            // disabled.
                            if (threshold.getXvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getXvrms() == 0) {
                                threshold.setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                            }
                        }
                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });

                ((AutoRepeatButton) holder.plusY).setThreshold(threshold, finalHolder.valueY, this, "Y+");
                finalHolder.plusY.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                            threshold.setYvrmsInDefaultUnit(0.01);
                        } else {
                            threshold.setYvrms(threshold.getYvrms() + VRMS_DELTA);
                            if (threshold.getYvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getYvrms() == 0) {
                                threshold.setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                            }
                        }
                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });

                ((AutoRepeatButton) holder.plusZ).setThreshold(threshold, finalHolder.valueZ, this, "Z+");
                finalHolder.plusZ.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                            threshold.setZvrmsInDefaultUnit(0.01);
                        } else {
                            threshold.setZvrms(threshold.getZvrms() + VRMS_DELTA);
                            if (threshold.getZvrms() > ThresholdHighRecord.MAX_VRMS_Z_COUNTS || threshold.getZvrms() == 0) {
                                threshold.setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                            }
                        }
                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });
                ((AutoRepeatButton) holder.plusT).setThreshold(threshold, finalHolder.valueT, this, "T+");
                // Temperature steps by one raw count, not by VRMS_DELTA.
                finalHolder.plusT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At or above MAX_TEMP_COUNT, one more step sets MAX_TEMP, which the label
                        // shows as disabled.
                        if (threshold.getTemperature() >= ThresholdHighRecord.MAX_TEMP_COUNT) {
                            threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
                        } else {
                            threshold.setTemperature(threshold.getTemperature() + 1);
                        }
                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });

                ((AutoRepeatButton) holder.minusX).setThreshold(threshold, finalHolder.valueX, this, "X-");
                // A single tap on X minus lowers the count by VRMS_DELTA. Example: from 14 it
                // becomes 7, and one more tap gives 0, which becomes disabled.
                finalHolder.minusX.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        threshold.setXvrms(threshold.getXvrms() - VRMS_DELTA);
                        // The same upper bound and zero check as the plus button turn the axis to
                        // disabled after the step.
                        if (threshold.getXvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getXvrms() == 0) {
                            threshold.setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                        }

                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });

                ((AutoRepeatButton) holder.minusY).setThreshold(threshold, finalHolder.valueY, this, "Y-");
                finalHolder.minusY.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        threshold.setYvrms(threshold.getYvrms() - VRMS_DELTA);
                        if (threshold.getYvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getYvrms() == 0) {
                            threshold.setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                        }
                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });

                ((AutoRepeatButton) holder.minusZ).setThreshold(threshold, finalHolder.valueZ, this, "Z-");
                finalHolder.minusZ.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        threshold.setZvrms(threshold.getZvrms() - VRMS_DELTA);
                        if (threshold.getZvrms() > ThresholdHighRecord.MAX_VRMS_Z_COUNTS || threshold.getZvrms() == 0) {
                            threshold.setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                        }
                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });

                ((AutoRepeatButton) holder.minusT).setThreshold(threshold, finalHolder.valueT, this, "T-");
                // A single tap on temperature minus, using the same rule as the T- case in
                // setData.
                finalHolder.minusT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At 0 or below, a minus step sets MAX_TEMP, which displays as disabled.
                        if(threshold.getTemperature() <= 0) {
                            threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
                        }
                        else {
                            // From a value at or above MAX_TEMP, stepping down starts again at
                            // MAX_TEMP_COUNT, the top enabled count.
                            if(threshold.getTemperature() >= ThresholdHighRecord.MAX_TEMP) {
                                threshold.setTemperature(ThresholdHighRecord.MAX_TEMP_COUNT.intValue());
                            }
                            else {
                                threshold.setTemperature(threshold.getTemperature() - 1);
                            }
                        }
                        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });
            }
            return row;
        }

        /**
         * Applies one step of the given change to the threshold and refreshes its value label.
         *
         * @param threshold         The object containing the threshold records.
         * @param valueLabel        The label where the threshold values are displayed.
         * @param type              The axis or temperature and the direction of the change, e.g. "X+" or "T-".
         */
        public void setData(ThresholdHighRecord threshold, TextView valueLabel, String type){
            // Changes the record first and then redraws only the given label, not the whole list,
            // so repeated steps can update a single row in place.
            UnitsManager unitsManager = new UnitsManager();
            String formatText = "###' " + unitsManager.defaultVelocitySymbol() + "'";

            final DecimalFormat df = new DecimalFormat(formatText);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            df.setMinimumIntegerDigits(1);
            // Type codes are matched exactly; a code that matches none of these cases changes
            // nothing, and the refresh below then runs only if its first letter is X, Y, Z or T.
            if (type.equals("T+")){
                if(threshold.getTemperature() >= ThresholdHighRecord.MAX_TEMP_COUNT) {
                    threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
                }
                else {

                    threshold.setTemperature(threshold.getTemperature() + 1);
                }
            }
            else if (type.equals("T-")){
                // Stepping down from 0 or below wraps to MAX_TEMP (disabled), and stepping down
                // from MAX_TEMP or above restarts at MAX_TEMP_COUNT.
                if(threshold.getTemperature() <= 0) {
                    threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
                }
                else if(threshold.getTemperature() >= ThresholdHighRecord.MAX_TEMP) {
                    threshold.setTemperature(ThresholdHighRecord.MAX_TEMP_COUNT.intValue());
                }
                else {
                    threshold.setTemperature(threshold.getTemperature() - 1);
                }
            }
            else if (type.equals("X+")){
                // The same X+ rule as the click listener in getView: from disabled it restarts at
                // 0.01 in the default unit, else it adds VRMS_DELTA and wraps to disabled past
                // MAX_VRMS_XY_COUNTS or at 0.
                if (threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                    threshold.setXvrmsInDefaultUnit(0.01);
                } else {
                    threshold.setXvrms(threshold.getXvrms() + VRMS_DELTA);
                    if (threshold.getXvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getXvrms() == 0) {
                        threshold.setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                    }
                }
            }
            else if (type.equals("X-")){
                // The X- rule: subtract VRMS_DELTA, then treat a result above MAX_VRMS_XY_COUNTS,
                // or exactly 0, as disabled.
                threshold.setXvrms(threshold.getXvrms() - VRMS_DELTA);
                if (threshold.getXvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getXvrms() == 0) {
                    threshold.setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                }
            }
            else if (type.equals("Y+")){
                if (threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                    threshold.setYvrmsInDefaultUnit(0.01);
                } else {
                    threshold.setYvrms(threshold.getYvrms() + VRMS_DELTA);
                    if (threshold.getYvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getYvrms() == 0) {
                        threshold.setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                    }
                }
            }
            else if (type.equals("Y-")){
                threshold.setYvrms(threshold.getYvrms() - VRMS_DELTA);
                if (threshold.getYvrms() > ThresholdHighRecord.MAX_VRMS_XY_COUNTS || threshold.getYvrms() == 0) {
                    threshold.setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                }
            }
            else if (type.equals("Z+")){
                // Z uses MAX_VRMS_Z_COUNTS as its upper bound, while X and Y use
                // MAX_VRMS_XY_COUNTS.
                if (threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                    threshold.setZvrmsInDefaultUnit(0.01);
                } else {
                    // Example with VRMS_DELTA 7: a count of 21 becomes 28, and it is set to
                    // disabled only if 28 exceeds MAX_VRMS_Z_COUNTS.
                    threshold.setZvrms(threshold.getZvrms() + VRMS_DELTA);
                    if (threshold.getZvrms() > ThresholdHighRecord.MAX_VRMS_Z_COUNTS || threshold.getZvrms() == 0) {
                        threshold.setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                    }
                }
            }
            else if (type.equals("Z-")){
                threshold.setZvrms(threshold.getZvrms() - VRMS_DELTA);
                if (threshold.getZvrms() > ThresholdHighRecord.MAX_VRMS_Z_COUNTS || threshold.getZvrms() == 0) {
                    threshold.setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                }
            }


            // Refresh the label showing the threshold value; show a disabled label for disabled thresholds.
            if (type.startsWith("X")) {
                if(threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                    valueLabel.setText(getResources().getString(R.string.disabled));
                }
                else {
                    valueLabel.setText(df.format(threshold.getXvrmsInDefaultUnit()));
                }
            } else if (type.startsWith("Y")) {
                if(threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                    valueLabel.setText(getResources().getString(R.string.disabled));
                }
                else {
                    valueLabel.setText(df.format(threshold.getYvrmsInDefaultUnit()));
                }
            } else if (type.startsWith("Z")) {
                if(threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                    valueLabel.setText(getResources().getString(R.string.disabled));
                }
                else {
                    valueLabel.setText(df.format(threshold.getZvrmsInDefaultUnit()));
                }
            } else if (type.startsWith("T")) {
                // Swaps in the temperature pattern with whole numbers only, as getView does for
                // the temperature label.
                formatText = "###' " + unitsManager.defaultTemperatureSymbol() + "'";
                df.applyPattern(formatText);
                df.setMaximumFractionDigits(0);
                // Display a disabled label if the temperature value matches MAX_TEMP
                if (threshold.getTemperature() == ThresholdHighRecord.MAX_TEMP) {
                    // Only MAX_TEMP is shown as disabled here, while getView also shows MIN_TEMP
                    // as disabled.
                    valueLabel.setText(getResources().getString(R.string.disabled));
                } else {
                    valueLabel.setText(df.format(threshold.getTemperatureInDefaultUnit(iAlertName)));
                }
            }
        }

        /**
         * Holds the views of a list row. Header rows use only the header fields.
         */
        public class Viewholder {
            /**
             * Value-row fields: one description label, value label, plus button and minus button
             * for each of X, Y, Z and temperature.
             */
            TextView descriptionX;
            TextView valueX;
            TextView descriptionY;
            TextView valueY;
            TextView descriptionZ;
            TextView valueZ;
            TextView descriptionT;
            TextView valueT;
            ImageButton plusX;
            ImageButton minusX;
            ImageButton plusY;
            ImageButton minusY;
            ImageButton plusZ;
            ImageButton minusZ;
            ImageButton plusT;
            ImageButton minusT;

            // Used to contain the list header
            public TextView headerTitleLabel;
            /**
             * Header rows set this button to INVISIBLE in getView.
             */
            public Button headerButton;
        }
    }

}
