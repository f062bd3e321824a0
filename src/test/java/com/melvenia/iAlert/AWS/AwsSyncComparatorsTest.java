/*
 * Checks three comparators. AwsTrendsDataComparator sorts entries so that separately sorted series
 * line up by timestamp index. AwsFFTTWFTimelineDataComparator puts timeline entries newest first.
 * FFTRecordComparator orders iAlertUIFFTRecord items newest first, with the BLE copy ahead of the
 * cloud copy at an equal timestamp, so the neighbour-removal loop keeps the BLE record. Record is
 * a minimal iAlertUIFFTRecord that carries only a timestamp and a BLE flag.
 */
package com.melvenia.iAlert.AWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The orderings that AwsSyncManager, ObjectBox and DBHelper sort with.
 */
public class AwsSyncComparatorsTest {

    /**
     * Boxes each double into a new list, so entry(3000, 23) becomes [3000.0, 23.0], with the
     * timestamp first and the value second.
     */
    private static ArrayList<Double> entry(double... values) {
        ArrayList<Double> list = new ArrayList<>();
        for (double v : values) list.add(v);
        return list;
    }

    /**
     * generateTrendsFromResponse sorts each series on its own and then pairs them by index, so
     * the sort must put every series in the same timestamp order.
     */
    @Test
    public void trendSeriesSortedSeparatelyLineUpByTimestamp() {
        // The timestamps start as 3000, 1000, 2000 and the X values as 2000, 3000, 1000, so
        // pairing by index only works after both are sorted.
        List<ArrayList<Double>> timestamps = new ArrayList<>(Arrays.asList(entry(3000, 23), entry(1000, 21), entry(2000, 22)));
        List<ArrayList<Double>> vibrationsX = new ArrayList<>(Arrays.asList(entry(2000, 0.2), entry(3000, 0.3), entry(1000, 0.1)));

        AwsTrendsDataComparator comparator = new AwsTrendsDataComparator();
        Collections.sort(timestamps, comparator);
        Collections.sort(vibrationsX, comparator);

        for (int i = 0; i < 3; i++) {
            // After sorting, index i holds timestamp 1000 × (i+1) together with its own value: 21,
            // 22, 23 and 0.1, 0.2, 0.3.
            assertEquals(1000.0 * (i + 1), timestamps.get(i).get(0), 0);
            assertEquals(timestamps.get(i).get(0), vibrationsX.get(i).get(0));
            assertEquals(21.0 + i, timestamps.get(i).get(1), 0);
            assertEquals(0.1 * (i + 1), vibrationsX.get(i).get(1), 1e-9);
        }
    }

    @Test
    public void fftTimelineIsNewestFirst() {
        List<ArrayList<Double>> timeline = new ArrayList<>(Arrays.asList(
                entry(1000, 0, 10, 1), entry(3000, 0, 30, 3), entry(2000, 0, 20, 2)));

        // The third element moves with the first (10 with 1000, 30 with 3000), so reading 30, 20,
        // 10 shows the newest entry first.
        Collections.sort(timeline, new AwsFFTTWFTimelineDataComparator());

        assertEquals(30.0, timeline.get(0).get(2), 0);
        assertEquals(20.0, timeline.get(1).get(2), 0);
        assertEquals(10.0, timeline.get(2).get(2), 0);
    }

    /**
     * The merge in ObjectBox.getAlliAlert3FFTRecords and DBHelper.getAllFFTs: BLE records first,
     * then the account's, sorted and cut to one record per timestamp by comparing neighbours.
     */
    @Test
    public void mergedFftRecordsAreNewestFirstWithTheBleCopyKept() {
        Record bleOld = new Record(100L, true);
        Record bleNew = new Record(300L, true);
        Record awsSame = new Record(300L, false);
        Record awsMiddle = new Record(200L, false);
        List<Record> records = new ArrayList<>(Arrays.asList(bleOld, bleNew, awsSame, awsMiddle));

        // The order becomes bleNew, awsSame, awsMiddle, bleOld: 300 twice, then 200, then 100.
        // bleNew must precede awsSame for it to survive the loop.
        Collections.sort(records, new FFTRecordComparator());
        int size = records.size();
        for (int i = 0; i < size - 1; i++) {
            // Timestamps are Long objects, so equals compares their values. == would compare
            // references, and 300 lies outside the small cached range of Long.
            if (records.get(i).getTimestamp().equals(records.get(i + 1).getTimestamp())) {
                // Removing i+1 and stepping i back rechecks the same record against its new
                // neighbour, which drops runs of three or more equal timestamps. Shrinking size
                // keeps the loop bound in step with the list.
                records.remove(i + 1);
                i--;
                size--;
            }
        }

        assertEquals(3, records.size());
        assertSame(bleNew, records.get(0));
        assertSame(awsMiddle, records.get(1));
        assertSame(bleOld, records.get(2));
    }

    /**
     * Only getTimestamp, getTimestampDate and isRecordFromBLE return data, so the comparator sees
     * just the timestamp and the source.
     */
    private static class Record implements iAlertUIFFTRecord {
        private final Long timestamp;
        private final boolean fromBLE;

        Record(Long timestamp, boolean fromBLE) {
            this.timestamp = timestamp;
            this.fromBLE = fromBLE;
        }

        @Override public Long getTimestamp() { return timestamp; }
        @Override public Date getTimestampDate() { return new Date(timestamp); }
        @Override public void setAssetID(String assetID) { }
        @Override public String getAssetID() { return null; }
        @Override public void setBaselineid(String baselineid) { }
        @Override public String getBaselineid() { return null; }
        @Override public void setAlarm(boolean isAlarm) { }
        @Override public boolean isAlarm() { return false; }
        @Override public boolean isRecordFromBLE() { return fromBLE; }
    }
}
