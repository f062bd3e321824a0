package com.melvenia.iAlert.equipactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

/**
 * This Fragment represents a step in the equipment registration flow.
 */
public class RegistrationStepFragment
        extends Fragment
        implements RegisterLocatorFragment
        .OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController
        .OnClickListener,
        AssetComponentsListController
        .OnItemClickListener,
        SelectAssetScreenHelper
        .OnSelectAssetListener,
        ScanScreenHelper
        .ScanScreenAPIsDelegate
{

    /**
     * Callback to the host activity; cleared on detach.
     */
    public OnFragmentInteractionListener mListener;
    private DBHelper dbHelper;
    private String deviceName;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * An invalid tag name gets a dialog listing the allowed characters and a false result. A valid
     * name returns true and shows nothing.
     */
    private boolean isTagValid(String tagName) {
        boolean isTagValid = TagWriteCallBack.isTagValid(tagName);
        if (!isTagValid) {
            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Context
                            .LAYOUT_INFLATER_SERVICE);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(inflater.inflate(R.layout.tag_valid_dialog, null))
                    .setCancelable(true)
                    .show();

            // The views are looked up after show(), because the dialog installs its inflated
            // content only when it is shown.
            TextView title = (TextView) dialog.findViewById(R.id
                    .tag_dialog_title);
            TextView message = (TextView) dialog.findViewById(R.id
                    .tag_dialog_message);
            message.setText(getString(R.string.tag_invalid_message));

            TextView messageCharacters =
                    (TextView) dialog.findViewById(R.id
                            .tag_dialog_message_characters);
            messageCharacters.setText(TagWriteCallBack
                    .getAllowedCharactersAsString());
            Button button = (Button) dialog.findViewById(R.id.tag_ok_button);
            button.setGravity(Gravity.CENTER);
            // Tapping OK only closes the dialog, since the caller has already received false.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            return false;
        }
        return true;

    }

    /**
     * Only iAlert3OHS treats (3, 0, 2) as its default orientation. Every other sensor type uses
     * (0, 2, 1).
     */
    private boolean areOrientationsDefault(ITTPeripheral.SensorType type,
                                           int ox, int oy, int oz) {
        switch (type) {
            case iAlert3OHS:
                return (ox == 3 && oy == 0 && oz == 2);
            default:
                return (ox == 0 && oy == 2 && oz == 1);
        }
    }

    private boolean haveInstallationDetailsChanged(SensorRegistrationCommands
                                                              .SensorSettings
                                                           settings) {
        SensorOpenSpace openSpace = settings.getOpenSpace();
        // Compares the stored position and the three orientation ids for deviceName against the
        // open-space mapping. dbHelper and deviceName must be set before this is called.
        int currentPositionId = dbHelper
                .getSensorPosition(deviceName);
        int mappedPositionId = openSpace.positionId;
        int currentOxId = dbHelper.getSensorOrientationTransformationOfX
                (deviceName);
        int mappedOxId = openSpace.orientationTransformationOfXId;
        int currentOyId = dbHelper.getSensorOrientationTransformationOfY
                (deviceName);
        int mappedOyId = openSpace.orientationTransformationOfYId;
        int currentOzId = dbHelper.getSensorOrientationTransformationOfZ
                (deviceName);
        int mappedOzId = openSpace.orientationTransformationOfZId;

        // Unset (0) stored values count as changed
        return (currentPositionId == 0
                || currentOxId == 0
                || currentOyId == 0
                || currentOzId == 0
                || currentPositionId != mappedPositionId
                || currentOxId != mappedOxId
                || currentOyId != mappedOyId
                || currentOzId != mappedOzId);
    }

    private boolean isiAlert2FormValid(SensorRegistrationCommands.SensorSettings settings) {
        // All four checks always run, and any single failure makes the whole form invalid.
        boolean isValid = true;
        ThresholdHighRecord high = settings.getmRecordHigh();
        ThresholdLowRecord low = settings.getmRecordLow();

        // Each axis fails only when low exceeds high and both are under 1500. A value at or above
        // 1500 on either side skips the comparison. For example, low 800 with high 600 fails, but
        // low 1600 with high 600 passes.
        if (low.getXvrms() > high.getXvrms() && high.getXvrms() < 1500 && low.getXvrms() < 1500) {
            isValid = false;
        }
        if (low.getYvrms() > high.getYvrms() && high.getYvrms() < 1500 && low.getYvrms() < 1500) {
            isValid = false;
        }
        if (low.getZvrms() > high.getZvrms() && high.getZvrms() < 1500 && low.getZvrms() < 1500) {
            isValid = false;
        }
        // Temperature follows the same rule, with a bound of 150 instead of 1500.
        if (low.getTemperature() > high.getTemperature() && high.getTemperature() < 150 && low.getTemperature() < 150) {
            isValid = false;
        }
        return isValid;
    }

}
