package com.melvenia.iAlert.equipactivities;
import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;
import org.json.JSONObject;

public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
		RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener,
		AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

	public int stepNumber;
	public SensorRegistrationActivity myActivity;
	public OnFragmentInteractionListener mListener;
	public SimpleDialog dialog;
	/**
	 * The resized copy of the photo uses the same name with a "resized_" prefix.
	 */
	public static String photoFileName = "assetphoto.jpeg";
	private Spinner assetTypeSpinner;
	private int assetTypeSelectedPosition;
	private String deviceName;
	private HashMap<String, Boolean> visibility;
	private Hierarchy hierarchy;
    private Handler mHandler;
	private ImageView assetImage;
	private LinearLayout discardButtonContainer;
	private LinearLayout skipButtonContainer;
	private EditText assetName;

	/**
	 * Uploads the image of the first asset in the list, then calls itself on what remains. The
	 * list must not be empty, and it is changed in place: each asset is removed once its upload
	 * succeeds.
	 */
	private void uploadAssetImage(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages) {

		String assetID = assetsWithImages.get(0).id;
		Uri imageUri = AssetSettings.getInstance().getAssetImageUri(assetID);
		ITTiAlertGetiAlertData.uploadUserAssetImage(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				if (error == null) {

					AssetSettings.getInstance().removeAssetImageAndUriForAsset(assetID);
					assetsWithImages.remove(0);
					// On step 513000 only one image is uploaded. The flow then ends with a toast
					// and never reaches the sensor update.
					if (stepNumber != 513000) {

						if (!assetsWithImages.isEmpty()) {
							uploadAssetImage(assetsWithImages);
							return;
						}
					} else {

						dialog.dismiss();
						Toast.makeText(myActivity, myActivity.getString(R.string.register_below_step5_image_title_screen513000), Toast.LENGTH_LONG).show();
						return;
					}

					if (havePeripheralPropertiesChanged())
						updateUserSensor();
					else {
						dialog.dismiss();
						showSuccessMessage();
					}
				} else {

					// Outside step 513000, one failed upload skips every image still in the list.
					// The flow carries on to the sensor update or the success message as if all
					// had gone through.
					if (stepNumber != 513000) {

						if (havePeripheralPropertiesChanged())
							updateUserSensor();
						else {
							dialog.dismiss();
							showSuccessMessage();
						}
					} else {
						dialog.dismiss();
						Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					}
				}
			}
		}, getActivity(), assetID, imageUri);
	}

	private void doDownloadAssetImage() {

		try {

			// Below Android Q, storage permission must be granted first. Without it the method
			// requests permission under code 400 and returns without downloading.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 400);
					return;
				}
			}

			// The resized file is preferred. The original is used only when the resized one is
			// missing and the original exists. If neither exists, the resized URI is kept. If the
			// original's URI is null, both values become null.
			Uri fileUri = getPhotoFileUri("resized_" + photoFileName);
			File photoFile = null;
			if (fileUri != null) {
				photoFile = getPhotoFile("resized_" + photoFileName);
				if (photoFile != null && photoFile.exists()) {

				} else {

					Uri fileUri1 = getPhotoFileUri(photoFileName);
					if (fileUri1 != null) {
						File photoFile1 = getPhotoFile(photoFileName);
						if (photoFile1 != null && photoFile1.exists()) {

							fileUri = fileUri1;
							photoFile = photoFile1;
						}
					} else {

						fileUri = null;
						photoFile = null;
					}
				}
			}

			// The dialog must exist before the download starts, because the download callback
			// dismisses it.
			dialog = new SimpleDialog(getActivity());
			dialog.show();
			dialog.setMessage(getString(R.string.loading_image));
			dialog.setTextSize(18.0F);

			downloadAssetImage(fileUri, photoFile);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadAssetImage(final Uri fileUri, final File photoFile) {

		final String assetID = AssetSettings.getInstance().getSelectedAsset().id;
		ITTiAlertGetiAlertData.downloadUserAssetImage(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				dialog.dismiss();
				// Tri-state: null means the request failed or returned no ResponseBody, true means
				// bytes were received, and false means the body was empty or unreadable.
				Boolean imageDownloaded = null;
				if (error == null && response instanceof ResponseBody) {

					ResponseBody body = (ResponseBody) response;
					byte[] bytesArray = null;
					int length = 0;
					try {
						// If reading the body throws, length stays 0 and the image is treated as
						// missing on the server.
						bytesArray = body.bytes();
						length = bytesArray.length;
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (length > 0) {

						imageDownloaded = true;
						writeResponseBodyToDisk(fileUri, bytesArray);
					} else {

						imageDownloaded = false;
						Toast.makeText(myActivity, myActivity.getString(R.string.no_asset_image_server), Toast.LENGTH_LONG).show();
					}
				}

				// The local file is decoded even when the download failed. An image saved earlier
				// is still shown in that case.
				if (fileUri != null) {

					ContentResolver contentResolver = myActivity.getContentResolver();
					InputStream fileInputStream = null;
					try {
						fileInputStream = contentResolver.openInputStream(fileUri);
						Bitmap imageBitmap = BitmapFactory.decodeStream(fileInputStream);
						if (imageBitmap != null && imageBitmap.getWidth() > 0) {

							AssetSettings.getInstance().setAssetImage(imageBitmap);
							AssetSettings.getInstance().setAssetImageUri(fileUri);
							// This toast appears only when the server had no image but a local
							// copy could be decoded.
							if (imageDownloaded != null && !imageDownloaded) {
								Toast.makeText(myActivity, myActivity.getString(R.string.asset_image_local), Toast.LENGTH_LONG).show();
							}
							assetImage.setVisibility(View.VISIBLE);
							// The limit is 4 MiB (4,194,304 bytes). A 4000x3000 ARGB_8888 bitmap
							// takes 48,000,000 bytes, so Scalar is sqrt(0.0874), about 0.2956,
							// giving 1182x886. Bitmaps under the limit get a Scalar above 1 and
							// are enlarged.
							double PixelLimit = 1024 * 1024 * 4;
							double Scalar = Math.sqrt(PixelLimit / imageBitmap.getAllocationByteCount()); // scale so the bitmap takes about PixelLimit bytes

							Bitmap imgBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (imageBitmap.getWidth() * Scalar), (int) (imageBitmap.getHeight() * Scalar), true);
							assetImage.setImageBitmap(imgBitmap);
							skipButtonContainer.setVisibility(View.GONE);
							discardButtonContainer.setVisibility(View.VISIBLE);

							// Only a freshly downloaded image is added to the gallery. A reused
							// local copy is not.
							if (imageDownloaded != null && imageDownloaded) {
								galleryAddPic(photoFile);
							}
						} else {

							AssetSettings.getInstance().setAssetImage(null);
							AssetSettings.getInstance().setAssetImageUri(null);
							assetImage.setVisibility(View.GONE);
							discardButtonContainer.setVisibility(View.GONE);
							skipButtonContainer.setVisibility(View.VISIBLE);

							Toast.makeText(myActivity, myActivity.getString(R.string.no_asset_image), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Bytes arrived but there was no file URI to store them in.
					if (imageDownloaded != null && imageDownloaded) {
						Toast.makeText(myActivity, myActivity.getString(R.string.no_local_storage), Toast.LENGTH_LONG).show();
					}
				}
			}
		}, assetID);
	}

	/**
	 * A null URI makes this a no-op. Any existing file at the URI is overwritten.
	 */
	private void writeResponseBodyToDisk(Uri fileUri, byte[] bytes) {

		if (fileUri != null) {

			try {

				ContentResolver contentResolver = getActivity().getContentResolver();
				OutputStream openOutputStream = contentResolver.openOutputStream(fileUri);
				if (openOutputStream != null) {
					openOutputStream.write(bytes);

					openOutputStream.flush();
					openOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadAccountRegisteredSensors() {

		ITTiAlertGetiAlertData.getUserAccountRegisteredSensors(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				ArrayAdapter<String> dataAdapter1 = AssetSettings.getInstance().getDataAdapter1();
				if (dataAdapter1 == null) {
					return;
				}

				// The search entry is removed here and re-added after the refresh so that it
				// always stays last.
				dataAdapter1.remove(myActivity.getString(R.string.register_search_asset));

				if (error == null) {

					if (response instanceof ArrayList) {

						ArrayList<ITTiAlertGetiAlertData.GetAccountRegisteredSensorsResponse.Sensor> sensorsList = (ArrayList<ITTiAlertGetiAlertData.GetAccountRegisteredSensorsResponse.Sensor>) response;
						if (sensorsList.size() != 0) {
							KeyStoreController.getKeyStore().getString("accountID", "");
							int flag = 0;

							List<String> listOfBLEDevicesInRangeNames = ScanScreenHelper.getInRangeListIDs();

							ArrayList<String> assetNamesArray = new ArrayList<String>();
							ArrayList<String> assetIDsArray = new ArrayList<String>();
							for (ITTiAlertGetiAlertData.GetAccountRegisteredSensorsResponse.Sensor pSensor : sensorsList) {

								// The flag makes sure the asset name is appended to the title only
								// once, from the first sensor matching deviceName.
								if (AssetSettings.getInstance().getPreviousStepNumber() == 51000 && pSensor.macAddress.equals(deviceName) && flag == 0) {
									flag++;
									String currentText = AssetSettings.getInstance().getTitle510().getText().toString();
									AssetSettings.getInstance().getTitle510().setText(currentText + pSensor.assetName);
									AssetSettings.getInstance().setPreviousName(pSensor.assetName);
								}

								// Sensors with no asset are skipped, including those whose ID is
								// the literal text "null".
								if (pSensor.assetID != null && !pSensor.assetID.isEmpty() && !pSensor.assetID.equals("null")) {
									if (listOfBLEDevicesInRangeNames.contains(pSensor.macAddress)) {

										// Each asset ID is kept once. The first sensor's asset
										// name wins.
										if (!assetIDsArray.contains(pSensor.assetID)) {

											assetNamesArray.add(pSensor.assetName);
                                            assetIDsArray.add(pSensor.assetID);
										}
									}
								}
							}

							// Old entries are cleared only when the server returned sensors. An
							// empty list keeps the previous items.
							int count = dataAdapter1.getCount();
							if (count > 1) {
								// remove every item after the first, from the end so indices stay valid
								for (int i = count - 1; i >= 1; i--) {

									dataAdapter1.remove(dataAdapter1.getItem(i));
								}
							}

							dataAdapter1.addAll(assetNamesArray);
							AssetSettings.setNearByAssetNames(assetNamesArray);
							AssetSettings.setNearByAssetIDs(assetIDsArray);
						}

						dataAdapter1.add(myActivity.getString(R.string.register_search_asset));
						dataAdapter1.notifyDataSetChanged();

						// The hierarchy is loaded only after the sensors succeed. The dialog stays
						// open until the hierarchy callback dismisses it.
						loadAccountHierarchy();
					} else {

						// A response of any type other than ArrayList is handled as a failure.
						dialog.dismiss();

						dataAdapter1.add(myActivity.getString(R.string.register_search_asset));
						dataAdapter1.notifyDataSetChanged();
						Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
						// On failure the flow goes back: step 510 to 640 and step 51000 to 64000.
						// The steps are removed from the lists before navigating.
						if (mListener != null) {

							if (AssetSettings.getInstance().getPreviousStepNumber() ==  510) {
								myActivity.removeFromLists(510, 640);
								mListener.onFragmentInteraction(640);
							}

							if (AssetSettings.getInstance().getPreviousStepNumber() ==  51000) {
								myActivity.removeFromLists(51000, 64000);
								mListener.onFragmentInteraction(64000);
							}
						}
					}
				} else {

					dialog.dismiss();

					dataAdapter1.add(myActivity.getString(R.string.register_search_asset));
					dataAdapter1.notifyDataSetChanged();
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  510) {
							myActivity.removeFromLists(510, 640);
							mListener.onFragmentInteraction(640);
						}

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  51000) {
							myActivity.removeFromLists(51000, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}
			}
		});
	}

	private void loadAccountHierarchy() {

		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		ITTiAlertGetiAlertData.getUserAccountHierarchy(accountID, new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				dialog.dismiss();

				if (error == null && response instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) {

					ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data byAccountHierarchyResponse = (ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) response;
					// The hierarchy is stored globally before the spinner, search and list set-up
					// calls below run.
					hierarchy = byAccountHierarchyResponse.hierarchy;
					Hierarchy.setHierarchyForCurrentAccount(hierarchy);
					AssetSettings.setHierarchy(hierarchy);
					visibility = hierarchy.getVisibility();
					setUpHierarchySpinners();
					setUpSearchView();
					setUpListOfAssets();
				} else {

					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					// The navigation is posted to mHandler, so it runs after this callback
					// returns. mHandler must be set by then.
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							if (mListener != null) {

								if (AssetSettings.getInstance().getPreviousStepNumber() ==  510) {
									myActivity.removeFromLists(510, 640);
									mListener.onFragmentInteraction(640);
								}

								if (AssetSettings.getInstance().getPreviousStepNumber() ==  51000) {
									myActivity.removeFromLists(51000, 64000);
									mListener.onFragmentInteraction(64000);
								}
							}
						}
					});
				}
			}
		});
	}

	private void loadAssetDropDownValues() {

		ITTiAlertGetiAlertData.getUserAssetDropDownValues(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				// The dialog is dismissed before anything else, so it closes on every path.
				dialog.dismiss();

				ArrayAdapter<String> dataAdapter2 = AssetSettings.getInstance().getDataAdapter2();
				if (dataAdapter2 == null) {
					return;
				}

				// Both placeholder entries are removed here and re-added at the end. This keeps
				// them as the last two items, with "other" first.
				dataAdapter2.remove(myActivity.getString(R.string.register_other));
				dataAdapter2.remove(myActivity.getString(R.string.equipment_type));

				if (error == null) {

					if (response instanceof HashMap) {
						Gson gson = new Gson();
						String json = gson.toJson(response);
						JsonParser parser = new JsonParser();
						JsonObject jsonObject = null;
						try {
							// If parsing fails, jsonObject stays null and the adapter ends up
							// holding only the placeholders.
							jsonObject = parser.parse(json).getAsJsonObject();
						} catch (Exception ignored) {

						}

						if (jsonObject != null) {
							JsonArray driverTypesJSONArray = jsonObject.getAsJsonObject("localized").getAsJsonArray("driverType");
							JsonArray equipmentTypesJSONArray = jsonObject.getAsJsonObject("localized").getAsJsonArray("equipmentType");
							// Manufacturers come from the "all" section rather than "localized".
							// Each one is a map of lists of DropDown values.
							JsonArray manufacturersJSONArray = jsonObject.getAsJsonObject("all").getAsJsonObject("manufacturer").getAsJsonArray("equipmentType");
							Type listType = new TypeToken<ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>() {
							}.getType();
							Type listType1 = new TypeToken<ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>>>() {
							}.getType();

							try {
								ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> driverTypesArrayList = gson.fromJson(driverTypesJSONArray, listType);
								ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equipmentTypesArrayList = gson.fromJson(equipmentTypesJSONArray, listType);
								ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>> manufacturerArrayList = gson.fromJson(manufacturersJSONArray, listType1);

								AssetSettings.setDriverTypes(driverTypesArrayList);
								AssetSettings.setEquipmentTypes(equipmentTypesArrayList);
								AssetSettings.setManufacturers(manufacturerArrayList);

								ArrayList<String> equipmentTypesArray = AssetSettings.getEquipmentTypesNames();
								if (!equipmentTypesArray.isEmpty()) {

									for (int i = 0; i < equipmentTypesArray.size(); i++) {
										dataAdapter2.add(equipmentTypesArray.get(i));
									}
								}
							} catch (Exception ignored) {

							}
						}
					}
				}

				dataAdapter2.add(myActivity.getString(R.string.register_other));
				dataAdapter2.add(myActivity.getString(R.string.equipment_type));
				assetTypeSpinner = AssetSettings.getInstance().getAssetTypeSpinner();
				assetTypeSpinner.setAdapter(dataAdapter2);
				assetTypeSpinner.setSelection(dataAdapter2.getCount());
				// The selected position is reset to -2 every time the list is reloaded.
				assetTypeSelectedPosition = -2;

				// Even on error, the placeholders and the spinner are set up before navigating:
				// step 512 goes to 640 and step 51200 goes to 64000.
				if (error != null) {

					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  512) {
							myActivity.removeFromLists(512, 640);
							mListener.onFragmentInteraction(640);
						}

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  51200) {
							myActivity.removeFromLists(51200, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}
			}
		});
	}

}
