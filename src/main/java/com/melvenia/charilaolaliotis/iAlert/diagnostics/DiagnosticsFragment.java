/*
 * Shows the FFT records stored for the active sensor in a horizontal list and the diagnostics
 * details for the selected record in a vertical list. It sends a chosen record to a remote
 * diagnostics service and stores the returned result. The current selection lives in
 * selectedRecord and isAlarm, and it is mirrored into the DiagnosticsScreenHelper singleton so
 * that it can be read back when the fragment resumes. Remote calls hop across threads: the request
 * is made, the response is parsed and stored on the database handler, and adapters are updated
 * through mHandler on the main thread. onCreate must run before onCreateView, because onCreate
 * creates dbhelper and the handlers that onCreateView and its calls use.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ObjectBox;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsAvailability;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral.SensorType;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;
import com.melvenia.iAlert.AWS.UIFFTRecordComparator;
import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements three callbacks: the refresh delegate that DiagnosticsScreenHelper calls when FFTs
 * arrive, item clicks from the FFT date list, and item clicks from the diagnostics information
 * list.
 */
public class DiagnosticsFragment extends Fragment implements DiagnosticsScreenHelper.DiagnosticsFragmentRefreshDelegate, DiagnosticsScreenFFTListAdapter.OnItemClickListener, DiagnosticsScreenAdapter.OnItemClickListener {
    private Context context;
    private SimpleDialog dialog;

    private LEPacket packet;
    /**
     * Equals selectedRecord.isAlarm() while a record is selected, and false while selectedRecord
     * is null; every branch that changes the selection sets both fields together.
     */
    private boolean isAlarm;
    
    private View view;

    private RecyclerView fftsDatesList;
    private DiagnosticsScreenFFTListAdapter diagnosticsScreenFFTListAdapter;
    private RecyclerView diagnosticsInformationList;
    private DiagnosticsScreenAdapter diagnosticsScreenAdapter;

    private String deviceName;
    /**
     * The full record whose details the information list shows; null means nothing is selected,
     * and every path that builds a diagnostics request for the current selection only runs with a
     * non-null record.
     */
    private iAlertFFTRecord selectedRecord;

    private DiagnosticsAvailability diagnosticsAvailability;
    private DiagnosticsOutput diagnosticsOutput;

    private DBHelper dbhelper;
    /**
     * Obtained from DBHelper and used for the work that follows each remote response: JSON
     * parsing, database inserts and updating the shared diagnostics state.
     */
    private Handler databaseHandler;
    /**
     * Runs on validateThread, so the availability call waits there instead of on the main thread.
     */
    private Handler validateHandler;
    /**
     * Created in onCreate on the main thread, so anything posted to it runs on the UI thread,
     * where the adapters and dialogs are touched.
     */
    private Handler mHandler;
    
    private HandlerThread validateThread;
    private Looper validateLooper;

    private ITTPeripheral peripheral;
    private SensorType sensorType;

    /**
     * Stays true from creation until onStop; false tells onResume to re-read the selection from
     * the helper and tells the single-request error path not to open a dialog.
     */
    private boolean isCurrentlyCreated = true;

    /**
     * Builds the fragment with an empty arguments bundle.
     */
    public static DiagnosticsFragment newInstance(String title){
        DiagnosticsFragment fragment = new DiagnosticsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keeps the activity as the Context that later builds dialogs, toasts and intents.
     */
    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbhelper = DBHelper.getInstance();

        // Background-priority thread for the availability check; onDestroy quits it, so it lives
        // as long as this fragment instance.
        validateThread = new HandlerThread("Validate Diagnostics API handling", Process.THREAD_PRIORITY_BACKGROUND);
        validateThread.start();
        validateLooper = validateThread.getLooper();
        validateHandler = new Handler(validateLooper);
        databaseHandler = DBHelper.getDatabaseHandler();
        mHandler = new Handler();

        // A retained instance survives configuration changes, so onCreate and this thread start
        // run once per instance while onCreateView can run again for each new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnostics, container, false);

        // The active peripheral is read from ScanScreenHelper and dereferenced at once, so one
        // must be set before this view is built.
        peripheral = ScanScreenHelper.getActivePeripheral();
        sensorType = peripheral.getSensorType();
        packet = peripheral.getPacket();

        deviceName = peripheral.getItemTitle();

        List<iAlertUIFFTRecord> fftDates = new ArrayList<>();
        // For iAlert2 the list combines long or short FFTs, chosen by the current UnitsManager
        // length setting, with the valid alarm FFTs; a null result from either query adds nothing.
        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
            ArrayList<FFTRecord> longFFTRecords;
            if (UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength) {
                longFFTRecords = dbhelper.getAllLongFFTs(deviceName);
            } else {
                longFFTRecords = dbhelper.getAllShortFFTs(deviceName);
            }
            ArrayList<FFTRecord> alarmFFTRecords = dbhelper.getAllValidAlarmFFTs(deviceName);

            if (longFFTRecords != null) {
                fftDates.addAll(longFFTRecords);
            }

            if (alarmFFTRecords != null) {
                fftDates.addAll(alarmFFTRecords);
            }
        }

