/*
 * Stores one iAlert3 sensor's visit on a route as an ObjectBox entity and turns it into the
 * dictionary used for route reports. The entity links to an advertising packet, a system
 * structure, an FFT record and a TWF record, and to a list of trend records; each getter returns
 * null when its link is unset. After a summary is read from the store, setRecordFromDatabase
 * restores the linked records and resets the inherited flags. toJSONDictionary then reads those
 * links, formats the enabled thresholds, and builds trend, FFT, GFFT and TWF CSV strings through
 * TrendsChartHelper and RouteReportHelper. getDeviceSummaryStatus derives the route status from
 * the advertising packet's alarm and warning flags.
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
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket;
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
 * Route summary for one iAlert3 device. The inherited fields (ID, tag, dates, actions, HP, RPM)
 * come from RouteDeviceSummary, and the sensor-specific data lives behind the relations below.
 */
@Entity
public class iAlert3RouteDeviceSummary extends RouteDeviceSummary implements iAlert3RouteDeviceSummaryImpl {
    /**
     * The TWF and FFT links both target iAlert3FFTTWFRecord, so the setters cast the broader
     * iAlertTWFRecord and iAlertFFTRecord arguments to that type.
     */
    public ToOne<iAlert3FFTTWFRecord> twfRecord = new ToOne<>(this,
            iAlert3RouteDeviceSummary_.twfRecord);
    public ToOne<iAlert3FFTTWFRecord> fftRecord = new ToOne<>(this,
            iAlert3RouteDeviceSummary_.fftRecord);
    /**
     * Many trend records per summary. getTrends hands out a copy, so callers must use setTrends to
     * change what is stored.
     */
    public ToMany<iAlert3TrendRecord> trends = new ToMany<>(this,
            iAlert3RouteDeviceSummary_.trends);
    public ToOne<iAlert3SystemStructure> systemStructure = new ToOne<>(this,
            iAlert3RouteDeviceSummary_.systemStructure);
    public ToOne<iAlert3VibrationAdvertisingPacket> advertisingPacket = new ToOne<>(this,
            iAlert3RouteDeviceSummary_.advertisingPacket);

    /**
     * Assigned by ObjectBox on put. A value of 0 marks an object that has not been stored yet.
     */
    @Id
    public long id;

    /**
     * Set by the store on put and read, so the relations above can load their targets.
     */
    transient BoxStore __boxStore;

    /**
     * Fixes the sensor type to iAlert3 for new summaries created from a scan or route.
     */
    public iAlert3RouteDeviceSummary(String iAlertID) {
        super(iAlertID, ITTPeripheral.SensorType.iAlert3);
    }
    /**
     * No-argument constructor that ObjectBox uses to create instances when reading from the store.
     */
    public iAlert3RouteDeviceSummary() {
    }

    /**
     * Must be called after loading from the store and before the linked records are used. The
     * packet and the structure are always restored when present, but trend, FFT and TWF records
     * are restored only when isRecordFromBLE reports true.
     */
    public void setRecordFromDatabase() {
        if (getIAlert3AdvertisingPacket() != null)
            getIAlert3AdvertisingPacket().setPacketFromDatabase();
        if (getSystemStructure() != null)
            getSystemStructure().setRecordFromDatabase();
        // Iterates a copy of the relation, so work done inside the loop cannot change the stored
        // list while it is walked.
        for (iAlert3TrendRecord trendRecord:getTrends()) {
            if (trendRecord.isRecordFromBLE())
                trendRecord.setRecordFromDatabase();
        }
        if (getFftRecord() != null && getFftRecord().isRecordFromBLE())
            getFftRecord().setRecordFromDatabase();
        if (getTwfRecord() != null && getTwfRecord().isRecordFromBLE())
            getTwfRecord().setRecordFromDatabase();

        // Resets the type and clears the selection and position-for-action flags, so every loaded
        // summary starts as an unselected iAlert3 entry.
        setSensorType(ITTPeripheral.SensorType.iAlert3);
        setSelection(false);
        setPositionForAction(false);
    }

    @Override
    public iAlert3AdvertisingPacket getIAlert3AdvertisingPacket(){
        // Checking isNull first turns an empty link into a plain null, which callers test before
        // use.
        if (!advertisingPacket.isNull())
            return advertisingPacket.getTarget();
        return null;
    }

