package com.melvenia.iAlert.equipactivities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
                                                                  RadioGroup.OnCheckedChangeListener,
                                                                  FieldController.ITTFieldSelectedOptionDelegate,
                                                                  AssetComponentsSectionController.OnClickListener,
                                                                  AssetComponentsListController.OnItemClickListener,
                                                                  SelectAssetScreenHelper.OnSelectAssetListener,
                                                                  ScanScreenHelper.ScanScreenAPIsDelegate
{
    /* **********************************************************************************************
     * Public properties
     ***********************************************************************************************/

    public int stepNumber;
    public SensorRegistrationActivity myActivity;
    public SimpleDialog dialog;
    public OnFragmentInteractionListener mListener;


    /* **********************************************************************************************
     * Private properties
     ***********************************************************************************************/

    private DBHelper dbHelper;
    private Handler databaseHandler;
    private ITTPeripheral newPeripheral;
    private ITTPeripheral peripheral;
    private String deviceName;

    private Button next,cancel;

    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;

    /**
     * Lets the user pick one of several candidate serial numbers. Cancelling, or closing without a
     * pick, clears the serial field; a pick fills it and starts the ePrism lookup.
     */
    private void showPossibleSerialNumbers(final int assetIndex, final ITTField serialNumberField, final ArrayList<String> serialNumbers)
    {
        // One-element list used as a mutable flag that the anonymous listeners below can change; a
        // plain local boolean could not be reassigned from inside them.
        final ArrayList<Boolean> selectionMade = new ArrayList<>();
        selectionMade.add(false);

        // The array keeps the order of serialNumbers, so the clicked item index maps straight back
        // to serialNumbers.get(item).
        final CharSequence[] charSerials = serialNumbers.toArray(new CharSequence[serialNumbers.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

        builder.setTitle(myActivity.getString(R.string.possible_serial_numbers));

        // Runs for every way the dialog closes, including after an item click. The flag keeps a
        // chosen serial from being wiped here.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (!selectionMade.get(0)) {
                    serialNumberField.setSelectedOptionWithValue("");
                    setAssetValues(assetIndex);
                }
            }
        });

        builder.setItems(charSerials, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // The flag is set before dismiss() so the dismiss listener sees a selection and
                // leaves the chosen serial in place.
                selectionMade.remove(0);
                selectionMade.add(true);
                serialNumberField.setSelectedOptionWithValue(serialNumbers.get(item));
                setAssetValues(assetIndex);

                dialog.dismiss();

                // This loading dialog is dismissed in loadAssetEPrism's callback, whatever the
                // response.
                RegistrationStepFragment.this.dialog = new SimpleDialog(myActivity);
                RegistrationStepFragment.this.dialog.show();
                RegistrationStepFragment.this.dialog.setMessage(myActivity.getString(R.string.loading_equipment));
                RegistrationStepFragment.this.dialog.setTextSize(18);

                loadAssetEPrism(serialNumbers.get(item));
            }
        }).setNegativeButton(myActivity.getString(R.string.cancel_caps), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (!selectionMade.get(0)) {
                    serialNumberField.setSelectedOptionWithValue("");
                    setAssetValues(assetIndex);
                }
            }
        }).show();
    }

    /**
     * Fetches ePrism data for a serial number. It copies speed and model to the driven asset, then
     * offers horsepower and speed for the driver asset.
     */
    private void loadAssetEPrism(String serialNumber)
    {
        ITTiAlertGetiAlertData.getUserAssetEPrism(new OnUserInfoCompletionHandler()
        {
            @Override
            public void onResponse(String eventType, Object data)
            {
                // Closes the loading dialog opened when the serial was picked, before any result
                // handling, so it never stays up on error.
                RegistrationStepFragment.this.dialog.dismiss();

                if (eventType == null && data instanceof ITTiAlertGetiAlertData.GetAssetEPrismResponse)
                {
                    ITTiAlertGetiAlertData.GetAssetEPrismResponse ePrismResponse = (ITTiAlertGetiAlertData.GetAssetEPrismResponse)data;
                    if (ePrismResponse.data != null)
                    {
                        /* Parse data */
                        Gson gson = new Gson();
                        // Round-trips the response through Gson so it can be read as a JsonArray
                        // whatever object type the data came in.
                        String json = gson.toJson(ePrismResponse.data);

                        JsonParser parser = new JsonParser();
                        JsonArray jsonArray = null;

                        try {
                            // Throws if the data is not a JSON array; the catch shows the message
                            // and jsonArray stays null, so nothing is applied.
                            jsonArray = parser.parse(json).  getAsJsonArray();
                        }
                        catch (Exception e) {
                            Toast.makeText(RegistrationStepFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        if (jsonArray != null)
                        {
                            String horsepower = null;
                            String speed = null;
                            String model = null;

                            Type collectionType = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();

                            try
                            {
                                // Each array element is expected to be a flat object of string
                                // pairs, for example {"CODE":"MODEL","VALUE":" X1 "}.
                                ArrayList<HashMap<String, String>> ePrismData = gson.fromJson(jsonArray, collectionType);

                                if (ePrismData != null && ePrismData.size() != 0)
                                {
                                    for(HashMap<String, String> entry : ePrismData)
                                    {
                                        String code = entry.get("CODE");

                                        // Both the spaced and the underscored spelling of the code
                                        // are accepted. If several entries match, the last one
                                        // wins.
                                        if (code != null && (code.equals("MOTOR HORSEPOWER:") || code.equals("MOTOR_HORSEPOWER:"))) {
                                            String value = entry.get("VALUE");
                                            if (value != null) {
                                                // Only horsepower is passed through AssetSettings'
                                                // transform; speed and model are just trimmed.
                                                horsepower = AssetSettings.getInstance().transformToProperValue (value.trim());
                                            }
                                        }

                                        if (code != null && (code.equals("DRIVER SPEED") || code.equals("DRIVER_SPEED"))) {
                                            String value = entry.get("VALUE");
                                            if (value != null) {
                                                speed = value.trim();
                                            }
                                        }

                                        if (code != null && code.equals("MODEL"))
                                        {
                                            String value = entry.get("VALUE");
                                            if (value != null) {
                                                model = value.trim();
                                            }
                                        }
                                    }

                                    /* Set speed and model on the driven asset */
                                    setEPrismDataToDriven(speed, model);

                                    // The prompt appears only when there is something to offer the
                                    // driver asset; model alone never triggers it.
                                    if (horsepower != null || speed != null) {
                                        showEPrismDataDialog(horsepower, speed);
                                    }
                                }
                            }
                            catch (Exception e) {
                                Toast.makeText(RegistrationStepFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        // A response with no data shows the server message instead.
                        Toast.makeText(RegistrationStepFragment.this.getActivity(), ePrismResponse.message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(RegistrationStepFragment.this.getActivity(), eventType, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCompletion(String eventType, JSONObject data) {

            }

        }, serialNumber);
    }

    /**
     * Writes ePrism speed and model into the driven asset's fields. A null value leaves its field
     * unchanged.
     */
    private void setEPrismDataToDriven(String speed, String model)
    {
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverAsset;

        driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
        List<ITTField> fields = driverAsset.getSelectedAssetFields();

        if (fields != null)
        {
            ITTField speedField = null;
            ITTField modelField = null;

            // If more than one field matches, the last one in the list is used.
            for(ITTField field: fields) {
                if (field.isSpeed()) {
                    speedField = field;
                }

                if (field.isModel()) {
                    modelField = field;
                }
            }

            int assetIndex = totalAssets.indexOf(driverAsset);

            if (speedField != null && speed != null) {
                speedField.setSelectedOptionWithValue(speed);
            }
            if (modelField != null && model != null) {
                modelField.setSelectedOptionWithValue(model);
            }

            // Refreshes the asset at its position in totalAssets, whether or not any field
            // changed.
            setAssetValues(assetIndex);
        }
    }

    /**
     * Asks the user whether to copy ePrism horsepower and speed onto the driver asset. Units are
     * added only to the displayed text; for example "15" is shown as "15 hp" in English units and
     * "15 kw" otherwise.
     */
    private void showEPrismDataDialog(String eprismHorsepower, String eprismSpeed)
    {
        String horsepower = null;
        String speed = null;

        if (eprismHorsepower != null)
        {
            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                horsepower = eprismHorsepower + " hp";
            }
            else {
                horsepower = eprismHorsepower + " kw";
            }
        }

        if (eprismSpeed != null) {
            speed = eprismSpeed + " rpm";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

        StringBuilder sb = new StringBuilder();
        // Message layout: intro, optional speed line, optional horsepower line, then the apply
        // prompt. Each value line ends with a newline.
        sb.append(getString(R.string.asset_train_section_eprismdata_dialog_message));

        if (speed != null)
        {
            sb.append(getString(R.string.asset_train_section_eprismdata_dialog_speed));
            sb.append(" ");
            sb.append(speed);
            sb.append("\n");
        }

        if (horsepower != null)
        {
            sb.append(getString(R.string.asset_train_section_eprismdata_dialog_horsepower));
            sb.append(" ");
            sb.append(horsepower);
            sb.append("\n");
        }

        sb.append(getString(R.string.asset_train_section_eprismdata_dialog_apply_changes));

        // The raw values without units are what get applied to the fields.
        final String finalEprismHorsepower = eprismHorsepower;
        final String finalEprismSpeed = eprismSpeed;

        builder.setMessage(sb.toString()).setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                /* Apply eprism data */
                setEPrismDataToDriver();

                dialog.dismiss();
            }

            // Mirrors setEPrismDataToDriven but targets the driver asset and its motor HP field
            // instead of model.
            private void setEPrismDataToDriver()
            {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverAsset;

                driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverInList(totalAssets);
                List<ITTField> fields = driverAsset.getSelectedAssetFields();

                if (fields != null)
                {
                    ITTField hpField = null;
                    ITTField speedField = null;

                    for(ITTField field: fields)
                    {
                        if (field.isSpeed()) {
                            speedField = field;
                        }

                        if (field.isMotorHP()) {
                            hpField = field;
                        }
                    }

                    int assetIndex = totalAssets.indexOf(driverAsset);

                    if (speedField != null && finalEprismSpeed != null) {
                        speedField.setSelectedOptionWithValue(finalEprismSpeed);
                    }

                    if (hpField != null && finalEprismHorsepower != null) {
                        hpField.setSelectedOptionWithValue(finalEprismHorsepower);
                    }

                    setAssetValues(assetIndex);
                }
            }
        }).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        /* Show dialog */
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Loads the Torishima as-built asset and refreshes the fields from it. The fields are
     * refreshed on every response; on failure the as-built asset is first cleared to null.
     */
    private void loadTorishimaAsset(String torishimaId)
    {
        ITTiAlertGetiAlertData.getUserTorishimaAsset(new OnUserInfoCompletionHandler()
        {
            @Override
            public void onResponse(String eventType, Object data)
            {
                RegistrationStepFragment.this.dialog.dismiss();
                hideSoftwareKeyboard();

                boolean isDriver = false;

                // The Torishima details are applied as the driver when either driver step number
                // is queued.
                if (myActivity.registrationSteps.contains(515)
                        || myActivity.registrationSteps.contains(51500)) {
                    isDriver = true;
                }

                if (eventType == null && data instanceof ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)
                {
                    AssetSettings.getInstance().setAsBuiltAsset ((ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)data);
                    AssetSettings.getInstance().setFieldsFromTorishimaDetails (isDriver);
                }
                else {
                    // An error with JsonNull data only clears and reports; the user stays on the
                    // current step.
                    if (eventType != null && data instanceof JsonNull)
                    {
                        AssetSettings.getInstance().setAsBuiltAsset (null);
                        AssetSettings.getInstance().setFieldsFromTorishimaDetails (isDriver);
                        Toast.makeText(RegistrationStepFragment.this.getActivity(), eventType, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AssetSettings.getInstance().setAsBuiltAsset (null);
                        AssetSettings.getInstance().setFieldsFromTorishimaDetails (isDriver);
                        Toast.makeText(RegistrationStepFragment.this.getActivity(), eventType, Toast.LENGTH_LONG).show();

                        /* Leave the current step */
                        if (mListener != null)
                        {
                            // Other errors leave the step. Each previous step maps to its own
                            // follow-up: 514 goes to 640, 51400 goes to 64000. Both the previous
                            // and the follow-up step are removed from the lists before the move.
                            if (AssetSettings.getInstance().getPreviousStepNumber() == 514) {
                                myActivity.removeFromLists(514, 640);
                                mListener.onFragmentInteraction(640);
                            }
                            if (AssetSettings.getInstance().getPreviousStepNumber() == 51400) {
                                myActivity.removeFromLists(51400, 64000);
                                mListener.onFragmentInteraction(64000);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCompletion(String eventType, JSONObject data) {

            }

        }, torishimaId);
    }

    /**
     * Registers the current sensor under the stored account. If the sensor already exists, it
     * reads the sensor's details and decides from its ownership and asset whether registration can
     * go on.
     */
    private void createUserSensor()
    {
        // An empty account ID is sent when none is stored.
        String accountId = KeyStoreController.getKeyStore().getString("accountID", "");

        ITTPeripheral currentPeripheral;

        // Steps 3 and 640 work on the already-known peripheral; every other step uses the newly
        // scanned one.
        if (stepNumber == 3 || stepNumber == 640) {
            currentPeripheral = peripheral;
        }
        else {
            currentPeripheral = newPeripheral;
        }

        String BPTag = currentPeripheral.getTag();
        int deviceType = currentPeripheral.getPacket().getDeviceType();

        /* Create a new sensor */
        ITTiAlertGetiAlertData.CreateSensorResponse.CreateSensorBody body = new ITTiAlertGetiAlertData.CreateSensorResponse.CreateSensorBody(accountId, deviceName, BPTag, deviceType, true);

        // Captured before the request so the callbacks use the step that was current when it was
        // sent.
        final int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
        final ITTPeripheral updatedPeripheral = currentPeripheral;

        ITTiAlertGetiAlertData.createUserSensor(new OnUserInfoCompletionHandler()
        {
            @Override
            public void onResponse(String eventType, Object data)
            {
                // Success: the response map may carry the new sensor ID. Without it nothing is
                // stored, but the step still finishes as a success.
                if (eventType == null && data instanceof HashMap)
                {
                    /* Claimed by the current user */
                    myActivity.commands.getSettings().setClaimed(true);

                    @SuppressWarnings("unchecked")
                    HashMap<String,String> sensorDetails = (HashMap<String,String>)data;

                    /* Store sensor id */
                    if (sensorDetails.get("sensorID") != null)
                    {
                        final String sensorID = sensorDetails.get("sensorID");

                        /* Set sensor id in settings */
                        AssetSettings.getInstance().setSensorID(sensorID);

                        // Database writes go through databaseHandler, not the response callback.
                        // The ownership code written here, 2, is the same one set on the
                        // peripheral below, so both agree.
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                        /* Add Sensor to Database with sensorID and assetID */
                                dbHelper.addSensorAssetIDs(deviceName, sensorID, "");
                                dbHelper.addSensorOwnership(deviceName, 2);
                            }
                        });

                        /* Set sensor ID in peripheral object */
                        updatedPeripheral.setSensorID (sensorID);

                        /* Set assetID to peripheral object */
                        updatedPeripheral.setAssetID("");

                        /* Set sensor ownership */
                        updatedPeripheral.setOwnership (2);
                    }

                    dismissDialogAfterCreatingSensor(true, previousStep, eventType);
                }
                else if (eventType != null && eventType.equals("exists") && data == null)
                {
                    /* Sensor already exists, fetch its details */
                    ITTiAlertGetiAlertData.getSensorDetails(deviceName, new OnUserInfoCompletionHandler()
                    {
                        @Override
                        public void onResponse(String eventType, Object data)
                        {
                            if (eventType == null && data instanceof ITTiAlertGetiAlertData.ListSensorDetails.Sensor)
                            {
                                final ITTiAlertGetiAlertData.ListSensorDetails.Sensor sensor = (ITTiAlertGetiAlertData.ListSensorDetails.Sensor)data;

                                /* Set sensor value */
                                AssetSettings.getInstance().setSensorID (sensor.id);

                                // Claimed by another account: ownership 4 is recorded, then the
                                // user can only leave the registration.
                                if (sensor.ownershipClaimed && !sensor.ownershipClaimedByThisAccount)
                                {
                                    /* Sensor is claimed by a different account, show alert box */
                                    RegistrationStepFragment.this.dialog.dismiss();

                                    databaseHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dbHelper.addSensorMountingOption(deviceName, sensor.mountingType);
                                            dbHelper.addSensorOwnership(deviceName, 4);
                                            dbHelper.addSensorProAccountOwnership(deviceName, sensor.professionalAccount);
                                        }
                                    });

                                    /* Set sensor ID in peripheral object */
                                    updatedPeripheral.setSensorID (sensor.id);

                                    /* Set sensor ownership */
                                    updatedPeripheral.setOwnership (4);

                                    /* Set mounting option */
                                    updatedPeripheral.setMountingOptionTitle (sensor.mountingType);

                                    /* Set pro account */
                                    updatedPeripheral.setProfessionalAccount (sensor.professionalAccount);

                                    /* Create alert */
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setMessage(myActivity.getString(R.string.register_cloud_foreign));
                                    builder.setPositiveButton(myActivity.getString(R.string.ok_button), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();

                                            /* Reset the registration and step out of it */
                                            SensorRegistrationCommands.resetInstance();
                                            AssetSettings.resetAllFields();
                                            // Boxed so that List.remove drops the element 0 rather
                                            // than the item at index 0.
                                            myActivity.registrationSteps.remove(Integer.valueOf(0));
                                            myActivity.mAdapter.notifyDataSetChanged();
                                            // -1 asks the listener to leave the registration flow.
                                            mListener.onFragmentInteraction(-1);
                                        }
                                    });

                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    // An asset ID that is null, empty or the literal text "null"
                                    // counts as no asset.
                                    if (sensor.assetID != null && !sensor.assetID.isEmpty() && !sensor.assetID.equals("null"))
                                    {
                                        /* Sensor already has an asset, show alert box */
                                        RegistrationStepFragment.this.dialog.dismiss();

                                        /* Set the asset ID */
                                        AssetSettings.getInstance().setAssetID (sensor.assetID);

                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbHelper.addSensorAssetIDs(deviceName, sensor.id, sensor.assetID);
                                                dbHelper.addSensorMountingOption(deviceName, sensor.mountingType);
                                                dbHelper.addSensorOwnership(deviceName, 3);
                                            }
                                        });

                                        /* Set sensor ID in peripheral object */
                                        updatedPeripheral.setSensorID (sensor.id);

                                        /* Set assetID to peripheral object */
                                        updatedPeripheral.setAssetID(sensor.assetID);

                                        /* Set sensor ownership */
                                        updatedPeripheral.setOwnership (3);

                                        /* Set mounting option */
                                        updatedPeripheral.setMountingOptionTitle (sensor.mountingType);

                                        /* Create alert */
                                        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

                                        // The sensor already has an asset: ownership 3 and the
                                        // asset ID are stored, and the registration is reset just
                                        // as in the foreign-account case.
                                        builder.setMessage(myActivity.getString(R.string.register_cloud_already_registered));
                                        builder.setPositiveButton(myActivity.getString(R.string.ok_button), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();

                                                /* Reset the registration and step out of it */
                                                SensorRegistrationCommands.resetInstance();
                                                AssetSettings.resetAllFields();
                                                myActivity.registrationSteps.remove(Integer.valueOf(0));
                                                myActivity.mAdapter.notifyDataSetChanged();
                                                mListener.onFragmentInteraction(-1);
                                            }
                                        });

                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                    else
                                    {
                                        /* Sensor has no asset yet */
                                        myActivity.commands.getSettings().setClaimed(true);

                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbHelper.addSensorAssetIDs(deviceName, sensor.id, "");
                                                dbHelper.addSensorMountingOption(deviceName, sensor.mountingType);
                                                dbHelper.addSensorOwnership(deviceName, 2);
                                            }
                                        });

                                        /* Set sensor ID in peripheral object */
                                        updatedPeripheral.setSensorID (sensor.id);

                                        /* Set assetID to peripheral object */
                                        updatedPeripheral.setAssetID("");

                                        /* Set sensor ownership */
                                        updatedPeripheral.setOwnership (2);

                                        /* Set mounting option */
                                        updatedPeripheral.setMountingOptionTitle (sensor.mountingType);

                                        dismissDialogAfterCreatingSensor (true, previousStep, eventType);
                                    }
                                }
                            }
                            else {
                                // The details lookup failed, so the step ends as a failure with
                                // that lookup's event type.
                                dismissDialogAfterCreatingSensor (false, previousStep, eventType);
                            }
                        }

                        @Override
                        public void onCompletion(String eventType, JSONObject data) {

                        }

                    });
                }
                else
                {
                    // Any other response marks the sensor as not claimed before ending the step as
                    // a failure.
                    myActivity.commands.getSettings().setClaimed(false);
                    dismissDialogAfterCreatingSensor (false, previousStep, eventType);
                }
            }

            @Override
            public void onCompletion (String eventType, JSONObject data)
            {

            }
        }, body);
    }


}
