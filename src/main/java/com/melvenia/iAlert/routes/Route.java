/*
 * Models a scheduled inspection route over a list of sensor units and runs its sessions, each
 * session being a RouteResult round whose last entry in results is the current or most recent one.
 * startRoute, pauseRoute, resumeRoute and finishRoute move status between not started, started and
 * paused; each also adds or removes the route ID in the PeripheralInformation scan-delegate set
 * and reports the change through RoutesManager. While a round is open, range changes, scan results
 * and skip actions all lead to updateStatusForPeripheral, which refreshes that device's summary
 * from the peripheral and picks a download action by running JSON-loaded type rules through a
 * rules engine. After each update it notifies the delegate, saves the summary and finishes the
 * round once no device remains unchecked. A one-second Timer adds to the round's duration for as
 * long as the status stays started.
 */
package com.melvenia.iAlert.routes;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ObjectBox;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.iAlert.routes.rules.RouteRule;
import com.melvenia.iAlert.routes.rules.RuleComparator;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.RulesEngineBuilder;

/**
 * Routes sort by name through compareTo. The same object holds the persisted route settings, the
 * live session state (handler thread, timer, delegate) and per-sensor-family caches of sorted
 * rules.
 */
public class Route implements Comparable<Route> {
    /**
     * Set to false by both constructors; only its accessors touch it in this class.
     */
    private Boolean invisible;




    /**
     * Callbacks for whoever shows a running route. routeTimerDidTick comes from the Timer's
     * background thread once a second. routeDidUpdateStatusForIAlert follows a summary change,
     * with forSession true only when the update came from a scan result. routeDidFinish fires when
     * checkRouteStatus closes the round.
     */
    public interface ITTRouteStatusUpdateDelegate {
        void routeTimerDidTick(Route route);
        void routeDidUpdateStatusForIAlert(Route route, RouteDeviceSummary deviceSummary, String iAlertID, boolean forSession);
        void routeDidFinish(Route route);

    }

    public boolean getSelection() {
        return selection;
    }
    public void setSelection(boolean select) {
        selection = select;
    }

