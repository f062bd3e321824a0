package com.melvenia.iAlert.equipactivities;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegistrationStepFragment extends Fragment implements
		RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
		RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
		AssetComponentsSectionController.OnClickListener,
		AssetComponentsListController.OnItemClickListener,
		SelectAssetScreenHelper.OnSelectAssetListener,
		ScanScreenHelper.ScanScreenAPIsDelegate {

	public SensorRegistrationActivity myActivity;

	private int mode;
	private ViewGroup containerView1;
	private ViewGroup containerView2;
	private AssetComponentsListController assetComponentsListController;

    private AssetTrain assetTrain;
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
	private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;
	private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;

	private boolean inReadOnlyMode;

	private int selectedPeripheralAssetPosition;
	private int peripheralAssetPosition;
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;

	private FormElementController changeAssetController;
    private FormElementController mountingOptionController;

    private HashMap<ITTField, FormElementController> controllers = new HashMap<>();
	private HashMap<ITTField, FormElementController> visibleControllers = new HashMap<>();
	private ArrayList<FormElementController> orderedVisibleControllers = new ArrayList<>();

	private List<FormController> formController1 = new ArrayList<>();
	private List<FormSectionController> assetComponentsSection1 = new ArrayList<>();
	private List<FormController> formController2 = new ArrayList<>();
	private List<FormSectionController> assetComponentsSection2 = new ArrayList<>();

	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection;
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection;
	private boolean SNCall = false;
	private String lastCalledSerialNumber = null;

	public SimpleDialog dialog;

	@Override
	public void onITTFieldOptionSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset myAsset, FieldController myFieldController, int assetPosition, ITTField field, ITTOption oldOption, ITTOption newOption) {

		// Changes to the change-asset dropdown only switch the selected asset and return early.
		// They never edit the field tree.
		if (myFieldController == changeAssetController) {	//manage the asset dropdown first
			if (newOption != null) {
				// Dropdown item 0 means no asset, so dropdown index n maps to totalAssets index
				// n-1. Picking item 3 selects totalAssets.get(2).
				assetComponentsListController.selectAssetAtPosition(assetPosition-1);
				populateFormWithSelectedAsset(assetPosition-1);

				selectedAsset = totalAssets.get(assetPosition-1);

				setAddButtonVisibilityAndTitle();

				selectedPeripheralAsset = selectedAsset;
				selectedPeripheralAssetPosition = assetPosition-1;
				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(assetPosition-1);
				}
			} else {
				// A null option means the dropdown was cleared, so the form of the current mode is
				// emptied and every selection is reset to -1 or null.
				if (mode == 1) {
					containerView1.removeAllViews();
				} else {
					containerView2.removeAllViews();
				}
				selectedAsset = null;
				selectedPeripheralAsset = null;
				selectedPeripheralAssetPosition = -1;
				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(-1);
				}
			}
			// Null is stored here too when the dropdown is cleared.
			AssetSettings.getInstance().setSelectedAsset(selectedAsset);

			return;
		}

        // Mounting option changes add no subfields here.
        if (mountingOptionController != null && myFieldController == mountingOptionController) {
            return;
        }

		int myPosition = totalAssets.indexOf(myAsset);

		// The fields opened by the old option are removed before the new option's fields are
		// inserted. Otherwise the previous choice's subfields would stay on screen and in the
		// selected list.
		List<ITTField> listToRemove = AssetTrainScreenHelper.getSelectedFieldsSubTree(oldOption);

		List<ITTField> selectedFields = myAsset.getSelectedAssetFields();

		if (!listToRemove.isEmpty()) {
			removeFromSections(myPosition, listToRemove);

			selectedFields.removeAll(listToRemove);
			myAsset.setSelectedAssetFields(selectedFields);
		}

		//add newly selected option fields to the position of the myfield list
		if (newOption != null) {
			if (newOption.getFields() != null) {
				List<ITTField> newFields = newOption.getFields();

				for (ITTField newField : newFields) {
					// Fields of an "other" option sit at the same level as their parent field. All
					// other option fields nest one level deeper: a level 2 field gives level 2 or
					// level 3 children.
					if (newOption.isOtherOption()) {
						newField.temporaryLevel = field.temporaryLevel;
					} else {
						newField.temporaryLevel = field.temporaryLevel +1;
					}
				}

				// New fields go directly after the field that triggered them. If the field is not
				// in the list, indexOf gives -1 and they go to the front.
				int location = selectedFields.indexOf(field) + 1;
				selectedFields.addAll(location, newFields);
				myAsset.setSelectedAssetFields(selectedFields);

				// search for <asked for> fields
				List<ITTField> fieldsToDisplay = AssetTrainScreenHelper.getAssetFieldsToShow(selectedFields, true);
				myAsset.setAssetFieldsToShow(fieldsToDisplay);
				int fieldsCount = fieldsToDisplay.size();

                // The caches, the visible maps and the section are all read at the same asset
                // position so their indexes stay aligned.
                HashMap<ITTField, FormElementController> myControllers = getControllers(myPosition);
				HashMap<ITTField, FormElementController> myVisibleControllers = getVisibleControllers(myPosition);
				List<FormElementController> myOrderedVisibleControllers = getOrderedVisibleControllers(myPosition);
				FormSectionController mySection = (mode == 1) ? assetComponentsSection1.get(myPosition) : assetComponentsSection2.get(myPosition);

				for (int c = 0; c < fieldsCount; c++) {
					ITTField nextField = fieldsToDisplay.get(c);

					// Controllers are cached per field and reused when a field is shown again.
					FormElementController nextController = myControllers.get(nextField);
					if (nextController == null) {
						nextController = createController(nextField, false, myAsset);
					}

					if (nextField.isAssetName()) {
						myAsset.setNameField(nextField);
					}

					// Only controllers not already visible are added, so reselecting an option
					// never duplicates rows. Insertion at index c keeps the form order equal to
					// fieldsToDisplay.
					if ((myOrderedVisibleControllers.indexOf(nextController) == -1)) {
						myControllers.put(nextField, nextController);
						myVisibleControllers.put(nextField, nextController);
						myOrderedVisibleControllers.add(c, nextController);

						mySection.addElement(nextController, c);
					}
				}
			}
		}

		populateFormWithSelectedAsset(myPosition);

		this.selectedAsset = myAsset;
		AssetSettings.getInstance().setSelectedAsset(this.selectedAsset);

		if (field.isAssetComponentType()) {
			assetComponentsListController.refreshAssetDescription(myPosition);
		}
		assetComponentsListController.refreshAssetTabColor();

		// Choosing a gearbox on an intermediate asset adds a driven connection asset and a driver
		// connection asset. Switching away from a gearbox removes both.
		if (myAsset.isIntermediate() && field.isEquipmentType()) {
			if (oldOption != null && oldOption.isGearboxOption()) {
				if (drivenConnection != null) {
					removeFixedAsset(drivenConnection);
					drivenConnection = null;
				}

				if (driverConnection != null) {
					removeFixedAsset(driverConnection);
					driverConnection = null;
				}
			} else {
				if (newOption != null && newOption.isGearboxOption()) {
					// Each connection asset is reused from assets first, then from totalAssets,
					// and is only created new when neither list holds one.
					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenConnectionInList(assets);
					if (drivenAsset == null) {
						drivenAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenConnectionInList(totalAssets);
						if (drivenAsset == null) {
							drivenAsset = SelectAssetScreenHelper.getInstance().getNewAsset(
									assetTrain,
									"ITT_OPTION_INTERMEDIATE",
									true,
									false
							);
							drivenAsset.setDrivenConnection(true);
						}
					}

					addFixedAsset(drivenAsset);
					drivenConnection = drivenAsset;

					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverConnectionInList(assets);
					if (driverAsset == null) {
						driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverConnectionInList(totalAssets);
						if (driverAsset == null) {
							driverAsset = SelectAssetScreenHelper.getInstance().getNewAsset(
									assetTrain,
									"ITT_OPTION_INTERMEDIATE",
									false,
									true
							);
							driverAsset.setDriverConnection(true);
						}
					}

					addFixedAsset(driverAsset);
					driverConnection = driverAsset;
				}
			}
		}

		// The serial number is checked only for a driven pump asset whose manufacturer option is a
		// Goulds Pumps option and whose serial number field has a value.
		if (myAsset.isDriven() && field.isManufacturer() && newOption != null && newOption.isNorreRiaOption()) {
			List<ITTField> selectedFields2 = myAsset.getSelectedAssetFields();
			if (selectedFields2 != null) {
				ITTField myEquipmentField = null;
				ITTField myMfrNumberField = null;
				for (ITTField someField : selectedFields2) {
					if (someField.isEquipmentType()) {myEquipmentField = someField;}
					if (someField.isManufacturerSerialNumber()) {myMfrNumberField = someField;}
				}
				if (myEquipmentField != null && myMfrNumberField != null && myEquipmentField.getSelectedOption() != null && myEquipmentField.getSelectedOption().isPumpOption()) {
					if (myMfrNumberField.valueForFieldExists()) {
						String potentialSN = myMfrNumberField.getSelectedOption().value.trim();
						// The same trimmed serial number is never validated twice in a row. The
						// method returns before the dialog is shown.
						if ((lastCalledSerialNumber != null) && lastCalledSerialNumber.equals(potentialSN)) {
							//API already called for this SN... return
							return;
						}
						// The serial number is recorded before the lookup starts, so a repeat
						// selection during the lookup is skipped.
						lastCalledSerialNumber = potentialSN;
						SNCall = true;
						hideSoftwareKeyboard();
						dialog = new SimpleDialog(myActivity);
						dialog.show();
						dialog.setMessage(getString(R.string.validating_serial));
						dialog.setTextSize(18.0F);

						loadAssetSerialNumbers(myPosition, myMfrNumberField, potentialSN);
					}
				}
			}
		}
	}

	/**
	 * Returns the ordered index of the first removed controller, or -1. In mode 2 it is always -1.
	 * In mode 1 counter also counts secondary diagnostic fields, so if the first listed field is
	 * secondary the result stays -1.
	 */
	private int removeFromSections(int assetPosition, List<ITTField> listToRemove) {
		int scrollPosition = -1;
		int counter = 0;
		if (mode == 1) {
			for (ITTField fieldToRemove : listToRemove) {
				// The selection is cleared for every listed field, including secondary diagnostic
				// fields whose controllers stay in place in mode 1.
				fieldToRemove.setSelectedOption(null);
				if (!fieldToRemove.secondaryDiagnosticField) {
					clearValue(assetPosition, fieldToRemove.id);
					FormElementController elementController = assetComponentsSection1.get(assetPosition).removeElement(fieldToRemove.id);
					getVisibleControllers(assetPosition).remove(fieldToRemove);
					if (counter == 0) {
						//position of the first removed controller
						scrollPosition = getOrderedVisibleControllers(assetPosition).indexOf(elementController);
					}
					getOrderedVisibleControllers(assetPosition).remove(elementController);
				}

				counter++;
			}

		} else {
			for (ITTField fieldToRemove : listToRemove) {
				fieldToRemove.setSelectedOption(null);
				clearValue(assetPosition, fieldToRemove.id);
				FormElementController elementController = assetComponentsSection2.get(assetPosition).removeElement(fieldToRemove.id);
				getVisibleControllers(assetPosition).remove(fieldToRemove);
				getOrderedVisibleControllers(assetPosition).remove(elementController);
			}
		}

		return scrollPosition;
	}

	/**
	 * The value is cleared by setting an empty string in the model of the current mode's form.
	 */
	private void clearValue(int assetPosition, String id) {
		if (mode == 1) {
			formController1.get(assetPosition).getModel().setValue(id, "");
		} else {
			formController2.get(assetPosition).getModel().setValue(id, "");
		}
	}

	/**
	 * Order matters here. The UI list chooses the position, the controller lists get a slot there,
	 * and then totalAssets takes the asset at that same index. After this, all per-position lists
	 * share one index.
	 */
	private void addFixedAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		int assetPosition = assetComponentsListController.addFixedAssetInUiList(asset);

		addControllersAtPosition(assetPosition);

		totalAssets.add(assetPosition, asset);

		// Both forms are built: mode 1 for the asset and mode 2 for its as-built asset. mode is
		// left at 1 whatever it was on entry.
		mode = 1;
		initializeFormForAsset(assetPosition, asset, mode);

		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asBuiltAsset;

		mode = 2;
		if (asset.asBuiltAsset != null) {
			asBuiltAsset = asset.asBuiltAsset;
		} else {
			// An empty asset stands in as the as-built asset when none exists, so the mode 2 form
			// still has an entry at this position.
			asBuiltAsset = new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
		}
		initializeFormForAsset(assetPosition, asBuiltAsset, mode);

		mode = 1;
		setAssetValues(assetPosition);

		// The insertion can shift indexes, so the current selection is found again by identity.
		assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

		if (!inReadOnlyMode) {
			// The peripheral position is recomputed for the same reason. It is -1 when nothing is
			// selected.
			selectedPeripheralAssetPosition = (selectedPeripheralAsset != null) ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

			ITTField myField = ((FieldController) changeAssetController).getIttField();
			myField.addDropDownSelectionForChangeAssetField(assetPosition, asset, selectedPeripheralAssetPosition);

			String assetName = (asset.name != null) ? asset.name : "";
			((SpinnerController) changeAssetController).addItem(assetPosition, assetName);
			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();

			((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);
			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}
		}
	}

	/**
	 * Does nothing if the asset is not in totalAssets.
	 */
	private void removeFixedAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		int assetPosition = totalAssets.indexOf(asset);
		if (assetPosition == -1) {
			return;
		}
		removeControllersAtPosition(assetPosition);

		totalAssets.remove(assetPosition);
		assetComponentsListController.removeFixedAssetFromUiList(assetPosition);
		assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

		// If the removed connection was the selected peripheral, the selection falls back to the
		// selected asset.
		if ((this.selectedPeripheralAsset != null) &&
				((this.selectedPeripheralAsset.isDrivenConnection() && asset.isDrivenConnection()) ||
						(this.selectedPeripheralAsset.isDriverConnection() && asset.isDriverConnection()))) {
			this.selectedPeripheralAsset = selectedAsset;
		}

		selectedPeripheralAssetPosition = (this.selectedPeripheralAsset != null) ? totalAssets.indexOf(this.selectedPeripheralAsset) : -1;

		ITTField myField = ((FieldController) changeAssetController).getIttField();
		myField.removeFixedDropDownSelectionForChangeAssetField(assetPosition, selectedPeripheralAssetPosition);

		((SpinnerController) changeAssetController).removeItem(assetPosition);
		peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
		((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);
		if (!inReadOnlyMode) {
			assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
		}
	}

	/**
	 * The old asset's controllers are removed and new ones are added at the same index. This keeps
	 * every per-position list the same length and order.
	 */
	private void replaceFixedAssetWithAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAsset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		int assetPosition = totalAssets.indexOf(fixedAsset);
		if (assetPosition == -1) {
			return;
		}
		removeControllersAtPosition(assetPosition);

		totalAssets.remove(assetPosition);

		addControllersAtPosition(assetPosition);

		totalAssets.add(assetPosition, asset);
		assetComponentsListController.setFixedAssetInUiList(assetPosition, asset);

		mode = 1;
		initializeFormForAsset(assetPosition, asset, mode);
		mode = 2;
		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asBuiltAsset =   (asset.asBuiltAsset != null) ? asset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();

		initializeFormForAsset(assetPosition, asBuiltAsset, mode);
		mode = 1;
		setAssetValues(assetPosition);

		// Connection assets only update their connection reference. Any other asset also becomes
		// the selected asset.
		if (asset.isDrivenConnection()) {
			this.drivenConnection = asset;
		} else if (asset.isDriverConnection()) {
			this.driverConnection = asset;
		} else {
			populateFormWithSelectedAsset(assetPosition);
			this.selectedAsset = asset;
			AssetSettings.getInstance().setSelectedAsset(this.selectedAsset);

			setAddButtonVisibilityAndTitle();
		}

		assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

		if (!inReadOnlyMode) {

			// The peripheral selection follows the replacement when both assets have the same
			// role: driven, driver, driven connection, driver connection, or plain intermediate.
			if ((this.selectedPeripheralAsset != null) && ((this.selectedPeripheralAsset.isDriven() && asset.isDriven()) ||
					(this.selectedPeripheralAsset.isDriver() && asset.isDriver()) ||
					(this.selectedPeripheralAsset.isDrivenConnection() && asset.isDrivenConnection()) ||
					(this.selectedPeripheralAsset.isDriverConnection() && asset.isDriverConnection()) ||
					(this.selectedPeripheralAsset.isIntermediate() && !this.selectedPeripheralAsset.isDrivenConnection() && !this.selectedPeripheralAsset.isDriverConnection() &&
							asset.isIntermediate() && !asset.isDrivenConnection() && !asset.isDriverConnection()))) {
				this.selectedPeripheralAsset = asset;
			}

			selectedPeripheralAssetPosition = (this.selectedPeripheralAsset != null) ? totalAssets.indexOf(this.selectedPeripheralAsset) : -1;

			ITTField myField = ((FieldController) changeAssetController).getIttField();
			myField.setDropDownSelectionForChangeAssetField(assetPosition, asset, selectedPeripheralAssetPosition);

			String assetName = (asset.name != null) ? asset.name : "";
			((SpinnerController) changeAssetController).setItem(assetPosition, assetName);
			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
			((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);
			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}

			//SN fields
			if (asset.isDriven()) {
				// A new driven asset resets the remembered serial number so its serial can be
				// validated. An existing Goulds pump counts its own manufacturer number as already
				// validated.
				if (asset.mustBeCreated()) {
					lastCalledSerialNumber = null;
				} else if (asset.isGouldsPump()) {
					lastCalledSerialNumber = asset.manufacturerNumber;
				}
			}
		}
	}

	/**
	 * Index f is the position both in the ordered visible list and in the current mode's section.
	 */
	private void storeControllerAtPosition(int assetPosition, ITTField myField, FormElementController nextController, int f) {
		getControllers(assetPosition).put(myField, nextController);
		getVisibleControllers(assetPosition).put(myField, nextController);
		getOrderedVisibleControllers(assetPosition).add(f, nextController);

		if (mode == 1) {
			assetComponentsSection1.get(assetPosition).addElement(nextController, f);
		} else {
			assetComponentsSection2.get(assetPosition).addElement(nextController, f);
		}
	}
}
