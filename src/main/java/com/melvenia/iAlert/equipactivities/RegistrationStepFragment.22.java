package com.melvenia.iAlert.equipactivities;
import android.os.Handler;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Drives the server calls of a registration step and moves the activity to the next step number
 * through mListener once they finish.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener,  FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

	public SensorRegistrationActivity myActivity;
	private DBHelper dbHelper;
	
	private Handler databaseHandler;
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset, selectedPeripheralAsset;
	private int peripheralAssetPosition, selectedPeripheralAssetPosition;
	private FormElementController mountingOptionController;

	public SimpleDialog dialog;
	public OnFragmentInteractionListener mListener;
	private String deviceName;
	private ITTPeripheral peripheral;
	private ITTPeripheral.SensorType sensorType;
	private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;
	private String errorMessage = null;


	/**
	 * The message is kept in errorMessage so scanScreenAPIsCompleted can replay this outcome
	 * later. A null message is the only thing that marks a replay as a success.
	 */
	private void dismissDialogAfterCreatingSensor(boolean success, int step, String responseMessage) {
		errorMessage = responseMessage;
		
		SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();		

        // While an account is selected in registration, the dialog stays open and nothing
        // navigates until the scan screen delegate fires.
        if (!ScanScreenHelper.isAccountSelectedInRegistration()) {
			if (success) {
				dialog.dismiss();
				if (mListener != null) {
					// Only steps 3 and 1003 navigate. Any other step just dismisses the dialog.
					if (step == 3) {
						if (settings.isReplacingOldSensor()) {
							// Each transition passes the same target step to removeFromLists and
							// onFragmentInteraction. Keep the two numbers equal.
							myActivity.removeFromLists(3, 42);
							mListener.onFragmentInteraction(42);
						} else if (dbHelper.isSensorConfigured(deviceName, sensorType)) {							
							myActivity.removeFromLists(3, 31);
							mListener.onFragmentInteraction(31);
						} else {
							myActivity.removeFromLists(3, 4);
							mListener.onFragmentInteraction(4);
						}
					}
					// update sensor success
					if (step == 1003) {
						// success
						myActivity.removeFromLists(1003, 4300);
						mListener.onFragmentInteraction(4300);
					}
				}
			} else {
				dialog.dismiss();
				Toast.makeText(myActivity, responseMessage, Toast.LENGTH_LONG).show();
				if (mListener != null) {
					if (step == 3) {
						// fail
						myActivity.removeFromLists(3, 640);
						mListener.onFragmentInteraction(640);
					}
					if (step == 1003) {
						// fail
						myActivity.removeFromLists(1003, 6400000);
						mListener.onFragmentInteraction(6400000);
					}
				}
			}
		} else {
			// wait until the scan screen calls have finished, then scanScreenAPIsCompleted() retries
			ScanScreenHelper.setScanScreenAPIsDelegate(this);
		}
	}	
	
    @Override
    public void scanScreenAPIsCompleted() {
        // The step is read again from AssetSettings, not taken from the original call, so it must
        // still hold the step that started the request.
        dismissDialogAfterCreatingSensor((errorMessage == null), AssetSettings.getInstance().getPreviousStepNumber(), errorMessage);
    }
	
	private void updateUserSensor() {
		// Captured before the async call so the callback branches on the step in effect when the
		// request was sent.
		final int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
		
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		final String sensorID = AssetSettings.getInstance().getSensorID();
		// Steps 3, 510 and 51000 use the asset just stored in AssetSettings. Every other step
		// needs selectedPeripheralAssetPosition to be a valid index into totalAssets.
		final String assetID = ((previousStepNumber == 3) || (previousStepNumber == 510) || (previousStepNumber == 51000)) ? AssetSettings.getInstance().getAssetID() :  totalAssets.get(selectedPeripheralAssetPosition).id;
		String activationKey = peripheral.getTag();
		
		final ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody sensorInfo = new ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody(accountID, assetID, true, activationKey);
		
		// Mounting type precedence is the form selection, then the peripheral's stored option,
		// then the default.
		if(mountingOptionController != null) {
			sensorInfo.setMountingType(((FieldController)mountingOptionController).getIttField().getSelectedOption().id);
		} else if (peripheral.getMountingOptionId() != null) {
			sensorInfo.setMountingType(peripheral.getMountingOptionId());
		} else {
			sensorInfo.setMountingType(ITTField.getDefaultMountingOptionId());
		}

		// fall back to the default mounting option
		if (sensorInfo.getMountingType() == null) {
			sensorInfo.setMountingType(ITTField.getDefaultMountingOptionId());
		}
		
		ITTiAlertGetiAlertData.updateUserSensor(new OnUserInfoCompletionHandler() {			
			@Override
			public void onResponse(String error, Object response) {
				// Dismissed on both success and error, before any navigation.
				dialog.dismiss();
				if (error == null) {
					
					if (mListener != null) {
						if (previousStepNumber == 3) {
							if (dbHelper.isSensorConfigured(deviceName, sensorType)) {
								myActivity.removeFromLists(3, 31);
								mListener.onFragmentInteraction(31);
							} else {
								myActivity.removeFromLists(3, 4);
								mListener.onFragmentInteraction(4);
							}
						} else {
							// Database writes are queued on databaseHandler, but the in-memory
							// peripheral is updated right away, so the stored copy may lag behind
							// it.
							databaseHandler.post(new Runnable() {
								@Override
								public void run() {
									dbHelper.addSensorAssetIDs(deviceName, sensorID, assetID);
									dbHelper.addSensorMountingOption(deviceName, sensorInfo.getMountingType());
									dbHelper.addSensorOwnership(deviceName, 3);
								}
							});
							
							peripheral.setSensorID(sensorID);
							peripheral.setAssetID(assetID);
							peripheral.setOwnership(3);
							peripheral.setMountingOptionTitle(sensorInfo.getMountingType());
							peripheralAsset = selectedPeripheralAsset;
							peripheralAssetPosition = selectedPeripheralAssetPosition;

							// Step families map to fixed targets: 510/610/620 go to 630 or 640,
							// and 51000/61000/62000 go to 63000 or 64000.
							if ((previousStepNumber == 510) || (previousStepNumber == 610) || (previousStepNumber == 620))  {
								myActivity.removeFromLists(previousStepNumber, 630);
								mListener.onFragmentInteraction(630);
							}
							if ((previousStepNumber == 51000) || (previousStepNumber == 61000) || (previousStepNumber == 62000)) {
								myActivity.removeFromLists(previousStepNumber, 63000);
								mListener.onFragmentInteraction(63000);
							}
						}					
					}
				} else {
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					// A failure at step 3 only shows the toast. No transition happens.
					if (mListener != null) {
						if ((previousStepNumber == 510) || (previousStepNumber == 610) || (previousStepNumber == 620))  {
							myActivity.removeFromLists(previousStepNumber, 640);
							mListener.onFragmentInteraction(640);
						}
						if ((previousStepNumber == 51000) || (previousStepNumber == 61000) || (previousStepNumber == 62000))  {
							myActivity.removeFromLists(previousStepNumber, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}
			}
			
			@Override
			public void onCompletion(String response, JSONObject error) {				
			}
		}, sensorID, sensorInfo);
	}
	
	// creates the current asset on the server, then the as built asset if there is one
	private void createUserAsset() {
		// Call chain is create current asset, then optionally the as-built asset, then
		// updateUserAsset (call 2), then updateUserSensor (call 4).
		String equipManufacturer = AssetSettings.getInstance().getManufacturer();
		boolean isTorishima;
		
		// Needs equipment type 20 and a non-null manufacturer containing "TORISHIMA" in any case.
		// For example, "Torishima Pump" matches.
		if ((AssetSettings.getInstance().getEquipmentType() == 20) && (equipManufacturer != null) && (equipManufacturer.toUpperCase().contains("TORISHIMA"))) {
			isTorishima = true;
		} else {
			isTorishima = false;
		}
		
		if (isTorishima) {
			AssetSettings.getInstance().constructTorishimaAsBuiltCurrentAsset();
		} else {
			AssetSettings.getInstance().constructAsBuiltCurrentAsset(false);
		}
		// Must follow the construct call above, which fills the current asset.
		final ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody currentAssetInfo = AssetSettings.getInstance().getCurrentAsset();
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		
		// Effectively-final copy so the anonymous handler can read it.
		final boolean isTorishimaFinal = isTorishima;
		ITTiAlertGetiAlertData.createUserAsset(accountID, new OnUserInfoCompletionHandler() {			
			@Override
			public void onResponse(String error, Object response) {
				// A HashMap response without "assetID" neither dismisses the dialog nor navigates.
				if ((error == null) && (response instanceof HashMap)) {
					HashMap result = (HashMap)response;
					if (result.get("assetID") != null) {
						final String assetID = (String)result.get("assetID");
						// Must be set before updateUserAsset, which reads the asset ID back from
						// AssetSettings.
						AssetSettings.getInstance().setAssetID(assetID);

						// The Gson round trip turns the create body into the Asset shape. A parse
						// failure is only logged, and the local row is still added.
						databaseHandler.post(new Runnable() {
							@Override
							public void run() {
								Gson gson = new Gson();
								
								String asset = gson.toJson(currentAssetInfo);															
								dbHelper.addAsset(assetID, false, asset, accountID, "");
								
								try {
									ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetGson = gson.fromJson(asset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
									assetGson.id = assetID;
									assetGson.asBuilt = false;
									AssetSettings.updateAsset(assetGson);

									peripheral.setAssetID(assetID);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
							}
						});
						
						// With no equipment details and no as-built asset, the second create is
						// skipped.
						if (AssetSettings.getInstance().getEquipmentDetails().isEmpty() && (AssetSettings.getInstance().getAsBuiltAsset() == null)) {
							AssetSettings.getInstance().setCall(2);
							updateUserAsset();
						} else {
							// we are here if equipment details or as built asset are filled
							// create as built asset
							if (!isTorishimaFinal) {
								// The Torishima as-built asset was already built by
								// constructTorishimaAsBuiltCurrentAsset, so it is not rebuilt.
								AssetSettings.getInstance().constructAsBuiltCurrentAsset(true);
							}
							final ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody asBuiltAssetInfo = AssetSettings.getInstance().getAsBuiltAsset();
			
							// Passing true with the new assetID ties the as-built record to the
							// current asset just created.
							ITTiAlertGetiAlertData.createUserAsset(accountID, new OnUserInfoCompletionHandler() {			
								@Override
								public void onResponse(String error, Object response) {
									if (error == null) {
										databaseHandler.post(new Runnable() {
											@Override
											public void run() {
												Gson gson = new Gson();
												
												String asset = gson.toJson(asBuiltAssetInfo);	
												dbHelper.addAsset(assetID, true, asset, accountID, "");
												
												try {
													ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetGson = gson.fromJson(asset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
													assetGson.id = assetID;
													assetGson.asBuilt = true;
												} catch (JsonSyntaxException e) {
													e.printStackTrace();
												}
											}
										});

										AssetSettings.getInstance().setCall(2);
										updateUserAsset();
									} else {
										dialog.dismiss();
										Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
										if (mListener != null) {
											// The step is read at failure time. Only the 610/620
											// and 61000/62000 families navigate.
											int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
											if ((previousStepNumber == 610) || (previousStepNumber == 620)) {
												myActivity.removeFromLists(previousStepNumber, 640);
												mListener.onFragmentInteraction(640);
											}
											if ((previousStepNumber == 61000) || (previousStepNumber == 62000)) {
												myActivity.removeFromLists(previousStepNumber, 64000);
												mListener.onFragmentInteraction(64000);
											}
										}
									}							
								}
								
								@Override
								public void onCompletion(String response, JSONObject error) {				
								}
							}, true, assetID,  asBuiltAssetInfo);
						}
					}
				} else {
					dialog.dismiss();
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {
						int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
						if ((previousStepNumber == 610) || (previousStepNumber == 620)) {
							myActivity.removeFromLists(previousStepNumber, 640);
							mListener.onFragmentInteraction(640);
						}
						if ((previousStepNumber == 61000) || (previousStepNumber == 62000)) {
							myActivity.removeFromLists(previousStepNumber, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}							
			}
			
			@Override
			public void onCompletion(String response, JSONObject error) {				
			}
		}, false, null, currentAssetInfo);		
	}
	
	// updates the current asset on the server
	private void updateUserAsset() {
		final ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateAssetInfo = AssetSettings.getInstance().getUpdateCurrentAsset();
		
		final String assetID = AssetSettings.getInstance().getAssetID();
		final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		
		ITTiAlertGetiAlertData.updateUserAsset(accountID, new OnUserInfoCompletionHandler() {			
			@Override
			public void onResponse(String error, Object response) {
				if (error == null) {
					
					databaseHandler.post(new Runnable() {
						@Override
						public void run() {
							Gson gson = new Gson();
							
							String asset = gson.toJson(updateAssetInfo);	
							dbHelper.addAsset(assetID, false, asset, accountID, "");
							
							try {
								ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetGson = gson.fromJson(asset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
								assetGson.id = assetID;
								assetGson.asBuilt = false;
								AssetSettings.updateAsset(assetGson);
								
								peripheral.setAssetID(assetID);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
						}
					});
					
					int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();					
					// Steps 610000 and 620000 end the chain here and keep the plant, area and zone
					// indexes from the update body.
					if ((previousStepNumber == 610000) || (previousStepNumber == 620000)) {
						dialog.dismiss();
						
						// save the location indexes
						AssetSettings.getInstance().setPlantIndex(updateAssetInfo.plant);
						AssetSettings.getInstance().setAreaIndex(updateAssetInfo.area);
						AssetSettings.getInstance().setZoneIndex(updateAssetInfo.zone);
						
						if (mListener != null) {
							myActivity.removeFromLists(previousStepNumber, 630000);
							mListener.onFragmentInteraction(630000);
						}
					} else {
						// With an image URI set, only call 3 is recorded. The sensor update is not
						// started from this method, and the dialog stays open.
						if (AssetSettings.getInstance().getAssetImageUri() != null) {
							AssetSettings.getInstance().setCall(3);							
						} else {
							AssetSettings.getInstance().setCall(4);	
							updateUserSensor();
						}
						
					}
				} else {
					dialog.dismiss();
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {
						int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
						if ((previousStepNumber == 610) || (previousStepNumber == 620)) {
							myActivity.removeFromLists(previousStepNumber, 640);
							mListener.onFragmentInteraction(640);
						}
						if ((previousStepNumber == 61000) || (previousStepNumber == 62000)) {
							myActivity.removeFromLists(previousStepNumber, 64000);
							mListener.onFragmentInteraction(64000);
						}						
						// Unlike the create failures, update failures also route the 610000/620000
						// family, to 640000.
						if ((previousStepNumber == 610000) || (previousStepNumber == 620000)) {
							myActivity.removeFromLists(previousStepNumber, 640000);
							mListener.onFragmentInteraction(640000);
						}
					}
				}							
			}
			
			@Override
			public void onCompletion(String response, JSONObject error) {				
			}
		}, assetID, false, updateAssetInfo);
	}
}
