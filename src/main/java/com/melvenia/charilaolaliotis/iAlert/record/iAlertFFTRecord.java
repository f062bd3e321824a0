/*
 * Declares what an FFT spectrum record supplies beyond the UI contract it extends: a bin size,
 * series data for a chart series type, values for a diagnostics request on a given peripheral,
 * data fetched from AWS, and the position of a nearby record among earlier ones. The nested
 * FFTType holds a fixed registry of three types looked up by numeric id.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface iAlertFFTRecord extends iAlertUIFFTRecord {

    Double getFFTBinSize();
    Date getTimestampDate();
   ArrayList getData(MyFragment.SeriesType driver);
    Long getTimestamp();
    String getTimestampDateAsString();
    ArrayList<Double> getFFTDataForDiagnosticsRequest(ITTPeripheral iAlert5 ,MyFragment.SeriesType type);
    boolean isRecordFromBLE();

    String getAssetID();
    String getBaselineid();
    boolean isAlarm();

    void setAssetID(String assetID);
    void setBaselineid(String baselineid);
    void setAlarm(boolean isAlarm);
    ArrayList<Double> getDataFromAWS(MyFragment.SeriesType driver);
    int getProximalFFTPosition(List<iAlertFFTRecord> previousRecords );

    public static class FFTType {
        public int id;
        public String name;
        public String description;

        public static String SHORT =  "SHORT";
        public static String LONG =  "LONG";
        public static String ALARM =  "ALARM";
        /**
         * Filled once by the static block with ids 1, 2 and 3, each description being its name in
         * lower case, such as short for SHORT.
         */
        static List<FFTType> fftTypes = new ArrayList<FFTType>();

        static {
            fftTypes.add(new FFTType(1, FFTType.SHORT, FFTType.SHORT.toLowerCase()));
            fftTypes.add(new FFTType(2, FFTType.LONG, FFTType.LONG.toLowerCase()));
            fftTypes.add(new FFTType(3, FFTType.ALARM, FFTType.ALARM.toLowerCase()));
        }

        /**
         * Scans the registry in order; an id other than 1, 2 or 3 yields null, which callers have
         * to handle.
         */
        public static FFTType getFFTTypeById(int fftTypeInt) {
            for (FFTType fftType : fftTypes) {
                if (fftType.getId() == fftTypeInt) {
                    return fftType;
                }
            }

            return null;
        }

        /**
         * Instances built with either constructor are not added to the registry, so getFFTTypeById
         * never returns them.
         */
        public FFTType() {

        }

        public FFTType(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }



    }

}
