/*
 * Stores one oil-health sensor's route visit as an ObjectBox entity and turns it into a report
 * dictionary. The related advertising packet, the two system structures, the trend records and the
 * FFT and TWF records are held in ToOne and ToMany relations, and each getter returns null when
 * its relation is unset. After an object is read from the store, setRecordFromDatabase must run
 * before toJSONDictionary or getDeviceSummaryStatus, because it rebuilds the related records and
 * resets the flags that those methods read. toJSONDictionary gathers the base summary fields and
 * the enabled threshold values, each formatted with '.' as the decimal point. Unless the route was
 * skipped, it also adds trend, FFT, GFFT and TWF CSV text built through TrendsChartHelper and
 * RouteReportHelper. The summary status is taken from the packet's alarm and warning flags,
 * checked in order of severity.
 */
package com.melvenia.iAlert.routes;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsChartHelper;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.SimpleDataAdapter;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.relation.ToMany;
import io.objectbox.relation.ToOne;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * An ObjectBox entity for an oil-health sensor's route summary; every related record is reached
 * through a relation field, not through an embedded value.
 */
@Entity
public class iAlert3OHSRouteDeviceSummary extends RouteDeviceSummary implements iAlert3RouteDeviceSummaryImpl {
    /**
     * Because assignable is true, the code may set the id itself before a put, instead of leaving
     * it to the store.
     */
    @Id(assignable = true)
    public long id;

    /**
     * The TWF and FFT relations both point to iAlert3FFTTWFRecord, so one record type holds either
     * kind of data and only the relation used tells them apart.
     */
    public ToOne<iAlert3FFTTWFRecord> twfRecord = new ToOne<>(this, iAlert3OHSRouteDeviceSummary_.twfRecord);
    public ToOne<iAlert3FFTTWFRecord> fftRecord = new ToOne<>(this, iAlert3OHSRouteDeviceSummary_.fftRecord);
    /**
     * A to-many relation. getTrends copies it out and setTrends replaces its whole contents.
     */
    public ToMany<iAlert3OHSTrendRecord> trends = new ToMany<>(this, iAlert3OHSRouteDeviceSummary_.trends);
    /**
     * The oil-specific structure holds the oil level, water content, oil temperature and
     * dielectric thresholds that toJSONDictionary reads.
     */
    public ToOne<iAlert3OHSSystemStructure> ohsSystemStructure = new ToOne<>(this, iAlert3OHSRouteDeviceSummary_.ohsSystemStructure);
    /**
     * The general structure holds the high and low threshold records for vibration, temperature
     * and BRMS values.
     */
    public ToOne<iAlert3SystemStructure> systemStructure = new ToOne<>(this, iAlert3OHSRouteDeviceSummary_.systemStructure);
    /**
     * Typed as the OHS packet, so setIAlert3AdvertisingPacket accepts only packets that report
     * themselves as OHS.
     */
    public ToOne<iAlert3OHSAdvertisingPacket> advertisingPacket = new ToOne<>(this, iAlert3OHSRouteDeviceSummary_.advertisingPacket);

    /**
     * ObjectBox needs a no-argument constructor to create instances when it reads them; the
     * relation fields are still set up by their initialisers.
     */
    public iAlert3OHSRouteDeviceSummary() {
    }
    /**
     * Passes the fixed OHS sensor type to the base class together with the device ID.
     */
    public iAlert3OHSRouteDeviceSummary(String iAlertID) {
        super(iAlertID, ITTPeripheral.SensorType.iAlert3OHS);
    }