        // For iAlert3 and iAlert3OHS the list is replaced by the ObjectBox records; for any other
        // sensor type it stays empty and nothing is selected.
        if ((sensorType.ordinal() == SensorType.iAlert3.ordinal()) || (sensorType.ordinal() == SensorType.iAlert3OHS.ordinal())) {
            fftDates = new ArrayList<>(ObjectBox.getAlliAlert3UIFFTRecords(deviceName));
        }

        // After sorting, the record at index 0 under UIFFTRecordComparator becomes the default
        // selection.
        Collections.sort(fftDates, new UIFFTRecordComparator());

        if (!fftDates.isEmpty()) {
            // The list holds UI records, so the first one is turned into a full record before it
            // is shown or used for a request.
            selectedRecord = getSelectedRecord(fftDates.get(0));
            
            isAlarm = selectedRecord.isAlarm();
        } else {
            selectedRecord = null;
            isAlarm = false;
        }

        // Registers this fragment as the refresh delegate and publishes the list and the
        // selection; onDestroyView removes the delegate again.
        DiagnosticsScreenHelper.getInstance().setDiagnosticsFragmentRefreshDelegate(this);
        DiagnosticsScreenHelper.getInstance().setFftRecords(fftDates);
        DiagnosticsScreenHelper.getInstance().setSelectedRecord(selectedRecord);

        // The adapter receives the same list instance that was handed to the helper.
        diagnosticsScreenFFTListAdapter = new DiagnosticsScreenFFTListAdapter(true, getActivity(), fftDates, peripheral);
        diagnosticsScreenFFTListAdapter.setOnItemClickListener(this);
        fftsDatesList = view.findViewById(R.id.ffts_dates_list);
        fftsDatesList.setHasFixedSize(false);
        fftsDatesList.setAdapter(diagnosticsScreenFFTListAdapter);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        fftsDatesList.setLayoutManager(horizontalLayoutManager);

        if (selectedRecord != null) {
            int selectedRecordPosition = diagnosticsScreenFFTListAdapter.getItemPosition(selectedRecord);
            fftsDatesList.scrollToPosition(0);
        } else {
            fftsDatesList.scrollToPosition(0);
        }

        diagnosticsScreenAdapter = new DiagnosticsScreenAdapter(getActivity(), selectedRecord, isAlarm, peripheral);
        diagnosticsScreenAdapter.setOnItemClickListener(this);
        diagnosticsInformationList = view.findViewById(R.id.diagnostics_information_list);
        diagnosticsInformationList.setHasFixedSize(true);
        diagnosticsInformationList.setAdapter(diagnosticsScreenAdapter);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        diagnosticsInformationList.setLayoutManager(verticalLayoutManager);

        // Availability is fetched only for registered sensors; for others diagnosticsAvailability
        // stays null, and it is passed as null to the asset train's request check.
        if (peripheral.isSensorRegistered()) {
            validateDiagnosticsForPeripheral();
        }

        this.view = view;

