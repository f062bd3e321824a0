/*
 * Contract for time-waveform records: sample duration in seconds, timestamps, chart series data by
 * series type, diagnostics-request data for a peripheral, whether the record came over BLE, and
 * data fetched from AWS.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.ArrayList;
import java.util.Date;

public interface iAlertTWFRecord {

    Double getTWFSampleDurationInSeconds();
    Date getTimestampDate();
   ArrayList getData(MyFragment.SeriesType driver);
    Long getTimestamp();
    ArrayList<Double> getTWFDataForDiagnosticsRequest(ITTPeripheral iAlert5 , MyFragment.SeriesType type);
    boolean isRecordFromBLE();

    ArrayList<Double> getDataFromAWS(MyFragment.SeriesType driver);
}
