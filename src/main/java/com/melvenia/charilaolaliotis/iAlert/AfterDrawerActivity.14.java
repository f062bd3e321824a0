package com.melvenia.charilaolaliotis.iAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureTagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DownloadMultipleFFTsHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.AlarmFFTTWFDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.AlarmFFTTWFDownloadCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetAlarmFFTsCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AfterDrawerActivity extends AppCompatActivity
        implements ITTAWSMqttConnectionStatusDelegate, DashboardFragment.DashListener, TrendsFragment.TrendsListener, DiagnosticsScreenHelper.DiagnosticsFragmentDelegate, DiagnosticsScreenHelper.FFTActivityDelegate, FFTListFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener, GattCallback.BluetoothGattStatusUpdate, ConnectFragment.OnFragmentInteractionListener, SCallBacks {
	public boolean fft = true;
	public boolean chart = true;
	private boolean canceled;
	private static DBHelper mydbhelper;
	private MqttConnection mqtt;
	private ApplicationHelper applicationHelper;
	public ConnectionDialog connectionDialog;
	public BluetoothLeService mService;

	/**
	 * Downloads alarm FFT and TWF records from the active peripheral, stores and uploads them,
	 * reports the count, and pushes each record to the open diagnostics screens.
	 */
	private void downloadAlarmFFTandTWF(final Context context) {
		final ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();
		final String deviceName = peripheral.getItemTitle();
		final LEPacket packet = peripheral.getPacket();
		final ITTPeripheral.SensorType type = peripheral.getSensorType();
		final String assetID = peripheral.getAssetID();
		final String tag = peripheral.getTag();

		connectionDialog = new ConnectionDialog(context, true);
		connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.downloading_data));

		connectionDialog.setmSubHeaderDesc(tag);
		connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
		connectionDialog.show();
		connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
			@Override
			public void onButtonClick() {
				// Cancelling closes the link the same way it was opened: through applicationHelper
				// for iAlert3 and iAlert3OHS, through mService for everything else.
				if ((int) type.ordinal() == (int) ITTPeripheral.SensorType.iAlert3.ordinal() || ((int) type.ordinal() == (int) ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
					applicationHelper.closeCurrentConnection();
				} else {
					mService.disconnect();
				}
				connectionDialog.dismiss();
			}
		});
		stopScan();

		// All sensor types except iAlert3 and iAlert3OHS download through mService. Those two use
		// an ITTiAlert3GetAlarmFFTsCommand run by applicationHelper.
		if ((int) type.ordinal() != (int) ITTPeripheral.SensorType.iAlert3.ordinal() && (int) type.ordinal() != (int) ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
			// Hardware/software revisions below 4 use the original alarm download callback
			if (packet.getHardwareSoftwareRevision() < 4)
				mService.downloadAlarmFFTTWFs(packet, new AlarmFFTTWFDownloadCallback(new DialogStatusUpdate(context, connectionDialog), connectionDialog) {
					@Override
					public void completionHandler(Object result) {
						@SuppressWarnings("unchecked")
						final HashMap<String, Object> returnedData = (HashMap<String, Object>) result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								connectionDialog.dismiss();
								// A null result only dismisses the dialog: nothing is stored,
								// uploaded or shown.
								if (returnedData != null) {
									@SuppressWarnings("unchecked")
									final ArrayList<FFTRecord> fftList = (ArrayList<FFTRecord>) returnedData.get("fft");
									@SuppressWarnings("unchecked")
									final ArrayList<TWFRecord> twfList = (ArrayList<TWFRecord>) returnedData.get("twf");
									for (FFTRecord record : fftList) {
										// Only FFT records get the asset ID. TWF records are
										// inserted as they arrive.
										record.setAssetID(assetID);
										mydbhelper.insertAlarmFFT(record, deviceName);
										// Each record is uploaded on its own, with the other
										// argument null, to the topic for its kind.
										mqtt.mqttUpload(record, (TWFRecord) null, "ialert/fft_alarm/", deviceName, AfterDrawerActivity.this);
									}
									for (TWFRecord record : twfList) {
										mydbhelper.insertTWF(record, deviceName);
										mqtt.mqttUpload((FFTRecord) null, record, "ialert/twf/", deviceName, AfterDrawerActivity.this);
									}
									// Unboxing into an int requires new_alarm_ffts to be present
									// in the map; a missing value throws here.
									final Integer numRecords = (Integer) returnedData.get("new_alarm_ffts");
									final int newAlarmCount = numRecords;
									String message = context.getString(R.string.number_of_alarm_ffts, numRecords);
									final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
									alertDialog.setMessage(message);
									alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									alertDialog.show();
									// Records are paired by index: the i-th FFT goes with the i-th
									// TWF. The loop runs fftList.size() times, so twfList needs at
									// least that many entries or get(i) throws.
									if (fftList.size() > 0 && twfList.size() > 0) {
										final int size = fftList.size();
										for (int i = 0; i < size; i++) {
											final FFTRecord record = fftList.get(i);
											final TWFRecord twf = twfList.get(i);
											// Only the last index pair may pass remove = true, and
											// only when the sensor reported more than zero new
											// alarm FFTs; every earlier pair refreshes with remove
											// = false.
											if (i == size - 1) {
												if (newAlarmCount > 0)
													refreshFFTScreen(true, record, twf, true);
												else
													refreshFFTScreen(true, record, twf, false);
											} else {
												refreshFFTScreen(true, record, twf, false);
											}
										}
									}
								}
							}
						});
						// The disconnect is issued right after the UI work is posted, so it does
						// not wait for the records to be stored or shown.
						mService.disconnect();
					}
				});
			else
				mService.downloadAlarmFFTTWFs12(packet, new AlarmFFTTWFDownloadCallback12(new DialogStatusUpdate(context, connectionDialog), connectionDialog) {
					@Override
					public void completionHandler(Object result) {
						@SuppressWarnings("unchecked")
						final HashMap<String, Object> returnedData = (HashMap<String, Object>) result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								connectionDialog.dismiss();
								if (returnedData != null) {
									@SuppressWarnings("unchecked")
									ArrayList<FFTRecord> fftList = (ArrayList<FFTRecord>) returnedData.get("fft");
									@SuppressWarnings("unchecked")
									ArrayList<TWFRecord> twfList = (ArrayList<TWFRecord>) returnedData.get("twf");
									// This runs before the loops, so whatever it leaves in the two
									// lists is what gets stored, uploaded, counted and shown.
									FFTRecord.getAllValidAlarmFFTs(fftList, twfList);

									for (FFTRecord record : fftList) {
										record.setAssetID(assetID);
										mydbhelper.insertAlarmFFT(record, deviceName);
										mqtt.mqttUpload(record, (TWFRecord) null, "ialert/fft_alarm/", deviceName, AfterDrawerActivity.this);
									}
									for (TWFRecord record : twfList) {
										mydbhelper.insertTWF(record, deviceName);
										mqtt.mqttUpload((FFTRecord) null, record, "ialert/twf/", deviceName, AfterDrawerActivity.this);
									}
									// The count shown here is the size of the FFT list, whereas
									// the older path shows the sensor's new_alarm_ffts value.
									String message = context.getString(R.string.number_of_alarm_ffts, fftList.size());
									final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
									alertDialog.setMessage(message);
									alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									alertDialog.show();
									// The single alarm_fft/alarm_twf pair is shown with remove =
									// false before the list loop. A missing alarm_fft skips it.
									final FFTRecord fft = (FFTRecord) returnedData.get("alarm_fft");
									if (fft != null) {
										final TWFRecord twf = (TWFRecord) returnedData.get("alarm_twf");
										refreshFFTScreen(true, fft, twf, false);
									}
									if (fftList.size() > 0 && twfList.size() > 0) {
										final int size = fftList.size();
										for (int i = 0; i < size; i++) {
											final FFTRecord fftRecord = fftList.get(i);
											final TWFRecord twfRecord = twfList.get(i);
											// In this path the last pair always passes remove =
											// true, whatever the count, unlike the older path,
											// which checks new_alarm_ffts.
											if (i == size - 1)
												refreshFFTScreen(true, fftRecord, twfRecord, true);
											else
												refreshFFTScreen(true, fftRecord, twfRecord, false);
										}
									}
								}
							}
						});
						mService.disconnect();
					}
				});
		} else {
			iAlert3DialogStatusUpdate dialogStatusUpdate = new iAlert3DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog);
			final ITTiAlert3GetAlarmFFTsCommand command = new ITTiAlert3GetAlarmFFTsCommand();
			// The request starts from the newest alarm FFT timestamp already stored for this
			// device name, so earlier records are not asked for again.
			command.setFromiAlertTimestamp(ObjectBox.getLastAlarmFFTTimeStamp(deviceName));
			dialogStatusUpdate.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
				@Override
				public void onITTBLECommandCompleted(Object o, Object o1) {
					// This runs on the callback's own thread. Only the record handling below is
					// posted to the UI thread.
					applicationHelper.closeCurrentConnection();
					connectionDialog.dismiss();
					// Success is o == null with o1 set. In every other case the connection is
					// already closed and the dialog dismissed, and nothing is stored or shown.
					if (o == null && o1 != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								List<iAlert3FFTTWFRecord> fftRecords = iAlert3FFTTWFRecord.generateFFTRecords(command.getiAlertResponse());
								for (iAlert3FFTTWFRecord fftRecord : fftRecords) {
									// Records are flagged as alarms and given the asset ID before
									// they are saved, so the stored copy carries both.
									fftRecord.setAlarm(true);
									fftRecord.setAssetID(assetID);
									ObjectBox.saveiAlert3AlarmFFTRecord(fftRecord);
								}


								int newAlarmFFTCount = fftRecords.size();
								String m = context.getString(R.string.number_of_alarm_ffts, newAlarmFFTCount);
								final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
								alertDialog.setMessage(m);
								alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								alertDialog.show();


								// The system structure read during the download is saved, and the
								// sensor's open space is recorded under the device name.
								ITTiAlert3SystemStructure systemStructure = command.getSystemStructure();
								iAlert3SystemStructure savedSystemStructure = new iAlert3SystemStructure(systemStructure);
								ObjectBox.saveiAlert3SystemStructure(savedSystemStructure);
								mydbhelper.addOpenSpace(deviceName, savedSystemStructure.getSensorOpenSpace());
								// These casts hold only while iAlert3 and iAlert3OHS peripherals
								// are ITTiAlert3Sensor instances, and iAlert3OHS ones are
								// ITTiAlert3OilHealthSensor instances.
								ITTiAlert3Sensor sensor = (ITTiAlert3Sensor) peripheral;
								sensor.setSystemStructure(savedSystemStructure);
								if ((int) type.ordinal() == (int) ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
									iAlert3OHSSystemStructure structure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
									ObjectBox.saveiAlert3OHSSystemStructure(structure);
									ITTiAlert3OilHealthSensor ohs = (ITTiAlert3OilHealthSensor) peripheral;
									ohs.setOhsSystemStructure(structure);
								}

								if (fftRecords.size() > 0) {
									int size = fftRecords.size();
									for (int i = 0; i < size; i++) {
										// An iAlert3 record carries both the FFT and the TWF data
										iAlert3FFTTWFRecord fttwtRecord = fftRecords.get(i);
										if (i == size - 1) {
											refreshFFTScreen(true, fttwtRecord, fttwtRecord, true);
										} else {
											refreshFFTScreen(true, fttwtRecord, fttwtRecord, false);
										}
									}
								}
							}
						});

					}
				}
			});

			// The handlers are attached before executeCommand. dialogStatusUpdate serves as both
			// the status and the completion handler.
			command.setCommandStatusHandler(dialogStatusUpdate);
			command.setCommandCompletionHandler(dialogStatusUpdate);
			command.setCommandProgressHandler(connectionDialog);
			applicationHelper.executeCommand(command, packet);


		}
	}

	/**
	 * Marks the FFT record with isAlarm before passing it on. Either delegate may be unregistered,
	 * and the FFT activity delegate never receives the remove flag.
	 */
	private void refreshFFTScreen(boolean isAlarm, iAlertFFTRecord fft, iAlertTWFRecord twf, boolean remove) {
		fft.setAlarm(isAlarm);
		final DiagnosticsScreenHelper.DiagnosticsFragmentRefreshDelegate diagnosticsFragmentDelegate = DiagnosticsScreenHelper.getInstance().getDiagnosticsFragmentRefreshDelegate();
		if (diagnosticsFragmentDelegate != null) {
			diagnosticsFragmentDelegate.refreshDiagnosticsFragment(isAlarm, fft, twf, remove);
		}
		final DiagnosticsScreenHelper.FFTActivityRefreshDelegate fftActivityDelegate = DiagnosticsScreenHelper.getInstance().getFftActivityRefreshDelegate();
		if (fftActivityDelegate != null) {
			fftActivityDelegate.refreshFFTActivity(isAlarm, fft, twf);
		}
	}

	/**
	 * Passes the peripherals and records gathered so far by DownloadMultipleFFTsHelper to the
	 * diagnostics screen, if one is registered.
	 */
	private void refreshFFTScreenForMultipleFFTs(boolean isLast) {
		final DiagnosticsScreenHelper.DiagnosticsFragmentRefreshDelegate diagnosticsFragmentDelegate = DiagnosticsScreenHelper.getInstance().getDiagnosticsFragmentRefreshDelegate();
		if (diagnosticsFragmentDelegate != null)
			diagnosticsFragmentDelegate.refreshDiagnosticsFragmentForMultipleFFTs(isLast,
					DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(),
					DownloadMultipleFFTsHelper.getInstance().getFftRecords(),
					DownloadMultipleFFTsHelper.getInstance().getTwfRecords());
	}

	/**
	 * Opens sensor registration at step 0 for the given device. A cancelled connection also ends
	 * the refresh animation. Both chart and fft are set back to true afterwards.
	 */
	public void showRegistration(final String device, boolean isCanceled) {
		// dismissNow is used here rather than dismiss.
		if (connectionDialog != null)
			connectionDialog.dismissNow();
		if (isCanceled)
			completeRefreshAnimation();
		canceled = isCanceled;
		final Intent i = new Intent(getApplicationContext(), SensorRegistrationActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putString("device", device);
		bundle.putInt("step", 0);
		i.putExtras(bundle);
		startActivity(i);
		chart = true;
		fft = true;
	}

	/**
	 * An invalid tag sends nothing. It shows a dialog that lists the allowed characters instead.
	 */
	void sendTag(final String tag, final ITTPeripheral.SensorType sensorType, final LEPacket packet) {
		if (!TagWriteCallBack.isTagValid(tag)) {
			final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final AlertDialog alert = new AlertDialog.Builder(this).setView(inflater.inflate(R.layout.tag_valid_dialog, null)).setCancelable(true).show();
			final TextView message = alert.findViewById(R.id.tag_dialog_message);
			message.setText(getString(R.string.tag_invalid_message));
			final TextView message_characters = alert.findViewById(R.id.tag_dialog_message_characters);
			message_characters.setText(TagWriteCallBack.getAllowedCharactersAsString());
			final Button ok = alert.findViewById(R.id.tag_ok_button);
			ok.setGravity(Gravity.CENTER);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
		} else {
			sendSetTagCommand(tag, sensorType, packet);
		}
	}

	/**
	 * Writes a new tag using the path that matches the sensor type. Any other sensor type sends no
	 * command, and the dialog stays until its button is pressed.
	 */
	private void sendSetTagCommand(final String tag, final ITTPeripheral.SensorType sensorType, final LEPacket packet) {
		connectionDialog = new ConnectionDialog(this, false);
		connectionDialog.setmHeaderDesc(getResources().getString(R.string.sending_tag));

		connectionDialog.setmSubHeaderDesc(tag);
		connectionDialog.show();
		connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
			@Override
			public void onButtonClick() {
				if ((int) sensorType.ordinal() == (int) ITTPeripheral.SensorType.iAlert3.ordinal() || ((int) sensorType.ordinal() == (int) ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
					applicationHelper.closeCurrentConnection();
				} else {
					mService.disconnect();
				}
				connectionDialog.dismiss();
				// Cancelling also redraws the current device and returns to the dashboard.
				drawsapmle(getCurrentDevice());
				showDashFragment();
			}
		});
		stopScan();
		if ((int) sensorType.ordinal() == (int) ITTPeripheral.SensorType.iAlert3.ordinal() || (int) sensorType.ordinal() == (int) ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
			iAlert3DialogStatusUpdate dialogStatusUpdate = new iAlert3DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog);
			// The rest of the written structure comes from the advertised packet; only the tag is
			// replaced.
			ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
			structure.setTag(tag);
			ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(structure);

			dialogStatusUpdate.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
				@Override
				public void onITTBLECommandCompleted(Object o, Object o1) {
					// Closing the connection and dismissing the dialog are both posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							applicationHelper.closeCurrentConnection();
							connectionDialog.dismiss();
						}
					});
				}
			});
			command.setCommandStatusHandler(dialogStatusUpdate);
			command.setCommandCompletionHandler(dialogStatusUpdate);
			applicationHelper.executeCommand(command, packet);


		} else if ((int) sensorType.ordinal() == (int) ITTPeripheral.SensorType.iAlert2.ordinal()) {
			mService.sendTag(getCurrentDevice(), new TagWriteCallBack(new DialogStatusUpdate(this, connectionDialog), tag) {
				@Override
				public void completionHandler(Object result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mService.disconnect();
							connectionDialog.dismiss();
						}
					});
				}
			});
		} else if ((int) sensorType.ordinal() == (int) ITTPeripheral.SensorType.PressureSensor.ordinal()) {
			mService.sendPressureTag(getCurrentDevice(), new PressureTagWriteCallBack(new DialogStatusUpdate(this, connectionDialog), tag) {
				@Override
				public void completionHandler(Object result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mService.disconnect();
							connectionDialog.dismiss();
						}
					});
				}
			});
		}

	}

}
