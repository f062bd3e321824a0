package com.melvenia.iAlert.AWS;

/**
 * Orders FFT records newest first, as UIFFTRecordComparator orders the UI records; equal
 * timestamps compare equal, so the merged BLE and AWS lists keep duplicates next to each other.
 */
public class FFTRecordComparator extends UIFFTRecordComparator {
}