    /**
     * ObjectBox relations use this store reference to load their targets. Being transient keeps it
     * out of Java serialization.
     */
    transient BoxStore __boxStore;
    /**
     * Call this after reading this object from database.
     */
    public void setRecordFromDatabase() {
        // Each relation getter returns null when its target is unset, so every rebuild step is
        // guarded.
        if (this.getIAlert3AdvertisingPacket() != null)
            this.getIAlert3AdvertisingPacket().setPacketFromDatabase();
        if (this.getSystemStructure() != null) this.getSystemStructure().setRecordFromDatabase();
        if (this.getOhsSystemStructure() != null) this.getOhsSystemStructure().setRecordFromDatabase();
        // Only trend records flagged as coming from BLE are rebuilt; the others are left as they
        // were loaded.
        for (iAlert3TrendRecord trend : this.getTrends()) {
            if (trend.isRecordFromBLE()) trend.setRecordFromDatabase();
        }
        // FFT and TWF records follow the same rule: they must be present and flagged as from BLE
        // before they are rebuilt.
        if (this.getFftRecord() != null && this.getFftRecord().isRecordFromBLE()) this.getFftRecord().setRecordFromDatabase();
        if (this.getTwfRecord() != null && this.getTwfRecord().isRecordFromBLE()) this.getTwfRecord().setRecordFromDatabase();
        // These three fields are set on every load, so a loaded summary always has the OHS type
        // and starts unselected and not marked for an action.
        this.setSensorType(ITTPeripheral.SensorType.iAlert3OHS);
        this.setSelection(false);
        this.setPositionForAction(false);
    }

    @Override
    public iAlert3AdvertisingPacket getIAlert3AdvertisingPacket() {
        // Checks isNull first, so an unset relation yields null rather than whatever getTarget
        // would give.
        return !advertisingPacket.isNull() ? advertisingPacket.getTarget() : null;    }

    @Override
    public void setIAlert3AdvertisingPacket(iAlert3AdvertisingPacket packet) {
        // A packet that is not OHS is ignored without error and the previous target stays in
        // place; only a null argument clears the relation.
        if (packet != null) {
            if (packet.isIAlert3OHS()) this.advertisingPacket.setTarget((iAlert3OHSAdvertisingPacket) packet);
        } else {
            this.advertisingPacket.setTarget(null);
        }
    }

    @Override
    public iAlert3SystemStructure getSystemStructure() {
        // Returns null when the relation has no target; toJSONDictionary uses that to skip every
        // threshold field.
        return !systemStructure.isNull() ? systemStructure.getTarget() : null;
    }

    @Override
    public void setSystemStructure(iAlert3SystemStructure structure) {
        // Accepts any iAlert3SystemStructure, including null, which clears the relation.
        this.systemStructure.setTarget(structure);
    }

    public iAlert3OHSSystemStructure getOhsSystemStructure() {
        // A null result here drops all the oil threshold fields from the report.
        return !ohsSystemStructure.isNull() ? ohsSystemStructure.getTarget() : null;
    }

    public void setOhsSystemStructure(iAlert3OHSSystemStructure systemStructure) {
        // The parameter name shadows the systemStructure field, but the body only touches
        // ohsSystemStructure.
        this.ohsSystemStructure.setTarget(systemStructure);
    }

    @Override
    public ArrayList<iAlert3TrendRecord> getTrends() {
        // Builds a new ArrayList from an array copy of the relation, so changes to the returned
        // list do not change the ToMany. toJSONDictionary calls this more than once and gets a
        // fresh list each time.
        return new ArrayList<>(Arrays.asList(trends.toArray(new iAlert3OHSTrendRecord[0])));
    }

    @Override
    public void setTrends(ArrayList trends) {
        // Clearing first makes this a full replacement, not a merge; an empty list leaves the
        // relation empty.
        this.trends.clear();
        this.trends.addAll(trends);
    }

    @Override
    public iAlert3FFTTWFRecord getFftRecord() {
        return !fftRecord.isNull() ? fftRecord.getTarget() : null;
    }

    @Override
    public void setFftRecord(iAlertFFTRecord fftRecord) {
        // The cast means any iAlertFFTRecord that is not an iAlert3FFTTWFRecord throws
        // ClassCastException. Null passes the cast and clears the relation.
        this.fftRecord.setTarget((iAlert3FFTTWFRecord) fftRecord);
    }