    @Override
    public void setIAlert3AdvertisingPacket(iAlert3AdvertisingPacket packet){
        // A null packet clears the link. A non-null packet is stored only when isIAlert3OHS is
        // false, and it is cast to the vibration packet type.
        if (packet != null){
            // When isIAlert3OHS is true, the call does nothing and the previously linked packet
            // stays in place.
            if (!packet.isIAlert3OHS()){
                this.advertisingPacket.setTarget((iAlert3VibrationAdvertisingPacket) packet);
            }
        } else {
            this.advertisingPacket.setTarget(null);
        }

    }

    @Override
    public iAlert3SystemStructure getSystemStructure(){
        if (!systemStructure.isNull())
            return systemStructure.getTarget();
        return null;
    }

    @Override
    public void setSystemStructure(iAlert3SystemStructure systemStructure){
        // Passing null clears the link, and getSystemStructure then returns null.
        this.systemStructure.setTarget(systemStructure);
    }

    @Override
    public ArrayList<iAlert3TrendRecord> getTrends() {
        // Builds a new ArrayList from the relation's array, so adding to or removing from the
        // result leaves the stored trends unchanged.
        return new ArrayList(Arrays.asList(trends.toArray(new iAlert3TrendRecord[]{})));
    }

    @Override
    public void setTrends(ArrayList trends) {
        // Replaces the whole relation by clearing it first and then adding every element of the
        // argument. The elements are expected to be iAlert3TrendRecord instances.
        this.trends.clear();
        this.trends.addAll(trends);
    }

    @Override
    public iAlert3FFTTWFRecord getFftRecord() {
        if (!fftRecord.isNull())
            return fftRecord.getTarget();
        return null;
    }

    @Override
    public void setFftRecord(iAlertFFTRecord fftRecord) {
        // The argument must be an iAlert3FFTTWFRecord or null, otherwise the cast throws
        // ClassCastException.
        this.fftRecord.setTarget((iAlert3FFTTWFRecord) fftRecord);
    }

    @Override
    public iAlert3FFTTWFRecord getTwfRecord() {
        if (!twfRecord.isNull())
            return twfRecord.getTarget();
        return null;
    }

    @Override
    public void setTwfRecord(iAlertTWFRecord twfRecord) {
        // Same rule as setFftRecord: only an iAlert3FFTTWFRecord or null can be linked.
        this.twfRecord.setTarget((iAlert3FFTTWFRecord) twfRecord);
    }