    /**
     * Picks the rules asset by sensor family: iAlert2 and Unknown share one file, iAlert3 and
     * iAlert3OHS share another, PressureSensor has its own, and any other type leaves the name
     * empty. A read failure prints the trace and returns null. A Jackson failure also yields null,
     * because m is still unset. Nothing is cached, so each peripheral update reopens and reparses
     * the file.
     */
    public RouteTypeRules parseJSONFromAsset(ITTPeripheral.SensorType sensorType) {
        RouteTypeRules m = null;
        String json = null;
        String filename = "";
        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) || (sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal())) {
            filename = "iAlert2RouteRules.json";
        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            filename = "pressureRouteRules.json";
        }
        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
            filename = "iAlert3RouteRules.json";
        }

        try {
            // App.context supplies the asset manager, so the application context must exist before
            // any route evaluates a device.
            InputStream is = App.context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            // Jackson builds RouteTypeRules and hands each of the four top-level route-type keys
            // to its annotated setter below.
            m = new ObjectMapper().readValue(json, RouteTypeRules.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return m;
    }

    /**
     * Holds the parsed rules file. Each annotated setter appends its list to rules at the moment
     * Jackson calls it, and Jackson calls setters in the order the keys appear in the JSON. So a
     * list's index in rules follows the key order inside the asset, not the order of the setters.
     * updateStatusForPeripheral reads indexes 1 and 3, so every asset must list its keys in an
     * order that puts the intended lists at those positions.
     */
    public static class RouteTypeRules {
        public ArrayList<TypeRule> typeRule;
        /**
         * The 4 is only an initial capacity; the list starts empty and grows by one per setter
         * call.
         */
        public ArrayList<ArrayList<TypeRule>> rules = new ArrayList<ArrayList<TypeRule>>(4);

        public ArrayList<ArrayList<TypeRule>> getRules() {
            return rules;
        }

        public void setRules(ArrayList<ArrayList<TypeRule>> rules) {
            this.rules = rules;
        }


        @JsonProperty("ITTRouteTypeQuickCheck")
        public void setTypeRule0(ArrayList<TypeRule> typeRule) {
            this.typeRule = typeRule;
            rules.add(typeRule);
        }

        @JsonProperty("ITTRouteTypePfizerRoute")
        public void setTypeRule1(ArrayList<TypeRule> typeRule) {
            this.typeRule = typeRule;
            rules.add(typeRule);
        }

        @JsonProperty("ITTRouteTypeOptimizedRoute")
        public void setTypeRule2(ArrayList<TypeRule> typeRule) {
            this.typeRule = typeRule;
            rules.add(typeRule);
        }

        @JsonProperty("ITTRouteTypeTraditionalRoute")
        public void setTypeRule3(ArrayList<TypeRule> typeRule) {
            this.typeRule = typeRule;
            rules.add(typeRule);
        }

        /**
         * A single rule: a predicate made of State conditions, an integer fact and a grade. The
         * int grade passed to the constructor widens to float. Route copies these objects into
         * per-family caches, sorts them with RuleComparator and feeds them one at a time to
         * RouteRule.
         */
        public static class TypeRule {

            ArrayList<State> predicate;
            int fact;
            float grade;

            public TypeRule(ArrayList<State> predicate, int fact, int grade) {
                this.predicate = predicate;
                this.fact = fact;
                this.grade = grade;
            }

            /**
             * The no-argument constructor lets Jackson create instances before filling them.
             */
            public TypeRule() {
            }

            public ArrayList<State> getPredicate() {
                return predicate;
            }

            public int getFact() {
                return fact;
            }

            public float getGrade() {
                return grade;
            }

            /**
             * A single condition inside a predicate: a condition string, the name of the variable
             * to test, the value to compare against and a type string. value is an Object so a
             * JSON number, boolean or string can all land in it. The names in var are matched
             * against the fact keys declared further down (running, isInAlarm and so on).
             */
            public static class State {
                String condition;
                String var;
                Object value;
                String type;


                public State(String condition, String var, Object value, String type) {
                    this.condition = condition;
                    this.var = var;
                    this.value = value;
                    this.type = type;
                }

                public State() {
                }

                public String getCondition() {
                    return condition;
                }

                public String getVar() {
                    return var;
                }

                public Object getValue() {
                    return value;
                }

                public String getType() {
                    return type;
                }

                @Override
                public String toString() {
                    // Used only for logging and debugging output.
                    return "ClassPojo [condition = " + condition + ", var = " + var + ", value = " + value + ", type = " + type + "]";
                }
            }
        }
    }

    // Dictionary keys
    private static String ROUTE_ID_KEY = "routeID";
    /**
     * Written only by toJSONDictionaryIncludeAll, and only when a completed round exists, so the
     * server map can name the round it carries.
     */
    private static String ROUTE_RESULT_ID_KEY = "routeResultID";
    private static String STATUS_KEY = "status";
    private static String START_DATE_KEY = "startDate";
    /**
     * The recurrence is stored as three separate entries: the Frequency enum ordinal, the interval
     * count and the end date. The HashMap constructor reassembles them into a RecurrenceFrequency.
     */
    private static String FREQUENCY_FREQ_KEY = "FREQ_FREQ";
    private static String FREQUENCY_INTERVAL_KEY = "FREQUENCY_INTERVAL_KEY";
    private static String FREQUENCY_KEY = "frequency";
    private static String FREQUENCY_END_KEY = "FREQUENCY_END_KEY";
    private static String ROUTE_TYPE_KEY = "routeType";
    private static String ROUTE_REPORT_TYPE_KEY = "reportType";

    private static String REMIND_KEY = "remind";
    private static String UNIT_IDS_KEY = "unitIDs";
    private static String SEND_REPORT_KEY = "sendReportWhenComplete";
    private static String REPORT_RECIPIENTS_KEY = "reportRecipients";
    private static String NAME_KEY = "name";
    private static String CALENDAR_ID_KEY = "calendarID";
    private static String UNITS_KEY = "units";
    private static String RESULTS_KEY = "results";
    private static String RESULT_CLASS_KEY = "resultClass";
    /**
     * Carries Locale.getDefault().toString() in the JSON map only; toDictionary does not write it.
     */
    private static String LOCALE_KEY = "locale";

    /**
     * USER holds the display name built from the stored first and last names. USER_NAME holds the
     * account ID read from the key store.
     */
    private static String USER_NAME = "username";
    private static String USER = "user";

    /**
     * The only routeType values the code branches on. getRouteTypeAsInt, setRouteTypeAsInt and the
     * switch in updateStatusForPeripheral compare routeType against these exact literals, so
     * renaming one breaks matching for routes that are already stored.
     */
    private static String ITTRouteTypePfizerRoute = "ITTRouteTypePfizerRoute";
    private static String ITTRouteTypeOptimizedRoute = "ITTRouteTypeOptimizedRoute";
    private static String ITTRouteTypeTraditionalRoute = "ITTRouteTypeTraditionalRoute";
    private static String ITTRouteTypeQuickCheck = "ITTRouteTypeQuickCheck";

    private static String DOWNLOAD_DATA_ON_WARNING_KEY = "downloadDataOnWarning";
    private static String DOWNLOAD_DATA_ON_ALARM_KEY = "downloadDataOnAlarm";
    private static String DOWNLOAD_FFT_DATA_ON_WARNING = "downloadFFTOnWarning";
    private static String DOWNLOAD_NEW_FFT_ON_NOT_SEEN = "downloadNewFFTOnNotSeen";

    private static int MAX_HOURLY_TRENDS_TIME = 2592000;


    /**
     * Stored and restored by ordinal (toDictionary writes ordinal(), the HashMap constructor
     * indexes values()), so reordering these constants changes the meaning of persisted routes.
     */
    public enum ITTRouteStatus {
        kRouteStatusNotStarted,
        kRouteStatusStarted,
        kRouteStatusPaused
    }

    private String calendarEventID;
    private String routeID;
    private String name;
    private Date startDate;
    private Date createdDate;
    /**
     * Supplies the interval, unit and end date that nextDate and both dictionary builders read;
     * both dictionary builders dereference it, so it must be set before they are called.
     */
    private RecurrenceFrequency frequency;
    private ITTRouteStatus status;
    private String routeType;
    private int reportType;
    private Boolean sendReportWhenComplete;
    private Boolean remind;
    private Boolean shouldNotifyDelegate;
    private Boolean selection;

    private ArrayList<String> reportRecipients;
    /**
     * The device IDs the route covers. startRoute builds each new round from this list;
     * reorderRouteUnits and replaceSensorInRoute change it.
     */
    private ArrayList<String> unitIDs;
    private ArrayList units;
    /**
     * Rounds in chronological order; the last element is the open or most recent round. startRoute
     * trims the list so that it holds at most two rounds after adding one, provided it held no
     * more than two before.
     */
    private ArrayList<RouteResult> results;  // Array of RouteResult objects

    /**
     * Kept as a Class so toDictionary can store its name and the HashMap constructor can restore
     * it with Class.forName.
     */
    private Class resultClass;

    private ITTRouteStatusUpdateDelegate delegate;

    /**
     * Replaced every time startDurationTimer runs, since a cancelled Timer cannot take new tasks.
     */
    private Timer timer;

    private DBHelper db;

    /**
     * mHandler posts to the main thread. updateRoutesThread and its handler are created on start
     * or resume and quit on pause or finish; scan results pass through them before reaching the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private HandlerThread updateRoutesThread;
    private Handler updateRoutesHandler;
    private String creatorAccountId;
    private String creatorUserId;
    private ArrayList<String> users;
    /**
     * Sorted copies of the type rules, one per sensor family, kept across calls. manageActions
     * rebuilds a copy only when its size differs from the list it is given, and
     * invokeRouteRulesEngine reads the rules from these copies rather than from the list it
     * receives.
     */
    private ArrayList<RouteTypeRules.TypeRule> iAlert2RuleArray = new ArrayList<RouteTypeRules.TypeRule>();
    private ArrayList<RouteTypeRules.TypeRule> pressureRuleArray = new ArrayList<RouteTypeRules.TypeRule>();
    private ArrayList<RouteTypeRules.TypeRule> iAlert3RuleArray = new ArrayList<RouteTypeRules.TypeRule>();
    private ArrayList<RouteTypeRules.TypeRule> iAlert3OHSRuleArray = new ArrayList<RouteTypeRules.TypeRule>();

    /**
     * Keys of the facts map handed to RouteRule. manageActions declares local variables with the
     * same names, which is why it writes Route.isInAlarm and so on when it puts entries into the
     * map.
     */
    private static final String running = "running";
    private static final String isInAlarm = "isInAlarm";
    private static final String isInWarning = "isInWarning";
    private static final String isInLastAlarm = "isInLastAlarm";
    private static final String lastTrendDate = "lastTrendDate";
    private static final String lastAlarmFFTDate = "lastAlarmFFTDate";
    private static final String lastFFTDate = "lastFFTDate";
    private static final String firmwareVersion = "firmwareVersion";

    /**
     * Sets defaults only. routeID, name, results, unitIDs, status, frequency and routeType stay
     * null until set; routeWithName fills most of them for a new route.
     */
    public Route() {
        debj = 0;
        db = DBHelper.getInstance();
        remind = false;
        reportType = 0;
        reportRecipients = new ArrayList<String>();
        resultClass = RouteResult.class;
        timer = new Timer();
        users = new ArrayList<String>();
        invisible = false;
        selection = false;
    }

    /**
     * Rebuilds a route from a map shaped like toDictionary's output, so each cast assumes the type
     * toDictionary stored under that key. Status, report type and the interval entry are unboxed
     * with no null check, so they must be present. A missing frequency unit falls back to Days,
     * and an interval of zero or less falls back to 1. Example: FREQ_FREQ 1 with interval 0
     * becomes values()[1] repeating every 1. As its last step the constructor registers the route
     * ID as a scan delegate.
     */
    public Route(HashMap params) {
        debj = 0;
        db = DBHelper.getInstance();
        remind = false;
        reportType = 0;
        reportRecipients = new ArrayList<String>();
        resultClass = RouteResult.class;
        timer = new Timer();
        users = new ArrayList<String>();
        invisible = false;
        selection = false;
        this.routeID = (String)params.get(ROUTE_ID_KEY);
        this.name = (String)params.get(NAME_KEY);
        this.results = (ArrayList)params.get(RESULTS_KEY);
        this.status = ITTRouteStatus.values()[(int)params.get(STATUS_KEY)];
        this.startDate = (Date)params.get(START_DATE_KEY);
        // The ordinal is converted to an enum and back to an ordinal here, then converted to an
        // enum again when the RecurrenceFrequency is built; any stored ordinal outside the enum's
        // range throws.
        int freq = RecurrenceFrequency.Frequency.Days.ordinal();
        int interval = 1;
        if (params.get(FREQUENCY_FREQ_KEY) != null)
            freq = RecurrenceFrequency.Frequency.values()[(int)params.get(FREQUENCY_FREQ_KEY)].ordinal();
        if ((int)params.get(FREQUENCY_INTERVAL_KEY) > 0)
            interval = (int)params.get(FREQUENCY_INTERVAL_KEY);

        RecurrenceFrequency frequencyObject = new RecurrenceFrequency(interval, RecurrenceFrequency.Frequency.values()[freq], (Date)params.get(FREQUENCY_END_KEY));

        this.frequency = frequencyObject;
        this.routeType = (String)params.get(ROUTE_TYPE_KEY);
        this.reportType = (int)params.get(ROUTE_REPORT_TYPE_KEY);
        this.sendReportWhenComplete = (Boolean)params.get(SEND_REPORT_KEY);
        this.reportRecipients = (ArrayList)params.get(REPORT_RECIPIENTS_KEY);
        this.remind = (Boolean)params.get(REMIND_KEY);
        this.unitIDs = (ArrayList)params.get(UNIT_IDS_KEY);
        this.calendarEventID = (String)params.get(CALENDAR_ID_KEY);
        // toDictionary stores the result class by name.
        try {
            // A failed lookup only prints the trace, leaving the RouteResult default set earlier
            // in the constructor.
            this.resultClass = Class.forName((String)params.get(RESULT_CLASS_KEY));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Registration means the scanning side will now treat this route ID as a listener, even
        // though the rebuilt route may not be started.
        PeripheralInformation.getScanDelegates().add(this.routeID);
    }


    /**
     * With a null route, builds one with an empty round list and unit list, report-on-finish on,
     * not-started status, a random calendar event ID, the stored email as the only recipient and
     * the default route type. With an existing route, keeps all of that and only changes the name,
     * start date and frequency. Either way the route ID is added to the scan-delegate set.
     */
    public static Route routeWithName(Route route, String name, Date startDate, RecurrenceFrequency frequency) {
        if (route == null) {
            route = new Route();
            route.setResults(new ArrayList<RouteResult>());
            route.setUnitIDs(new ArrayList<String>());
            route.setSendReportWhenComplete(true);
            route.setStatus(Route.ITTRouteStatus.kRouteStatusNotStarted);
            route.setCalendarEventID(UUID.randomUUID().toString());

            // The key store returns "" when no email is stored, in which case the recipient list
            // holds one empty string.
            String accountID = KeyStoreController.getKeyStore().getString(GlobalDefaults.email, "");
            ArrayList<String> recipients = new ArrayList<String>();
            recipients.add(accountID);
            route.setReportRecipients(recipients);
            route.setResultClass(RouteResult.class);
            route.setRouteType(ITTRouteTypePfizerRoute);
            route.setReportType(0);
        }

        route.setName(name);
        route.setStartDate(startDate);
        route.setFrequency(frequency);
        PeripheralInformation.getScanDelegates().add(route.getRouteID());

        return route;
    }

    public String getRouteID() {
        return routeID;
    }
    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns NotStarted in place of a null status and stores it. Several methods below read the
     * status field directly instead of calling this getter, so they rely on status already being
     * set.
     */
    public ITTRouteStatus getStatus() {
        if (status == null) {
            status = ITTRouteStatus.kRouteStatusNotStarted;
        }
        return status;
    }

    /**
     * NotStarted maps to "complete" because finishRoute puts a finished route back in that state;
     * a fresh route that never ran gets the same label.
     */
    public String getStatusAsString() {
        String statusString = "";
        switch(getStatus()) {
            case kRouteStatusNotStarted:
                statusString = "complete";
                break;

            case kRouteStatusStarted:
                statusString = "in progress";
                break;

            case kRouteStatusPaused:
                statusString = "pause";
                break;
        }
        return statusString;
    }

    public void setStatus(ITTRouteStatus status) {
        this.status = status;
    }

    public String getCalendarEventID() {
        return calendarEventID;
    }
    public void setCalendarEventID(String calendarEventID) {
        this.calendarEventID = calendarEventID;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
    /**
     * Uses the same pattern and US locale as setCreatedDateAsString, so the text round-trips to
     * whole seconds. A null created date is not handled.
     */
    public String getCreatedDateAsString() {
        Date createdDate = getCreatedDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(createdDate);
    }
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * A null string, an empty string, the literal "null" or unparseable text all end up as the
     * current time, so the created date is never left null by this method.
     */
    public void setCreatedDateAsString(String createdDateStr) {
        Date startDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            if (createdDateStr != null && !createdDateStr.isEmpty() && !createdDateStr.equals("null"))
                startDate = dateFormat.parse(createdDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (startDate == null)
            startDate = new Date();
        setCreatedDate(startDate);
    }

    public Date getStartDate() {
        return startDate;
    }
    /**
     * Same fixed pattern and US locale as the parser below, so the value survives a string round
     * trip to whole seconds.
     */
    public String getStartDateAsString() {
        Date startDate = getStartDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(startDate);
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Same fallback as for the created date: a missing or bad value becomes the current time. That
     * changes nextDate's result, since a start of now is never in the past when first checked.
     */
    public void setStartDateAsString(String startDateStr) {
        Date startDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            if (startDateStr != null && !startDateStr.isEmpty() && !startDateStr.equals("null"))
                startDate = dateFormat.parse(startDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (startDate == null)
            startDate = new Date();
        setStartDate(startDate);
    }

    public RecurrenceFrequency getFrequency() {
        return frequency;
    }
    public void setFrequency(RecurrenceFrequency frequency) {
        this.frequency = frequency;
    }

    public Boolean getRemind() {
        return remind;
    }
    public void setRemind(Boolean remind) {
        this.remind = remind;
    }

    /**
     * A null type is replaced by the default route-type string and stored, so callers never get
     * null from this getter.
     */
    public String getRouteType() {
        if (routeType == null)
            routeType = ITTRouteTypePfizerRoute;
        return routeType;
    }

    /**
     * QuickCheck gives 0, Optimized gives 1 and Traditional gives 2; every other value, including
     * the default type, also gives 1. Example: a new route from routeWithName has the default type
     * and reports 1.
     */
    public int getRouteTypeAsInt() {
        int routeTypeIndex = 0;
        String routeType = getRouteType();
        if (routeType.equals(ITTRouteTypeQuickCheck))
            routeTypeIndex = 0;
        else if (routeType.equals(ITTRouteTypeOptimizedRoute))
            routeTypeIndex = 1;
        else if (routeType.equals(ITTRouteTypeTraditionalRoute))
            routeTypeIndex = 2;
        else
            routeTypeIndex = 1;

        return routeTypeIndex;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    /**
     * 0 sets QuickCheck, 2 sets Traditional, and both 1 and 3 set the default type; any other
     * index leaves routeType unchanged. The two methods are not exact inverses: an Optimized route
     * reads as 1, and writing 1 back stores the default type.
     */
    public void setRouteTypeAsInt(int routeTypeIndex) {
        if (routeTypeIndex == 0)
            setRouteType(ITTRouteTypeQuickCheck);
        else if (routeTypeIndex == 1)
            setRouteType(ITTRouteTypePfizerRoute);
        else if (routeTypeIndex == 2)
            setRouteType(ITTRouteTypeTraditionalRoute);
        else if (routeTypeIndex == 3)
            setRouteType(ITTRouteTypePfizerRoute);
    }

    public int getReportType() {
        return reportType;
    }
    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public Boolean getShouldNotifyDelegate() {
        return shouldNotifyDelegate;
    }
    public void setShouldNotifyDelegate(Boolean shouldNotifyDelegate) {
        this.shouldNotifyDelegate = shouldNotifyDelegate;
    }

    public Boolean getSendReportWhenComplete() {
        return sendReportWhenComplete;
    }
    public void setSendReportWhenComplete(Boolean sendReportWhenComplete) {
        this.sendReportWhenComplete = sendReportWhenComplete;
    }

    public ArrayList<String> getReportRecipients() {
        return reportRecipients;
    }
    public void setReportRecipients(ArrayList<String> reportRecipients) {
        this.reportRecipients = reportRecipients;
    }

    /**
     * Creates and stores an empty list on first access, so callers can add to the returned list
     * and the change sticks.
     */
    public ArrayList<String> getUnitIDs() {
        if (unitIDs == null)
            unitIDs = new ArrayList<String>();
        return unitIDs;
    }
    public void setUnitIDs(ArrayList<String> unitIDs) {
        this.unitIDs = unitIDs;
    }

    public ArrayList getUnits() {
        return units;
    }
    public void setUnits(ArrayList units) {
        this.units = units;
    }

    public ArrayList<RouteResult> getResults() {
        return results;
    }
    /**
     * Returns null when there are no rounds or the list is null; most session methods check for
     * that null before touching the round.
     */
    public RouteResult getLastResult() {
        RouteResult routeResult = null;
        if (results != null && !results.isEmpty()) {
            routeResult = results.get(results.size() - 1);
        }
        return routeResult;
    }
    public void setResults(ArrayList<RouteResult> results) {
        this.results = results;
    }

    public ITTRouteStatusUpdateDelegate getDelegate() {
        return delegate;
    }
    public void setDelegate(ITTRouteStatusUpdateDelegate delegate) {
        this.delegate = delegate;
    }

    public Class getResultClass() {
        return resultClass;
    }
    public void setResultClass(Class resultClass) {
        this.resultClass = resultClass;
    }

    public String getCreatorAccountId() {
        return creatorAccountId;
    }
    public void setCreatorAccountId(String creatorAccountId) {
        this.creatorAccountId = creatorAccountId;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }
    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public ArrayList<String> getUsers() {
        return users;
    }
    public void setUsers(ArrayList<String> userInfo) {
        users = userInfo;
    }

    public Boolean getInvisible() {
        return invisible;
    }
    public void setInvisible(Boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * Produces the map that the HashMap constructor reads back. Status and frequency unit are
     * stored as ordinals and the result class by name, so status, frequency and resultClass must
     * be non-null. The lists are put in by reference, so later changes to the route show up in the
     * map.
     */
    public HashMap toDictionary() {
        HashMap<String, Object> routeDict = new HashMap<String, Object>();
        routeDict.put(ROUTE_ID_KEY, this.routeID);
        routeDict.put(STATUS_KEY, this.status.ordinal());
        routeDict.put(NAME_KEY, this.name);
        routeDict.put(START_DATE_KEY, this.startDate);
        routeDict.put(FREQUENCY_END_KEY, this.frequency.getEndDate());
        routeDict.put(FREQUENCY_FREQ_KEY, this.frequency.getFrequency().ordinal());
        routeDict.put(FREQUENCY_INTERVAL_KEY, this.frequency.getInterval());
        routeDict.put(ROUTE_TYPE_KEY, this.routeType);
        routeDict.put(ROUTE_REPORT_TYPE_KEY, this.reportType);
        routeDict.put(SEND_REPORT_KEY, this.sendReportWhenComplete);
        routeDict.put(REPORT_RECIPIENTS_KEY, this.reportRecipients);
        routeDict.put(REMIND_KEY, this.remind);
        routeDict.put(UNIT_IDS_KEY, this.unitIDs);
        routeDict.put(UNITS_KEY, this.units);
        routeDict.put(RESULTS_KEY, this.results);
        routeDict.put(RESULT_CLASS_KEY, this.resultClass.getName());
        routeDict.put(CALENDAR_ID_KEY, this.calendarEventID);

        return routeDict;
    }

    public HashMap toJSONDictionary() {
        return toJSONDictionaryIncludeAll(false);
    }

    /**
     * Builds the outgoing map. It differs from toDictionary in several ways: the start date
     * becomes a string of epoch milliseconds, the locale and current user are added, and results
     * holds only the last completed round's JSON, with its ID under routeResultID. When no round
     * has been completed, results is an empty list and the round ID is left out.
     */
    public HashMap toJSONDictionaryIncludeAll(boolean includeAll) {
        HashMap<String, Object> routeDict = new HashMap<String, Object>();
        routeDict.put(ROUTE_ID_KEY, this.routeID);
        RouteResult round = lastCompletedRound();
        if (round != null)
            routeDict.put(ROUTE_RESULT_ID_KEY, round.getResultID());
        routeDict.put(STATUS_KEY, this.status.ordinal());
        routeDict.put(NAME_KEY, this.name);
        routeDict.put(START_DATE_KEY, String.valueOf(this.startDate.getTime()));
        routeDict.put(FREQUENCY_END_KEY, this.frequency.getEndDate());
        routeDict.put(FREQUENCY_FREQ_KEY, this.frequency.getFrequency().ordinal());
        routeDict.put(FREQUENCY_INTERVAL_KEY, this.frequency.getInterval());
        routeDict.put(LOCALE_KEY, Locale.getDefault().toString());
        // Assigns the route's own field, not just the map entry, so after this call getRouteType
        // returns the Optimized string for a route that had the default type.
        if (routeType.equals(ITTRouteTypePfizerRoute))
            routeType =  ITTRouteTypeOptimizedRoute;
        routeDict.put(ROUTE_TYPE_KEY, this.routeType);
        routeDict.put(ROUTE_REPORT_TYPE_KEY, this.reportType);
        routeDict.put(SEND_REPORT_KEY, this.sendReportWhenComplete);
        routeDict.put(REPORT_RECIPIENTS_KEY, this.reportRecipients);
        routeDict.put(REMIND_KEY, this.remind);
        routeDict.put(UNIT_IDS_KEY, this.unitIDs);
        routeDict.put(UNITS_KEY, this.units);
        routeDict.put(RESULT_CLASS_KEY, this.resultClass.getName());
        routeDict.put(CALENDAR_ID_KEY, this.calendarEventID);

        // With no stored names the user entry becomes a single space.
        String firstName = KeyStoreController.getKeyStore().getString(GlobalDefaults.firstname, "");
        String lastName = KeyStoreController.getKeyStore().getString(GlobalDefaults.lastname, "");
        String userName = firstName + " " + lastName;
        // The account ID is read with the literal "username" key rather than a GlobalDefaults
        // constant.
        String accountID = KeyStoreController.getKeyStore().getString("username", "");
        routeDict.put(USER, userName);
        routeDict.put(USER_NAME, accountID);

        ArrayList resultList = new ArrayList();
        if (round != null)
            resultList.add(round.toJSONDictionary());
        routeDict.put(RESULTS_KEY, resultList);

        return routeDict;
    }

    /**
     * Removes the same scan-delegate entry that startRoute and resumeRoute add, without touching
     * status or the handler thread.
     */
    public void removeDelegate() {
        PeripheralInformation.getScanDelegates().remove(getRouteID());
    }

    /**
     * Ascending by name using String.compareTo, which is case-sensitive; both names must be
     * non-null.
     */
    @Override
    public int compareTo(Route compareRoute) {
        //ascending order
        return this.name.compareTo(compareRoute.name);
    }

    /**
     * Replaces the first occurrence of oldID in the unit list and persists the route through
     * updateRoute. Whether or not oldID was found, a paused route also has its last round swap the
     * ID, so that resuming picks up the new device. A started or not-started route's round is left
     * alone.
     */
    public void replaceSensorInRoute(String oldID, String newID) {
        // Replace the previous ID with the ID of the re-added device
        ArrayList<String> unitIDs = getUnitIDs();
        RouteResult currentRound = getLastResult();
        if (unitIDs.contains(oldID)) {
            int idx = unitIDs.indexOf(oldID);
            unitIDs.set(idx, newID);
            setUnitIDs(unitIDs);
            updateRoute();
        }

        // Update the current round too if it is paused
        if (currentRound != null && getStatus().ordinal() == ITTRouteStatus.kRouteStatusPaused.ordinal()) {
            currentRound.replaceSensorInRouteResult(this, oldID, newID);
        }
    }

    /**
     * Routes that carry a creator account ID go through RoutesManager.updateRoute; the rest are
     * only saved locally.
     */
    public void updateRoute() {
        if (getCreatorAccountId() != null) {
            RoutesManager.updateRoute(this);
        }
        else {
            RoutesManager.updateRouteLocally(this);
        }
    }


    private int debj;
    /**
     * Acts only while the route is started and the device belongs to the last round. It makes the
     * same call as the move-into-range handler, because updateStatusForPeripheral checks isInRange
     * itself to decide between resetting the device and evaluating its rules.
     */
    public void ittPeripheralDidMoveOutOfRange(RoutePeripheral aPeripheral) {
        ArrayList<String> routeIAlertIDUUIDs = getLastUnits();
        if (status.ordinal() == ITTRouteStatus.kRouteStatusStarted.ordinal() && routeIAlertIDUUIDs.contains(aPeripheral.getiAlertID())) {
            updateStatusForPeripheral(aPeripheral, true, false);
        }
    }

    public  void ittPeripheralDidMoveIntoRange(RoutePeripheral aPeripheral) {
        ArrayList<String> routeIAlertIDUUIDs = getLastUnits();
        if (status.ordinal() == ITTRouteStatus.kRouteStatusStarted.ordinal() && routeIAlertIDUUIDs.contains(aPeripheral.getiAlertID())) {
            updateStatusForPeripheral(aPeripheral, true, false);
        }
    }

    // Re-order the route units so the last round's units come first
    public void reorderRouteUnits() {
        // Example: the last round holds [A, B, C] and unitIDs is [B, D, A]. A and B are kept in
        // last-round order, and C is counted as abnormal because it left the route. The check
        // gives 1 + 3 - 3 = 1 > 0, so D is appended, and unitIDs becomes [A, B, D]. The result is
        // only assigned to the field here, not persisted.
        ArrayList<String> routeIDs = getLastUnits();
        if (!routeIDs.isEmpty()) {
            ArrayList<String> reorderedRouteIDs = new ArrayList<String>();
            int abnormalCount = 0;
            int index = 0;
            for (String routeID : routeIDs) {
                // Keep the last round's units that are still in the route
                if (unitIDs.contains(routeID)) {
                    reorderedRouteIDs.add(index, routeID);
                    index += 1;
                }
                else {
                    abnormalCount += 1;
                }
            }
            // Append the route units that were not in the last round
            int sensorStatuses = abnormalCount + unitIDs.size();
            // With no duplicate IDs, abnormalCount + unitIDs.size() - routeIDs.size() equals the
            // number of route units missing from the last round, so the append pass runs only when
            // there is something to append.
            if (sensorStatuses - routeIDs.size() > 0) {
                for (String routeID : unitIDs) {
                    if (!routeIDs.contains(routeID)) {
                        reorderedRouteIDs.add(routeID);
                    }
                }
            }
            unitIDs = reorderedRouteIDs;
        }
    }

    /**
     * Returns a fresh empty list when there is no round, so callers can loop over the result
     * without a null check.
     */
    public ArrayList<String> getLastUnits() {
        if (getLastResult() != null)
            return getLastResult().getUnitIDs();
        else
            return new ArrayList<String>();
    }

    /**
     * Walks backwards and returns the newest round with an end date, so an open round in last
     * place is passed over; null when none has finished.
     */
    public RouteResult lastCompletedRound() {
        if (results != null && !results.isEmpty()) {
            for (int i = results.size() - 1; i >= 0; i--) {
                RouteResult round = results.get(i);
                if (round.getEndDate() != null) return round;
            }
        }
        return null;
    }

    /**
     * With no completed round and a start in the past, returns the start date. Otherwise it steps
     * forward from the start in whole cycles until it reaches now. It returns early at the first
     * step that lands after the last round's end but still before now. Example: start 10 days ago,
     * every 2 days, last round ended 5.5 days ago; the steps reach 8 and 6 days ago (not after the
     * end), then 4 days ago, which is returned. A start in the future is returned unchanged.
     * Values from getTime are epoch milliseconds.
     */
    public Date nextDate() {
        Date today = new Date();
        long todaySeconds = today.getTime();
        long startDateSeconds = startDate.getTime();
        Date nextDate = new Date(startDateSeconds);
        RouteResult lastResult = lastCompletedRound();
        if (lastResult == null && nextDate.getTime() < todaySeconds) return nextDate;

        // One day in milliseconds. Weeks multiply it by 7 and Months use a flat 30 days, so
        // monthly routes drift against calendar months; any other unit keeps the daily cycle.
        long frequencyCycle = 60L*60*1000*24;
        if (frequency.getFrequency().ordinal() != RecurrenceFrequency.Frequency.Days.ordinal()) {
            if (frequency.getFrequency().ordinal() == RecurrenceFrequency.Frequency.Weeks.ordinal()) {
                frequencyCycle = frequencyCycle * 7;
            }
            else if (frequency.getFrequency().ordinal() == RecurrenceFrequency.Frequency.Months.ordinal()) {
                frequencyCycle = frequencyCycle * 30;
            }
        }
        // The loop can only run when lastResult is non-null: a null lastResult with a past start
        // has already returned above, and a future start never enters the loop.
        while (nextDate.getTime() < todaySeconds) {
            nextDate.setTime(nextDate.getTime() + (frequency.getInterval() * frequencyCycle));
            if (nextDate.getTime() > lastResult.getEndDate().getTime() && nextDate.getTime() < todaySeconds) return nextDate;
        }
        return nextDate;
    }

    /**
     * Duplicates are allowed; removeReportRecipient drops only the first equal entry.
     */
    public void addReportRecipient(String recipient) {
        reportRecipients.add(recipient);
    }

    public void removeReportRecipient(String recipient) {
        reportRecipients.remove(recipient);
    }

    /**
     * Opens a round only when none exists or the last one has ended, and returns null on success
     * or an error message otherwise. The handler thread is created before the route registers as a
     * scan delegate, because scan results are posted to updateRoutesHandler. The new round copies
     * the current unit list. After the timer starts, updateStatuses evaluates every device right
     * away, which can finish the round at once if nothing is left to check.
     */
    public String startRoute() {
        RouteResult lastResult = getLastResult();
        String error = null;
        // Make sure there aren't any active, unfinished round still in progress
        if (lastResult == null || lastResult.getEndDate() != null) {
            setUpUpdateRouteThread();
            RouteResult routeResult = new RouteResult(unitIDs);
            // keep at most two Route Results
            if (results.size() == 2) {
                results.remove(0);
            }

            results.add(routeResult);
            status = ITTRouteStatus.kRouteStatusStarted;
            RoutesManager.createRouteStatus(this);
            PeripheralInformation.getScanDelegates().add(getRouteID());
            startDurationTimer();
            updateStatuses();
        }
        else {
            error = "Last route is not finished.";
        }

        return error;
    }

    /**
     * Quits the handler thread whether or not the route was started. Only a started route moves to
     * paused, reports, saves its session locally and stops listening for scans. The timer is not
     * cancelled here; its next tick sees the new status and cancels itself.
     */
    public void pauseRoute() {
        closeUpdateRouteThread();
        if (status.ordinal() == ITTRouteStatus.kRouteStatusStarted.ordinal()) {
            status = ITTRouteStatus.kRouteStatusPaused;
            RoutesManager.createRouteStatus(this);
            // Update the route in the DB to persist the latest session
            RoutesManager.updateRouteSessionLocally(this);
            PeripheralInformation.getScanDelegates().remove(getRouteID());

        }
    }

    /**
     * Only acts on a paused route. It creates a fresh handler thread because pause quit the old
     * one, and startDurationTimer replaces the stopped timer. It then re-evaluates every device as
     * startRoute does.
     */
    public void resumeRoute() {
        if (status.ordinal() == ITTRouteStatus.kRouteStatusPaused.ordinal()) {
            setUpUpdateRouteThread();
            status = ITTRouteStatus.kRouteStatusStarted;
            RoutesManager.createRouteStatus(this);
            PeripheralInformation.getScanDelegates().add(getRouteID());
            startDurationTimer();
            updateStatuses();
        }
    }

    /**
     * Closes only an open round: it stamps the end date, returns status to NotStarted, reports,
     * saves and unregisters. Calling it with no open round still quits the handler thread.
     */
    public void finishRoute() {
        closeUpdateRouteThread();
        RouteResult lastResult = getLastResult();
        // Make sure there is a round currently in progress
        if (lastResult != null && lastResult.getEndDate() == null) {
            lastResult.setEndDate(new Date());
            status = ITTRouteStatus.kRouteStatusNotStarted;
            RoutesManager.createRouteStatus(this);
            RoutesManager.updateRouteSessionLocally(this);
            PeripheralInformation.getScanDelegates().remove(getRouteID());
        }
    }

    /**
     * A new HandlerThread is created on each start or resume. getLooper waits until that thread's
     * looper exists, so the handler can be built straight away.
     */
    private void setUpUpdateRouteThread() {
        updateRoutesThread = new HandlerThread("UpdateRoutesThreadFromScanning", Thread.MAX_PRIORITY);
        updateRoutesThread.start();
        Looper threadLooper = updateRoutesThread.getLooper();
        updateRoutesHandler = new Handler(threadLooper);
    }
    /**
     * quitSafely lets messages that are already due finish, then ends the thread; the field keeps
     * pointing at the stopped thread until the next setup.
     */
    private void closeUpdateRouteThread() {
        if (updateRoutesThread != null)
            updateRoutesThread.quitSafely();
    }

    /**
     * Keeps the order of ScanScreenHelper's in-range list, filtered to the last round's units, and
     * wraps each ID in a new RoutePeripheral.
     */
    public ArrayList<RoutePeripheral> getAllInRangeRoutePeripherals() {
        List<String> routePeripherals = ScanScreenHelper.getInRangeListIDs();
        ArrayList<String> peripheralIDs = getLastUnits();
        ArrayList<RoutePeripheral> ittPeripherals = new ArrayList<RoutePeripheral>();
        if (!routePeripherals.isEmpty()) {
            for (String peripheralID : routePeripherals) {
                if (peripheralIDs.contains(peripheralID)) {
                    ittPeripherals.add(new RoutePeripheral(peripheralID));
                }
            }
        }
        return ittPeripherals;
    }

    /**
     * Matches out-of-range peripherals to the route through getItemTitle, compared against the
     * last round's unit IDs.
     */
    public List<ITTPeripheral> getAllOutOfRangePeripherals() {
        List<ITTPeripheral> outOfRangePeripherals = ScanScreenHelper.getOutOfRangeList();
        ArrayList<String> peripheralIDs = getLastUnits();
        List<ITTPeripheral> formattedPeripherals = new ArrayList<ITTPeripheral>();
        if (!outOfRangePeripherals.isEmpty()) {
            for(ITTPeripheral peripheral: outOfRangePeripherals) {
                if (peripheralIDs.contains(peripheral.getItemTitle())) {
                    formattedPeripherals.add(peripheral);
                }
            }
        }
        return formattedPeripherals;
    }

    // call this function after the route session is started or resumed.
    public void updateStatuses() {
        // Devices in range get a full update; a finished check afterwards stops the loop early,
        // since finishRoute has already closed the round. The rest are collected and reset as out
        // of range, and a last checkRouteStatus covers rounds whose remaining devices are all out
        // of range.
        ArrayList<String> routeIAlertIDUUIDs = getLastUnits();

        ArrayList<String> outOfRangeIAlertIDUUIDs = new ArrayList<String>();

        List<String> inRangeDeviceIDS = ScanScreenHelper.getInRangeListIDs();
        List<ITTPeripheral> outOfRangeList = ScanScreenHelper.getOutOfRangeList();
        List<String> outOfRangeIDs = ScanScreenHelper.getOutOfRangeListIDs();

        if (!routeIAlertIDUUIDs.isEmpty()) {
            for (String routeIAlertIDUUID : routeIAlertIDUUIDs) {
                if (inRangeDeviceIDS.contains(routeIAlertIDUUID)) {
                    updateStatusForPeripheral(new RoutePeripheral(routeIAlertIDUUID), true, false);
                    boolean routeFinished = checkRouteStatus();
                    if (routeFinished) return;
                }
                else {
                    outOfRangeIAlertIDUUIDs.add(routeIAlertIDUUID);
                }
            }
        }

        if (!outOfRangeIAlertIDUUIDs.isEmpty()) {
            int index;
            for (String iAlertIDUUID : outOfRangeIAlertIDUUIDs) {
                // The position found in the out-of-range ID list is used to index the peripheral
                // list, so both lists from ScanScreenHelper must be in the same order. A device in
                // neither list uses its own ID as the tag.
                index = outOfRangeIDs.indexOf(iAlertIDUUID);
                String peripheralTag = iAlertIDUUID;
                if (index != -1) {
                    // take the tag from the out-of-range list
                    peripheralTag = outOfRangeList.get(index).getTag();
                }
                updateStatusForOutOfRangePeripheral(iAlertIDUUID, peripheralTag);
            }
        }

        checkRouteStatus();
    }

    /**
     * null means there is no round; checkRouteStatus treats that as not finished rather than as
     * empty.
     */
    public ArrayList<RouteDeviceSummary> getRemainingPeripherals() {
        ArrayList<RouteDeviceSummary> summaries = null;
        if (getLastResult() != null)
            summaries = getLastResult().uncheckedDevices();
        return summaries;
    }

    /**
     * Finishes the round only when a round exists, none of its devices remain unchecked and the
     * route is not already NotStarted. finishRoute resets the status, so later calls return false.
     * getRemainingPeripherals is called twice, and the round's list is recomputed each time.
     */
    public boolean checkRouteStatus() {
        if (getRemainingPeripherals() != null && getRemainingPeripherals().size() == 0 && status.ordinal() != ITTRouteStatus.kRouteStatusNotStarted.ordinal()) {
            finishRoute();
            if (delegate != null)
                delegate.routeDidFinish(this);
            return true;
        }

        return false;
    }

    /**
     * The summary is reset to NotChecked before the update call, because updateStatusForPeripheral
     * leaves skipped and checked summaries untouched. The device is then re-evaluated, the
     * delegate is told again and the finish check runs again.
     */
    public void unskipPeripheral(RoutePeripheral peripheral) {
        if (getLastResult() != null) {
            RouteDeviceSummary summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
            if (summary != null) {
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked);
                updateStatusForPeripheral(peripheral, true, false);
                if (delegate != null)
                    delegate.routeDidUpdateStatusForIAlert(this, summary, peripheral.getiAlertID(), false);
                checkRouteStatus();
            }
        }
    }

    /**
     * An out-of-range device first goes through updateStatusForPeripheral so its summary picks up
     * the peripheral's details before being marked skipped; an in-range device is marked without a
     * refresh. The skipped summary is saved before checking whether the round can finish.
     */
    public void skipPeripheral(RoutePeripheral peripheral) {
        if (getLastResult() != null) {
            RouteDeviceSummary summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
            if (!peripheral.isInRange()) {
                updateStatusForPeripheral(peripheral, true, false);
            }
            if (summary != null) {
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped);
                if (delegate != null)
                    delegate.routeDidUpdateStatusForIAlert(this, summary, peripheral.getiAlertID(), false);
                save(summary);
                checkRouteStatus();
            }
        }
    }

    /**
     * Clears only the pending download action; the checked status stays as it was, so a locked
     * device counts as done only if it was already checked or skipped.
     */
    public void lockedPeripheral(RoutePeripheral peripheral) {
        if (getLastResult() != null) {
            RouteDeviceSummary summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
            if (summary != null) {
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                if (delegate != null)
                    delegate.routeDidUpdateStatusForIAlert(this, summary, peripheral.getiAlertID(), false);
                save(summary);
                checkRouteStatus();
            }
        }
    }

    /**
     * Resets a device that is neither skipped nor checked to NotChecked with no action, recording
     * the tag from the scan side.
     */
    public void updateStatusForOutOfRangePeripheral(String identifier, String tag) { if (getLastResult() != null) {
        RouteDeviceSummary summary = getLastResult().deviceSummaryForID(identifier);
        if (summary != null) {
            if (summary.getCheckedStatus().ordinal() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal() &&
                    summary.getCheckedStatus().ordinal() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) { // We set the status as not checked because we have a result, but that we will need to come back to and update when we get back in range.
                summary.setiAlertTag(tag);
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked);
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
            }
            // The save happens for every summary found, including skipped and checked ones whose
            // fields were not changed.
            save(summary);
        }
        }
    }

    /**
     * Loads the rules file for the peripheral's sensor family and picks a rule list by route type.
     * The default type and Optimized both use index 1, Traditional uses index 3, and QuickCheck
     * marks the device checked with no download. Any other route-type string leaves the summary as
     * it was. The file is parsed even for QuickCheck.
     */
    public void updateStatusForPeripheral(RoutePeripheral peripheral, RouteDeviceSummary summary, boolean isFromScanningResult) {
        RouteTypeRules routes = parseJSONFromAsset(peripheral.getSensorType());
        switch (routeType) {
            case "ITTRouteTypePfizerRoute":
                manageActions(peripheral, summary, routes.getRules().get(1), isFromScanningResult);
                break;
            case "ITTRouteTypeOptimizedRoute":
                manageActions(peripheral, summary, routes.getRules().get(1), isFromScanningResult);
                break;
            case "ITTRouteTypeTraditionalRoute":
                manageActions(peripheral, summary, routes.getRules().get(3), isFromScanningResult);
                break;
            case "ITTRouteTypeQuickCheck":
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                summary.setDownloadActionTaken(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                break;
        }
    }


    /**
     * Clears the pending action and marks the device checked unless it was skipped. It then builds
     * the facts map for the device's sensor family and refreshes that family's cached, sorted
     * rules. When asked, it runs the initial rule pass. Finally it copies records from the
     * peripheral according to the action already taken on this summary.
     */
    private void manageActions(RoutePeripheral peripheral, RouteDeviceSummary summary, ArrayList<RouteTypeRules.TypeRule> typeRules, boolean isFromScanningResult){
        ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
        if (summary.getCheckedStatus() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped) summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);

        Date lastTrendRecord = null;

        // A device with no trend date is given the epoch, so any rule comparing against the last
        // trend date treats it as never having had trends.
        if (summary.getLastTrendDate() != null) {
            lastTrendRecord = summary.getLastTrendDate();
        } else {
            lastTrendRecord = new Date(0);
        }

        Map<String, Object> params = new HashMap<String, Object>();

        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == (ITTPeripheral.SensorType.Unknown.ordinal()))) {

            // The labelled blocks only limit the scope of the local variables; nothing breaks to
            // the labels.
            mainSwitch:{
                int firmwareVersionInt = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();

                Date lastAlarmFFTDate = new Date(0);

                if (peripheral.getLastAlarmFFTRecord() != null && peripheral.getLastAlarmFFTRecord().getTimestampDate() != null) {
                    lastAlarmFFTDate = peripheral.getLastAlarmFFTRecord().getTimestampDate();
                }

                Date lastFFTDate = new Date(0);

                if (summary.getLastFFTDate() != null) {
                    lastFFTDate = summary.getLastFFTDate();
                }

                AdvertisingPacket advertisingPacket = summary.getAdvertisingPacket();

                // Alarm means a vibration or temperature alarm, warning means either watch mode,
                // and last alarm means any of the 48-hour, week or month history flags.
                Boolean isInAlarm = advertisingPacket.isInVibrationAlarm() || advertisingPacket.isInTemperatureAlarmMode();
                Boolean isInWarning = advertisingPacket.isInVibrationWatchMode() || advertisingPacket.isInTemperatureWatchMode();
                Boolean isInLastAlarm = advertisingPacket.isInAlarmLast48Hrs() || advertisingPacket.isInAlarmLastWeek() || advertisingPacket.isInAlarmLastMonth();

                Boolean running = peripheral.isRunning();

                params.put(Route.isInAlarm, isInAlarm);
                params.put(Route.isInWarning, isInWarning);
                params.put(Route.isInLastAlarm, isInLastAlarm);
                params.put(Route.lastTrendDate, lastTrendRecord);
                params.put(Route.lastAlarmFFTDate, lastAlarmFFTDate);
                params.put(Route.lastFFTDate, lastFFTDate);
                params.put(Route.firmwareVersion, firmwareVersionInt);
                params.put(Route.running, running);
            }
        }

        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            pressureSensor:{
                int firmwareVersionInt = peripheral.getPressureAdvertisingPacket().getHardwareSoftwareRevision();
                // The cast requires this summary to be a PressureRouteDeviceSummary.
                // updateStatusForPeripheral swaps in that subclass when a summary of Unknown type
                // first meets a pressure peripheral.
                PressureAdvertisingPacket pressureAdvertisingPacket = ((PressureRouteDeviceSummary)summary).getPressureAdvertisingPacket();

                // A high or low reading of pressure or temperature counts as alarm; the matching
                // warn flags count as warning.
                Boolean isInAlarm = pressureAdvertisingPacket.isInPressureHighAlarm() || pressureAdvertisingPacket.isInPressureLowAlarm() || pressureAdvertisingPacket.isInTemperatureHighAlarm() || pressureAdvertisingPacket.isInTemperatureLowAlarm();
                Boolean isInWarning = pressureAdvertisingPacket.isInPressureHighWarn() || pressureAdvertisingPacket.isInPressureLowWarn() || pressureAdvertisingPacket.isInTemperatureHighWarn() || pressureAdvertisingPacket.isInTemperatureLowWarn();
                Boolean isInLastAlarm = pressureAdvertisingPacket.isInAlarmLast48Hrs() || pressureAdvertisingPacket.isInAlarmLastWeek() || pressureAdvertisingPacket.isInAlarmLastMonth();

                // Pressure facts leave out the FFT dates and the running flag, which the pressure
                // rules do not use.
                params.put(Route.isInAlarm, isInAlarm);
                params.put(Route.isInWarning, isInWarning);
                params.put(Route.isInLastAlarm, isInLastAlarm);
                params.put(Route.lastTrendDate, lastTrendRecord);
                params.put(Route.firmwareVersion, firmwareVersionInt);
            }
        }

        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == (ITTPeripheral.SensorType.iAlert3OHS.ordinal()))) {

            iAlert3:{
                int firmwareVersionInt = peripheral.getiAlert3AdvertisingPacket().getHardwareSoftwareRevision();

                Date lastAlarmFFTDate = new Date(0);

                if (peripheral.getLastAlarmFFTRecord() != null && peripheral.getLastAlarmFFTRecord().getTimestampDate() != null) {
                    lastAlarmFFTDate = peripheral.getLastAlarmFFTRecord().getTimestampDate();
                }

                Date lastFFTDate = new Date(0);

                if (summary.getLastFFTDate() != null) {
                    lastFFTDate = summary.getLastFFTDate();
                }

                // iAlert3 and iAlert3OHS summaries are both read through the
                // iAlert3RouteDeviceSummaryImpl type to get their advertising packet.
                iAlert3AdvertisingPacket advertisingPacket = ((iAlert3RouteDeviceSummaryImpl)summary).getIAlert3AdvertisingPacket();

                Boolean isInAlarm = advertisingPacket.isInVibAlarm() || advertisingPacket.isInTempAlarm();
                Boolean isInWarning = advertisingPacket.isInVibWarning() || advertisingPacket.isInTempWarning();
                Boolean isInLastAlarm = advertisingPacket.isInAlarmLast48Hrs() || advertisingPacket.isInAlarmLastWeek() || advertisingPacket.isInAlarmLastMonth();

                Boolean running = peripheral.isRunning();

                params.put(Route.isInAlarm, isInAlarm);
                params.put(Route.isInWarning, isInWarning);
                params.put(Route.isInLastAlarm, isInLastAlarm);
                params.put(Route.lastTrendDate, lastTrendRecord);
                params.put(Route.lastAlarmFFTDate, lastAlarmFFTDate);
                params.put(Route.lastFFTDate, lastFFTDate);
                params.put(Route.firmwareVersion, firmwareVersionInt);
                params.put(Route.running, running);
            }
        }


        // The copy is rebuilt only when its size differs from the supplied list. So a same-sized
        // rule list, for example from another route type, keeps the old sorted rules, while a
        // different size forces a fresh copy and sort. Matching sizes also keep
        // invokeRouteRulesEngine's index from going past the cache.
        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) && (iAlert2RuleArray.size() != typeRules.size())) {
            iAlert2RuleArray = new ArrayList<RouteTypeRules.TypeRule>();
            for (int i = 0; i < typeRules.size(); i++) {
                iAlert2RuleArray.add(typeRules.get(i));
            }
            Collections.sort(iAlert2RuleArray, new RuleComparator());
        }

        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal() && pressureRuleArray.size() != typeRules.size()) {
            pressureRuleArray = new ArrayList<RouteTypeRules.TypeRule>();
            for (int i = 0; i < typeRules.size(); i++) {
                pressureRuleArray.add(typeRules.get(i));
            }
            Collections.sort(pressureRuleArray, new RuleComparator());
        }

        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) && (iAlert3RuleArray.size() != typeRules.size())) {
            iAlert3RuleArray = new ArrayList<RouteTypeRules.TypeRule>();
            for (int i = 0; i < typeRules.size(); i++) {
                iAlert3RuleArray.add(typeRules.get(i));
            }
            Collections.sort(iAlert3RuleArray, new RuleComparator());
        }

        // Scan-driven updates run the initial rule pass before the taken-action copy below.
        if (isFromScanningResult) {
            invokeInitialActions(params, sensorType, peripheral, summary, typeRules);
        }

        // Branches on the ordinal of the download action already taken. Ordinals 1, 2, 5, 8 and 9
        // copy the latest FFT and TWF records (1 instead reruns the initial pass). Ordinals 3, 4,
        // 6, 7 and 10 to 13 copy the alarm FFT and TWF records with the alarm FFT date. Ordinal 14
        // copies pressure trends. Every other case also copies the trends of the last month and
        // marks the device checked, and ordinal 0 or unknown values change nothing. Reordering the
        // action enum changes which branch runs.
        switch (summary.getDownloadActionTaken().ordinal()) {
            case 1:
                invokeInitialActions(params, sensorType, peripheral, summary, typeRules);
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 2:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 3:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                // The locals have gone out of scope here, so lastAlarmFFTDate names the static
                // key. Pressure facts do not contain this key, so a pressure summary reaching this
                // case would get a null date.
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 4:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 5:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 6:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 7:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 8:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                // Ordinals 8 and 9 take the latest FFT date from the facts, where 2 and 5 keep
                // whatever date the summary already had.
                summary.setLastFFTDate((Date)params.get(lastFFTDate));
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 9:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastFFTDate));
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 10:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 11:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 12:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 13:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            case 14:
                ((PressureRouteDeviceSummary)(summary)).setPressureTrends(reportPressureTrendsFromPeripheral(peripheral));
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                break;

            default:
                break;
        }
    }

    /**
     * First pass: runs the rules on a copy of the facts with every date set to the epoch, so date
     * conditions behave as if nothing had been downloaded. It applies the records for whatever
     * action that picks, using the real dates from params. It then clears the action, marks the
     * device checked unless it was skipped, resets the success flag and reruns the rules on the
     * real facts. The action left on the summary comes from that second run.
     */
    private void invokeInitialActions(Map<String, Object> params, ITTPeripheral.SensorType sensorType, RoutePeripheral peripheral, RouteDeviceSummary summary, ArrayList<RouteTypeRules.TypeRule> typeRules ){
        Map<String, Object> mapRulesInput = new HashMap<String, Object>();
        mapRulesInput.put(Route.isInAlarm, params.get(Route.isInAlarm));
        mapRulesInput.put(Route.isInWarning, params.get(Route.isInWarning));
        mapRulesInput.put(Route.isInLastAlarm, params.get(Route.isInLastAlarm));
        mapRulesInput.put(Route.lastTrendDate, new Date(0));
        mapRulesInput.put(Route.firmwareVersion, params.get(Route.firmwareVersion));

        // Date and running facts are added only for the vibration families, which matches what
        // manageActions put into params for them.
        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
            mapRulesInput.put(Route.lastAlarmFFTDate,  new Date(0));
            mapRulesInput.put(Route.lastFFTDate,  new Date(0));
            mapRulesInput.put(Route.running,  params.get(Route.running));
        }

        invokeRouteRulesEngine(mapRulesInput, sensorType, summary, typeRules);

        // 1 copies trends; 2 and 5 copy the latest FFT with its date (5 adds trends); 3, 7, 12 and
        // 13 copy the alarm FFT with its date; 4, 6, 10 and 11 add trends to that; 8 copies the
        // latest FFT without a date and 9 adds trends; 14 copies pressure trends.
        switch (summary.getDownloadAction().ordinal()) {
            case 1:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                break;

            case 2:
                summary.setLastFFTDate((Date)params.get(lastFFTDate));
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                break;

            case 3:
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                break;

            case 4:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                break;

            case 5:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastFFTDate));
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                break;

            case 6:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                break;

            case 7:
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                break;

            case 8:
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                break;

            case 9:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                break;

            case 10:
            case 11:
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                break;

            case 12:
            case 13:
                summary.setLastFFTDate((Date)params.get(lastAlarmFFTDate));
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                break;

            case 14:
                ((PressureRouteDeviceSummary)(summary)).setPressureTrends(reportPressureTrendsFromPeripheral(peripheral));
                break;

            default:
                break;
        }

        // Clearing the action here stops the first pass's choice from carrying into the second
        // run.
        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
        if (summary.getCheckedStatus() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped) summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);

        summary.setRuleSuccesful(false);

        invokeRouteRulesEngine(params, sensorType, summary, typeRules);

    }

    /**
     * Registers one RouteRule built on the facts map and the summary, then points it at each
     * cached sorted rule in turn and fires the engine once per rule. The loop stops at the first
     * rule after which the summary reports success. The Facts object carries only a placeholder
     * entry; the rule gets its inputs through its constructor. typeRules sets the loop count, but
     * the rules evaluated come from the family's sorted cache.
     */
    private void invokeRouteRulesEngine(Map<String, Object> mapRulesInput, ITTPeripheral.SensorType sensorType, RouteDeviceSummary summary, ArrayList<RouteTypeRules.TypeRule> typeRules){
        Rules rules = new Rules();
        Facts facts = new Facts();
        facts.put("Rules Map", "");

        RouteRule rule = new RouteRule(mapRulesInput, summary);
        rules.register(rule);
        RulesEngine rulesEngine = RulesEngineBuilder.aNewRulesEngine().build();

        for (int i = 0; i < typeRules.size(); i+=1) {
            // Reset before each rule so that only the current rule's outcome can end the loop.
            summary.setRuleSuccesful(false);

            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {
                rule.setInput(iAlert2RuleArray.get(i));
            }

            if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                rule.setInput(pressureRuleArray.get(i));
            }

            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                rule.setInput(iAlert3RuleArray.get(i));
            }

            rulesEngine.fire(rules, facts);
            if (summary.isRuleSuccesful()) {
                Log.w("", "");
                break;
            }
        }
    }


    /**
     * Picks an action for optimized mode without the rules engine. A device that is not in alarm
     * but has been uses the age of its trends and of its alarm FFT against the 48-hour, week and
     * month alarm flags. A device never in alarm downloads hourly data when in warning with trends
     * over an hour old, or when it has no trends for this route type. A device in alarm needs
     * hourly data and a new FFT based on what the summary already holds. A missing alarm FFT
     * counts as the epoch, so its age exceeds every window.
     */
    public void updateOptimizedModeStatusForPeripheral(RoutePeripheral peripheral, RouteDeviceSummary summary) {
        Date lastAlarmFFTDate = null;
        Date lastAlarmFFTDateForPeripheral = null;

        if (peripheral.getLastAlarmFFTRecord() != null) {
            lastAlarmFFTDateForPeripheral = peripheral.getLastAlarmFFTRecord().getTimestampDate();
        }

        if (lastAlarmFFTDateForPeripheral != null) {
            lastAlarmFFTDate = lastAlarmFFTDateForPeripheral;
        } else {
            lastAlarmFFTDate = new Date(0);
        }

        Date lastTrendDate = null;
        Date lastTrendDateForPeripheral = summary.getLastTrendDate();

        if (lastTrendDateForPeripheral != null) {
            lastTrendDate = lastTrendDateForPeripheral;
        } else {
            lastTrendDate = new Date(0);
        }

        // The absolute value makes the comparisons below independent of the sign convention of
        // timeIntervalSinceNow.
        long alarmFFTInterval = Math.abs(CalendarUtils.timeIntervalSinceNow(lastAlarmFFTDate));
        AdvertisingPacket advertisingPacket = summary.getAdvertisingPacket();

        if (!advertisingPacket.isInTemperatureAlarmMode() && !advertisingPacket.isInVibrationAlarm()) { //Not in alarm
            if (summary.hasBeenInAlarm()) { //Has been in alarm in the past
                if (CalendarUtils.timeIntervalSinceNow(lastTrendDate) < -3600000) { //Hourly data is older than 1 hour from now
                    if (advertisingPacket.isInAlarmLast48Hrs() && alarmFFTInterval > 172800000) { // 48 hrs
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else if (advertisingPacket.isInAlarmLastWeek() && alarmFFTInterval > 604800000) { // 1 week
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else if (advertisingPacket.isInAlarmLastMonth() && alarmFFTInterval > 2592000000l) { // 1 month
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else {
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourly);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                        // Even while asking only for hourly data, the stored alarm FFT is attached
                        // now; the TWF follows only when an FFT record exists.
                        summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                        if (summary.getFftRecord() != null)
                            summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                    }
                }
                else { //Hourly data is newer than 1 hour from now
                    if (advertisingPacket.isInAlarmLast48Hrs() && alarmFFTInterval > 172800000) { // 48 hrs
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadAlarmFFT);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else if (advertisingPacket.isInAlarmLastWeek() && alarmFFTInterval > 604800000) { // 1 week
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadAlarmFFT);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else if (advertisingPacket.isInAlarmLastMonth() && alarmFFTInterval > 2592000000l) { // 1 month
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadAlarmFFT);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else { //had an old alarm, no need to grab data
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                        if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourly ||
                                summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT) {
                            // This path copies the peripheral's unfiltered trends, unlike the
                            // other paths, which use reportTrendsFromPeripheral.
                            summary.setTrends(peripheral.getTrends());
                        }
                        if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT)
                            summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                        if (summary.getFftRecord() != null)
                            summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                    }
                }
            }
            else {  //Hasn't been in alarm
                if (advertisingPacket.isInVibrationWatchMode() || advertisingPacket.isInTemperatureWatchMode()) { //In warning
                    if (CalendarUtils.timeIntervalSinceNow(lastTrendDate) < -3600000) { //Hourly data is older than 1 hour from now
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourly);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else { //Hourly data is newer than 1 hour from now
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                    }
                }
                else { //Not in alarm or warning
                    if (!summary.hasHourlyTrendsForRouteType(this.routeType)) { //Hasn't downloaded trends for this round
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourly);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                    }
                    else {
                        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                    }
                }
            }
        }
        else { //In alarm
            // The in-alarm branch uses the same decision as
            // updateTraditionalModeStatusForPeripheral.
            if (!summary.hasHourlyTrendsForRouteType(this.routeType)) {
                if (!summary.hasFFT()) { //Need to download trends and new FFT
                    summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT);
                }
                else { //Only need to download trends
                    summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourly);
                }
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
            }
            else { //Have downloaded trends already
                if (!summary.hasFFT()) {
                    summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT);
                    summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
                }
                else {
                    summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                    summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
                }
            }
        }
        // Once the device counts as checked, the records matching the action already taken are
        // copied: alarm FFT and TWF, latest FFT and TWF, or hourly trends, with trends added for
        // the combined actions.
        if (summary.getCheckedStatus() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked) {
            if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadAlarmFFT ||
                    summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT) { //Alarm FFT
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
                if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT)
                    summary.setTrends(reportTrendsFromPeripheral(peripheral));
            }
            else if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadNewFFT ||
                    summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT) { //Regular FFT
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
                if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT)
                    summary.setTrends(reportTrendsFromPeripheral(peripheral));
            }
            else if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourly) { //Hourly trends
                summary.setTrends(reportTrendsFromPeripheral(peripheral));
            }
        }
    }

    /**
     * Only the stored trends for this route type and the presence of an FFT decide the action; the
     * alarm state is ignored. Once the device is checked, filtered trends are always copied, plus
     * the FFT and TWF matching the action already taken.
     */
    public void updateTraditionalModeStatusForPeripheral(RoutePeripheral peripheral, RouteDeviceSummary summary) {
        if (!summary.hasHourlyTrendsForRouteType(this.routeType)) {
            if (!summary.hasFFT()) { //Need to download trends and new FFT
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT);
            } else { //Only need to download trends
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourly);
            }
            summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
        } else { //Have downloaded trends already
            if (!summary.hasFFT()) {
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT);
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction);
            } else {
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked);
            }
        }
        if (summary.getCheckedStatus() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked) {
            summary.setTrends(reportTrendsFromPeripheral(peripheral));
            if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadAlarmFFT ||
                    summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndAlarmFFT) { //Alarm FFT
                summary.setFftRecord(peripheral.getLastAlarmFFTRecord());
                summary.setTwfRecord(peripheral.getLastAlarmFFTTWFRecord());
            }
            else if (summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadNewFFT ||
                    summary.getDownloadActionTaken() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT) { //Regular FFT
                summary.setFftRecord(peripheral.getLastFFTRecord());
                summary.setTwfRecord(peripheral.getLastFFTTWFRecord());
            }
        }
    }

    /**
     * The RoutePeripheral is built on the update thread, and the status update is then posted to
     * the main looper, so summary changes and delegate callbacks run on the main thread.
     * updateRoutesHandler exists only after startRoute or resumeRoute; after pauseRoute or
     * finishRoute its looper has quit and the post does not run.
     */
    public void updateStatusForPeripheralFromScanningResult(String deviceName) {
        final String identifier = deviceName;
        // Build the peripheral on the update thread, then update its status on the main thread
        updateRoutesHandler.post(new Runnable() {
            @Override
            public void run() {
                final RoutePeripheral scanningPeripheral = new RoutePeripheral(identifier);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateStatusForPeripheral(scanningPeripheral, true, true);
                    }
                });
            }
        });
    }

    /**
     * Only a summary that exists and is neither skipped nor checked is refreshed. The summary type
     * is first matched to the peripheral's sensor type, and the family's details are copied
     * across. Out-of-range devices are reset; in-range ones go through rule evaluation. Every
     * existing summary, refreshed or not, is then sent to the delegate, saved, and followed by a
     * finish check.
     */
    public void updateStatusForPeripheral(RoutePeripheral peripheral, boolean updateLastTrendDate, boolean updateFromScanning) {
        // Check to see if the peripheral has already reported in this session
        RouteDeviceSummary summary = null;
        if (getLastResult() != null) {
            summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
        }

        final DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols();
        decimalSymbol.setDecimalSeparator('.');
        decimalSymbol.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("##0.00", decimalSymbol);
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        df.setMaximumIntegerDigits(3);
        df.setMinimumIntegerDigits(1);

        if (summary != null && summary.getCheckedStatus() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped && summary.getCheckedStatus() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked) {
            ITTPeripheral.SensorType peripheralSensorType = peripheral.getSensorType();
            // A summary of Unknown type meeting a known sensor is swapped for the matching
            // subclass (iAlert2 only changes its type), so the casts later in this method and in
            // manageActions hold.
            if ((summary.getSensorType().ordinal() == ITTPeripheral.SensorType.Unknown.ordinal())) {
                if (peripheralSensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                    summary.setSensorType(peripheralSensorType);
                }
                if (peripheralSensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                    RouteDeviceSummary newSummary = new PressureRouteDeviceSummary(peripheral.getiAlertID());
                    getLastResult().replaceDeviceSummary(summary, newSummary);
                    // The summary is fetched again after the swap so the setters below update the
                    // object the round now holds.
                    summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
                }
                if (peripheralSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                    RouteDeviceSummary newSummary = new iAlert3RouteDeviceSummary(peripheral.getiAlertID());
                    getLastResult().replaceDeviceSummary(summary, newSummary);
                    summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
                }
                if (peripheralSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    RouteDeviceSummary newSummary = new iAlert3OHSRouteDeviceSummary(peripheral.getiAlertID());
                    getLastResult().replaceDeviceSummary(summary, newSummary);
                    summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
                }
            }
            // The reverse case: a peripheral reporting Unknown turns a pressure or iAlert3-family
            // summary back into a plain summary of Unknown type.
            if (peripheralSensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {
                if (summary.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                    summary.setSensorType(peripheralSensorType);
                }
                if (summary.getSensorType().ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal() || summary.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || summary.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    RouteDeviceSummary newSummary = new RouteDeviceSummary(peripheral.getiAlertID(), ITTPeripheral.SensorType.Unknown);
                    getLastResult().replaceDeviceSummary(summary, newSummary);
                    summary = getLastResult().deviceSummaryForID(peripheral.getiAlertID());
                }
            }
            summary.setSensorType(peripheralSensorType);
            summary.setiAlertEquipmentType(peripheral.getiAlertEquipmentType());
            summary.setiAlertHP(peripheral.getiAlertHP());
            summary.setiAlertRPM(peripheral.getiAlertRPM());
            summary.setServerSerialNumber(peripheral.getPumpSerialNumber());
            summary.setiAlertSerialNumber(peripheral.getUserSerialNumber());

            if ((peripheralSensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || peripheralSensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal())) {
                if (peripheral.getThresholdHigh() != null) {
                    summary.setThresholdHigh(peripheral.getThresholdHigh());
                    // High thresholds fill the alarm strings and low thresholds fill the warn
                    // strings, one per axis plus temperature.
                    summary.setVrmsXAlarm(String.valueOf(peripheral.getThresholdHigh().getXvrms()));
                    summary.setVrmsYAlarm(String.valueOf(peripheral.getThresholdHigh().getYvrms()));
                    summary.setVrmsZAlarm(String.valueOf(peripheral.getThresholdHigh().getZvrms()));
                    summary.setTempAlarm(String.valueOf(peripheral.getThresholdHigh().getTemperature()));
                }

                if (peripheral.getThresholdLow() != null) {
                    summary.setThresholdLow(peripheral.getThresholdLow());
                    summary.setVrmsXWarn(String.valueOf(peripheral.getThresholdLow().getXvrms()));
                    summary.setVrmsYWarn(String.valueOf(peripheral.getThresholdLow().getYvrms()));
                    summary.setVrmsZWarn(String.valueOf(peripheral.getThresholdLow().getZvrms()));
                    summary.setTempWarn(String.valueOf(peripheral.getThresholdLow().getTemperature()));
                }

                if (peripheral.getOpenSpace() != null) {
                    summary.setOpenSpace(peripheral.getOpenSpace());
                }

                summary.setiAlertTag(peripheral.getiAlertTag());

                if (peripheral.getLastTrendRecord() != null) {
                    summary.setLastTrendDate(peripheral.getLastTrendRecord().getTimestampDate());
                }

                // The FFT date is cleared when the peripheral has no FFT, so an earlier date does
                // not linger on the summary.
                if (peripheral.getLastFFTRecord() != null) {
                    summary.setLastFFTDate(peripheral.getLastFFTRecord().getTimestampDate());
                } else {
                    summary.setLastFFTDate(null);
                }

                summary.setAdvertisingPacket(peripheral.getAdvertisingPacket());
            }

            if (peripheralSensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                if (peripheral.getThresholds() != null) {
                    ((PressureRouteDeviceSummary) summary).setThresholds(peripheral.getThresholds());
                }

                summary.setiAlertTag(peripheral.getiAlertTag());

                if (peripheral.getLastPressureTrendRecord() != null) {
                    summary.setLastTrendDate(peripheral.getLastPressureTrendRecord().getTimestampDate());
                }

                ((PressureRouteDeviceSummary)summary).setPressureAdvertisingPacket(peripheral.getPressureAdvertisingPacket());
            }

            if ((peripheralSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || peripheralSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
                if (peripheral.getSystemStructure() != null) {
                    ((iAlert3RouteDeviceSummaryImpl) summary).setSystemStructure(peripheral.getSystemStructure());
                }

                if (peripheralSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && peripheral.getOhsSystemStructure() != null) {
                    ((iAlert3OHSRouteDeviceSummary) summary).setOhsSystemStructure(peripheral.getOhsSystemStructure());
                }

                summary.setiAlertTag(peripheral.getiAlertTag());

                if (peripheral.getLastTrendRecord() != null) {
                    summary.setLastTrendDate(peripheral.getLastTrendRecord().getTimestampDate());

                    // Only when updateLastTrendDate is false: if the device's current date lies
                    // more than 3600 units of timeIntervalBetweenDates past the last trend, the
                    // summary takes the device's current date as its last trend date.
                    if (!updateLastTrendDate && peripheral.getSystemStructure() != null && peripheral.getSystemStructure().getCurrentDate() != null && CalendarUtils.timeIntervalBetweenDates(summary.getLastTrendDate(), peripheral.getSystemStructure().getCurrentDate()) > 3600)
                        summary.setLastTrendDate(peripheral.getSystemStructure().getCurrentDate());

                }

                if (peripheral.getLastFFTRecord() != null) {
                    summary.setLastFFTDate(peripheral.getLastFFTRecord().getTimestampDate());
                } else {
                    summary.setLastFFTDate(null);
                }

                ((iAlert3RouteDeviceSummaryImpl) summary).setIAlert3AdvertisingPacket(peripheral.getiAlert3AdvertisingPacket());
            }

            // An out-of-range device is reset to NotChecked with no action. An in-range one is
            // evaluated, with updateLastTrendDate passed on as the rule step's scan flag, so a
            // true value also runs the initial rule pass.
            if (!peripheral.isInRange()) {
                summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked);
                summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone);
            }
            else {
                updateStatusForPeripheral(peripheral, summary, updateLastTrendDate);
            }
        }

        if(summary != null) {
            notifyDelegateWithStatus(summary, peripheral, updateFromScanning);
            save(summary);
            checkRouteStatus();
        }
    }

    /**
     * forSession carries the scan flag through to the delegate.
     */
    private void notifyDelegateWithStatus(RouteDeviceSummary summary, RoutePeripheral peripheral, boolean forSession) {
        if (delegate != null)
            delegate.routeDidUpdateStatusForIAlert(this, summary, peripheral.getiAlertID(), forSession);
    }

    /**
     * Writes by route ID and the last round's ID, so a round must exist. Pressure, iAlert2 and
     * Unknown summaries go to DBHelper; the iAlert2 and Unknown types also store thresholds, TWF,
     * FFT, trends and open space, and pressure stores its thresholds and trends. iAlert3 and
     * iAlert3OHS summaries go to the ObjectBox helper instead.
     */
    public void save(RouteDeviceSummary summary) {
        ITTPeripheral.SensorType sensorType = summary.getSensorType();
        if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal() && sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            db.updateRouteDeviceSummary(getRouteID(), getLastResult().getResultID(), summary);
            if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal())) {
                db.updateRouteThresoldLow(getRouteID(), getLastResult().getResultID(), summary.getThresholdLow());
                db.updateRouteThresoldHigh(getRouteID(), getLastResult().getResultID(), summary.getThresholdHigh());
                // The casts require the stored TWF and FFT records to be the iAlert2 record types
                // for these families.
                db.insertRouteTWF(getRouteID(), getLastResult().getResultID(), (TWFRecord) summary.getTwfRecord(), summary.getiAlertID());
                db.insertRouteFFT(getRouteID(), getLastResult().getResultID(), (FFTRecord) summary.getFftRecord(), summary.getiAlertID());
                db.insertRouteTrendRecords(getRouteID(), getLastResult().getResultID(), summary.getTrends(), summary.getiAlertID());
                db.addRouteOpenSpace(getRouteID(), getLastResult().getResultID(), summary.getiAlertID(), summary.getOpenSpace());
            }
            if ((sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal())) {
                db.updateRoutePressureSensorThresholds(getRouteID(), getLastResult().getResultID(), summary.getiAlertID(), ((PressureRouteDeviceSummary) summary).getThresholds());
                db.insertRoutePressureTrendRecords(getRouteID(), getLastResult().getResultID(), ((PressureRouteDeviceSummary) summary).getPressureTrends(), summary.getiAlertID());
            }
        }
        else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            ObjectBox.saveIAlert3RouteDeviceSummary(getRouteID(), getLastResult().getResultID(), (iAlert3RouteDeviceSummary)summary);
        }
        else {
            ObjectBox.saveIAlert3OHSRouteDeviceSummary(getRouteID(), getLastResult().getResultID(), (iAlert3OHSRouteDeviceSummary)summary);
        }
    }


    /**
     * Keeps trend records stamped strictly after the same moment one calendar month ago and
     * returns an empty list for null or empty input. Every element is cast to iAlertTrendRecord.
     * Example: a record stamped at exactly the one-month boundary is dropped.
     */
    public ArrayList reportTrendsFromPeripheral(RoutePeripheral peripheral) {
        ArrayList trendsAry = peripheral.getTrends();
        ArrayList trendRecordsFiltered = new ArrayList();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        Date lastMonth = cal.getTime();
        long lastMonthTime = lastMonth.getTime();
        if (trendsAry != null && !trendsAry.isEmpty()) {
            for (int i = 0, l = trendsAry.size(); i < l; i++) {
                if (((iAlertTrendRecord)trendsAry.get(i)).getTimestampDate().getTime() > lastMonthTime) {
                    trendRecordsFiltered.add((iAlertTrendRecord)trendsAry.get(i));
                }
            }
        }
        return trendRecordsFiltered;
    }

    /**
     * Same one-month filter as reportTrendsFromPeripheral, applied to pressure trend records.
     */
    public ArrayList<PressureTrendRecord> reportPressureTrendsFromPeripheral(RoutePeripheral peripheral) {
        ArrayList<PressureTrendRecord> trendsAry = peripheral.getPressureTrends();
        ArrayList<PressureTrendRecord> trendRecordsFiltered = new ArrayList<PressureTrendRecord>();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        Date lastMonth = cal.getTime();
        if (trendsAry != null && !trendsAry.isEmpty()) {
            for (int i = 0, l = trendsAry.size(); i < l; i++) {
                if (trendsAry.get(i).getTimestampDate().getTime() > lastMonth.getTime()) {
                    trendRecordsFiltered.add(trendsAry.get(i));
                }
            }
        }
        return trendRecordsFiltered;
    }



    /**
     * Cancels the current timer and schedules on a new one, since a cancelled Timer cannot take
     * new tasks. After one second, and every second after that, the task adds 1.0 to the last
     * round's duration and calls routeTimerDidTick on the Timer's thread, so anything the delegate
     * does to the UI must move to the main thread. The first tick after the status leaves started
     * cancels the timer held in the field.
     */
    public void startDurationTimer() {
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (status.ordinal() == ITTRouteStatus.kRouteStatusStarted.ordinal()) {
                    RouteResult lastResult = getLastResult();
                    lastResult.setDuration(lastResult.getDuration() + 1.0);

                    // notify the observer
                    if (delegate != null) {
                        delegate.routeTimerDidTick(Route.this);
                    }
                }
                else {
                    timer.cancel();
                }
            }
        },1000,1000);    //1000 = 1 second
    }
}