    @Override
    public iAlert3FFTTWFRecord getTwfRecord() {
        return !twfRecord.isNull() ? twfRecord.getTarget() : null;
    }

    @Override
    public void setTwfRecord(iAlertTWFRecord twfRecord) {
        // Same cast rule as setFftRecord: a TWF record of another class throws, and null clears.
        this.twfRecord.setTarget((iAlert3FFTTWFRecord) twfRecord);
    }

    @Override
    public HashMap toJSONDictionary() {
        HashMap map = new HashMap();
        map.put(RouteDeviceSummary.IALERT_ID, iAlertID);
        map.put(RouteDeviceSummary.IALERT_EQUIP_TYPE, iAlertEquipmentType);
        map.put(RouteDeviceSummary.IALERT_TAG, iAlertTag);
        // Enums are stored by ordinal, so reordering the constants of checkedStatus,
        // downloadAction or downloadActionTaken changes the numbers written.
        map.put(RouteDeviceSummary.CHECKED_STATUS, checkedStatus.ordinal());
        // Dates are written as epoch milliseconds in string form; a missing date is written as "0"
        // rather than left out.
        if (lastTrendDate != null)
            map.put(RouteDeviceSummary.LAST_TREND_DATE, String.valueOf(lastTrendDate.getTime()));
        else
            map.put(RouteDeviceSummary.LAST_TREND_DATE, String.valueOf(0));
        if (lastFFTDate != null)
            map.put(RouteDeviceSummary.LAST_FFT_DATE, String.valueOf(lastFFTDate.getTime()));
        else
            map.put(RouteDeviceSummary.LAST_FFT_DATE, String.valueOf(0));
        map.put(RouteDeviceSummary.DOWNLOAD_ACTION, downloadAction.ordinal());
        map.put(RouteDeviceSummary.DOWNLOAD_ACTION_TAKEN, downloadActionTaken.ordinal());
        map.put(RouteDeviceSummary.SERVER_SERIAL_NUMBER, serverSerialNumber);
        // The battery flag is worked out here and passed in, so the packet's dictionary can show
        // the sensor's live battery state when a scanned peripheral is available.
        if (getIAlert3AdvertisingPacket() != null) {
            boolean isShowAsAlarm = isInBatteryAlarm();
            map.put(RouteDeviceSummary.ADVERTISING_PACKET, getIAlert3AdvertisingPacket().toDictionary(isShowAsAlarm));
        }
        // Every threshold field, including the oil ones inside this block, depends on the general
        // system structure being present.
        if (getSystemStructure() != null) {
            // Fixed separators make the output use '.' for the decimal point whatever the device
            // locale.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(',');
            // Two fraction digits and at most three integer digits: 12.3456 becomes "12.35", 0.5
            // becomes "0.50", and 1234.5 becomes "234.50" because the digits above the hundreds
            // place are dropped.
            DecimalFormat df = new DecimalFormat("##0.00", symbols);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            df.setMaximumIntegerDigits(3);
            df.setMinimumIntegerDigits(1);

            // Formats temperatures as whole numbers with the default symbols. DecimalFormat rounds
            // half to even, so 23.6 gives "24" and 22.5 gives "22".
            DecimalFormat df_t = new DecimalFormat("#");
            df_t.setMaximumFractionDigits(0);
            df_t.setMinimumFractionDigits(0);
            df_t.setMaximumIntegerDigits(3);
            df_t.setMinimumIntegerDigits(1);
            // High-threshold values go under the ALARM keys, and only for series that the
            // threshold record has enabled.
            if (getIAlert3AdvertisingPacket() != null) {
                // Assumes getThresholdHighRecord never returns null whenever a system structure is
                // present.
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                    map.put(RouteDeviceSummary.VRMS_Z_ALARM,
                            df.format(getSystemStructure().getThresholdHighRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));
                }
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                    map.put(RouteDeviceSummary.VRMS_Y_ALARM,
                            df.format(getSystemStructure().getThresholdHighRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));
                }
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                    map.put(RouteDeviceSummary.VRMS_X_ALARM,
                            df.format(getSystemStructure().getThresholdHighRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));
                }
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                    // Temperature uses the whole-number format, so a threshold of 70.4 is reported
                    // as "70".
                    map.put(RouteDeviceSummary.TEMP_ALARM,
                            df_t.format(getSystemStructure().getThresholdHighRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));
                }
            }
            // The low-threshold record supplies the WARN keys, following the same pattern as the
            // high record above.
            if (getIAlert3AdvertisingPacket() != null) {
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                    map.put(RouteDeviceSummary.VRMS_Z_WARN,
                            df.format(getSystemStructure().getThresholdLowRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));
                }
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                    map.put(RouteDeviceSummary.VRMS_Y_WARN,
                            df.format(getSystemStructure().getThresholdLowRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));
                }
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                    map.put(RouteDeviceSummary.VRMS_X_WARN,
                            df.format(getSystemStructure().getThresholdLowRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));
                }
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                    map.put(RouteDeviceSummary.TEMP_WARN,
                            df_t.format(getSystemStructure().getThresholdLowRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));
                }
            }
            // The BRMS alarm keys are literal strings rather than RouteDeviceSummary constants,
            // and only high thresholds are reported for them.
            if (getIAlert3AdvertisingPacket() != null) {
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X)) {
                    map.put("brms1Alarm",
                            df.format(getSystemStructure().getThresholdHighRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X)));
                }
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)) {
                    map.put("brms2Alarm",
                            df.format(getSystemStructure().getThresholdHighRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)));
                }
            }
            // Each oil series reports only the bands that are read here: oil level gets high and
            // low alarm and warning, while water content, oil temperature and dielectric get only
            // high alarm and warning.
            if (getOhsSystemStructure() != null) {
                if (getOhsSystemStructure().getAlarmHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    map.put("oilLevelHighAlarm",
                            df.format(getOhsSystemStructure().getAlarmHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
                }
                if (getOhsSystemStructure().getWarningHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    map.put("oilLevelHighWarning",
                            df.format(getOhsSystemStructure().getWarningHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
                }
                if (getOhsSystemStructure().getWarningLowThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    map.put("oilLevelLowWarning",
                            df.format(getOhsSystemStructure().getWarningLowThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
                }
                if (getOhsSystemStructure().getAlarmLowThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    map.put("oilLevelLowAlarm",
                            df.format(getOhsSystemStructure().getAlarmLowThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
                }
                if (getOhsSystemStructure().getAlarmHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                    map.put("oilRHAlarm",
                            df.format(getOhsSystemStructure().getAlarmHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)));
                }
                if (getOhsSystemStructure().getWarningHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                    map.put("oilRHWarning",
                            df.format(getOhsSystemStructure().getWarningHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)));
                }
                // Oil temperature thresholds use the whole-number format, like sensor temperature.
                if (getOhsSystemStructure().getAlarmHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
                    map.put("oilTempAlarm",
                            df_t.format(getOhsSystemStructure().getAlarmHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)));
                }
                if (getOhsSystemStructure().getWarningHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
                    map.put("oilTempWarning",
                            df_t.format(getOhsSystemStructure().getWarningHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)));
                }
                if (getOhsSystemStructure().getAlarmHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                    map.put("oilDielectricAlarm",
                            df.format(getOhsSystemStructure().getAlarmHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)));
                }
                if (getOhsSystemStructure().getWarningHighThresholdRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                    map.put("oilDielectricWarning",
                            df.format(getOhsSystemStructure().getWarningHighThresholdRecord().
                                    getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)));
                }
            }
        }

        // data related to checked status
        SensorOpenSpace sensorOpenSpace = DBHelper.getInstance().getOpenSpace(iAlertID);
        // Skipped routes get no trend, FFT or TWF CSV data, but they still get HP and RPM below.
        if (this.getCheckedStatus().ordinal() != ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal()) {
            // getTrends always returns a new list, so in practice only the packet check can skip
            // the trend CSV.
            if (getTrends() != null && getIAlert3AdvertisingPacket() != null) {
                TrendsChartHelper helper = new TrendsChartHelper(this.sensorType);
                // Each getTrends call makes a new copy, so the helper works on its own list.
                helper.setTrendRecords(getTrends(), 500);
                // The series must be computed before toCSV reads them. The thread pool used here
                // is closed only after the CSV is built.
                helper.computeSeriesConcurrently(new UnitsManager());

                // The date format depends on the locale, and the temperature column title is a
                // localized resource string.
                String s = TrendsChartHelper.toCSV(helper, getStringFromDateForCSV(), App.context, this.sensorType, getIAlert3AdvertisingPacket(), sensorOpenSpace, App.context.getString(R.string.chart_title_tempereture));
                map.put("trendsCSV", s);
                helper.closeThreadPoolForTrendsChart();
            }

            if (getFftRecord() != null) {
                // The FFT timestamp is formatted with the app's shared date-time format.
                SimpleDateFormat dateFormat = CalendarUtils.ITTDateTimeFormatter();
                map.put(RouteDeviceSummary.FFT_DATE, dateFormat.format(getFftRecord().getTimestampDate()));
                // The FFT and GFFT CSVs both come from the same FFT record and differ only in the
                // series types and the unit used.
                String fftCSV = generateRoutesFFTCSV(getFftRecord(), iAlertID, sensorOpenSpace);
                map.put(RouteDeviceSummary.FFT, fftCSV);
                String gFFTCSV = generateRoutesGFFTCSV(getFftRecord(), iAlertID, sensorOpenSpace);
                map.put("gfftCSV", gFFTCSV);
            }

            // The low TWF CSV comes from the stored TWF record itself.
            if (getTwfRecord() != null) {
                String twfCSVLow = generateRoutesTWFCSV(getTwfRecord(), sensorOpenSpace);
                map.put("twfCSVLow", twfCSVLow);
            }
            // The high TWF CSV uses the first companion entry and casts it to iAlertTWFRecord. Any
            // further companions are ignored.
            if (getTwfRecord() != null && getTwfRecord().getCompanionFfts() != null && !getTwfRecord().getCompanionFfts().isEmpty()) {
                String twfCSVHigh = generateRoutesTWFCSV((iAlertTWFRecord) getTwfRecord().getCompanionFfts().get(0), sensorOpenSpace);
                map.put("twfCSVHigh", twfCSVHigh);
            }
        }
        // HP and RPM are written last and do not depend on checked status or on any related
        // record.
        map.put(RouteDeviceSummary.IALERT_HP, iAlertHP);
        map.put(RouteDeviceSummary.IALERT_RPM, iAlertRPM);
        return map;
    }

    /**
     * Returns a new SimpleDateFormat for other languages. For Japanese it returns the shared
     * CalendarUtils.japaneseDateFormat instance.
     */
    private SimpleDateFormat getStringFromDateForCSV() {
        // Japanese locale uses its own date format
        if (!Locale.getDefault().getLanguage().equals("ja")) {
            return new SimpleDateFormat(App.context.getString(R.string.date_format_csv));
        }
        return CalendarUtils.japaneseDateFormat;
    }

    @Override
    public String generateRoutesFFTCSV(iAlertFFTRecord fftRecord, String serialNumber, SensorOpenSpace sensorOpenSpace) {
        SimpleDataAdapter<Double, Double> da_x = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.FFT_TYPE_X, fftRecord, serialNumber);
        SimpleDataAdapter<Double, Double> da_y = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.FFT_TYPE_Y, fftRecord, serialNumber);
        SimpleDataAdapter<Double, Double> da_z = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.FFT_TYPE_Z, fftRecord, serialNumber);
        // A null record gives an empty string instead of a header-only CSV.
        if (fftRecord == null) return "";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        // The six-digit settings override the pattern's three, so 0.5 becomes "0.500000".
        DecimalFormat df = new DecimalFormat("##0.000", symbols);
        df.setMaximumFractionDigits(6);
        df.setMinimumFractionDigits(6);
        // Frequency uses zero to two fraction digits, so 10.0 becomes "10" and 12.5 becomes
        // "12.5".
        DecimalFormat freqformat = new DecimalFormat("#0.00", symbols);
        freqformat.setMaximumFractionDigits(2);
        freqformat.setMinimumFractionDigits(0);


        UnitsManager manager = new UnitsManager(App.context);
        String frequencyUnit = manager.defaultFrequencySymbol();
        String vrmsUnit = manager.defaultVelocitySymbol();

        // The header has four comma-separated columns. The axis labels come from sensorOpenSpace,
        // which must not be null here.
        String headers = App.context.getResources().getString(R.string.frequency) + "(" + frequencyUnit
                + ")," + sensorOpenSpace.getXLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(" + vrmsUnit
                + ")," + sensorOpenSpace.getYLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(" + vrmsUnit
                + ")," + sensorOpenSpace.getZLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(" + vrmsUnit + ")";

        // The order of the adapters sets the order of the data columns and must match the X, Y, Z
        // header.
        List<DataAdapter> adapters = new ArrayList<>();
        adapters.add(da_x);
        adapters.add(da_y);
        adapters.add(da_z);

        return RouteReportHelper.createCSV(headers, df, freqformat, adapters);
    }

    /**
     * Does the same as the FFT CSV but uses the GFFT series types and the acceleration unit symbol
     * in the column titles.
     */
    public String generateRoutesGFFTCSV(iAlertFFTRecord gfftRecord, String serialNumber, SensorOpenSpace sensorOpenSpace) {
        SimpleDataAdapter<Double, Double> da_x = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.GFFT_TYPE_X, gfftRecord, serialNumber);
        SimpleDataAdapter<Double, Double> da_y = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.GFFT_TYPE_Y, gfftRecord, serialNumber);
        SimpleDataAdapter<Double, Double> da_z = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.GFFT_TYPE_Z, gfftRecord, serialNumber);
        // A null record returns an empty string, as in the FFT CSV.
        if (gfftRecord == null) return "";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("##0.000", symbols);
        df.setMaximumFractionDigits(6);
        df.setMinimumFractionDigits(6);
        DecimalFormat freqformat = new DecimalFormat("#0.00", symbols);
        freqformat.setMaximumFractionDigits(2);
        freqformat.setMinimumFractionDigits(0);


        UnitsManager manager = new UnitsManager(App.context);
        String frequencyUnit = manager.defaultFrequencySymbol();
        String gvrmsUnit = manager.defaultAccelerationSymbol();

        // Same header layout as the FFT CSV: the frequency unit first, then the acceleration unit
        // on each axis column.
        String headers = App.context.getResources().getString(R.string.frequency) + "(" + frequencyUnit
                + ")," + sensorOpenSpace.getXLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(" + gvrmsUnit
                + ")," + sensorOpenSpace.getYLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(" + gvrmsUnit
                + ")," + sensorOpenSpace.getZLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(" + gvrmsUnit + ")";

        List<DataAdapter> adapters = new ArrayList<>();
        adapters.add(da_x);
        adapters.add(da_y);
        adapters.add(da_z);

        return RouteReportHelper.createCSV(headers, df, freqformat, adapters);
    }

    @Override
    public String generateRoutesTWFCSV(iAlertTWFRecord twfRecord, SensorOpenSpace sensorOpenSpace) {
        SimpleDataAdapter<Double, Double> da_x = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.TWF_TYPE_X, twfRecord);
        SimpleDataAdapter da_y = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.TWF_TYPE_Y, twfRecord);
        SimpleDataAdapter da_z = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert3OHS, MyFragment.SeriesType.TWF_TYPE_Z, twfRecord);
        // A null record gives an empty string.
        if (twfRecord == null) return "";
        // Unlike the FFT headers, "Time" and the "(g)" unit are fixed text and are not localized.
        String headers = "Time"
                + "," + sensorOpenSpace.getXLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(g)"
                + "," + sensorOpenSpace.getYLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(g)"
                + "," + sensorOpenSpace.getZLabel(ITTPeripheral.SensorType.iAlert3OHS) + "(g)";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        // Axis values always show six decimals, so 0.25 becomes "0.250000".
        DecimalFormat df = new DecimalFormat("##0.000", symbols);
        df.setMaximumFractionDigits(6);
        df.setMinimumFractionDigits(6);
        // Time always shows two decimals, so 0.5 becomes "0.50" and a row reads
        // "0.50,0.250000,...".
        DecimalFormat timeformat = new DecimalFormat("##0.00", symbols);
        timeformat.setMaximumFractionDigits(2);
        timeformat.setMinimumFractionDigits(2);
        // The row count comes from the Z adapter, so the X and Y adapters must have at least that
        // many points.
        int count = da_z.size();
        String result = headers;
        for (int i = 0; i < count; i++) {
            Data<Double, Double> data_x = da_x.get(i);
            Data<Double, Double> data_y = da_y.get(i);
            Data<Double, Double> data_z = da_z.get(i);
            // Each row is added by string concatenation after a newline, so the text has no
            // trailing newline.
            result += "\n" + timeformat.format(data_x.getX()) + "," + df.format(data_x.getY()) + "," + df.format(data_y.getY()) + "," + df.format(data_z.getY());
        }
        return result;
    }

    @Override
    public ITTDeviceSummaryStatus getDeviceSummaryStatus() {
        // Compares ordinals, which gives the same result as comparing the enum constants directly.
        if (checkedStatus.ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal()) {
            return ITTDeviceSummaryStatus.kRouteSummaryStatusSkipped;
        }
        if (getIAlert3AdvertisingPacket() != null) {
            // The cast relies on setIAlert3AdvertisingPacket storing only OHS packets.
            iAlert3OHSAdvertisingPacket packet = (iAlert3OHSAdvertisingPacket) getIAlert3AdvertisingPacket();
            // Any one alarm flag, whether vibration, temperature or any oil measure, is enough for
            // alarm status, and alarm takes priority over every warning.
            if (packet.isInTempAlarm()
                    || packet.isInVibAlarm()
                    || packet.isInHighOilLevelAlarm()
                    || packet.isInLowOilLevelAlarm()
                    || packet.isInRHAlarm()
                    || packet.isInOilTempAlarm()
                    || packet.isInOilDielectricAlarm()) {
                return ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm;
            }
            else if (packet.isInTempWarning()
                    || packet.isInVibWarning()
                    || packet.isInHighOilLevelWarning()
                    || packet.isInLowOilLevelWarning()
                    || packet.isInRHWarning()
                    || packet.isInOilTempWarning()
                    || packet.isInOilDielectricWarning()){
                return ITTDeviceSummaryStatus.kRouteSummaryStatusWarning;
            }
            else if (hasBeenInAlarm()) {
                return ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm;
            }
        }
        return ITTDeviceSummaryStatus.kRouteSummaryStatusNormal;
    }

    @Override
    public boolean isInBatteryAlarm() {
        ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(this.iAlertID);
        ITTiAlert3OilHealthSensor sensor = peripheral instanceof ITTiAlert3OilHealthSensor ? (ITTiAlert3OilHealthSensor) peripheral : null;
        if(sensor == null) {
            // This fallback dereferences the packet, so callers must first check that it is
            // present, as toJSONDictionary does.
            return getIAlert3AdvertisingPacket().isInBatteryAlarm();
        }
        return sensor.isInBatteryAlarm();
    }

    @Override
    public boolean hasBeenInAlarm() {
        return (getIAlert3AdvertisingPacket().isInAlarmLast48Hrs()
                || getIAlert3AdvertisingPacket().isInAlarmLastWeek()
                || getIAlert3AdvertisingPacket().isInAlarmLastMonth());
    }
}
