/*
 * Turns stored sensor records into chart series: trend lines over time, FFT spectra over
 * frequency, time waveforms over milliseconds and pressure trends. It can also write a set of
 * series out as CSV text. setMydevice must run first, because it fills the static device id,
 * database helper, LE packet and V3 flag that the trend, pressure and iAlert2 FFT code read.
 * createFFTAdapter finds an asset speed used to divide frequencies, picks BLE or AWS data, then
 * hands off to one of four private generators depending on whether the series is one of the three
 * FFT axis types. All state is static and shared by every caller, so each setMydevice call changes
 * the results of the calls that come after it.
 */
package com.melvenia.iAlert.routes;

import android.util.Log;

import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment.PressureSeriesType;
import com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral.SensorType;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.SimpleDataAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RouteReportHelper {

    /**
     * Device id set by setMydevice. createTrendSeries uses it to look up a temperature offset, and
     * createPressureTrendSeries passes it to temperature conversion.
     */
    static String mydevice;
    /**
     * Only assigned in setMydevice; createTrendSeries calls it whenever mydevice is non-null, and
     * both are set in the same call.
     */
    static DBHelper helper;
    /**
     * Handed to the UnitsManager in createTrendSeries. It is only assigned for iAlert2
     * peripherals, so for other sensors it keeps whatever an earlier call left, or null.
     */
    static LEPacket packet;
    /**
     * Chooses the FFT bin range for iAlert2 data (10–1000 versus 5–1100) in both FFT generators.
     * Like packet, it is only updated for iAlert2 peripherals.
     */
    static boolean isiAlertV3;

    // region Public functions

    public static void setMydevice(String mydevice) {

        // The helper and device id are stored before the peripheral lookup, so they are set even
        // when the device is not in the scan list.
        helper = DBHelper.getInstance();
        RouteReportHelper.mydevice = mydevice;

        ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(mydevice);
        if (peripheral != null) {
            // Comparing ordinals is the same as comparing the enum constants, so this matches only
            // iAlert2 peripherals.
            if (peripheral.getSensorType().ordinal() == SensorType.iAlert2.ordinal()) {
                isiAlertV3 = ScanScreenHelper.isiAlertV3(mydevice);
                packet = peripheral.getPacket();
            }
        }
    }

    /**
     * Builds one point per record: the record's timestamp as x and the selected measurement as y.
     * Series without a case here add no points, so the returned adapter is empty for them.
     */
    public static SimpleDataAdapter<Date, Double> createTrendSeries(SeriesType series, List<TrendRecord> dataSeries) {

        SimpleDataAdapter<Date, Double> timeSeries = new SimpleDataAdapter<>();

        UnitsManager unitsManager = new UnitsManager();
        // The packet may be null if setMydevice was never called or the device is not iAlert2.
        unitsManager.setPacket(packet);
        // The offset is applied only to the TEMPERATURE series and stays 0 when no device is set.
        // For example, a reading of 25 with an offset of -2 becomes 23 before unit conversion.
        float temperatureOffset = 0;
        if (series.ordinal() == SeriesType.TEMPERATURE.ordinal()) {
            if (mydevice != null)
                temperatureOffset = helper.getTemperatureOffset(mydevice);
        }
        Log.d("Threads.Debug", "will: createTrendSeries.FOR: "+series.toString());
        // The branch is chosen per record by the X IPS value alone; the Y, Z and kurtosis IPS
        // getters are read without their own null check.
        for (TrendRecord data : dataSeries) {
            // Records that already carry values in IPS are used directly; otherwise the raw values are scaled.
            if(data.getVrmsXInIPS()!=null){
                switch (series) {
                    case VRMS_X:
                        {
                            Double value = unitsManager.convertToDefaultVelocity(data.getVrmsXInIPS());
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case VRMS_Y:
                        {
                            Double value = unitsManager.convertToDefaultVelocity(data.getVrmsYInIPS());
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case VRMS_Z:
                        {
                            Double value = unitsManager.convertToDefaultVelocity(data.getVrmsZInIPS());
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case TEMPERATURE:
                        {
                            // Temperature is computed the same way in both branches: raw value
                            // plus offset, then converted to the default unit.
                            Double value = unitsManager.convertToDefaultTemperature((double) (data.getTemperature() + temperatureOffset));
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case KURTOSIS_X:
                        // Kurtosis values in this branch go onto the chart as stored, with no
                        // scaling or unit conversion.
                        timeSeries.add(new DataPoint<>(data.getTimestampDate(), data.getKurtosisXInIPS()));
                        break;
                    case KURTOSIS_Y:
                        timeSeries.add(new DataPoint<>(data.getTimestampDate(), data.getKurtosisYInIPS()));
                        break;
                    case KURTOSIS_Z:
                        timeSeries.add(new DataPoint<>(data.getTimestampDate(), data.getKurtosisZInIPS()));
                        break;
                    default:
                        break;

                }
            } else {
                // Records without IPS values hold raw readings. These are scaled to IPS first and
                // then converted to the default velocity unit; X and Y share one scale function
                // and Z has its own.
                switch (series) {
                    case VRMS_X:
                        {
                            Double value = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS((double) data.getVrmsX()));
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case VRMS_Y:
                        {
                            Double value = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS((double) data.getVrmsY()));
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case VRMS_Z:
                        {
                            Double value = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_ZToIPS((double) data.getVrmsZ()));
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case TEMPERATURE:
                        {
                            Double value = unitsManager.convertToDefaultTemperature((double) (data.getTemperature() + temperatureOffset));
                            timeSeries.add(new DataPoint<>(data.getTimestampDate(), value));
                            break;
                        }
                    case KURTOSIS_X:
                        // Raw kurtosis is scaled but not unit-converted, with X and Y sharing
                        // scaleKurtosisXY and Z using scaleKurtosisZ.
                        timeSeries.add(new DataPoint<>(data.getTimestampDate(), unitsManager.scaleKurtosisXY((double) data.getKurtosisX())));
                        break;
                    case KURTOSIS_Y:
                        timeSeries.add(new DataPoint<>(data.getTimestampDate(), unitsManager.scaleKurtosisXY((double) data.getKurtosisY())));
                        break;
                    case KURTOSIS_Z:
                        timeSeries.add(new DataPoint<>(data.getTimestampDate(), unitsManager.scaleKurtosisZ((double) data.getKurtosisZ())));
                        break;
                    default:
                        break;

                }
            }
        }
        Log.d("Threads.Debug", "did: createTrendSeries.FOR: "+series.toString());
        return timeSeries;
    }

    /**
     * Returns null when the record has no data for the series on the chosen source, so callers
     * must handle null. Otherwise it returns an adapter filled by one generator.
     */
    public static SimpleDataAdapter<Double, Double> createFFTAdapter(SensorType sensorType,
                                                                     SeriesType series,
                                                                     iAlertFFTRecord fftRecord,
                                                                     String symbol) {

        // Only the three FFT axis series take the velocity-converting generators; every other
        // series goes to the G generators, whose y values are not converted.
        boolean isFFT = series == SeriesType.FFT_TYPE_X ||
                series == SeriesType.FFT_TYPE_Y ||
                series == SeriesType.FFT_TYPE_Z;

        // The speed lookup runs before the null checks below, so it touches the database even when
        // null is returned.
        double speed = getAssetSpeed(symbol);

        SimpleDataAdapter<Double, Double> fftAdapter = new SimpleDataAdapter<>();

        // BLE records supply Float lists and AWS records supply Double lists, which is why each
        // source has its own pair of generators.
        if (fftRecord.isRecordFromBLE()) {

            ArrayList<Float> fftData = fftRecord.getData(series);
            if (fftData == null) {
                return null;
            }
            if (isFFT)
                fftAdapter.addAll(generateDatapointsFromFFTData(sensorType, series, speed, fftRecord, fftData));
            else
                fftAdapter.addAll(generateDatapointsFromGFFTData(sensorType, series, speed, fftRecord, fftData));

        } else {

            ArrayList<Double> awsFFTData = fftRecord.getDataFromAWS(series);
            if (awsFFTData == null) {
                return null;
            }
            if (isFFT)
                fftAdapter.addAll(generateDatapointsFromFFTAWSData(sensorType, series, speed, fftRecord, awsFFTData));
            else
                fftAdapter.addAll(generateDatapointsFromGFFTAWSData(sensorType, series, speed, fftRecord, awsFFTData));
        }

        return fftAdapter;
    }

    /**
     * Starts from format as the header and appends one line per point of the longest adapter. The
     * x value comes from that adapter, followed by one y column per adapter in list order. An
     * adapter shorter than the current row gives an empty cell. For example, adapters of sizes 3
     * and 2 give three rows, and the third row is "x,y," with the last cell empty.
     */
    public static String createCSV(String format, DecimalFormat yDecimalFormat, DecimalFormat xDecimalFormat, List<DataAdapter> dataAdapters) {

        StringBuilder buffer = new StringBuilder(format);

        DataAdapter maxGroupDataAdapter = null;
        int maxPoints = 0;

        // With no adapters, only the header is returned.
        if (dataAdapters.isEmpty())
            return buffer.toString();

        // The adapter that has the most data points
        for (DataAdapter groupDataAdapter : dataAdapters) {
            // The strict comparison keeps the first adapter when several share the largest size.
            // If every adapter is empty, maxPoints stays 0 and no rows are written, so the null
            // adapter is never read.
            if (groupDataAdapter.size() > maxPoints) {
                maxPoints = groupDataAdapter.size();
                maxGroupDataAdapter = groupDataAdapter;
            }
        }

        int numberOfAdapters = dataAdapters.size();

        // x comes from the larger adapter, y from every adapter
        for (int i = 0; i < maxPoints; i++) {

            Data data = maxGroupDataAdapter.get(i);

            buffer.append("\n");
            buffer.append(xDecimalFormat.format(data.getX()));
            buffer.append(",");

            for (int j = 0; j < numberOfAdapters; j++) {
                DataAdapter dataAdapter = dataAdapters.get(j);
                // Every column except the last is followed by a comma, so rows have no trailing
                // separator.
                if (j < (numberOfAdapters-1)) {
                    String ytext = "";
                    if (i < dataAdapter.size())
                        ytext = yDecimalFormat.format(dataAdapter.get(i).getY());
                    buffer.append(ytext);
                    buffer.append(",");
                }
                else {
                    String ytext = "";
                    if (i < dataAdapter.size())
                        ytext = yDecimalFormat.format(dataAdapter.get(i).getY());
                    buffer.append(ytext);
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Converts a waveform record into time-based points. Only BLE data from iAlert2 sensors goes
     * through performTWFCorrection; AWS data is used as returned.
     */
    public static SimpleDataAdapter<Double, Double> createTWFAdapter(SensorType sensorType,
                                                                     SeriesType series,
                                                                     iAlertTWFRecord twfRecord) {

        SimpleDataAdapter<Double, Double> twfAdapter = new SimpleDataAdapter<>();

        ArrayList<Double> data;
        if (twfRecord.isRecordFromBLE()) {
            // Ble data
            UnitsManager unitsManager = new UnitsManager(App.context);
            data = twfRecord.getData(series);
            if (sensorType.ordinal() == SensorType.iAlert2.ordinal())
                data = unitsManager.performTWFCorrection(data, series);
        } else
            data = twfRecord.getDataFromAWS(series);

        // The sensor type also sets the sample spacing in generateDatapointsFromTWFData, so it
        // must match the record's sensor.
        twfAdapter.addAll(generateDatapointsFromTWFData(sensorType, twfRecord, data));

        return twfAdapter;
    }

    /**
     * One point per record, with the timestamp as x. The switch has no default, so other series
     * types yield an empty adapter.
     */
    public static SimpleDataAdapter<Date, Double> createPressureTrendSeries(PressureSeriesType series, List<PressureTrendRecord> dataSeries) {

        SimpleDataAdapter<Date, Double> timeSeries = new SimpleDataAdapter<>();

        UnitsManager unitsManager = new UnitsManager();
        for (PressureTrendRecord pressureTrendRecord : dataSeries) {
            switch (series) {
                case PRESSURE:
                    {
                        Double value = unitsManager.convertToDefaultPressure(pressureTrendRecord.getPressure());
                        timeSeries.add(new DataPoint<>(pressureTrendRecord.getTimestampDate(), value));
                        break;
                    }
                case TEMPERATURE:
                    {
                        // Temperature conversion takes the static device id, so results depend on
                        // the last setMydevice call.
                        Double value = unitsManager.convertToDefaultTemperature(pressureTrendRecord.getTemperature(), mydevice);
                        timeSeries.add(new DataPoint<>(pressureTrendRecord.getTimestampDate(), value));
                        break;
                    }
            }
        }

        return timeSeries;
    }

    // endregion

    // region Private functions

    private static double getAssetSpeed(String symbol) {

        // Returns 1.0 unless the default frequency unit symbol is "Orders". In that case it reads
        // the asset's "speed" string, and frequencies are later divided by it; for example, a
        // speed of "1800" turns 3600 into 2. A blank, missing or unparsable speed, or a missing
        // asset, keeps 1.0.
        UnitsManager unitsManager = new UnitsManager(App.context);
        DBHelper dbHelper = DBHelper.getInstance();
        boolean isFrequencyInOrders = unitsManager.defaultFrequencySymbol().equals("Orders");

        double speed = 1.0;
        if(isFrequencyInOrders){
            ArrayList<String> assetsId = dbHelper.getSensorAssetIDs(symbol);
            // The asset id is taken from index 1 of the list, so the list needs at least two
            // entries or get throws.
            String assetId = assetsId.get(1);
            HashMap<String,Object> assetHashMap = dbHelper.getAsset(assetId,false);
            if(assetHashMap!=null) {
                String speedString = (String) assetHashMap.get("speed");
                if (speedString != null) {
                    try {
                        if (!speedString.trim().equals(""))
                            speed = Double.valueOf(speedString);
                    } catch (Exception e) {
                        // Keep the default speed when the value can't be parsed
                    }
                }
            }
        }

        return speed;
    }

    /**
     * Builds spectrum points from BLE data with velocity converted to the default unit. Sensors
     * other than iAlert2, iAlert3 and iAlert3OHS get an empty list.
     */
    private static ArrayList<DataPoint<Double, Double>> generateDatapointsFromFFTData(SensorType sensorType,
                                                                                      SeriesType series,
                                                                                      double speed,
                                                                                      iAlertFFTRecord fftRecord,
                                                                                      ArrayList<Float> fftData) {

        double fftBinSize = fftRecord.getFFTBinSize();
        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> dataPoints = new ArrayList<>();

        // iAlert2(v3)
        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {

            // iAlert2 x values are bin index times bin size, converted from hertz and divided by
            // speed. Non-V3 uses bins 10 to 1000 inclusive (991 points) and needs at least 1001
            // values; V3 uses 5 to 1100 (1096 points) and needs at least 1101. For example, with a
            // 2.5 Hz bin size, speed 1 and hertz as the unit, bin 10 is plotted at 25.
            if (!isiAlertV3)
                for (int i = 10; i <=1000 ; i++)   // bins 10 - 1000
                    dataPoints.add(new DataPoint<>((Double) (unitsManager.convertHertzToDefaultFrequency(i * fftBinSize) / speed),
                                                    unitsManager.convertToDefaultVelocity((Double) (double) fftData.get(i))));
            else
                for (int i = 5; i <= 1100; i++)   // bins 5 - 1100
                    dataPoints.add(new DataPoint<>(unitsManager.convertHertzToDefaultFrequency(i * fftBinSize) / speed,
                                                    unitsManager.convertToDefaultVelocity((Double) (double) fftData.get(i))));
        }

        // iAlert3 records provide their own frequency for each value, so points are paired by
        // index instead of computed from a bin size.
        if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {

            ArrayList<Double> frequencies = new ArrayList<>();
            // An empty frequencies list is passed in and then read at each index, so the call must
            // fill it with one entry per returned value.
            ArrayList<Float> values = ((iAlert3FFTTWFRecord) fftRecord).getCombinedData(series, frequencies);
            int dataPointsCount = values.size();
            for (int i = 0; i <= dataPointsCount-1 ; i++)
                dataPoints.add(new DataPoint<>((Double) (unitsManager.convertHertzToDefaultFrequency(frequencies.get(i)) / speed),
                                                    unitsManager.convertToDefaultVelocity((Double) (double) values.get(i))));
        }

        return dataPoints;
    }

    /**
     * Same pairing of frequencies and values as the iAlert3 path of the FFT generator, but y
     * values are left as returned. iAlert2 and other sensors get an empty list.
     */
    private static ArrayList<DataPoint<Double, Double>> generateDatapointsFromGFFTData(SensorType sensorType,
                                                                                       SeriesType series,
                                                                                       double speed,
                                                                                       iAlertFFTRecord fftRecord,
                                                                                       ArrayList<Float> fftData) {

        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> dataPoints = new ArrayList<>();

        if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {

            ArrayList<Double> frequencies = new ArrayList<>();
            ArrayList<Float> values = ((iAlert3FFTTWFRecord) fftRecord).getCombinedData(series, frequencies);

            int dataPointsCount = values.size();
            for (int i = 0; i <= dataPointsCount-1 ; i++)
                dataPoints.add(new DataPoint<>((Double) (unitsManager.convertHertzToDefaultFrequency(frequencies.get(i)) / speed),
                                                (Double) (double) values.get(i)));
        }

        return dataPoints;
    }

    /**
     * AWS version of the FFT generator. For iAlert2, every element of the list is used, and
     * element i is placed at bin i+10 (non-V3) or i+5 (V3), matching where the BLE ranges start.
     */
    private static ArrayList<DataPoint<Double, Double>> generateDatapointsFromFFTAWSData(SensorType sensorType,
                                                                                          SeriesType series,
                                                                                          double speed,
                                                                                          iAlertFFTRecord fftRecord,
                                                                                          ArrayList<Double> fftData) {
        double fftBinSize = fftRecord.getFFTBinSize();
        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> dataPoints = new ArrayList<>();

        // iAlert2(v3)
        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {

            // x and y are reused across loop iterations; each DataPoint receives the current
            // values.
            Double xValue;
            Double yValue;

            int dataCount = fftData.size();
            int lastIndex = dataCount - 1;

            if (!isiAlertV3){
                for (int i = 0; i<= lastIndex; i++){
                    // For example, with non-V3 and i = 0, x is the frequency of bin 10, which is
                    // 10 times the bin size, converted and divided by speed.
                    xValue = unitsManager.convertHertzToDefaultFrequency((i+10) * fftBinSize) / speed;
                    yValue = unitsManager.convertToDefaultVelocity(fftData.get(i));
                    dataPoints.add(new DataPoint<>(xValue, yValue));
                }
            }
            else{
                for (int i = 0; i<= lastIndex; i++){
                    xValue = unitsManager.convertHertzToDefaultFrequency((i+5) * fftBinSize) / speed;
                    yValue = unitsManager.convertToDefaultVelocity(fftData.get(i));
                    dataPoints.add(new DataPoint<>(xValue, yValue));
                }
            }
        }


        // For iAlert3 sensors, points come from the record's combined AWS data with per-value
        // frequencies, and fftData is not consulted.
        if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {

            ArrayList<Double> frequencies = new ArrayList<>();
            ArrayList<Double> values = ((iAlert3FFTTWFRecord) fftRecord).getCombinedDataFromAWS(series, frequencies);

            int dataPointsCount = values.size();
            for (int i = 0; i <= dataPointsCount-1 ; i++) {
                Double xValue = unitsManager.convertHertzToDefaultFrequency(frequencies.get(i)) / speed;
                Double yValue = values.get(i);
                yValue = unitsManager.convertToDefaultVelocity(yValue);
                dataPoints.add(new DataPoint<>(xValue, yValue));
            }

        }

        return dataPoints;
    }

    /**
     * AWS counterpart of the G generator: only iAlert3 and iAlert3OHS produce points, and y values
     * are not unit-converted.
     */
    private static ArrayList<DataPoint<Double, Double>> generateDatapointsFromGFFTAWSData(SensorType sensorType,
                                                                                           SeriesType series,
                                                                                           double speed,
                                                                                           iAlertFFTRecord fftRecord,
                                                                                           ArrayList<Double> fftData) {

        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> dataPoints = new ArrayList<>();

        if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {

            ArrayList<Double> frequencies = new ArrayList<>();
            ArrayList<Double> values = ((iAlert3FFTTWFRecord) fftRecord).getCombinedDataFromAWS(series, frequencies);

            int dataPointsCount = values.size();
            for (int i = 0; i <= dataPointsCount-1 ; i++) {
                Double xValue = unitsManager.convertHertzToDefaultFrequency(frequencies.get(i)) / speed;
                Double yValue = values.get(i);
                dataPoints.add(new DataPoint<>(xValue, yValue));
            }

        }

        return dataPoints;
    }

    /**
     * Spreads the samples evenly across the record's duration and returns x in milliseconds with
     * the sample value as y.
     */
    private static ArrayList<DataPoint<Double, Double>> generateDatapointsFromTWFData(SensorType sensorType,
                                                                                      iAlertTWFRecord twfRecord,
                                                                                      ArrayList<Double> twfData) {

        ArrayList<DataPoint<Double, Double>> dataPoints = new ArrayList<>();

        Double duration = twfRecord.getTWFSampleDurationInSeconds();
        int binCount = twfData.size();
        Double sampleDuration;
        // iAlert2 divides by n-1 so the last sample lands at the full duration; other sensors
        // divide by n, which ends one step short. For example, 1 s with 5 samples gives 0, 250, …,
        // 1000 ms for iAlert2 and 0, 200, …, 800 ms otherwise.
        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()){
            sampleDuration = duration / (binCount-1);
        } else{
            sampleDuration = duration / binCount;
        }
        int step = 1;

        // The counter is a double cast to an index; with a step of 1 every sample is visited once
        // in order.
        for (double i = 0; i < binCount; i = i + step){
            double xValue = i * sampleDuration * 1000; // milliseconds
            Double yValue = twfData.get((int) i);
            dataPoints.add(new DataPoint<>(xValue, yValue));
        }

        return dataPoints;
    }

    // endregion
}
