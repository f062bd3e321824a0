package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecord;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RouteReportHelper;
import com.rentavan.charts.SimpleDataAdapter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * SQLite access for serial numbers, battery stats, curve images and RPD text, plus weekly report
 * building and CSV export of trend series. closeDatabase is a no-op, so each method still has to
 * close its own Cursor.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Keeps only records whose X kurtosis is positive. The report builder uses this to choose
     * which records feed both the VRMS and the kurtosis statistics for the X axis.
     */
    class kurtosisXValidator implements Predicate {
        @Override
        public boolean evaluate(Object o) {
            TrendRecord tr = (TrendRecord) o;
            return tr.getKurtosisX() > 0;
        }
    }


    class kurtosisYValidator implements Predicate {
        @Override
        public boolean evaluate(Object o) {
            TrendRecord tr = (TrendRecord) o;
            return tr.getKurtosisY() > 0;
        }
    }


    class kurtosisZValidator implements Predicate {
        @Override
        public boolean evaluate(Object o) {
            TrendRecord tr = (TrendRecord) o;
            return tr.getKurtosisZ() > 0;
        }
    }

    /**
     * Returns null when no row matches. When several rows share the IALERT_ID, the last row the
     * cursor returns wins.
     */
    public String getSerialNumber(String mAddress) {
        SQLiteDatabase db = openDatabase();

        String selectQuerySerial = "SELECT SERIAL_NUMBER FROM SERIAL_NUMBERS WHERE IALERT_ID = ?";

        String result = null;

        Cursor c = db.rawQuery(selectQuerySerial, new String[]{String.valueOf(mAddress)});

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                result = c.getString(c.getColumnIndex("SERIAL_NUMBER"));
            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return result;
    }

    /**
     * An ID is listed only if it is non-empty and getSerialNumber finds a non-empty serial for it.
     * Duplicate IALERT_ID rows give duplicate entries.
     */
    public ArrayList<String> getAllValidIAlertIDs() {
        SQLiteDatabase db = openDatabase();
        ArrayList<String> list = new ArrayList<String>();
        String selectQueryHWBT = "SELECT IALERT_ID FROM SERIAL_NUMBERS";
        Cursor c = db.rawQuery(selectQueryHWBT, null);

        // looping through all rows and adding them to list
        if (c != null && c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("IALERT_ID"));
                if ((id != null) && (!id.isEmpty())) {
                    // This runs a second query while the outer cursor is still open. That works
                    // because closeDatabase does nothing, so the nested call cannot close the
                    // connection under this loop.
                    String sn = getSerialNumber(id);
                    if ((sn != null) && (!sn.isEmpty())) {
                        list.add(id);
                    }
                }

            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return list;
    }

    // ------------------------ BATTERY STATS table methods ------------------

    /**
     * Update Battery stats table if exists otherwise insert it
     */
    public synchronized void updateBatteryStats(BatteryRecord br, String mac) {

        SQLiteDatabase db = openDatabase();

        ContentValues content = new ContentValues();
        content.put("IALERT_ID", mac);
        content.put("BATT_DATA", br.getData());
        content.put("BATT_TIMESTAMP", br.getRuntime());

        // Upsert: update first, and insert only when no row matched. The method is synchronized so
        // two calls on this instance cannot both see 0 affected rows and insert twice.
        int affected = db.update("BATTERY_STATS", content, "IALERT_ID = ?",
                new String[]{String.valueOf(mac)});
        if (affected == 0) {
            db.insert("BATTERY_STATS", null, content);
        }
        closeDatabase();

    }

    /**
     * Rebuilds every stored battery row. The advertising map decides the record class for each
     * row.
     */
    public HashMap<String, BatteryRecord> getAllBatteryStats(HashMap<String, AdvertisingPacket>
                                                                     advertisingMap) {
        HashMap<String, BatteryRecord> batt = new HashMap<>();
        SQLiteDatabase db = openDatabase();
        String selectQueryBatt = "SELECT * FROM BATTERY_STATS";
        Cursor c = db.rawQuery(selectQueryBatt, null);
        // looping through all rows and adding them to list
        if (c != null && c.moveToFirst()) {
            do {
                String mac = c.getString(c.getColumnIndex("IALERT_ID"));
                int battTime = (int) c.getInt(c.getColumnIndex("BATT_TIMESTAMP"));
                byte[] data = c.getBlob(c.getColumnIndex("BATT_DATA"));

                AdvertisingPacket ap = advertisingMap.get(mac);

                // A MAC with no advertising packet falls back to a plain BatteryRecord. So V3
                // decoding applies only to devices present in advertisingMap.
                if ((ap != null) ? ap.isiAlertV3() : false) {
                    batt.put(mac, new BatteryRecordV3(data, battTime));
                } else {
                    batt.put(mac, new BatteryRecord(data, battTime));
                }

            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return batt;
    }

    public synchronized BatteryRecord getBatteryStats(String mac) {
        SQLiteDatabase db = openDatabase();
        String selectQueryBatteryStats = "SELECT BATT_DATA , BATT_TIMESTAMP FROM BATTERY_STATS"
                + " WHERE IALERT_ID =  ?";
        Cursor c = db.rawQuery(selectQueryBatteryStats, new String[]{String.valueOf(mac)});
        BatteryRecord descriptor = null;

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                // Unlike getAllBatteryStats, the V3 choice here comes from ScanScreenHelper rather
                // than an advertising packet. The two paths can choose differently for the same
                // MAC.
                if (ScanScreenHelper.isiAlertV3(mac)) {
                    descriptor = new BatteryRecordV3(c.getBlob(c.getColumnIndex("BATT_DATA")),
                            c.getInt(c.getColumnIndex("BATT_TIMESTAMP")));
                } else {
                    descriptor = new BatteryRecord(c.getBlob(c.getColumnIndex("BATT_DATA")),
                            c.getInt(c.getColumnIndex("BATT_TIMESTAMP")));
                }

            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return descriptor;
    }


    // ------------------------------------- CURVES_DATA table methods
    /**
     * Update curves image table if exists otherwise insert it
     */
    public synchronized void updateCurve(String userSerialNumber, byte[] curvesImg) {

        SQLiteDatabase db = openDatabase();

        ContentValues content = new ContentValues();
        content.put("USER_SERIAL_NUMBER", userSerialNumber);
        content.put("CURVES_IMG", curvesImg);

        // Same update-then-insert upsert as updateBatteryStats, keyed by USER_SERIAL_NUMBER.
        int affected = db.update("CURVES_DATA", content, "USER_SERIAL_NUMBER = ?",
                new String[]{String.valueOf(userSerialNumber)});
        if (affected == 0) {
            db.insert("CURVES_DATA", null, content);
        }
        closeDatabase();

    }

    /**
     * Update RPD table if exists otherwise insert it
     */
    public synchronized void updateRPD(String userSerialNumber, String rpd) {

        SQLiteDatabase db = openDatabase();

        ContentValues content = new ContentValues();
        content.put("USER_SERIAL_NUMBER", userSerialNumber);
        content.put("RPD", rpd);

        int affected = db.update("RPD_DATA", content, "USER_SERIAL_NUMBER = ?",
                new String[]{String.valueOf(userSerialNumber)});
        if (affected == 0) {
            db.insert("RPD_DATA", null, content);
        }
        closeDatabase();

    }


    /**
     * The argument is matched against USER_SERIAL_NUMBER, the key written by updateCurve. Returns
     * null when there is no row.
     */
    public byte[] getCurveImg(String mac) {
        SQLiteDatabase db = openDatabase();

        String selectQueryCurvesImg = "SELECT CURVES_IMG FROM CURVES_DATA WHERE USER_SERIAL_NUMBER = ?";

        byte[] result = null;

        Cursor c = db.rawQuery(selectQueryCurvesImg, new String[]{String.valueOf(mac)});

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                result = c.getBlob(c.getColumnIndex("CURVES_IMG"));
            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return result;
    }


    public String getRPD(String mac) {
        SQLiteDatabase db = openDatabase();

        String selectQueryCurvesImg = "SELECT RPD FROM RPD_DATA WHERE USER_SERIAL_NUMBER = ?";

        String result = null;

        Cursor c = db.rawQuery(selectQueryCurvesImg, new String[]{String.valueOf(mac)});

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                result = c.getString(c.getColumnIndex("RPD"));
            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return result;
    }


    // ------------------------  Reports -----------------------------

    /**
     * We split a series of TrendRecords into weekly reports using this method.
     *
     * @param allTrends All the TrendRecords polled so far
     * @return The list of ReportRecords
     */
    public ArrayList<ReportRecord> generateReports(ArrayList<TrendRecord> allTrends) {
        // First sort the trends
        Collections.sort(allTrends);

        // Remove duplicates
        removeDuplicates(allTrends);

        // First split the trends into weekly chunks
        ArrayList<ArrayList<TrendRecord>> weeklyTrends = splitIntoWeeklyChunks(allTrends);

        // Then generate a report for each week
        return generateReportsRecords(weeklyTrends);
    }


    /**
     * Looks at each chunk and creates a report for it.
     *
     * @param weeklyTrends The a list of weeks and each week has its corresponding TrendRecords
     * @return The list of ReportRecords
     */
    private ArrayList<ReportRecord> generateReportsRecords
            (ArrayList<ArrayList<TrendRecord>> weeklyTrends) {

        ArrayList<ReportRecord> reportsList = new ArrayList<>();

        for (ArrayList<TrendRecord> trendsList : weeklyTrends) {
            ReportRecord report = generateReportRecord(trendsList);
            if (report != null) {
                reportsList.add(report);
            }
        }

        return reportsList;

    }


    /**
     * Iterates over a list of TrendRecords looking for MIN, MAX and AVG values. These values are
     * then saved to a ReportRecord. Runtime, timestamp and date are taken from the last
     * TrendRecord.
     *
     * @param weeklyTrendsList All the TrendRecords
     * @return ReportRecord
     */

    private ReportRecord generateReportRecord(ArrayList<TrendRecord> weeklyTrendsList) {

        ReportRecord reportRecord = new ReportRecord();


        // Every bin from splitIntoWeeklyChunks starts with a record, so the list is never empty
        // here. Runtime, timestamp and date come from its latest record.
        TrendRecord tr = weeklyTrendsList.get(weeklyTrendsList.size() - 1);
        reportRecord.setRuntime(tr.getRuntime());
        reportRecord.setTimestamp(tr.getTimestamp().intValue());
        reportRecord.setCurrentDate(tr.getCurrentDate());


        // Each axis is filtered on its own. VRMS and kurtosis for an axis use only records with
        // positive kurtosis on that axis. Temperature uses every record in the week. An axis with
        // no passing records reports 0 for min, max and average.
        ArrayList<TrendRecord> kurtosisX = (ArrayList<TrendRecord>) CollectionUtils.select
                (weeklyTrendsList, new kurtosisXValidator());
        ArrayList<TrendRecord> kurtosisY = (ArrayList<TrendRecord>) CollectionUtils.select
                (weeklyTrendsList, new kurtosisYValidator());
        ArrayList<TrendRecord> kurtosisZ = (ArrayList<TrendRecord>) CollectionUtils.select
                (weeklyTrendsList, new kurtosisZValidator());


        // VRMS
        reportRecord.getVrmsX().setMax(findMax(kurtosisX, TrendRecord.stvrmsX));
        reportRecord.getVrmsX().setMin(findMin(kurtosisX, TrendRecord.stvrmsX));
        reportRecord.getVrmsX().setAvg(findAverage(kurtosisX, TrendRecord.stvrmsX));

        reportRecord.getVrmsY().setMax(findMax(kurtosisY, TrendRecord.stvrmsY));
        reportRecord.getVrmsY().setMin(findMin(kurtosisY, TrendRecord.stvrmsY));
        reportRecord.getVrmsY().setAvg(findAverage(kurtosisY, TrendRecord.stvrmsY));

        reportRecord.getVrmsZ().setMax(findMax(kurtosisZ, TrendRecord.stvrmsZ));
        reportRecord.getVrmsZ().setMin(findMin(kurtosisZ, TrendRecord.stvrmsZ));
        reportRecord.getVrmsZ().setAvg(findAverage(kurtosisZ, TrendRecord.stvrmsZ));


        // KURTOSIS
        reportRecord.getKurtosisX().setMax(findMax(kurtosisX, TrendRecord.stkurtosisX));
        reportRecord.getKurtosisX().setMin(findMin(kurtosisX, TrendRecord.stkurtosisX));
        reportRecord.getKurtosisX().setAvg(findAverage(kurtosisX, TrendRecord.stkurtosisX));

        reportRecord.getKurtosisY().setMax(findMax(kurtosisY, TrendRecord.stkurtosisY));
        reportRecord.getKurtosisY().setMin(findMin(kurtosisY, TrendRecord.stkurtosisY));
        reportRecord.getKurtosisY().setAvg(findAverage(kurtosisY, TrendRecord.stkurtosisY));

        reportRecord.getKurtosisZ().setMax(findMax(kurtosisZ, TrendRecord.stkurtosisZ));
        reportRecord.getKurtosisZ().setMin(findMin(kurtosisZ, TrendRecord.stkurtosisZ));
        reportRecord.getKurtosisZ().setAvg(findAverage(kurtosisZ, TrendRecord.stkurtosisZ));


        // TEMPERATURE
        reportRecord.getTemperature().setMax(findMax(weeklyTrendsList, TrendRecord.sttemperature));
        reportRecord.getTemperature().setMin(findMin(weeklyTrendsList, TrendRecord.sttemperature));
        reportRecord.getTemperature().setAvg(findAverage(weeklyTrendsList, TrendRecord
                .sttemperature));


        return reportRecord;
    }


    /**
     * Given a list of all TrendRecords it groups these records into weeks.
     * <p>
     * First it finds the first TrendRecord. Then it creates a range of 7*24*12 units of time from
     * this point.
     * <p>
     * It loops over all TrendRecords seeing which of these are in this range. Those who are in
     * this range will be added to a list of TrendRecords.
     * <p>
     * The next record outside the range starts the next bucket.
     *
     * @param allTrends All the TrendRecords
     * @return A list of TrendRecords, one list for each week.
     */

    private ArrayList<ArrayList<TrendRecord>> splitIntoWeeklyChunks
            (ArrayList<TrendRecord> allTrends) {


        // get(0) throws on an empty list, so generateReports needs at least one record. The
        // caller's list must already be sorted and de-duplicated, which generateReports does
        // before calling this.
        int fistTimeStamp = allTrends.get(0).getTimestamp().intValue();


        Integer minumum_range = Integer.valueOf(fistTimeStamp);

        /*
         * We'll split into weeks
         * 1 week has 7*24*12 units of time = 2016
         */

        Integer maximum_range = Integer.valueOf(fistTimeStamp + 2016);


        ArrayList<ArrayList<TrendRecord>> bins = new ArrayList<>();

        bins.add(new ArrayList<TrendRecord>());


        int currentRing = 0;

        for (TrendRecord alAverage : allTrends) {

            // The very first record seeds bin 0. Every later record is compared against the first
            // record of the current bin.
            if(bins.get(0).size()==0){
                bins.get(0).add(alAverage);
                continue;
            }

            /*
             * currentRing points at the bin being filled; each record is compared
             * with the first record of that bin.
             */

            long delta = Math.abs(alAverage.getTimestamp() -
                    bins.get(currentRing).get(0).getTimestamp());


            // A bin spans at most 2016 units from its first record. Example: a bin starting at 100
            // accepts 2116, and 2117 opens the next bin, which is then measured from 2117. The
            // input is sorted, so the difference is never negative.
            if (delta > 2016) {
                currentRing++;
                bins.add(new ArrayList<TrendRecord>());
            }

            bins.get(currentRing).add(alAverage);

        }


       /*
        * Don't create a report for the last bin if its records span less than
        * 2000 units of time; reject it instead.
        */

        if (bins.size() > 0) {
            // A bin is only ever created with a record in it, so get(0) and the last element
            // always exist.
            ArrayList<TrendRecord> lastReport = bins.get(bins.size() - 1);

            long startTimeStamp = lastReport.get(0).getTimestamp();
            long endTimeStamps = lastReport.get(lastReport.size() - 1).getTimestamp();

            long diffLastReport = Math.abs(startTimeStamp - endTimeStamps);

            int minimumMinuteRange = 2000;

            // Example: a last bin running from 5000 to 6500 spans 1500, so it is dropped. A bin
            // holding a single record spans 0 and is always dropped. If only one bin exists, the
            // result can be empty.
            if (diffLastReport < minimumMinuteRange) {
                bins.remove(lastReport);
            }
        }

        return bins;
    }


    /**
     * Reports created at the end of each week might contain overlaps.
     * This method removes any duplicate TrendRecords from this list
     *
     * @param alAll All TrendRecords being used for the creation of the weekly reports
     */

    private synchronized void removeDuplicates(ArrayList<TrendRecord> alAll) {
        // LinkedHashSet drops records that are equal under TrendRecord's equals and hashCode. It
        // keeps the first one in sorted order, so the order from generateReports survives. The
        // caller's list is rewritten in place.
        Set<TrendRecord> hs = new LinkedHashSet<TrendRecord>();
        hs.addAll(alAll);
        alAll.clear();
        alAll.addAll(hs);

    }


    /**
     * Looks at a list of TrendRecords and adds up all their values for the given unit type.
     * <p>
     * Then sets the result equal to an Integer and divides it by the total number of elements
     *
     * @param alAll List of TrendRecords
     * @param keyMap Kind of unit type
     * @return The average value
     */

    Integer findAverage(ArrayList<TrendRecord> alAll, String keyMap) {

        // Integer division truncates: 3, 4 and 4 sum to 11, and 11 / 3 gives 3. An empty list
        // returns 0. A record whose map lacks the key throws on unboxing.
        Integer temp = 0;

        if (alAll.size() > 0) {

            for (TrendRecord al : alAll) {
                temp = temp + al.getMap().get(keyMap);
            }

            temp = temp / alAll.size();
        }

        return temp;
    }

    Integer findMin(ArrayList<TrendRecord> alAll, String keyMap) {
        // An empty list returns 0, which cannot be told apart from a real minimum of 0.
        Integer tempValue = 0;

        if (alAll.size() > 0) {

            tempValue = alAll.get(0).getMap().get(keyMap);

            for (TrendRecord al : alAll) {

                Integer currValue = al.getMap().get(keyMap);

                if (tempValue > currValue) {
                    tempValue = currValue;
                }

            }
        }

        return tempValue;
    }

    /**
     * Starts from the first record's value. An empty list returns 0, the same as findMin and
     * findAverage.
     */
    Integer findMax(ArrayList<TrendRecord> alAll, String keyType) {
        Integer tempValue = 0;

        if (alAll.size() > 0) {

            tempValue = alAll.get(0).getMap().get(keyType);

            for (TrendRecord al : alAll) {

                Integer currValue = al.getMap().get(keyType);

                if (tempValue < currValue) {
                    tempValue = currValue;
                }

            }

        }

        return tempValue;
    }


    private Map<MyFragment.PressureSeriesType, String> getPressureTrendsTitlesMap() {
        Map titlesMap = new HashMap<MyFragment.PressureSeriesType, String>();
        titlesMap.put(MyFragment.PressureSeriesType.TEMPERATURE, App.context.getResources()
                .getString(R.string.chart_title_tempereture));
        titlesMap.put(MyFragment.PressureSeriesType.PRESSURE, App.context.getResources()
                .getString(R.string.gauge_title_pressure));
        return titlesMap;
    }


    /**
     * Builds a header line, then one line per pressure point: timestamp, pressure to 2 decimals,
     * and temperature as a whole number. Rows are indexed by the pressure series, so the
     * temperature series must be at least as long.
     */
    public String generateRoutesPressureTrendsCSV(List<PressureTrendRecord> trendsList, String
            alertType) {

        SimpleDataAdapter pressureSeries = RouteReportHelper.createPressureTrendSeries
                (MyFragment.PressureSeriesType.PRESSURE, trendsList);
        RouteReportHelper.setMydevice(alertType);
        SimpleDataAdapter temperatureSeries = RouteReportHelper.createPressureTrendSeries
                (MyFragment.PressureSeriesType.TEMPERATURE, trendsList);

        // Values formatting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // A '.' decimal separator keeps formatted numbers from adding commas that would shift the
        // CSV columns.
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        // Always two decimals: 3.14159 becomes "3.14" and 2 becomes "2.00".
        DecimalFormat coordinateFormatter = new DecimalFormat("##0.00", symbols);
        coordinateFormatter.setMaximumFractionDigits(2);
        coordinateFormatter.setMinimumFractionDigits(2);
        DecimalFormat valueFormatter = new DecimalFormat();
        // Temperature is rounded to a whole number using the default locale symbols.
        valueFormatter.setMaximumFractionDigits(0);


        UnitsManager unitsManager = new UnitsManager(App.context);
        String pressureSuffix = unitsManager.defaultPressureSymbol();
        String temperatureSuffix = unitsManager.defaultTemperatureSymbol();
        // A one-character temperature symbol maps to "C". Otherwise the second character is kept,
        // so "°F" becomes "F". An empty symbol would fail in charAt.
        if (temperatureSuffix.length() == 1) {
            temperatureSuffix = "C";
        } else {
            temperatureSuffix = new StringBuffer().append(temperatureSuffix.charAt(1)).toString();
        }

        Map<MyFragment.PressureSeriesType, String> seriesTitlesMap =
                getPressureTrendsTitlesMap();

        // Table headers
        String csv = App.context.getResources().getString(R.string.timestamp) + "," +
                seriesTitlesMap.get(MyFragment.PressureSeriesType.PRESSURE) + " (" + pressureSuffix +
                ")," +
                seriesTitlesMap.get(MyFragment.PressureSeriesType.TEMPERATURE) + " ("
                + temperatureSuffix + ")";

        // Values
        SimpleDateFormat dateFormatter = new SimpleDateFormat(App.context.getResources()
                .getString(R.string.date_format_csv));

        // The loop length comes from pressureSeries only.
        for (int i = 0, size = pressureSeries.size(); i < size; i++) {

            csv += "\n" +
                    dateFormatter.format(pressureSeries.get(i).getX()) + "," +
                    coordinateFormatter.format(pressureSeries.get(i).getY()) + "," +
                    valueFormatter.format(temperatureSeries.get(i).getY());
        }

        return csv;
    }


    private Map<MyFragment.SeriesType, String> getTrendsTitlesMap(SensorOpenSpace selectedSensor) {
        String channelA = selectedSensor.getXLabel();
        String channelB = selectedSensor.getYLabel();
        String channelC = selectedSensor.getZLabel();

        Map titlesMap = new HashMap<MyFragment.SeriesType, String>();
        titlesMap.put(MyFragment.SeriesType.TEMPERATURE, App.context.getResources()
                .getString(R.string.chart_title_tempereture));
        titlesMap.put(MyFragment.SeriesType.VRMS_X, channelA + " " + App.context.getResources()
                .getString(R.string.vrms));
        titlesMap.put(MyFragment.SeriesType.VRMS_Y, channelB + " " + App.context.getResources()
                .getString(R.string.vrms));
        titlesMap.put(MyFragment.SeriesType.VRMS_Z, channelC + " " + App.context.getResources()
                .getString(R.string.vrms));
        titlesMap.put(MyFragment.SeriesType.KURTOSIS_X, channelA + " " + App.context.getResources()
                .getString(R.string.kurtosis));
        titlesMap.put(MyFragment.SeriesType.KURTOSIS_Y, channelB + " " + App.context.getResources()
                .getString(R.string.kurtosis));
        titlesMap.put(MyFragment.SeriesType.KURTOSIS_Z, channelC + " " + App.context.getResources()
                .getString(R.string.kurtosis));
        return titlesMap;
    }


    /**
     * Same CSV layout as generateRoutesPressureTrendsCSV, with seven value columns. VRMS and
     * kurtosis get two decimals and temperature a whole number. Channel labels in the header come
     * from selectedSensor. Every series is indexed up to the size of rmsXSeries.
     */
    public String generateRoutesTrendsCSV(List<TrendRecord> trendsList, String  alertType,
                                          SensorOpenSpace selectedSensor) {

        // The device type is set before any series is built here, so all seven series are built
        // after setMydevice.
        RouteReportHelper.setMydevice(alertType);
        SimpleDataAdapter rmsXSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.VRMS_X, trendsList);
        SimpleDataAdapter rmsYSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.VRMS_Y, trendsList);
        SimpleDataAdapter rmsZSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.VRMS_Z, trendsList);
        SimpleDataAdapter kurtosisXSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.KURTOSIS_X, trendsList);
        SimpleDataAdapter kurtosisYSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.KURTOSIS_Y, trendsList);
        SimpleDataAdapter kurtosisZSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.KURTOSIS_Z, trendsList);
        SimpleDataAdapter temperatureSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.TEMPERATURE, trendsList);

        // Values formatting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        DecimalFormat valueFormatter = new DecimalFormat("##0.00", symbols);
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        DecimalFormat temperatureFormatter = new DecimalFormat();
        temperatureFormatter.setMaximumFractionDigits(0);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(App.context.getResources()
                .getString(R.string.date_format_csv));

        UnitsManager unitsManager = new UnitsManager(App.context);
        String velocitySuffix = unitsManager.defaultVelocitySymbol();
        String temperatureSuffix = unitsManager.defaultTemperatureSymbol();
        if (temperatureSuffix.length() == 1) {
            temperatureSuffix = "C";
        } else {
            temperatureSuffix = new StringBuffer().append(temperatureSuffix.charAt(1)).toString();
        }

        Map<MyFragment.SeriesType, String> seriesTitlesMap = getTrendsTitlesMap(selectedSensor);

        // Table headers
        String csv = App.context.getResources().getString(R.string.timestamp) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.VRMS_X) + " (" + velocitySuffix + ")," +
                seriesTitlesMap.get(MyFragment.SeriesType.VRMS_Y) + " (" + velocitySuffix + ")," +
                seriesTitlesMap.get(MyFragment.SeriesType.VRMS_Z) + " (" + velocitySuffix + ")," +
                seriesTitlesMap.get(MyFragment.SeriesType.KURTOSIS_X) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.KURTOSIS_Y) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.KURTOSIS_Z) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.TEMPERATURE) + " (" + temperatureSuffix +
                ")";

        // Values
        for (int i = 0, size = rmsXSeries.size(); i < size; i++) {

            csv += "\n" +
                    dateFormatter.format(rmsXSeries.get(i).getX()) + "," +
                    valueFormatter.format(rmsXSeries.get(i).getY()) + "," +
                    valueFormatter.format(rmsYSeries.get(i).getY()) + "," +
                    valueFormatter.format(rmsZSeries.get(i).getY()) + "," +
                    valueFormatter.format(kurtosisXSeries.get(i).getY()) + "," +
                    valueFormatter.format(kurtosisYSeries.get(i).getY()) + "," +
                    valueFormatter.format(kurtosisZSeries.get(i).getY()) + "," +
                    temperatureFormatter.format(temperatureSeries.get(i).getY());
        }

        return csv;
    }

    // No-op: the database is kept open
    public void closeDatabase() {
    }

    /**
     * Messages
     */

    public static class Message {

        private long id;
        private String topic;
        private byte[] data;

        /**
         * Package-private; outside code builds instances through message().
         */
        Message() {
        }

        /**
         * id stays 0 until setId is called.
         */
        public static Message message(final byte[] data, final String topic) {
            final Message message = new Message();
            message.setData(data);
            message.setTopic(topic);
            return message;
        }

        public void setId(final long id) {
            this.id = id;
        }

        public byte[] getData() {
            return this.data;
        }

        public String getTopic() {
            return this.topic;
        }

        private void setTopic(final String topic) {
            this.topic = topic;
        }

        /**
         * Stores the caller's array by reference, so later changes to that array show through
         * getData.
         */
        private void setData(final byte[] data) {
            this.data = data;
        }
    }
}
