/*
 * Holds the state that the diagnostics screens share in one instance: the list of UI FFT records,
 * the currently selected FFT record, a run-diagnostics flag and five callback slots. Screens
 * register themselves as delegates through the setters, and other code fetches a delegate through
 * a getter to call it, so this class never invokes any callback itself. Each slot holds one
 * listener, so a later setter call replaces the earlier one. A getter returns null until its
 * setter has been called.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.content.Context;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;

import java.util.List;

public class DiagnosticsScreenHelper {
    /**
     * Built on the first getInstance call; every caller of getInstance then reads and writes the
     * same fields.
     */
    private static DiagnosticsScreenHelper instance;

    /**
     * Null until setFftRecords is called; the list is kept by reference, so changes the caller
     * makes afterwards show through getFftRecords.
     */
    private List<iAlertUIFFTRecord> fftRecords;
    private iAlertFFTRecord selectedRecord;

    private FFTActivityDelegate fftActivityDelegate;

    public interface FFTActivityDelegate {
        /**
         * The showAlarmOptions flag is passed through as given; this class does not read or keep
         * it.
         */
        void onFFTActivityRefreshItemClick(Context context, boolean showAlarmOptions);
    }

    private FFTActivityRefreshDelegate fftActivityRefreshDelegate;

    public interface FFTActivityRefreshDelegate {
        void refreshFFTActivity(boolean showAlarmOptions, iAlertFFTRecord item, iAlertTWFRecord current);
    }

    private FFTActivityRefreshBaselineDelegate fftActivityRefreshBaselineDelegate;

    public interface FFTActivityRefreshBaselineDelegate {
        void refreshFFTActivityBaseline(boolean showAlarmOptions);
    }

    private DiagnosticsFragmentDelegate diagnosticsFragmentDelegate;

    public interface DiagnosticsFragmentDelegate {
        void onRequestNewFFT();
        void onRequestDownloadAlarmFFT();
    }

    /**
     * Starts false and changes only through setRunDiagnostics.
     */
    private boolean runDiagnostics = false;

    /**
     * Offers two refresh paths: one for a single FFT with its TWF record and a shouldFinishRefresh
     * flag, and one for several FFTs at once that also carries the peripherals that reported an
     * error.
     */
    public interface DiagnosticsFragmentRefreshDelegate {
        void refreshDiagnosticsFragment(boolean showAlarmOptions, iAlertFFTRecord item, iAlertTWFRecord current, boolean shouldFinishRefresh);

        void refreshDiagnosticsFragmentForMultipleFFTs(boolean showAlarmOptions, List<ITTPeripheral> peripheralsMapperListWithError, List<iAlertFFTRecord> fftRecords, List<iAlertTWFRecord> twfRecords);
    }

    private DiagnosticsFragmentRefreshDelegate diagnosticsFragmentRefreshDelegate;

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static DiagnosticsScreenHelper getInstance() {
        if (instance == null) {
            instance = new DiagnosticsScreenHelper();
        }
        return instance;
    }

    public List<iAlertUIFFTRecord> getFftRecords() {
        return fftRecords;
    }

    public void setFftRecords(List<iAlertUIFFTRecord> fftRecords) {
        this.fftRecords = fftRecords;
    }

    public iAlertFFTRecord getSelectedRecord() {
        return selectedRecord;
    }

    public void setSelectedRecord(iAlertFFTRecord selectedRecord) {
        this.selectedRecord = selectedRecord;
    }

    public DiagnosticsFragmentDelegate getDiagnosticsFragmentDelegate() {
        return diagnosticsFragmentDelegate;
    }

    public void setDiagnosticsFragmentDelegate(DiagnosticsFragmentDelegate diagnosticsFragmentDelegate) {
        this.diagnosticsFragmentDelegate = diagnosticsFragmentDelegate;
    }

    public DiagnosticsFragmentRefreshDelegate getDiagnosticsFragmentRefreshDelegate() {
        return diagnosticsFragmentRefreshDelegate;
    }

    public void setDiagnosticsFragmentRefreshDelegate(DiagnosticsFragmentRefreshDelegate diagnosticsFragmentRefreshDelegate) {
        this.diagnosticsFragmentRefreshDelegate = diagnosticsFragmentRefreshDelegate;
    }

    public FFTActivityDelegate getFftActivityDelegate() {
        return fftActivityDelegate;
    }

    public void setFftActivityDelegate(FFTActivityDelegate fftActivityDelegate) {
        this.fftActivityDelegate = fftActivityDelegate;
    }

    public FFTActivityRefreshDelegate getFftActivityRefreshDelegate() {
        return fftActivityRefreshDelegate;
    }

    public void setFftActivityRefreshDelegate(FFTActivityRefreshDelegate fftActivityRefreshDelegate) {
        this.fftActivityRefreshDelegate = fftActivityRefreshDelegate;
    }

    public FFTActivityRefreshBaselineDelegate getFftActivityRefreshBaselineDelegate() {
        return fftActivityRefreshBaselineDelegate;
    }

    public void setFftActivityRefreshBaselineDelegate(FFTActivityRefreshBaselineDelegate fftActivityRefreshBaselineDelegate) {
        this.fftActivityRefreshBaselineDelegate = fftActivityRefreshBaselineDelegate;
    }

    public boolean isRunDiagnostics() {
        return runDiagnostics;
    }

    public void setRunDiagnostics(boolean runDiagnostics) {
        this.runDiagnostics = runDiagnostics;
    }
}
