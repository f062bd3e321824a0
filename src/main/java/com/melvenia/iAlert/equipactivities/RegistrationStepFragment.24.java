package com.melvenia.iAlert.equipactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.routes.Route;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.ReplaceSensorResponse.ReplaceSensorBody;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Registration step screen. Covers sensor replacement, the connection progress bar,
 * the notify-later dialog, and two list adapters used to pick assets and replacement units.
 */
public class RegistrationStepFragment extends Fragment
        implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener,
        SelectAssetScreenHelper.OnSelectAssetListener,
        ScanScreenHelper.ScanScreenAPIsDelegate
{
    private Handler databaseHandler;
    private String replaceQueryText;
    private ProgressBar connectProgress;
    private TextView messageProgress;
    //Interface listener
    public OnFragmentInteractionListener mListener;

    public SensorRegistrationActivity myActivity;
    private ITTPeripheral peripheral;
    private ITTPeripheral newPeripheral;

    private DBHelper dbHelper;

    public SimpleDialog dialog;

    private View view;

    private AssetTrain assetTrain;
    private List<GetAccountAssetsResponse.Asset> assets;

    private String deviceName;

    private void replaceUserSensor()
    {
        SensorRegistrationCommands.SensorSettings commands = myActivity.commands.getSettings();
        // Read before the request so the callback and the request path use the same old name even
        // if the settings change later.
        final String oldDeviceName = commands.getOldMacAddress();
        final ReplaceSensorBody body = new ReplaceSensorBody(deviceName);
        // Only onResponse carries the result. onCompletion is left empty.
        ITTiAlertGetiAlertData.replaceUserSensor(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject response)
            {
            }

            @Override
            public void onResponse(String err, final Object object)
            {
                // The dialog is dismissed before either outcome is handled, so it closes on
                // success and on error alike.
                dialog.dismiss();
                final int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
                if (err == null) {
                    final String sensorID = AssetSettings.getInstance().getSensorID();
                    final String oldSensorID = commands.getOldSensorID();
                    final String oldAssetID = commands.getOldAssetID();
                    final String oldMountingType = commands.getOldMountingType();
                    // These updates run on databaseHandler, while the step change below runs right
                    // after posting. The next step can therefore start before these writes have
                    // finished.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Update the database
                            dbHelper.addSensorAssetIDs(deviceName, sensorID, oldAssetID);
                            dbHelper.addSensorOwnership(deviceName, 3);
                            dbHelper.addSensorAssetIDs(oldDeviceName, oldSensorID, "");
                            dbHelper.addSensorOwnership(oldDeviceName, 2);
                            //Update the peripherals
                            if (previousStepNumber == 111) {
                                peripheral.setSensorID(sensorID);
                                peripheral.setAssetID(oldAssetID);
                                peripheral.setOwnership(3);
                                ITTPeripheral replacedPeripheral = ScanScreenHelper.getOldPeripheral(oldDeviceName);
                                replacedPeripheral.setSensorID(oldSensorID);
                                replacedPeripheral.setAssetID("");
                                replacedPeripheral.setOwnership(2);
                                String mountingOption =
                                        (oldMountingType == null || oldMountingType.isEmpty())?
                                                replacedPeripheral.getMountingOptionId() : oldMountingType;
                                // When the stored old mounting type is null or empty, the replaced
                                // sensor's own mounting option id is used instead. The result is
                                // saved under the new device name, so the new sensor keeps the old
                                // sensor's mounting.
                                dbHelper.addSensorMountingOption(deviceName, mountingOption);
                                peripheral.setMountingOptionTitle(mountingOption);
                            }
                            if (previousStepNumber == 1110000) {
                                newPeripheral.setSensorID(sensorID);
                                newPeripheral.setAssetID(oldAssetID);
                                newPeripheral.setOwnership(3);
                                peripheral.setSensorID(oldSensorID);
                                peripheral.setAssetID("");
                                peripheral.setOwnership(2);
                                String mountingOption =
                                        (oldMountingType == null || oldMountingType.isEmpty())?
                                                peripheral.getMountingOptionId() : oldMountingType;
                                dbHelper.addSensorMountingOption(deviceName, mountingOption);
                                newPeripheral.setMountingOptionTitle(mountingOption);
                            }
                            //Both sensors are iAlert2: move their route data to the new sensor
                            ITTPeripheral oldPeripheral = ScanScreenHelper.getOldPeripheral(oldDeviceName);
                            ITTPeripheral iOY2Peripheral = ScanScreenHelper.getPeripheral(deviceName);
                            // Route data is moved only when both the old and the new sensor are
                            // iAlert2. Otherwise the old sensor's packets are simply dropped.
                            if ((oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) &&
                                    iOY2Peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                                manageDataAfterSensorReplacement(oldDeviceName, deviceName);
                            } else { //otherwise only drop the old sensor's packets
                                ScanScreenHelper.removePacketFromMaps(oldDeviceName);
                            }
                        }
                    });
                    // On success, step 111 goes to 630 and step 1110000 goes to 6300000. The error
                    // branch uses 640 and 6400000. Each target is removed from the activity's
                    // lists before navigation.
                    if (mListener != null) {
                        if (previousStepNumber == 111) {
                            myActivity.removeFromLists(previousStepNumber, 630);
                            mListener.onFragmentInteraction(630);
                        }
                        if (previousStepNumber == 1110000) {
                            myActivity.removeFromLists(previousStepNumber, 6300000);
                            mListener.onFragmentInteraction(6300000);
                        }
                    }
                } else { //There is an error message
                    Toast.makeText(myActivity, err, Toast.LENGTH_LONG).show();
                    if (mListener != null) {
                        if (previousStepNumber == 111) {
                            myActivity.removeFromLists(previousStepNumber, 640);
                            mListener.onFragmentInteraction(640);
                        }
                        if (previousStepNumber == 1110000) {
                            myActivity.removeFromLists(previousStepNumber, 6400000);
                            mListener.onFragmentInteraction(6400000);
                        }
                    }
                }
            }
        }, oldDeviceName, body);
    }

    /**
     * Synchronized so two replacements cannot rewrite the routes at the same time. Every stored
     * route is rewritten from the old name to the new one before the old packets are removed. If
     * either name is null, nothing changes, including the packet maps.
     */
    private synchronized void manageDataAfterSensorReplacement(String oldDeviceName, String newDeviceName)
    {
        if (oldDeviceName == null || newDeviceName == null) return;
        List<Route> routes = dbHelper.getAllRoutes();
        for (Route route : routes) {
            route.replaceSensorInRoute(oldDeviceName, newDeviceName);
        }
        ScanScreenHelper.removePacketFromMaps(oldDeviceName);
    }

    public void createProgressBar()
    {
        // Stretches the bar 20 times vertically to make it thicker. The fill uses alpha 200 and
        // the track alpha 150, in the same colour.
        connectProgress.setScaleY(20f);
        connectProgress.setProgressTintList(ColorStateList.valueOf(Color.argb(200,150,170,250)));
        connectProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(150,150,170,250)));
        connectProgress.setVisibility(View.VISIBLE);
    }

    public void setMaxProgress(int progress)
    {
        connectProgress.setMax(progress);
    }
    public void updateProgress(int progress)
    {
        // Progress updates are ignored when the bar does not exist.
        if (connectProgress != null) {
            connectProgress.setProgress(progress);
        }
    }
    public void updateMessage(String message) {
        messageProgress.setText(message);
    }

    public void hideProgressBar()
    {
        if (connectProgress != null) {
            // Resets to 0 before hiding so the bar starts empty the next time it is shown.
            connectProgress.setProgress(0);
            connectProgress.setVisibility(View.GONE);
        }
    }

    private void notifyLaterPopup(final LayoutInflater inflater) {
        inflater.inflate(R.layout.dialog_notify_later, null, false);

        // The popup is built and shown on the activity's UI thread, so this method can be called
        // from any thread.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View dialog = inflater.inflate(R.layout.dialog_notify_later, null);

                final AlertDialog notifi = new AlertDialog.Builder(myActivity)
                        .setView(dialog)
                        .setCancelable(true)
                        .show();

                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*1000 ms is 15 seconds.
                        myActivity.scheduleNotification(15*1000L);
                        // Each scheduling button resets the shared command and asset singletons
                        // before reporting step -1, so the next registration starts empty.
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*60*1000*4 = 3,600,000 ms, which is one hour.
                        myActivity.scheduleNotification(15*60*1000L*4);
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*60*1000*8 = 7,200,000 ms, which is two hours.
                        myActivity.scheduleNotification(15*60*1000L*8);
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*60*1000*4*24 = 86,400,000 ms, which is 24 hours.
                        myActivity.scheduleNotification(15*60*1000L*4*24);
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This button only closes the popup, with nothing scheduled or reset.
                        notifi.dismiss();
                    }
                });
            }
        });
    }

    /**
     * True only when none of the three axes equals value. For example, (1,2,3) with value 0 is
     * true, and (0,2,3) with value 0 is false.
     */
    private boolean areOrientationsValid(int x, int y, int z, int value) {
        return (x != value && y != value && z != value);
    }

    // Intentionally saves no state
    @Override
    public void onSaveInstanceState(Bundle outState) {}

    public class SearchAssetAdapter extends ArrayAdapter
    {
        private Context context;
        private ArrayList<GetAccountAssetsResponse.Asset> assets;
        private LayoutInflater inflater;

        public SearchAssetAdapter(Context context, ArrayList<GetAccountAssetsResponse.Asset> assets) {
            // Layout given by resource id
            super(context, R.layout.select_asset_list_item, assets);
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.assets = assets;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so every field below is set explicitly, with an empty string for
            // a null value, to clear text left from an earlier row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_asset_list_item, parent, false);
            }
            GetAccountAssetsResponse.Asset asset = assets.get(position);
            TextView assetName = (TextView) convertView.findViewById(R.id.asset_name_value);
            TextView manufacturer = (TextView) convertView.findViewById(R.id.manufacturer_value);
            TextView assetTrainName = (TextView) convertView.findViewById(R.id.asset_train_name_value);
            TextView seeAssets = (TextView) convertView.findViewById(R.id.see_assets);
            seeAssets.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            seeAssets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The asset is looked up at click time by the row position. The asset train
                    // screen opens read-only, and only when the asset has a train id. Otherwise
                    // the tap does nothing.
                    GetAccountAssetsResponse.Asset asset = (GetAccountAssetsResponse.Asset) getItem(position);
                    if (asset.assetTrain!=null && asset.assetTrain.assetTrainId!=null) {
                        Intent intent = new Intent(context, AssetTrainScreenActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("assetTrainId", asset.assetTrain.assetTrainId);
                        extras.putBoolean("inReadOnlyMode", true);
                        extras.putBoolean("loadAssetTrainsAndAssets", false);
                        extras.putBoolean("moveAssetToAnExistingAssetTrain", false);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            });
            TextView type = (TextView) convertView.findViewById(R.id.type_value);
            TextView speed = (TextView) convertView.findViewById(R.id.speed_value);
            if (asset.name != null) {
                assetName.setText(asset.name);
            } else {
                assetName.setText("");
            }
            if (asset.manufacturer != null) {
                // "Other" is a placeholder manufacturer. In that case the free-text
                // manufacturerOther is shown instead.
                if (!asset.manufacturer.equals("Other")) {
                    manufacturer.setText(asset.manufacturer);
                } else {
                    if (asset.manufacturerOther != null) {
                        manufacturer.setText(asset.manufacturerOther);
                    } else {
                        manufacturer.setText("");
                    }
                }
            } else {
                manufacturer.setText("");
            }
            if (asset.assetTrain != null && asset.assetTrain.assetTrainName != null) {
                assetTrainName.setText(asset.assetTrain.assetTrainName);
            } else {
                assetTrainName.setText("");
            }
            String equipmentTypeName = AssetTrainScreenHelper.getEquipmentTypeName(asset);
            if (equipmentTypeName != null) {
                type.setText(equipmentTypeName);
            } else {
                type.setText("");
            }
            if (asset.speed != null) {
                speed.setText(asset.speed);
            } else {
                speed.setText("");
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return assets.size();
        }

        @Override
        public Object getItem(int position) {
            return assets.get(position);
        }

        /**
         * Every row has the same layout, so there is a single view type.
         */
        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public class ReplaceUnitAdapter extends ArrayAdapter {
        private Context context;
        private List<String> items;
        private List<String> tags = new ArrayList<>();
        private List<String> macAddresses = new ArrayList<>();
        private List<String> assetNames = new ArrayList<>();
        private List<String> equipmentTypeNames = new ArrayList<>();
        private List<String> locationNames = new ArrayList<>();
        private List<String> positionNames = new ArrayList<>();

        public Typeface mTypeFaceBold;

        private int numberOfItems;
        private LayoutInflater inflater;
        private ArrayList<Integer> selections = new ArrayList<>();

        private Hierarchy hierarchy;
        private List<ITTPeripheral> peripherals;

        public ReplaceUnitAdapter(Context context, List<String> items)
        {
            // Layout given by resource id
            super(context, R.layout.replace_sensor_item, items);
            this.context = context;
            this.items = items;
            this.numberOfItems = items.size();
            // numberOfItems is fixed here, so the filter only covers the items present at
            // construction.
            peripherals = ScanScreenHelper.getPeripheralsList(items);
            mTypeFaceBold =Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The hierarchy is fetched and the first filter is run only when there is at least one
            // item.
            if (numberOfItems>0) {
                hierarchy = Hierarchy.getHierarchy();
                filterSelectedItemsByQueryText();
            }
        }

        //Returns the list of addresses
        public List<String> filterSelectedItemsByQueryText() {
            String equipmentTypeName;
            String locationName;
            String positionName;
            String assetName;
            List<String> addresses = new ArrayList<>();
            tags.clear(); macAddresses.clear(); assetNames.clear(); equipmentTypeNames.clear(); locationNames.clear(); positionNames.clear(); getSelections().clear();
            // The query is trimmed and upper-cased, and each field is upper-cased before the
            // contains test, so matching ignores case. For example, " ab " becomes "AB" and
            // matches "xAbc". A null or blank query keeps every row.
            String query = (replaceQueryText != null)? replaceQueryText.trim().toUpperCase() : null;
            // peripherals must line up index-for-index with items for at least numberOfItems
            // entries.
            for (int i=0; i<numberOfItems; i++) {
                ITTPeripheral peripheral = peripherals.get(i);
                String titleMac = peripheral.getTag().trim();
                String titleTag = peripheral.getItemTitle();
                GetAccountAssetsResponse.Asset asset = peripheral.getAsset();
                assetName = (asset != null)? asset.name : null;
                if (assetName == null || assetName.isEmpty())
                    assetName = "";
                equipmentTypeName = peripheral.getEquipmentTypeName();
                locationName = peripheral.getDescriptionOfHierarchyLocation();
                positionName = peripheral.getSensorOpenSpace().getPosition().getPeripheralPositionName();
                if (query == null || query.isEmpty()) {
                    tags.add(titleMac);
                    macAddresses.add(titleTag);
                    assetNames.add(assetName);
                    // An empty equipment type is shown as "-", but matching still uses the raw
                    // empty string.
                    if (!equipmentTypeName.isEmpty()) {
                        equipmentTypeNames.add(equipmentTypeName);
                    } else {
                        equipmentTypeNames.add("-");
                    }
                    locationNames.add(locationName);
                    positionNames.add(positionName);
                    addresses.add(titleTag);
                } else if (titleMac.toUpperCase().contains(query) ||
                        titleTag.toUpperCase().contains(query) ||
                        assetName.toUpperCase().contains(query) ||
                        equipmentTypeName.toUpperCase().contains(query) ||
                        locationName.toUpperCase().contains(query) ||
                        positionName.toUpperCase().contains(query)) {
                    tags.add(titleMac);
                    macAddresses.add(titleTag);
                    assetNames.add(assetName);
                    if (!equipmentTypeName.isEmpty()) {
                        equipmentTypeNames.add(equipmentTypeName);
                    } else {
                        equipmentTypeNames.add("-");
                    }
                    locationNames.add(locationName);
                    positionNames.add(positionName);
                    addresses.add(titleTag);
                }
            }
            return addresses;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.replace_sensor_item, parent, false);
            }
            // The selected highlight uses alpha 0x55 so the row stays partly see-through. Both
            // branches set a colour because recycled rows keep the old background.
            if (selections.contains(position)) {
                convertView.setBackgroundColor(Color.parseColor("#558B9FE9"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            TextView view = (TextView) convertView.findViewById(R.id.sensor_info_value);
            // Row text is the tag followed by the item title in parentheses, matching the list
            // naming used by the filter.
            view.setText(tags.get(position) + " (" + macAddresses.get(position) + ")");
            view = (TextView) convertView.findViewById(R.id.asset_info_value);
            view.setText(assetNames.get(position) + " (" + equipmentTypeNames.get(position) + ")");
            view = (TextView) convertView.findViewById(R.id.location_info_value);
            view.setText(locationNames.get(position));
            view = (TextView) convertView.findViewById(R.id.position_info_value);
            view.setText(positionNames.get(position));
            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        public void addSelection(int position) {
            // Duplicates are not checked. Adding a position twice needs two removals to clear it.
            selections.add(position);
        }

        public void removeSelection(int position) {
            // The cast to Integer makes this remove the first matching value, not the element at
            // that index.
            selections.remove((Integer) position);
        }

        /**
         * Returns the live list. The filter clears it through this getter.
         */
        public ArrayList<Integer> getSelections() {
            return selections;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row has the same layout, so there is a single view type.
         */
        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }
    }

    /**
     * Receives the step number to show next. The notify-later popup sends -1.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int step);
    }
}
