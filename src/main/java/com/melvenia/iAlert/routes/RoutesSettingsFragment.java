/*
 * Presents a form for creating a new route or editing the one held by RoutesManager, and turns it
 * into a Route when the user taps the menu's next item. The form covers name, start date,
 * recurrence, reminder, report recipients, route type and report type. Widget listeners and the
 * two picker popups write the chosen values into fields. setNewRoute reads those fields in a fixed
 * order, builds the Route, optionally replaces its device calendar event, and returns a code that
 * picks how AddToRouteFragment opens. The static routeID decides the mode: when non-null,
 * setOldRoute fills the form from RoutesManager's current route before any edit.
 */
package com.melvenia.iAlert.routes;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.apradanas.simplelinkabletext.Link;
import com.apradanas.simplelinkabletext.LinkableEditText;
import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.dummy.CustomSpinnerSelection;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.KeyStoreController;
import com.kyleduo.switchbutton.SwitchButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Each of the two segmented groups reports its changes to this fragment's onCheckedChanged, so
 * that method must cope with either group firing.
 */
public class RoutesSettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private EditText routeName;
    private AfterDrawerActivity activity;
    private SimpleDateFormat dateFormat;
    private long freqAnalytics;
    private TextView dateDisplay;
    private TextView pickDate;
    private TextView routeMode1;
    private TextView routeMode2;
    private TextView routeMode3;
    private TextView displayFrequency;
    /**
     * Stays false for edited routes, because setOldRoute disables the date row, so setDateandFreq
     * then takes oldDate.
     */
    private boolean datePicked = false;
    /**
     * Set only by the frequency picker; while false, an edited route keeps its stored interval and
     * frequency in setDateandFreq.
     */
    private boolean freqPicked = false;
    /**
     * Period code shared by the picker, the label and getFrequency: 1 days, 2 weeks, 3 months,
     * with getFrequency also mapping 4 to years.
     */
    private int freqPeriod = 1;
    /**
     * With freqPeriod 1, these defaults make a new route start as every 2 days.
     */
    private int freqNum = 2;
    private boolean remind = false;
    private boolean sendReport = false;
    private SegmentedGroup segroup;
    private SegmentedGroup segroup2;
    private LinearLayout pickFrequency;
    private LinearLayout datePick;
    private int pickedDay;
    private int pickedMonth;
    private int pickedYear;
    private SegmentedGroup reportTypeSegm;
    private RadioButton reportTypeButton1;
    private RadioButton reportTypeButton2;
    /**
     * The contact picker's request code; the READ_CONTACTS permission request in chooseContact
     * uses the same value, 10.
     */
    private static final int CONTACT_PICKER_RESULT = 10;
    private static final String DEBUG_TAG = "email";
    private LinkableEditText editText;
    private Spinner routeTypeSpinner;
    private DBHelper db;
    private long startMillis;
    private String frequency;
    /**
     * Calendar event ID that removeFromCalendar deletes and addToCalendar replaces; it is stored
     * on the route as text and parsed back in setOldRoute.
     */
    private long dEventID;
    /**
     * Static, so it holds whatever the last newInstance call passed (or an ID generated in
     * setNewRoute) and is shared by every instance; null means a new route.
     */
    public static String routeID;
    public SwitchButton reminderSwitch;
    public SwitchButton emailReport;
    private Button addContact;
    private Route route;
    /**
     * Start date shown in the form; it is seeded with the current time, then replaced by the
     * stored date or by the date picker, and setNewRoute reads it as startMillis.
     */
    private Date oldDate;
    /**
     * Non-null only in edit mode; setNewRoute uses it to tell a new route from an edited one.
     */
    private Route oldRoute;
    private int oldFreqInterval;
    private RecurrenceFrequency.Frequency oldFrequency;
    /**
     * One of the route type codes written by the spinner listener or copied from the stored route;
     * it is saved as is onto the Route.
     */
    private String routeType;
    private RecurrenceFrequency freq;
    private RecurrenceFrequency.Frequency reFrequency;
    /**
     * Days per period unit as set by getFrequency: 1, 7 or 30, left unchanged for years.
     */
    private int freqMultiplier = 1;
    /**
     * 0 or 1, following whichever of the two report type buttons is checked.
     */
    private int reportType;
    private ArrayList<String> emailStringList;

    /**
     * The host must be an AfterDrawerActivity, or the cast throws; the field is used later for the
     * action bar title, fragmentID and the fragment manager.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AfterDrawerActivity) activity;

    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Wires every widget, seeds defaults from the current date, then switches to edit mode
        // when routeID is set. The order matters: listeners are attached before setChecked and
        // setSelection calls, so those calls also update the backing fields.
        View rootView = inflater.inflate(R.layout.fragment_route_settings, container, false);
        db = DBHelper.getInstance();
        routeName = (EditText) rootView.findViewById(R.id.edit_route_name);
        routeName.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        dateDisplay = (TextView) rootView.findViewById(R.id.showMyDate);
        dateDisplay.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        pickDate = (TextView) rootView.findViewById(R.id.date);
        TextView reminder = (TextView) rootView.findViewById(R.id.reminder);
        reminder.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        TextView email_report = (TextView) rootView.findViewById(R.id.route_report_text);
        email_report.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        TextView email = (TextView) rootView.findViewById(R.id.recipients);
        email.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Bold.ttf"));
        displayFrequency = (TextView) rootView.findViewById(R.id.frequency);
        displayFrequency.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        // The defaults give period 1 and count 2, so the label shows two days.
        displayFrequency.setText(getFrequencyLabel(freqNum, freqPeriod));
        // Calendar months are zero-based, so one is added to keep pickedMonth in the one-to-twelve
        // form that the date picker's dateChose string expects.
        final Calendar c = Calendar.getInstance();
        //Set selected time to current time
        pickedMonth = c.get(Calendar.MONTH) + 1;
        pickedDay = c.get(Calendar.DATE);
        pickedYear = c.get(Calendar.YEAR);

        oldDate = new Date(System.currentTimeMillis());
        dateFormat = new SimpleDateFormat(getString(R.string.route_date_format));
        dateDisplay.setText(dateFormat.format(c.getTime()));

        // Spinner positions match the list order below: 0 quick, 1 Pfizer, 2 traditional; the
        // listener turns a position into the stored route type code.
        routeTypeSpinner = (CustomSpinnerSelection) rootView.findViewById(R.id.route_type_spinner);
        List<String> routeList = new ArrayList<String>();
        routeList.add(activity.getString(R.string.route_type_quick));
        routeList.add(activity.getString(R.string.route_type_pfizer));
        routeList.add(activity.getString(R.string.route_type_traditional));
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, R.layout.route_type_spinner_item, routeList);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.route_type_spinner_dropdown_item);
        // attaching data adapter to spinner
        routeTypeSpinner.setAdapter(dataAdapter);
        routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        routeType = "ITTRouteTypeQuickCheck";
                        break;
                    case 1:
                        routeType = "ITTRouteTypePfizerRoute";
                        break;
                    case 2:
                        routeType = "ITTRouteTypeTraditionalRoute";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // A new route defaults to the Pfizer entry; setOldRoute may move this selection later.
        routeTypeSpinner.setSelection(1);

        segroup2 = (SegmentedGroup) rootView.findViewById(R.id.routesegment2);
        segroup2.setOnCheckedChangeListener(this);
        segroup2.setTintColor(Color.rgb(141, 157, 178));

        reportTypeSegm = (SegmentedGroup)rootView.findViewById(R.id.reporttypesegment);
        // The default check on the first button runs this listener, so a new route starts with
        // reportType 0.
        reportTypeSegm.setOnCheckedChangeListener(this);
        reportTypeSegm.setTintColor(Color.rgb(141, 157, 178));
        reportTypeButton1 = (RadioButton)rootView.findViewById(R.id.reporttype1);
        reportTypeButton2 = (RadioButton)rootView.findViewById(R.id.reporttype2);
        reportTypeButton1.setChecked(true);

        final PopupWindow popupWindow;
        // Size of the route mode help popup: on tablets it is four fifths of the screen width and
        // 180 dp tall, on phones it is full width and 220 dp tall. For example, a 1600 px wide
        // tablet gets a 1280 px wide popup, and at density 2.0 the height 180 dp becomes 360 px.
        Display display = ((WindowManager) App.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        float deviceDensity;
        Boolean tablet = getResources().getBoolean(R.bool.isTablet);
        View popupView = inflater
                .inflate(R.layout.route_mode_selection, null);
        if (tablet) {
            deviceDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
                    getResources().getDisplayMetrics());
            // The last argument makes the popup focusable, so a touch outside dismisses it, which
            // fires the dismiss listener below.
            popupWindow = new PopupWindow(
                    popupView,
                    (4 * screenWidth) / 5,
                    Math.round(deviceDensity),
                    true);
        } else {
            deviceDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220,
                    getResources().getDisplayMetrics());
            popupWindow = new PopupWindow(
                    popupView,
                    (int) screenWidth,
                    Math.round(deviceDensity),
                    true);
        }

        popupWindow.setElevation(35.0f);
        final RadioButton questionM = (RadioButton) rootView.findViewById(R.id.questionmark);
        questionM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question mark button stays checked while the popup shows and is unchecked in
                // onDismiss.
                questionM.setChecked(true);
                popupWindow.showAsDropDown(routeTypeSpinner);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                questionM.setChecked(false);
            }
        });
        routeMode1 = (TextView) popupView.findViewById(R.id.route_mode1);
        routeMode2 = (TextView) popupView.findViewById(R.id.route_mode2);
        routeMode3 = (TextView) popupView.findViewById(R.id.route_mode3);
        routeMode1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        routeMode2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        routeMode3.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));
        reminderSwitch = (SwitchButton) rootView.findViewById(R.id.reminder_switch);
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                remind = isChecked;
            }
        });
        editText =(LinkableEditText) rootView.findViewById(R.id.email_input);
        editText.setSingleLine(false);
        editText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf"));

        // Only text matching Patterns.EMAIL_ADDRESS becomes a link, and setNewRoute reads the
        // recipients from those links, so text that does not match is not saved as a recipient.
        Link link = new Link(Patterns.EMAIL_ADDRESS)
                .setUnderlined(true)
                .setTextStyle(Link.TextStyle.ITALIC)
                .setTextColor(Color.BLUE);
        List<Link> links = new ArrayList<>();
        links.add(link);
        editText.addLinks(links);
        // A new form starts with the stored account email as the first recipient; setOldRoute
        // overwrites this text in edit mode.
        editText.setText(KeyStoreController.getKeyStore().getString(GlobalDefaults.email, ""));
        emailReport = (SwitchButton) rootView.findViewById(R.id.route_report_switch);
        emailReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendReport = isChecked;
            }
        });
        datePick = (LinearLayout) rootView.findViewById(R.id.start_date);
        datePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard opened by the name field before the picker popup appears; the
                // same is done before the frequency picker.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(routeName.getWindowToken(), 0);
                pickStartDate();
            }
        });
        pickFrequency = (LinearLayout) rootView.findViewById(R.id.frequency_picker);
        pickFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(routeName.getWindowToken(), 0);
                pickFrequency();
            }
        });
        new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(routeName.getWindowToken(), 0);
                return super.onFling(e1, e2, velocityX, velocityY);

            }
        };
        // Without calendar write permission the reminder switch cannot be toggled, and the request
        // uses code 101; setNewRoute checks the permission again before touching the calendar.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            reminderSwitch.setClickable(false);
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                    101);

        } else {
            reminderSwitch.setClickable(true);
        }

        setHasOptionsMenu(true);
        // setOldRoute must run after every widget it fills has been found above; a new route
        // instead starts with both switches on, and their listeners set remind and sendReport to
        // true.
        if (routeID!= null) {
            setOldRoute(routeID);
        } else {
            reminderSwitch.setChecked(true);
            emailReport.setChecked(true);
        }


        chooseContact(rootView);

        // Analytics: log the screen view
        App application = (App) activity.getApplication();
        Log.i("Analytics", "Setting screen name: Routes");
        FirebaseAnalytics mFirebaseAnalytics = application.getDefaultTracker();
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Route Options Screen");
        bundle.putString("screen_class", "RoutesSettingsFragment");
        mFirebaseAnalytics.logEvent("screen_view", bundle);

        return rootView;

    }



    @Override
    public void onStart() {
        super.onStart();
        // Sets the host's action bar title every time the fragment becomes visible.
        String routes = getResources().getString(R.string.route_settings);
        activity.actionBarTitle.setText(routes);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        activity.fragmentID = 90;
    }

    /**
     * Opens the system contact picker once READ_CONTACTS is granted; until then, each tap only
     * asks for the permission and shows no picker.
     */
    public void chooseContact(View rootView) {
        addContact = (Button) rootView.findViewById(R.id.add_contacts);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            10);

                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    try {
                        // If no activity can take the pick intent, the error message appears as a
                        // toast instead of the app crashing.
                        startActivityForResult(intent, CONTACT_PICKER_RESULT);
                    } catch (Exception e) {

                        Toast toast = Toast.makeText(activity, e.getLocalizedMessage(),
                                Toast.LENGTH_LONG);

                        toast.show();
                    }
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Looks up the picked contact's email rows by contact ID and appends the first one to the
        // recipients text; results with other request codes or without RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == CONTACT_PICKER_RESULT) {
            String email = "";
            Cursor cursor = null;
            try {
                Uri result = data.getData();

                // A null data intent or result URI throws here and is caught below, leaving email
                // empty so nothing is appended.
                Log.v(DEBUG_TAG, "Got a contact result: "
                        + result.toString());

                String contactId = result.getLastPathSegment();

                cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                        new String[]{contactId}, null);
                int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                // Only the first email row is used; a contact with no email rows logs a warning
                // and appends nothing.
                if (cursor.moveToFirst()) {
                    email = cursor.getString(emailIdx);
                    Log.v(DEBUG_TAG, "Got email: " + email);
                } else {
                    Log.w(DEBUG_TAG, "No results");
                }

            } catch (Exception e) {

                Log.e(DEBUG_TAG, "Failed to get email data", e);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (email.length() > 6) {
                    editText.setText(editText.getText().toString() + ", " + email);
                }
            }
        }
    }

    /**
     * Assigns the static routeID, so the mode choice in onCreateView follows this argument: null
     * for a new route, an ID to edit RoutesManager's current route.
     */
    public static RoutesSettingsFragment newInstance(String alertID) {

        RoutesSettingsFragment frag = new RoutesSettingsFragment();
        frag.routeID = alertID;
        return frag;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_next, menu);
        MenuItem done = menu.findItem(R.id.route_next);
        MenuItem displayRef = menu.findItem(R.id.action_search);
        displayRef.setVisible(false);
        // On next, builds the route, publishes it through RoutesManager, then replaces this
        // fragment with AddToRouteFragment. That fragment receives routeID, whether the route is
        // paused, and the code returned by setNewRoute.
        done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (activity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                //create route
                int type = setNewRoute();
                RoutesManager.setRoute(route);

                // Update the UI with the route
                Fragment addToRouteFragment;
                // Compares ordinals, so the paused flag is true only when the route's status is
                // kRouteStatusPaused.
                if (route.getStatus().ordinal() == Route.ITTRouteStatus.kRouteStatusPaused.ordinal()) {
                    addToRouteFragment = AddToRouteFragment.newInstance(routeID, true, type);
                } else {
                    addToRouteFragment = AddToRouteFragment.newInstance(routeID, false, type);
                }
                ((AfterDrawerActivity) activity).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, addToRouteFragment, "addRoute").commit();
                return true;
            }
        });
    }

    /**
     * Fills the form from RoutesManager's current route. It also records the old start date,
     * interval, frequency and event ID, which setNewRoute and setDateandFreq fall back on when the
     * user leaves a value unchanged.
     */
    private void setOldRoute(String routeID) {
        oldRoute = RoutesManager.getRoute();
        routeName.setText(oldRoute.getName());
        oldDate = oldRoute.getStartDate();
        dateDisplay.setText(dateFormat.format(oldDate));

        final Calendar c = Calendar.getInstance();
        c.setTime(oldDate);
        pickedMonth = c.get(Calendar.MONTH) + 1;
        pickedDay = c.get(Calendar.DATE);
        pickedYear = c.get(Calendar.YEAR);

        oldFreqInterval = oldRoute.getFrequency().getInterval();
        oldFrequency = oldRoute.getFrequency().getFrequency();
        freqNum = oldFreqInterval;
        // Relies on the Frequency enum's ordinal plus one matching getFrequency's codes (1 days, 2
        // weeks, 3 months, 4 years); if the enum order changes, an edited route shows and saves
        // the wrong period.
        freqPeriod = oldFrequency.ordinal()+1;
        displayFrequency.setText(getFrequencyLabel(freqNum, freqPeriod));

        // Setting the switch fires its listener, which writes the same value back to remind.
        remind = oldRoute.getRemind();
        reminderSwitch.setChecked(remind);
        // The stored calendar event of an edited route with a reminder stays until the route is
        // saved: setNewRoute deletes it then, and inserts a fresh one when the reminder is on. A
        // stored ID that is not a number leaves dEventID unchanged.
        if (remind) {
            try {
                dEventID = Long.parseLong(oldRoute.getCalendarEventID());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        emailReport.setChecked(oldRoute.getSendReportWhenComplete());

        routeType = oldRoute.getRouteType();
        // A stored optimized route type is shown as the Pfizer entry, and the stored route's type
        // is rewritten to the Pfizer code. Each setSelection also runs the spinner listener, which
        // sets routeType to the code for that position.
        if (routeType.equals("ITTRouteTypeOptimizedRoute")) {
            oldRoute.setRouteType("ITTRouteTypePfizerRoute");
            routeTypeSpinner.setSelection(1);
        } else if (routeType.equals("ITTRouteTypeQuickCheck")){
            routeTypeSpinner.setSelection(0);
        } else if (routeType.equals("ITTRouteTypeTraditionalRoute")){
            routeTypeSpinner.setSelection(2);
        } else if (routeType.equals("ITTRouteTypePfizerRoute")){
            routeTypeSpinner.setSelection(1);
        }

        // A reportType other than 0 or 1 checks neither button here.
        reportType = oldRoute.getReportType();
        if (reportType == 0) {
            reportTypeButton1.setChecked(true);
        } else if (reportType == 1) {
            reportTypeButton2.setChecked(true);
        }

        String emails = String.valueOf(oldRoute.getReportRecipients()).replace("[", "").replace("]", "");
        editText.setText(emails);
        // The start date of an existing route cannot be changed, so datePicked stays false and
        // setDateandFreq keeps oldDate.
        datePick.setEnabled(false);
    }

    /**
     * Builds the route from the form and returns 0 for a new route, 1 for an edited route with a
     * creator account, and 2 for an edited route without one. Along the way it fills route,
     * routeID and dEventID.
     */
    private int setNewRoute() {

        //First works out if it is a new or edited route and sets variables
        int oldOrNew = 2;
        if (oldRoute != null) {
            oldOrNew = 1;
            route = oldRoute;
        }

        // startMillis is taken from oldDate before any calendar call, so the calendar event and
        // the route's start date share one instant.
        startMillis = oldDate.getTime();

        // getFrequency has to run before setDateandFreq, because it sets reFrequency from
        // freqPeriod, which a new route needs to build its RecurrenceFrequency. For example,
        // period 2 with count 3 gives "FREQ=WEEKLY;INTERVAL=3".
        frequency = "FREQ=" + getFrequency() + ";INTERVAL=" + freqNum;

        // Recipients are the email links found in the text, in order; text between them, such as
        // commas, is dropped, and an empty field gives an empty list.
        List<Link> emailList = editText.getFoundLinks();
        emailStringList = new ArrayList<>(emailList.size());
        for(Link myInt : emailList){
            emailStringList.add(String.valueOf(myInt.getText()));
        }

        //Setting route date and frequency
        setDateandFreq();
        //If it is an edited route then we write the asset ids to it
        if (oldOrNew == 1) {
            // setDateandFreq has just replaced route, so the old route's unit IDs are copied onto
            // the new object.
            route.setUnitIDs(oldRoute.getUnitIDs());
        }

        //If the user gave calendar permission, update the calendar event (which sets the event ID)
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // With a reminder on, the event at the current dEventID is deleted and a new one is
            // inserted, which updates dEventID; with the reminder off, the event is only deleted.
            // Without the permission, dEventID stays as loaded.
            if (remind) {
                // The edited route's stored event gives way to the fresh one.
                removeFromCalendar();
                // If the insert throws, addToCalendar leaves dEventID at its old value, so that
                // value is what gets stored below.
                addToCalendar();
            } else {
                removeFromCalendar();
            }
        }

        //Sets report info
        route.setReportRecipients(emailStringList);
        route.setRouteType(routeType);
        route.setReportType(reportType);
        // Stored as decimal text, which setOldRoute parses back with Long.parseLong.
        route.setCalendarEventID(dEventID + "");
        //If route ID already exists for edited routes, else we create a new uuid
        if (routeID == null) {
            // A new route gets a random UUID, written to the static field so that the next
            // fragment and later screens see the same ID.
            routeID = UUID.randomUUID().toString();
        }
        route.setRouteID(routeID);
        route.setRemind(remind);
        route.setSendReportWhenComplete(sendReport);

        // Only new routes get a creation date, a creator account and user from the key store, and
        // a user list holding that username; an empty string stands in when a key is missing.
        if (oldRoute == null) {
            route.setCreatedDate(new Date());
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            route.setCreatorAccountId(accountID);
            String username = KeyStoreController.getKeyStore().getString("username", "");
            route.setCreatorUserId(username);

            ArrayList<String> usersAssigned = new ArrayList<>();
            usersAssigned.add(username);
            route.setUsers(usersAssigned);
            return 0;
        }

        // Edited routes keep the creator fields of the route built in setDateandFreq.
        if (route.getCreatorAccountId() != null) {
            // Existing route with a creator account
            return 1;
        }

        // Existing route without a creator account
        return 2;
    }

    /**
     * Builds route from the name field, the start date and a RecurrenceFrequency made from freqNum
     * and reFrequency, passing oldRoute to Route.routeWithName.
     */
    private void setDateandFreq() {
        Date date;
        // Both branches give the same instant here, because startMillis was just copied from
        // oldDate in setNewRoute.
        if (datePicked) {
            date = new Date(startMillis);
        } else {
            date = oldDate;
        }
        // When the user did not use the frequency picker on an edited route, the stored interval
        // and frequency replace the values getFrequency just derived.
        if (!freqPicked) {
            if (oldFrequency != null) {
                freqNum = oldFreqInterval;
                reFrequency = oldFrequency;
            }
        }
        freq = new RecurrenceFrequency(freqNum, reFrequency, null);

        route = Route.routeWithName(oldRoute, routeName.getText().toString(), date, freq);
    }


    /**
     * Recomputes the recurrence rule from the current period and count, then inserts an event with
     * a reminder and no attendee; on any exception, it prints the trace and leaves dEventID
     * unchanged.
     */
    private void addToCalendar() {
        frequency = "FREQ=" + getFrequency() + ";INTERVAL=" + freqNum;
        try {
            dEventID = pushAppointmentsToCalendar(App.context,
                    routeName.getText().toString(),
                    "test",
                    startMillis, true, false, frequency);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the calendar event whose ID is dEventID, with no selection filter.
     */
    private void removeFromCalendar() {
        Uri deleteEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, dEventID);
        activity.getContentResolver().delete(deleteEventUri, null, null);
    }

    /**
     * Shows a day, month and year picker over the years 2000 to 2099, starts it at the picked
     * date, and on confirm stores that date into oldDate and the picked fields.
     */
    private void pickStartDate() {
        // Fills the year wheel labels "2000" through "2099", matching the minYear and maxYear
        // range below.
        String[] years = new String[100];
        years[0] = String.valueOf(2000);
        for (int i = 1; i < 100; i++) {
            years[i] = String.valueOf(i + 2000);
        }

        List<String> yearList = new ArrayList<String>();
        yearList.addAll(Arrays.asList(years));
        List<String> monthList = new ArrayList<String>();
        monthList.addAll(Arrays.asList(getString(R.string.january), getString(R.string.feb), getString(R.string.mar), getString(R.string.apr), getString(R.string.may), getString(R.string.june), getString(R.string.july), getString(R.string.aug), getString(R.string.sep), getString(R.string.oct), getString(R.string.nov), getString(R.string.dec)));

        DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(getActivity(), new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                // The callback's month is one-based; for example, month 3 is stored in pickedMonth
                // as 3 but passed to Calendar.set as index 2.
                String dateTime = month + "-" + day + "-" + year;
                Toast.makeText(getActivity(), dateTime, Toast.LENGTH_SHORT).show();
                // getInstance keeps the current time of day, so the picked date carries the clock
                // time at the moment of picking.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(year, month - 1, day);
                oldDate = selectedDate.getTime();
                dateDisplay.setText(dateFormat.format(oldDate));
                pickedDay = day;
                pickedMonth = month;
                pickedYear = year;
                datePicked = true;
            }
        }).textConfirm(getString(R.string.confirm)) //text of confirm button
                .textCancel(getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .colorCancel(Color.parseColor("#999999")) //color of cancel button
                .colorConfirm(Color.parseColor("#009900"))//color of confirm button
                .minYear(2000) //min year in loop
                .maxYear(2099) // max year in loop
                .showDayMonthYear(true) // shows like dd mm yyyy
                .dateChose(pickedYear + "-" + pickedMonth + "-" + pickedDay) // date chose when init popwindow
                .build();

        // Replaces the wheel labels with localized month names and the year strings built above,
        // keeping the same number of entries as the picker's ranges.
        pickerPopWin.monthLoopView.setTextSize(20);
        pickerPopWin.monthLoopView.setDataList(monthList);
        pickerPopWin.yearLoopView.setTextSize(20);
        pickerPopWin.yearLoopView.setDataList(yearList);
        pickerPopWin.showAsDropDown(pickDate);
    }

    /**
     * Reuses the date picker as a frequency picker. The year wheel holds the period labels (range
     * 1 to 3), the month wheel is hidden, and the day wheel gives the count, so the callback's
     * year, month and day arrive as period, unused and count.
     */
    private void pickFrequency() {
        String[] numbers = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                "11", "12", "13", "14", "15","16", "17","18", "19","20", "21","22", "23","24", "25","26", "27","28", "29", "30"};

        String[] frequencies = {getString(R.string.days), getString(R.string.weeks), getString(R.string.months)};


        List<String> freqErvals = new ArrayList<String>();
        freqErvals.addAll(Arrays.asList(frequencies));
        List<String> numList = new ArrayList<String>();
        numList.addAll(Arrays.asList(numbers));

        DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(getActivity(), new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int frequency, int unused, int number, String dateDesc) {
                // frequency runs from 1 to 3, so subtracting one indexes the three labels; for
                // example, 2 selects the weeks label.
                String freq = number + " " + frequencies[frequency - 1];
                Toast.makeText(getActivity(), freq, Toast.LENGTH_SHORT).show();
                //update
                freqPeriod = frequency;
                freqNum = number;
                freqPicked = true;
                displayFrequency.setText(getFrequencyLabel(freqNum, freqPeriod));
            }
        }).textConfirm(getString(R.string.confirm)) //text of confirm button
                .textCancel(getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .colorCancel(Color.parseColor("#999999")) //color of cancel button
                .colorConfirm(Color.parseColor("#009900"))//color of confirm button
                .minYear(1) //min year in loop
                .maxYear(3) // max year in loop
                .dateChose(freqPeriod + "-" + 4 + "-" + freqNum) // date chose when init popwindow
                .build();
        pickerPopWin.yearLoopView.setDataList(freqErvals);
        pickerPopWin.monthLoopView.setVisibility(View.GONE);
        pickerPopWin.showAsDropDown(displayFrequency);
    }

    /**
     * Builds the localized label: in Japanese the count and unit come before the every text, in
     * every other language they follow it. Any period other than 1 to 3 adds no unit.
     */
    private SpannableString getFrequencyLabel(int freqNum, int freqPeriod) {
        String freq = "";
        String languageToLoad = Locale.getDefault().getLanguage();
        switch (languageToLoad) {
            case "ja":freq = freqNum + " ";
                switch (freqPeriod) {
                    case 1:freq += getString(R.string.day_s);
                        break;
                    case 2: freq += getString(R.string.week_s);
                        break;
                    case 3: freq += getString(R.string.month_s);
                        break;
                } freq = freq + " " + getString(R.string.every);
                break;
            case "JA": freq = freqNum + " ";
                switch (freqPeriod) {
                    case 1:
                        freq += getString(R.string.day_s);
                        break;
                    case 2: freq += getString(R.string.week_s);
                        break;
                    case 3: freq += getString(R.string.month_s);
                        break;
                } freq = freq + " " + getString(R.string.every);
                break;
            default: freq = getString(R.string.every) + " " + String.valueOf(freqNum+" ");
                switch (freqPeriod) {
                    case 1:freq += getString(R.string.day_s);
                        break;
                    case 2:freq += getString(R.string.week_s);
                        break;
                    case 3:freq += getString(R.string.month_s);
                        break;
                }
                break;
        }

        return getFrequencyLabelBold(freq, freqPeriod);
    }

    /**
     * Bolds part of the label with fixed character offsets. In Japanese it bolds everything except
     * the last six characters. Otherwise it bolds from index 6 to 6, 7 or 8 characters before the
     * end for days, weeks or months, which covers only the count when the every text plus a space
     * is six characters long and the unit text is six, seven or eight characters long.
     */
    private SpannableString getFrequencyLabelBold(String freq, int freqPeriod) {
        SpannableString sb = new SpannableString(freq);
        String languageToLoad = Locale.getDefault().getLanguage();
        switch (languageToLoad) {
            case "ja":
                switch (freqPeriod) {
                    case 1:
                        // setSpan needs an end at or after the start, so the label must be at
                        // least six characters long here, and at least twelve to fourteen in the
                        // default branch.
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length() - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 2: sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length() - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 3: sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length() - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                break;
            case "JA":
                switch (freqPeriod) {
                    case 1:
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length() - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 2: sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length() - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 3: sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length() - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                break;
            default:
                switch (freqPeriod) {
                    case 1:sb.setSpan(new StyleSpan(Typeface.BOLD), 6, sb.length() - 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 2:sb.setSpan(new StyleSpan(Typeface.BOLD), 6, sb.length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 3:sb.setSpan(new StyleSpan(Typeface.BOLD), 6, sb.length() - 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                break;
        }

        return sb;
    }

    /**
     * Returns the RRULE FREQ keyword for the current period and sets reFrequency and
     * freqMultiplier to match. Years leave freqMultiplier unchanged, and a period outside 1 to 4
     * with no edited frequency returns an empty string.
     */
    private String getFrequency() {
        String freq = "";

        // For an edited route, reFrequency is first run through a fresh RecurrenceFrequency and
        // mapped to a keyword; the freqPeriod checks below then override it for periods 1 to 4.
        if (oldRoute != null && reFrequency != null) {
            this.freq = new RecurrenceFrequency(freqNum, reFrequency, null);
            reFrequency = this.freq.getFrequency();
            if (reFrequency == RecurrenceFrequency.Frequency.Days) {
                freq = "DAILY"; freqMultiplier = 1; }
            if (reFrequency == RecurrenceFrequency.Frequency.Weeks) {
                freq = "WEEKLY"; freqMultiplier = 7; }
            if (reFrequency == RecurrenceFrequency.Frequency.Months) {
                freq = "MONTHLY"; freqMultiplier = 30; }
            if (reFrequency == RecurrenceFrequency.Frequency.Years) {
                freq = "YEARLY"; }
        }
        if (this.freqPeriod == 1) {
            freq = "DAILY";
            reFrequency = RecurrenceFrequency.Frequency.Days;
            freqMultiplier = 1;
        }
        if (this.freqPeriod == 2) {
            freq = "WEEKLY";
            reFrequency = RecurrenceFrequency.Frequency.Weeks;
            freqMultiplier = 7;
        }
        if (this.freqPeriod == 3) {
            freq = "MONTHLY";
            reFrequency = RecurrenceFrequency.Frequency.Months;
            freqMultiplier = 30;
        }
        if (this.freqPeriod == 4) {
            freq = "YEARLY";
            reFrequency = RecurrenceFrequency.Frequency.Years;
        }

        return freq;
    }

    /**
     * Runs for both segmented groups; the value changes only when a report type button is checked,
     * so picks in the other group leave reportType as it is.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (reportTypeButton1.isChecked()) {
            reportType = 0;
        } else if (reportTypeButton2.isChecked()) {
            reportType = 1;
        }
    }

    /**
     * Inserts an all-day repeating event into the phone's calendar that takes events (the primary
     * one first), or calendar 1 when none is listed, and returns the new event's ID.
     */
    public static long pushAppointmentsToCalendar(Context curActivity, String title,
                                                  String addInfo, long begin, boolean needReminder,
                                                  boolean needMailService, String frequency) {
        /*************** Calendar **************/
        long calendarID = 1;
        // Picks a calendar the app may write to (contributor access or higher), with the primary
        // calendar first; if the query returns no rows or null, the ID stays 1.
        Cursor calendars = curActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars.IS_PRIMARY + " DESC");
        if (calendars != null) {
            if (calendars.moveToFirst()) {
                calendarID = calendars.getLong(0);
            }
            calendars.close();
        }

        /*************** Event *****************/
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.DTSTART, begin);
        // The end time is one hour after begin (1000 × 60 × 60 = 3,600,000 ms).
        event.put(CalendarContract.Events.DTEND, begin + (1000 * 60 * 60));
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, addInfo);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarID);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC/GMT +2:00");
        event.put(CalendarContract.Events.EVENT_COLOR, Color.RED);
        event.put(CalendarContract.Events.RRULE, frequency);
        // Marks the event as all-day and as having an alarm; the recurrence comes from the RRULE
        // string that the caller built.
        event.put(CalendarContract.Events.ALL_DAY, 1);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
        // The insert returns the new event's URI, and its last path segment is the numeric event
        // ID returned to the caller.
        Uri url = curActivity.getContentResolver().insert(eventsUri,
                event);
        long eventID = Long.parseLong(url.getLastPathSegment());

        /***************** Reminder ************/
        if (needReminder) {
            // Adds an on-screen alert five minutes before the event, linked by the new event ID.
            ContentValues reminders = new ContentValues();
            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
            reminders.put(CalendarContract.Reminders.MINUTES, 5);
            reminders.put(CalendarContract.Reminders.METHOD,
                    CalendarContract.Reminders.METHOD_ALERT);
            Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");

            curActivity.getContentResolver().insert(remindersUri, reminders);
        }
        /************* Attendees **********/
        if (needMailService) {
            // Adds a single attendee row with no relationship, type or status; addToCalendar
            // passes false for needMailService, so its calls skip this branch.
            ContentValues attendees = new ContentValues();
            attendees.put(CalendarContract.Attendees.EVENT_ID, eventID);
            attendees.put(CalendarContract.Attendees.ATTENDEE_NAME, "xxxxx");// Attendee name
            attendees
                    .put(CalendarContract.Attendees.ATTENDEE_EMAIL, "yyyy@gmail.com");// Attendee e-mail
            attendees
                    .put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_NONE);// Relationship_None(0),
            // Relationship_Attendee(1),
            // Organizer(2),
            // Performer(3),
            // Speaker(4)
            attendees.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_NONE);// None(0),
            // Required(1),
            // Optional(2),
            // Resource(3)
            attendees.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_NONE);// NONE(0),
            // ACCEPT(1),
            // DECLINE(2),
            // INVITED(3),
            // TENTATIVE(4)
            Uri attendeuesUri = Uri.parse("content://com.android.calendar/attendees");

            curActivity.getContentResolver().insert(attendeuesUri,
                    attendees);
        }
        return eventID;
    }
}