        return view;
    }
    
    /**
     * For iAlert2 the UI record is already the full record and is cast. An iAlert3 record that
     * already carries FFT and TWF data is returned as is. Any other record is looked up in
     * ObjectBox by device name, timestamp, alarm flag and BLE origin.
     */
    private iAlertFFTRecord getSelectedRecord(iAlertUIFFTRecord memoryRecord) {
        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
            return (iAlertFFTRecord) memoryRecord;
        }
        
        if (memoryRecord instanceof iAlert3FFTTWFRecord) {
            return (iAlert3FFTTWFRecord) memoryRecord;
        }
        
        return ObjectBox.getiAlert3FFTRecord(deviceName, memoryRecord.getTimestamp(), memoryRecord.isAlarm(), memoryRecord.isRecordFromBLE());
    }

    /**
     * Reads the account ID ("" when none is stored) and the sensor ID on the calling thread, then
     * runs the call on validateThread. A successful JsonObject response is parsed on the database
     * handler, kept in diagnosticsAvailability and then passed to the adapter on the main thread.
     * Errors and responses of any other type change nothing.
     */
    private void validateDiagnosticsForPeripheral() {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        final String sensorID = peripheral.getSensorID();

        validateHandler.post(new Runnable() {
            @Override
            public void run() {
                ITTiAlertGetiAlertData.getSensorValidateDiagnostics(accountID, sensorID, new OnUserInfoCompletionHandler() {
                    @Override
                    public void onResponse(final String error, Object response) {
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null) {
                                    if (response instanceof JsonObject) {
                                        Gson gson = new Gson();

                                        JsonObject responseJSONObj = (JsonObject) response;

                                        final DiagnosticsAvailability diagnosticsAvailability = gson.fromJson(responseJSONObj, DiagnosticsAvailability.class);
                                        // Besides the Gson mapping, the raw JSON object is handed
                                        // over so the availability dates can be read from it.
                                        diagnosticsAvailability.setDiagnosticsAvailabilityDates(responseJSONObj);
                                        
                                        DiagnosticsFragment.this.diagnosticsAvailability = diagnosticsAvailability;

                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The local final copy is passed, so the adapter
                                                // gets this response even if the field is cleared in
                                                // the meantime by onDestroyView.
                                                diagnosticsScreenAdapter.diagnosticsAvailabilityObtained(diagnosticsAvailability);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onCompletion(String error, JSONObject response) {}
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on every resume. After a stop, the FFT list is refreshed and the selection is re-read
     * from the helper, because the FFT screen opened from here can change it. Then a pending
     * run-diagnostics request is consumed.
     */
    @Override
    public void onResume() {
        // Example: on the first resume after creation the flag is true and this block is skipped;
        // after the FFT activity returns, onStop has set it false, so the list and selection are
        // re-synced and the flag is set back to true.
        if (!isCurrentlyCreated) {
            diagnosticsScreenFFTListAdapter.refreshListItemsAfterFFTActivityExit();
            
            selectedRecord = DiagnosticsScreenHelper.getInstance().getSelectedRecord();
            
            if (selectedRecord != null) {
                isAlarm = selectedRecord.isAlarm();
                // Scrolls the date list to the re-read record and shows its details; with no
                // selection the list returns to the start.
                fftsDatesList.scrollToPosition(diagnosticsScreenFFTListAdapter.getItemPosition(selectedRecord));
                diagnosticsScreenAdapter.fftSelected(selectedRecord, isAlarm);
            } else {
                isAlarm = false;
                fftsDatesList.scrollToPosition(0);
                diagnosticsScreenAdapter.fftSelected(selectedRecord, isAlarm);
            }

            isCurrentlyCreated = true;
        }

        if (DiagnosticsScreenHelper.getInstance().isRunDiagnostics()) {
            // The flag is cleared before the delegate is called, so the request for a new FFT
            // fires once per time the flag is set.
            DiagnosticsScreenHelper.getInstance().setRunDiagnostics(false);
            DiagnosticsScreenHelper.getInstance().getDiagnosticsFragmentDelegate().onRequestNewFFT();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Marks the view as stale, so the next onResume re-syncs and the single-request error
        // dialog is not shown meanwhile.
        isCurrentlyCreated = false;

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Removing the delegate stops the helper from calling back into a fragment whose views are
        // gone. The cleared availability is fetched again in the next onCreateView for registered
        // sensors.
        DiagnosticsScreenHelper.getInstance().setDiagnosticsFragmentRefreshDelegate(null);

        DownloadMultipleFFTsHelper.getInstance().reset();
        diagnosticsAvailability = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops any availability call still queued on validateThread and stops its looper.
        validateHandler.removeCallbacksAndMessages(null);
        validateThread.quit();

        super.onDestroy();
    }

    /**
     * Header items start a request: the non-alarm header asks for a new FFT and the alarm header
     * asks for an alarm FFT download. Data items set or clear the selection according to the
     * model's selection state. A cleared selection gives null and isAlarm false, and both the
     * adapter and the helper are updated.
     */
    @Override
    public void onItemClick(View view, DiagnosticsScreenFFTListAdapter.DiagnosticsScreenFFTListModel model) {
        if (model.isHeader()) {
            if (!model.isAlarm()) {
                DiagnosticsScreenHelper.getInstance().getDiagnosticsFragmentDelegate().onRequestNewFFT();
            } else {
                DiagnosticsScreenHelper.getInstance().getDiagnosticsFragmentDelegate().onRequestDownloadAlarmFFT();
            }
        } else {
            if (model.getSelection()) {
                selectedRecord = getSelectedRecord(model.getFftRecord());
            } else {
                selectedRecord = null;
            }
            
            isAlarm = (model.getSelection() ? model.isAlarm() : false);

            diagnosticsScreenAdapter.fftSelected(selectedRecord, isAlarm);
            DiagnosticsScreenHelper.getInstance().setSelectedRecord(selectedRecord);
        }
    }

    /**
     * Dispatches on the clicked item's view type, and for some types on whether a record is
     * selected. For example, SELECTED_FFT with a selection opens the FFT screen, and NO_FFT
     * without a selection reads a Boolean payload to choose between a new FFT and an alarm
     * download.
     */
    @Override
    public void onItemClick(View view, DiagnosticsScreenAdapter.DiagnosticsScreenModel model) {
        if ((selectedRecord != null) && (model.getItemViewType().ordinal() == DiagnosticsScreenAdapter.DiagnosticsScreenItemViewType.SELECTED_FFT.ordinal())) {
            // Go to FFT Activity Screen
            showFFTScreen();
        } else if ((selectedRecord == null) && (model.getItemViewType().ordinal() == DiagnosticsScreenAdapter.DiagnosticsScreenItemViewType.NO_FFT.ordinal())) {
            // For this view type the model payload is a Boolean, and the cast unboxes it.
            boolean isNewFFTRequest = (boolean) model.getModel();

            if (isNewFFTRequest) {
                DiagnosticsScreenHelper.getInstance().getDiagnosticsFragmentDelegate().onRequestNewFFT();
            } else {
                DiagnosticsScreenHelper.getInstance().getDiagnosticsFragmentDelegate().onRequestDownloadAlarmFFT();
            }
        } else if ((selectedRecord != null) && (model.getItemViewType().ordinal() == DiagnosticsScreenAdapter.DiagnosticsScreenItemViewType.REQUEST_DIAGNOSTICS.ordinal())) {
            boolean showAlert = (boolean) model.getModel();

            if (showAlert) {
                // Diagnostics are requested directly when the record has no asset ID or its asset
                // ID equals the peripheral's current one. Example: record asset "A" with
                // peripheral asset "B" opens the no-current-asset dialog instead.
                if ((selectedRecord.getAssetID() == null) || (selectedRecord.getAssetID().equals(peripheral.getAssetID()))) {
                    requestDiagnostics(false);
                } else {
                    showAlertDialog();
                }
            }
        } else if (model.getItemViewType().ordinal() == DiagnosticsScreenAdapter.DiagnosticsScreenItemViewType.REGISTRATION_PROMPT.ordinal()) {
            showRegistrationScreen();
        } else if (model.getItemViewType().ordinal() == DiagnosticsScreenAdapter.DiagnosticsScreenItemViewType.ASSET_DETAILS.ordinal()) {
            boolean readOnlyMode;

            // Registered sensors open read-only unless the stored role may "Edit Asset Sensor
            // Properties"; unregistered sensors always open read-only.
            if (peripheral.isSensorRegistered()) {
                String userRole = KeyStoreController.getKeyStore().getString("role", "");
                readOnlyMode = !RoleActions.canRoleInitiateAction(userRole, "Edit Asset Sensor Properties");
            } else {
                if (peripheral.isSensorForeign()) {
                    readOnlyMode = true;
                } else {
                    readOnlyMode = true;
                }
            }

            if (peripheral.getAssetTrain() != null) {
                Intent intent = new Intent(context, AssetTrainScreenActivity.class);

                Bundle b = new Bundle();
                b.putBoolean("inReadOnlyMode", readOnlyMode);
                // Asset trains and assets are loaded only for sensors that are not foreign, and
                // the train ID is passed only in read-only mode.
                b.putBoolean("loadAssetTrainsAndAssets", !peripheral.isSensorForeign());
                if (readOnlyMode) {
                    b.putString("assetTrainId", peripheral.getAssetTrain().assetTrainId);
                }

                intent.putExtras(b);

                startActivity(intent);
            } else {
                // Without an asset train there is nothing to open, so a toast is shown instead.
                Toast.makeText(context, context.getString(R.string.asset_train_data_not_available), Toast.LENGTH_LONG).show();
            }
        } else if (model.getItemViewType().ordinal() == DiagnosticsScreenAdapter.DiagnosticsScreenItemViewType.IMPROVE_DIAGNOSTICS.ordinal()) {
            // A true payload opens the improvement summary; false requests diagnostics at once
            // with the key-only request.
            boolean showImproveDiagnosticsAlert = (boolean) model.getModel();

            if (showImproveDiagnosticsAlert) {
                showImproveDiagnosticsScreen();
            } else {
                requestDiagnostics(false);
            }
        }
    }

    /**
     * Opens the FFT screen for this device; when it returns, onResume re-reads the selection the
     * helper now holds.
     */
    private void showFFTScreen() {
        Intent intent = new Intent(context, FFTActivity.class);
        Bundle b = new Bundle();
        b.putString("device", deviceName);
        intent.putExtras(b);

        startActivity(intent);
    }

    /**
     * Opens sensor registration for this device at step 0.
     */
    private void showRegistrationScreen() {
        Intent intent = new Intent(context, SensorRegistrationActivity.class);
        Bundle b = new Bundle();
        b.putString("device", deviceName);
        b.putInt("step", 0);
        intent.putExtras(b);

        startActivity(intent);
    }

    private void showImproveDiagnosticsScreen() {
        Intent intent = new Intent(context, DiagnosticsImprovementSummaryActivity.class);
        Bundle b = new Bundle();
        intent.putExtras(b);

        startActivity(intent);
    }

    /**
     * Called through the helper when a new FFT has been obtained. It makes that FFT the selection,
     * updates the adapter and the helper, and scrolls to the position where the FFT list adapter
     * inserted the record.
     */
    @Override
    public void refreshDiagnosticsFragment(boolean isAlarm, iAlertFFTRecord returnedFFT, iAlertTWFRecord returnedTWF, boolean requestDiagnostics) {
        selectedRecord = returnedFFT;
        this.isAlarm = isAlarm;

        diagnosticsScreenAdapter.fftSelected(selectedRecord, isAlarm);
        DiagnosticsScreenHelper.getInstance().setSelectedRecord(selectedRecord);

        int position = diagnosticsScreenFFTListAdapter.addNewFFTRecord(isAlarm, selectedRecord);
        fftsDatesList.scrollToPosition(position);
    }

    @Override
    public void refreshDiagnosticsFragmentForMultipleFFTs(boolean isAlarm, List<ITTPeripheral> peripherals, List<iAlertFFTRecord> fftRecords, List<iAlertTWFRecord> twfRecords) {
        peripherals.isEmpty();
    }

    /**
     * Tells the user that the selected record belongs to a different asset; the OK button has no
     * listener and only closes the dialog.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.diagnostics_screen_dialog_title));
        builder.setMessage(context.getString(R.string.diagnostics_screen_no_current_asset_dialog_message));

        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog alert = builder.show();
    }

    // == Request Diagnostics ==
    private void requestDiagnostics(boolean addFFTAndTWFData) {
        // The pre-check comes first; if it showed a blocking dialog, no progress dialog opens and
        // no call is made.
        boolean warningDisplayed = showErrorForCannotRequestDiagnostics();

        if (warningDisplayed) {
            return;
        }

        // The progress dialog is kept in a field because the response callback dismisses it.
        dialog = new SimpleDialog(context);
        dialog.show();
        dialog.setMessage(context.getString(R.string.diagnostics_screen_dialog_literal));
        dialog.setTextSize(18);

        invokeRequestDiagnosticsAPI(addFFTAndTWFData);
    }

    /**
     * Returns true only when the asset train gave a reason and a dialog was shown. A missing asset
     * train or a null reason returns false, and the request goes ahead.
     */
    private boolean showErrorForCannotRequestDiagnostics() {
        AssetTrain assetTrain = peripheral.getAssetTrain();

        if (assetTrain == null) {
            return false;
        }

        CharSequence message = assetTrain.reasonsNotToRequestDiagnosticsIncludingPeripheral(context, peripheral, diagnosticsAvailability);

        if (message == null) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_title));
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog alert = builder.show();

        return true;
    }

    /**
     * The request body is built on the calling thread from the current selection. On success the
     * result is parsed on the database handler, inserted into the database with its JSON form,
     * registered with ITTPeripheral, and then added to both adapters on the main thread. Any other
     * response either retries once with full data or ends in an error dialog.
     */
    private void invokeRequestDiagnosticsAPI(final boolean addFFTAndTWFData) {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        ITTiAlertGetiAlertData.getUserRequestDiagnostics(accountID, createRequestDiagnosticsData(addFFTAndTWFData), new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(final String error, final Object response) {
                databaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((error == null) && (response instanceof JsonObject)) {
                            dialog.dismiss();

                            Gson gson = new Gson();

                            JsonObject responseJSONObj = (JsonObject) response;

                            final DiagnosticsOutput diagnosticsOutput = gson.fromJson(responseJSONObj, DiagnosticsOutput.class);
                            // setOtherProperties runs while the raw response is still attached,
                            // and the payload is cleared before gson.toJson, so the stored JSON is
                            // serialized without it.
                            diagnosticsOutput.setDiagnosticsOutputData(responseJSONObj);
                            diagnosticsOutput.setOtherProperties();
                            // Do not keep the payload in memory.
                            diagnosticsOutput.setDiagnosticsOutputData(null);

                            dbhelper.insertDiagnosticsOutputEnhanced(diagnosticsOutput, accountID, gson.toJson(diagnosticsOutput));
                            ITTPeripheral.addDiagnostics(diagnosticsOutput);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    diagnosticsScreenFFTListAdapter.addNewDiagnosticsForFFTRecord(diagnosticsOutput, selectedRecord);
                                    diagnosticsScreenAdapter.newDiagnosticsObtained();
                                }
                            });
                        } else {
                            // Example: a key-only request answered with "fft_not_found" and no
                            // response is sent again with the FFT and TWF data; the progress
                            // dialog stays open. If the retry also fails, addFFTAndTWFData is
                            // true, so it ends in the error dialog instead of looping.
                            if ((error != null) && error.equals("fft_not_found") && (response == null) && (!addFFTAndTWFData)) {
                                invokeRequestDiagnosticsAPI(true);
                            } else {
                                dialog.dismiss();

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // No dialog is built while the fragment is stopped.
                                        if (isCurrentlyCreated) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                            builder.setTitle(context.getString(R.string.error_response_dialog_title));
                                            builder.setMessage(error);

                                            builder.setPositiveButton(R.string.register_cloud_ok, null);

                                            AlertDialog alert = builder.show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onCompletion(String error, JSONObject response) {}
        });
    }

    /**
     * Produces one of two shapes. Without data it sends only an fftKey object that names the
     * selected record by timestamp, FFT type and sensor ID. With data it sends a dataFfts array
     * holding the selected record and, for iAlert3, its companion FFTs. Both shapes read
     * selectedRecord, so a selection must exist.
     */
    private JsonObject createRequestDiagnosticsData(boolean addFFTAndTWFData) {
        JsonObject requestDiagnosticsData = new JsonObject();

        if (!addFFTAndTWFData) {
            JsonObject fftKey = new JsonObject();

            fftKey.addProperty("fftRecordTs", selectedRecord.getTimestamp());

            JsonObject fftType = new JsonObject();
            // The type is ALARM for an alarm selection, and otherwise follows the current length
            // setting; for example, a non-alarm selection with long length selected gives LONG.
            fftType.addProperty("name", (isAlarm ? iAlertFFTRecord.FFTType.ALARM : UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength ? iAlertFFTRecord.FFTType.LONG : iAlertFFTRecord.FFTType.SHORT));
            fftKey.add("fftType", fftType);

            fftKey.addProperty("fftSensorId", peripheral.getSensorID());

            requestDiagnosticsData.add("fftKey", fftKey);
        } else {
            JsonArray dataFFTs = new JsonArray();

            iAlertTWFRecord twfRecord = null;
            if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
                // iAlert2 waveforms are stored separately and fetched for this record; iAlert3
                // records hold both, so the same object serves as FFT and TWF.
                twfRecord = dbhelper.getTWF(deviceName, selectedRecord);
            } else {
                twfRecord = (iAlert3FFTTWFRecord)selectedRecord;
            }

            JsonObject dataFFTFirst = getJsonDataForFft(peripheral, selectedRecord, twfRecord, true);
            dataFFTs.add(dataFFTFirst);

            // Companion FFTs are added only for iAlert3, not for iAlert3OHS, and each one is also
            // flagged as main data.
            if (sensorType.ordinal() == SensorType.iAlert3.ordinal()) {
                List<iAlert3FFTTWFRecord> companionsFFT = ((iAlert3FFTTWFRecord) selectedRecord).getCompanionFfts();

                if ((companionsFFT != null) && (!companionsFFT.isEmpty())) {
                    for (iAlert3FFTTWFRecord companionFFT : companionsFFT) {
                        JsonObject dataFFTCompanion = getJsonDataForFft(peripheral, companionFFT, companionFFT, true);

                        dataFFTs.add(dataFFTCompanion);
                    }
                }
            }

            requestDiagnosticsData.add("dataFfts", dataFFTs);
        }

        return requestDiagnosticsData;
    }

    /**
     * Builds one dataFfts entry: the main flag, asset, account and sensor IDs as nested objects,
     * the FFT type, the sensor position, iAlert3 band metadata, both timestamps, and then the X, Y
     * and Z spectra and waveforms as text.
     */
    private JsonObject getJsonDataForFft(ITTPeripheral peripheral, iAlertFFTRecord fft, iAlertTWFRecord twf, boolean mainDataFFT) {
        JsonObject dataFFT = new JsonObject();

        dataFFT.addProperty("mainFFT", mainDataFFT);

        JsonObject asset = new JsonObject();
        asset.addProperty("id", peripheral.getAssetID());
        dataFFT.add("asset", asset);

        JsonObject account = new JsonObject();
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        account.addProperty("accountId", accountID);
        dataFFT.add("account", account);

        JsonObject sensor = new JsonObject();
        sensor.addProperty("sensorId", peripheral.getSensorID());
        dataFFT.add("sensor", sensor);

        JsonObject fftType = new JsonObject();
        // Uses the record's own alarm flag, not the fragment's isAlarm, so companion and
        // other-device records get their own type.
        fftType.addProperty("name", (fft.isAlarm() ? iAlertFFTRecord.FFTType.ALARM : UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength ? iAlertFFTRecord.FFTType.LONG : iAlertFFTRecord.FFTType.SHORT));
        dataFFT.add("fftType", fftType);

        dataFFT.addProperty("positionId", peripheral.getSensorOpenSpace().getPositionId());

        // On iAlert3 peripherals the record is cast to iAlert3FFTTWFRecord to read its bandwidth,
        // bins, point and frequency range and ordering.
        if (peripheral.getSensorType().ordinal() == SensorType.iAlert3.ordinal()) {
            iAlert3FFTTWFRecord iAlert3FFT = (iAlert3FFTTWFRecord) fft;
            dataFFT.addProperty("bandwidth", iAlert3FFT.getBandwidth().name());
            dataFFT.addProperty("fftRelationship", iAlert3FFT.getFftRelationship());
            dataFFT.addProperty("binRange", iAlert3FFT.getFFTBinSize());
            dataFFT.addProperty("startPoint", iAlert3FFT.getStartPoint());
            dataFFT.addProperty("endPoint", iAlert3FFT.getEndPoint());
            dataFFT.addProperty("startFrequency", iAlert3FFT.getStartFrequency());
            dataFFT.addProperty("endFrequency", iAlert3FFT.getEndFrequency());
            dataFFT.addProperty("ordering", iAlert3FFT.getOrdering());
        }

        dataFFT.addProperty("recordedDateTime", fft.getTimestampDateAsString());
        dataFFT.addProperty("recordTs", fft.getTimestamp());

        ArrayList<Double> xFFT = fft.getFFTDataForDiagnosticsRequest(peripheral, MyFragment.SeriesType.FFT_TYPE_X);
        ArrayList<Double> yFFT = fft.getFFTDataForDiagnosticsRequest(peripheral, MyFragment.SeriesType.FFT_TYPE_Y);
        ArrayList<Double> zFFT = fft.getFFTDataForDiagnosticsRequest(peripheral, MyFragment.SeriesType.FFT_TYPE_Z);

        // Each axis is sent as a string containing bracketed numbers, built by the helper below,
        // not as a nested JSON array.
        String xFFTString = createFFTDataForRequestDiagnosticsData(xFFT);
        String yFFTString = createFFTDataForRequestDiagnosticsData(yFFT);
        String zFFTString = createFFTDataForRequestDiagnosticsData(zFFT);

        dataFFT.addProperty("fftDataX", xFFTString);
        dataFFT.addProperty("fftDataY", yFFTString);
        dataFFT.addProperty("fftDataZ", zFFTString);

        ArrayList<Double> xTWF = twf.getTWFDataForDiagnosticsRequest(peripheral, MyFragment.SeriesType.TWF_TYPE_X);
        ArrayList<Double> yTWF = twf.getTWFDataForDiagnosticsRequest(peripheral, MyFragment.SeriesType.TWF_TYPE_Y);
        ArrayList<Double> zTWF = twf.getTWFDataForDiagnosticsRequest(peripheral, MyFragment.SeriesType.TWF_TYPE_Z);

        String xTWFString = createTWFDataForRequestDiagnosticsData(xTWF);
        String yTWFString = createTWFDataForRequestDiagnosticsData(yTWF);
        String zTWFString = createTWFDataForRequestDiagnosticsData(zTWF);

        dataFFT.addProperty("timeDomainDataX", xTWFString);
        dataFFT.addProperty("timeDomainDataY", yTWFString);
        dataFFT.addProperty("timeDomainDataZ", zTWFString);

        return dataFFT;
    }

    /**
     * Joins the values with commas inside brackets using Double's string form, and writes each NaN
     * as the quoted text "Infinity". Example: [1.5, NaN, 2.0] becomes [1.5,"Infinity",2.0]. A null
     * or empty list yields an empty string without brackets.
     */
    private String createFFTDataForRequestDiagnosticsData(ArrayList<Double> inputData) {
        StringBuilder builder = new StringBuilder();

        if (inputData != null) {
            int lastPosition = inputData.size() - 1;

            if (lastPosition >= 0) {
                builder.append("[");

                for (int i = 0; i <= lastPosition; i++) {
                    Double data = inputData.get(i);

                    if (data.isNaN()) {
                        builder.append("\"Infinity\"");
                    } else {
                        builder.append(data);
                    }

                    if (i < lastPosition) {
                        builder.append(",");
                    }
                }

                builder.append("]");
            }
        }

        return builder.toString();
    }

    /**
     * Same joining as for FFT data, but with no NaN substitution, so a NaN value is written as
     * NaN. A null or empty list again gives an empty string.
     */
    private String createTWFDataForRequestDiagnosticsData(ArrayList<Double> inputData) {
        StringBuilder builder = new StringBuilder();

        if (inputData != null) {
            int lastPosition = inputData.size() - 1;

            if (lastPosition >= 0) {
                builder.append("[");

                for (int i = 0; i <= lastPosition; i++) {
                    builder.append(inputData.get(i));

                    if (i < lastPosition) {
                        builder.append(",");
                    }
                }

                builder.append("]");
            }
        }

        return builder.toString();
    }
    // == Request Diagnostics ==

    // == Multiple FFTs Request Diagnostics ==
    private void requestMultipleFFTsDiagnostics(boolean isAlarm, List<ITTPeripheral> peripherals, List<iAlertFFTRecord> fftRecords, List<iAlertTWFRecord> twfRecords) {
        // Do not proceed if asked to diagnose downloaded alarm FFTs, but active peripheral hasn't any
        if (isAlarm && !activePeripheralHasDownloadedAlarmFFTs(peripherals, fftRecords, twfRecords)) {
            // In alarm mode nothing happens unless the active device has a record in the lists it
            // was given.
            return;
        }

        // The same asset train check as the single request runs before the progress dialog opens.
        boolean warningDisplayed = showErrorForCannotRequestDiagnostics();

        if (warningDisplayed) {
            return;
        }

        dialog = new SimpleDialog(context);
        dialog.show();
        dialog.setMessage(context.getString(R.string.diagnostics_screen_dialog_literal));
        dialog.setTextSize(18);

        invokeMultipleFFTsRequestDiagnosticsAPI(isAlarm, peripherals, fftRecords, twfRecords);
    }

    /**
     * The three lists are parallel by index. The first peripheral whose title equals deviceName
     * decides the answer: true when its FFT entry is non-null. If no title matches, the answer is
     * false.
     */
    private boolean activePeripheralHasDownloadedAlarmFFTs(List<ITTPeripheral> peripherals, List<iAlertFFTRecord> fftRecords, List<iAlertTWFRecord> twfRecords) {
        for (int i = 0, size = peripherals.size(); i < size; i++) {
            ITTPeripheral peripheral = peripherals.get(i);
            if (!deviceName.equals(peripheral.getItemTitle())) {
                continue;
            }

            iAlertFFTRecord fftRecord = fftRecords.get(i);

            return (fftRecord != null);
        }

        return false;
    }

    /**
     * Same flow as the single request, except that there is no retry on "fft_not_found" and the
     * error dialog opens whether or not the fragment is stopped.
     */
    private void invokeMultipleFFTsRequestDiagnosticsAPI(boolean isAlarm, List<ITTPeripheral> peripherals, List<iAlertFFTRecord> fftRecords, List<iAlertTWFRecord> twfRecords) {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        ITTiAlertGetiAlertData.getUserRequestDiagnostics(accountID, createMultipleFFTsRequestDiagnosticsData(isAlarm, peripherals, fftRecords, twfRecords), new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(final String error, final Object response) {
                databaseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((error == null) && (response instanceof JsonObject)) {
                            dialog.dismiss();

                            Gson gson = new Gson();

                            JsonObject responseJSONObj = (JsonObject) response;

                            final DiagnosticsOutput diagnosticsOutput = gson.fromJson(responseJSONObj, DiagnosticsOutput.class);
                            diagnosticsOutput.setDiagnosticsOutputData(responseJSONObj);
                            diagnosticsOutput.setOtherProperties();
                            // Do not keep the payload in memory.
                            diagnosticsOutput.setDiagnosticsOutputData(null);

                            dbhelper.insertDiagnosticsOutputEnhanced(diagnosticsOutput, accountID, gson.toJson(diagnosticsOutput));
                            ITTPeripheral.addDiagnostics(diagnosticsOutput);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The new result is attached to whatever record is selected
                                    // when this runs on the main thread.
                                    diagnosticsScreenFFTListAdapter.addNewDiagnosticsForFFTRecord(diagnosticsOutput, selectedRecord);
                                    diagnosticsScreenAdapter.newDiagnosticsObtained();
                                }
                            });
                        } else {
                            dialog.dismiss();

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                    builder.setTitle(context.getString(R.string.error_response_dialog_title));
                                    builder.setMessage(error);

                                    builder.setPositiveButton(android.R.string.ok, null);

                                    AlertDialog alert = builder.show();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onCompletion(String error, JSONObject response) {}
        });
    }

    /**
     * Walks the parallel lists and adds entries for peripherals that have an FFT and no reasons
     * against a request. In alarm mode, the latest alarm FFT of the active device is the
     * reference, and each other device's record is replaced by its alarm FFT and TWF nearest to
     * that reference. Only the active device's entries are flagged as main.
     */
    private JsonObject createMultipleFFTsRequestDiagnosticsData(boolean isAlarm, List<ITTPeripheral> peripherals, List<iAlertFFTRecord> fftRecords, List<iAlertTWFRecord> twfRecords) {
        JsonObject requestDiagnosticsData = new JsonObject();

        JsonArray dataFFTs = new JsonArray();

        iAlertFFTRecord alarmFFTRecord = null;

        if (isAlarm) {
            List<iAlertFFTRecord> activePeripheralAlarmFFTs = DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().get(deviceName);

            if ((activePeripheralAlarmFFTs != null) && (!activePeripheralAlarmFFTs.isEmpty())) {
                // The last element of the active device's alarm list is taken as the reference.
                int pos = activePeripheralAlarmFFTs.size() - 1;
                alarmFFTRecord = activePeripheralAlarmFFTs.get(pos);
            }
        }

        for (int i = 0, size = peripherals.size(); i < size; i++) {
            ITTPeripheral peripheral = peripherals.get(i);

            iAlertFFTRecord fftRecord = fftRecords.get(i);
            iAlertTWFRecord twfRecord = twfRecords.get(i);

            if (fftRecord == null) {
                continue;
            }

            if (!peripheral.reasonsNotToRequestDiagnostics(context).isEmpty()) {
                continue;
            }

            boolean activePeripheral = deviceName.equals(peripheral.getItemTitle());

            if (isAlarm && !activePeripheral) {
                List<iAlertFFTRecord> alarmFFTRecords = DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().get(peripheral.getItemTitle());
                List<iAlertTWFRecord> alarmTWFRecords = DownloadMultipleFFTsHelper.getInstance().getAlarmTwfRecords().get(peripheral.getItemTitle());

                // Example: with no reference alarm FFT the position is -1, so every other device
                // is skipped and only the active device's entries remain.
                int position = (alarmFFTRecord != null) ? alarmFFTRecord.getProximalFFTPosition(alarmFFTRecords) : -1;

                if (position != -1) {
                    fftRecord = alarmFFTRecords.get(position);
                    twfRecord = alarmTWFRecords.get(position);
                } else {
                    // There is no near alarm FFT to actively selected device
                    continue;
                }
            }

            JsonObject dataFFTMain = getJsonDataForFft(peripheral, fftRecord, twfRecord, activePeripheral);
            dataFFTs.add(dataFFTMain);

            // iAlert3 companions are taken from the record chosen for this device, which in alarm
            // mode is the nearest alarm record.
            if (peripheral.getSensorType().ordinal() == SensorType.iAlert3.ordinal()) {
                List<iAlert3FFTTWFRecord> companionsFFT = ((iAlert3FFTTWFRecord) fftRecord).getCompanionFfts();

                if ((companionsFFT != null) && (!companionsFFT.isEmpty())) {
                    for (iAlert3FFTTWFRecord companionFFT : companionsFFT) {
                        JsonObject dataFFTCompanion = getJsonDataForFft(peripheral, companionFFT, companionFFT, activePeripheral);

                        dataFFTs.add(dataFFTCompanion);
                    }
                }
            }
        }

        // This request carries only the dataFfts array, never the key-only fftKey form.
        requestDiagnosticsData.add("dataFfts", dataFFTs);

        return requestDiagnosticsData;
    }
    // == Multiple FFTs Request Diagnostics ==
}