    /**
     * Builds the report map in a fixed order of steps: summary fields, the packet dictionary,
     * thresholds, then CSV data unless the device was skipped, and HP and RPM last.
     */
    @Override
    public HashMap toJSONDictionary() {
        HashMap<String, Object> entries = new HashMap<String, Object>();
        entries.put(IALERT_ID, iAlertID);
        entries.put(IALERT_EQUIP_TYPE, iAlertEquipmentType);
        entries.put(IALERT_TAG, iAlertTag);
        // Enums are written as ordinals, so reordering the constants of the checked-status or
        // action enums changes the numbers in every exported report.
        entries.put(CHECKED_STATUS, checkedStatus.ordinal());

        // Dates are written as epoch milliseconds in string form, and a missing date becomes "0".
        // For example, a date at 1500 ms gives "1500".
        if (lastTrendDate != null) {
            entries.put(LAST_TREND_DATE, String.valueOf(lastTrendDate.getTime()));
        } else {
            entries.put(LAST_TREND_DATE, String.valueOf(0));
        }

        if (lastFFTDate != null) {
            entries.put(LAST_FFT_DATE,  String.valueOf(lastFFTDate.getTime()));
        } else {
            entries.put(LAST_FFT_DATE, String.valueOf(0));
        }

        entries.put(DOWNLOAD_ACTION, downloadAction.ordinal());
        entries.put(DOWNLOAD_ACTION_TAKEN, downloadActionTaken.ordinal());
        entries.put(SERVER_SERIAL_NUMBER, serverSerialNumber);
        // The packet dictionary takes the battery flag from isInBatteryAlarm, which prefers the
        // live peripheral over the stored packet.
        if (getIAlert3AdvertisingPacket() != null)
            entries.put(ADVERTISING_PACKET, getIAlert3AdvertisingPacket().toDictionary(isInBatteryAlarm()));

        if (getSystemStructure() != null) {
            // The symbols are fixed to '.' for decimals and ',' for grouping, so threshold strings
            // look the same whatever the device locale.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
            // Always exactly two decimals, and at most three integer digits. For example, 0.5
            // gives "0.50", and 1234.5 gives "234.50" because DecimalFormat drops the high-order
            // digits.
            DecimalFormat formatter = new DecimalFormat("##0.00", otherSymbols);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumIntegerDigits(3);
            formatter.setMinimumIntegerDigits(1);

            // Temperature thresholds are formatted as whole numbers with half-even rounding. For
            // example, 72.5 gives "72" and 73.5 gives "74".
            DecimalFormat formatterTemp = new DecimalFormat("#");
            formatterTemp.setMaximumFractionDigits(0);
            formatterTemp.setMinimumFractionDigits(0);
            formatterTemp.setMaximumIntegerDigits(3);
            formatterTemp.setMinimumIntegerDigits(1);

            // Thresholds are written only when a packet is linked and the series is enabled.
            // Values from the high record go under the alarm keys.
            if (getIAlert3AdvertisingPacket() != null) {
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    entries.put(VRMS_Z_ALARM, formatter.format(getSystemStructure().getThresholdHighRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    entries.put(VRMS_Y_ALARM, formatter.format(getSystemStructure().getThresholdHighRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    entries.put(VRMS_X_ALARM, formatter.format(getSystemStructure().getThresholdHighRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    entries.put(TEMP_ALARM, formatterTemp.format(getSystemStructure().getThresholdHighRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));
            }

            // Values from the low threshold record go under the warning keys, using the same
            // formatting rules as the alarm values.
            if (getIAlert3AdvertisingPacket() != null) {
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    entries.put(VRMS_Z_WARN, formatter.format(getSystemStructure().getThresholdLowRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    entries.put(VRMS_Y_WARN, formatter.format(getSystemStructure().getThresholdLowRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    entries.put(VRMS_X_WARN, formatter.format(getSystemStructure().getThresholdLowRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));
                if (getSystemStructure().getThresholdLowRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    entries.put(TEMP_WARN, formatterTemp.format(getSystemStructure().getThresholdLowRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));
            }

            // The band RMS alarms use literal keys. "brms1Alarm" reads the X-axis series and
            // "brms2Alarm" reads the Z-axis series.
            if (getIAlert3AdvertisingPacket() != null) {
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    entries.put("brms1Alarm", formatter.format(getSystemStructure().getThresholdHighRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X)));
                if (getSystemStructure().getThresholdHighRecord().isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    entries.put("brms2Alarm", formatter.format(getSystemStructure().getThresholdHighRecord().getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)));
            }

        }
        // The open-space record supplies the axis labels for every CSV header built below.
        SensorOpenSpace sensorOpenSpace =  DBHelper.getInstance().getOpenSpace(iAlertID);
        // A skipped device exports only the summary fields, with no trend, FFT or TWF data.
        if (getCheckedStatus() != ITTRouteCheckedStatus.kRouteCheckedStatusSkipped) {
            if (getTrends() != null && getIAlert3AdvertisingPacket() != null) {
                TrendsChartHelper trendsHelper = new TrendsChartHelper(this.sensorType);
                trendsHelper.setTrendRecords(getTrends(), 500);
                // The series are computed before toCSV reads them. The helper is created for each
                // call, so its thread pool is closed once the CSV string exists.
                trendsHelper.computeSeriesConcurrently(new UnitsManager());
                // The date column uses properDateFormat, and the temperature column title comes
                // from a string resource.
                String trendsCSVString = TrendsChartHelper.toCSV(trendsHelper,properDateFormat(),App.context, sensorType, getIAlert3AdvertisingPacket(), sensorOpenSpace, App.context.getString(R.string.chart_title_tempereture));
                entries.put("trendsCSV", trendsCSVString);

                trendsHelper.closeThreadPoolForTrendsChart();
            }
            if (getFftRecord() != null) {
                SimpleDateFormat formatter = CalendarUtils.ITTDateTimeFormatter();
                // The FFT date uses the shared date-time formatter, not the CSV date format.
                entries.put(FFT_DATE, formatter.format(getFftRecord().getTimestampDate()));

                // The FFT CSV uses the velocity unit, while the GFFT CSV below uses the
                // acceleration unit, both taken from the same record.
                entries.put(FFT, generateRoutesFFTCSV(getFftRecord(), iAlertID, sensorOpenSpace));
                entries.put("gfftCSV", generateRoutesGFFTCSV(getFftRecord(), iAlertID, sensorOpenSpace));
            }
            if (getTwfRecord() != null) {
                // The linked TWF record is exported as the low-range waveform.
                entries.put("twfCSVLow", generateRoutesTWFCSV(getTwfRecord(),sensorOpenSpace));
            }
            if (getTwfRecord() != null && getTwfRecord().getCompanionFfts() != null && !getTwfRecord().getCompanionFfts().isEmpty()) {
                // The high-range waveform is the first companion of the TWF record. Any further
                // companions are not exported.
                entries.put("twfCSVHigh", generateRoutesTWFCSV((iAlertTWFRecord) getTwfRecord().getCompanionFfts().get(0),sensorOpenSpace));
            }
        }
        // HP and RPM are written for every device, skipped ones included.
        entries.put(IALERT_HP, iAlertHP);
        entries.put(IALERT_RPM, iAlertRPM);
        return entries;
    }

    /**
     * When the default language is Japanese, the shared CalendarUtils format is returned. For any
     * other language, a new format is built from the date_format_csv resource.
     */
    private SimpleDateFormat properDateFormat() {
        if (!Locale.getDefault().getLanguage().equals("ja")){
            return new SimpleDateFormat(App.context.getString(R.string.date_format_csv));
        }
        return CalendarUtils.japaneseDateFormat;
    }

    @Override
    public String generateRoutesFFTCSV(iAlertFFTRecord fft, String iAlertId,SensorOpenSpace sensorOpenSpace) {
        SimpleDataAdapter<Double, Double> series1 = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.FFT_TYPE_X, fft, iAlertId);
        SimpleDataAdapter<Double, Double>  series2 = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.FFT_TYPE_Y, fft, iAlertId);
        SimpleDataAdapter<Double, Double> series3 = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.FFT_TYPE_Z, fft, iAlertId);
        if (fft == null) return "";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        // Frequencies always get six decimals, so 12.5 gives "12.500000".
        DecimalFormat xAxisformat = new DecimalFormat("##0.000", otherSymbols);
        xAxisformat.setMaximumFractionDigits(6);
        xAxisformat.setMinimumFractionDigits(6);

        // Amplitudes get up to two decimals with no trailing zeros, so 3.0 gives "3" and 0.1 gives
        // "0.1".
        DecimalFormat dataFormat = new DecimalFormat("#0.00", otherSymbols);
        dataFormat.setMaximumFractionDigits(2);
        dataFormat.setMinimumFractionDigits(0);
        UnitsManager unitsManager = new UnitsManager(App.context);
        String xLabel = unitsManager.defaultFrequencySymbol();
        String yLabel = unitsManager.defaultVelocitySymbol();
        // The header is the translated word for frequency with its unit, then each open-space axis
        // label followed by the velocity unit in brackets.
        String firstLine = App.context.getResources().getString(R.string.frequency) + "(" + xLabel + ")," + sensorOpenSpace.getXLabel(ITTPeripheral.SensorType.iAlert3)  + "(" + yLabel + ")," +  sensorOpenSpace.getYLabel(ITTPeripheral.SensorType.iAlert3) + "(" + yLabel + ")," + sensorOpenSpace.getZLabel(ITTPeripheral.SensorType.iAlert3) + "(" + yLabel + ")";
        List<DataAdapter> dataAdapterList = new ArrayList<DataAdapter>();
        dataAdapterList.add(series1);
        dataAdapterList.add(series2);
        dataAdapterList.add(series3);
        return  RouteReportHelper.createCSV(firstLine,xAxisformat,dataFormat,dataAdapterList);
    }

    /**
     * Same layout as generateRoutesFFTCSV, but it uses the GFFT series types and the acceleration
     * unit in the header.
     */
    public String generateRoutesGFFTCSV(iAlertFFTRecord fft, String iAlertId,SensorOpenSpace sensorOpenSpace) {
        SimpleDataAdapter<Double, Double> series1 = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.GFFT_TYPE_X, fft, iAlertId);
        SimpleDataAdapter<Double, Double>   series2 = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.GFFT_TYPE_Y,  fft, iAlertId);
        SimpleDataAdapter<Double, Double> series3 = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.GFFT_TYPE_Z, fft, iAlertId);
        if (fft == null) return "";
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat xAxisformat = new DecimalFormat("##0.000", otherSymbols);
        xAxisformat.setMaximumFractionDigits(6);
        xAxisformat.setMinimumFractionDigits(6);

        DecimalFormat dataFormat = new DecimalFormat("#0.00", otherSymbols);
        dataFormat.setMaximumFractionDigits(2);
        dataFormat.setMinimumFractionDigits(0);
        UnitsManager unitsManager = new UnitsManager(App.context);
        String xLabel = unitsManager.defaultFrequencySymbol();
        String yLabel = unitsManager.defaultAccelerationSymbol();
        String firstLine = App.context.getResources().getString(R.string.frequency) + "(" + xLabel + ")," + sensorOpenSpace.getXLabel(ITTPeripheral.SensorType.iAlert3)  + "(" + yLabel + ")," +  sensorOpenSpace.getYLabel(ITTPeripheral.SensorType.iAlert3) + "(" + yLabel + ")," +  sensorOpenSpace.getZLabel(ITTPeripheral.SensorType.iAlert3) + "(" + yLabel + ")";
        List<DataAdapter> dataAdapterList = new ArrayList<DataAdapter>();
        dataAdapterList.add(series1);
        dataAdapterList.add(series2);
        dataAdapterList.add(series3);
        return RouteReportHelper.createCSV(firstLine,xAxisformat,dataFormat,dataAdapterList);
    }

    @Override
    public String generateRoutesTWFCSV(iAlertTWFRecord twf,SensorOpenSpace sensorOpenSpace) {
        SimpleDataAdapter<Double, Double> series1 =RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.TWF_TYPE_X, twf);
        SimpleDataAdapter series2 = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert3, MyFragment.SeriesType.TWF_TYPE_Y, twf);
        SimpleDataAdapter series3 = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert3,MyFragment.SeriesType.TWF_TYPE_Z, twf);
        if (twf == null) return "";
        String firstLine = "Time," +  sensorOpenSpace.getXLabel(ITTPeripheral.SensorType.iAlert3) + "(g)," + sensorOpenSpace.getYLabel(ITTPeripheral.SensorType.iAlert3) + "(g)," +  sensorOpenSpace.getZLabel(ITTPeripheral.SensorType.iAlert3) + "(g)";
        String separator = ",";

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat xAxisformat = new DecimalFormat("##0.000", otherSymbols);
        xAxisformat.setMaximumFractionDigits(6);
        xAxisformat.setMinimumFractionDigits(6);

        DecimalFormat dataFormat = new DecimalFormat("##0.00", otherSymbols);
        dataFormat.setMaximumFractionDigits(2);
        dataFormat.setMinimumFractionDigits(2);

        String sep_outerFor = "\n";
        // The row count comes from the Z series. Rows are read from the X and Y series at the same
        // index, so all three adapters must hold at least that many points.
        int adapterSize = series3.size();
        for (int i = 0; i < adapterSize; i++) {
                Data<Double, Double> d1 = series1.get(i);
            Data<Double, Double> d3 = series2.get(i);
            Data<Double, Double> d4 = series3.get(i);
                 // Each row is the X series' x value with two decimals, then the three y values
                 // with six decimals. For example, x 0.25 and y 1.5 give "0.25,1.500000,…".
                 firstLine += sep_outerFor + dataFormat.format(d1.getX()) + separator + xAxisformat.format(d1.getY())  + separator + xAxisformat.format(d3.getY()) + separator + xAxisformat.format(d4.getY());
        }
          return firstLine;
    }

    @Override
    public ITTDeviceSummaryStatus getDeviceSummaryStatus() {
        // Comparing the ordinals gives the same result as comparing the enum constants directly.
        if (checkedStatus.ordinal() == ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal())
            return ITTDeviceSummaryStatus.kRouteSummaryStatusSkipped;
        if (getIAlert3AdvertisingPacket() != null) {
            if (getIAlert3AdvertisingPacket().isInTempAlarm() || getIAlert3AdvertisingPacket().isInVibAlarm())
                return ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm;
            if (getIAlert3AdvertisingPacket().isInTempWarning() || getIAlert3AdvertisingPacket().isInVibWarning())
                return ITTDeviceSummaryStatus.kRouteSummaryStatusWarning;
            // hasBeenInAlarm is reached only here, after the packet has been checked for null.
            if (hasBeenInAlarm()) return ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm;
        }
        return ITTDeviceSummaryStatus.kRouteSummaryStatusNormal;
    }

    @Override
    public boolean isInBatteryAlarm() {
        ITTiAlert3Sensor sensor = null;
        ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(iAlertID);
        if (peripheral instanceof ITTiAlert3Sensor) {
            sensor = (ITTiAlert3Sensor) peripheral;
        }
        return sensor == null ? getIAlert3AdvertisingPacket().isInBatteryAlarm() : sensor.isInBatteryAlarm();
    }

    @Override
    public boolean hasBeenInAlarm() {
        return (getIAlert3AdvertisingPacket().isInAlarmLast48Hrs() || getIAlert3AdvertisingPacket().isInAlarmLastWeek() || getIAlert3AdvertisingPacket().isInAlarmLastMonth()) ? true:false;
    }

}
