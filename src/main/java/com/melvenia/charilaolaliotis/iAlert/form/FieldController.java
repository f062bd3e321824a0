/*
 * Base for form rows that wrap a subclass-built input view in a shared row layout with a bold
 * label, a divider and an optional information popup, and that check required values against a
 * form model. A subclass supplies only createFieldView; createView inflates the row and pulls that
 * view in through the cached getFieldView. The setters must be called before the row is first
 * built, because createView reads ittField to decide on the popup and on hiding the row. Colours,
 * fonts and strings are static and read from App.context when the class loads, and one static
 * delegate is shared by every instance.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.util.ArrayList;
import java.util.List;

public abstract class FieldController extends FormElementController {

    private View fieldView;
    private final String labelText;
    private View divider;
    private boolean diagnostics;
    private boolean isEnabled;
    private boolean required;
    Context mContext;
    private PopupWindow popup;
    private ImageView headerIcon;
    private TextView popupTitle;
    private TextView popupDescription;
    FrameLayout container;

    boolean forAssetTrain;
    ITTField ittField;
    boolean inReadOnlyMode;
    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset;
    AssetTrain assetTrain;

    /**
     * Loaded once per process during class initialisation, so App.context must already be set
     * before any controller class is first used; a missing font asset throws at that point.
     */
    static Typeface fontRegular = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Book.ttf");
    static Typeface fontBold = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Bold.ttf");

    static int form_row_color = ContextCompat.getColor(App.context, R.color.form_row_color);
    static int divider_red_color = ContextCompat.getColor(App.context, R.color.asset_screen_field_divider_red_color);
    static int divider_yellow_color = ContextCompat.getColor(App.context, R.color.asset_screen_field_divider_yellow_color);
    static int divider_color = ContextCompat.getColor(App.context, R.color.asset_screen_field_divider_color);
    static int divider_intense_color = ContextCompat.getColor(App.context, R.color.asset_screen_field_divider_intense_color);
    static int selected_color = ContextCompat.getColor(App.context, R.color.asset_screen_list_item_selected_color);
    static int unselected_color = ContextCompat.getColor(App.context, R.color.asset_screen_list_item_unselected_color);


    static String no_value = App.context.getString(R.string.no_value);
    static String gearbox_option_title = App.context.getString(R.string.asset_components_section_gearbox_option_title);
    static String gearbox_option_message1 = App.context.getString(R.string.asset_components_section_gearbox_option_message1);
    static String gearbox_option_message3 = App.context.getString(R.string.asset_components_section_gearbox_option_message3);
    static String gearbox_option_message4 = App.context.getString(R.string.asset_components_section_gearbox_option_message4);
    static String gearbox_option_message5 = App.context.getString(R.string.asset_components_section_gearbox_option_message5);
    static String gearbox_option_message2;

    /**
     * Static, so the last delegate set is the one every controller sees; it stays null until
     * setIttFieldSelectedOptionDelegate is called.
     */
    static ITTFieldSelectedOptionDelegate ittFieldSelectedOptionDelegate;

    public static void setIttFieldSelectedOptionDelegate(ITTFieldSelectedOptionDelegate ittFieldSelectedOptionDelegate) {
        FieldController.ittFieldSelectedOptionDelegate = ittFieldSelectedOptionDelegate;
    }

    public static int getDivider_red_color() {
        return divider_red_color;
    }

    public static int getDivider_yellow_color() {
        return divider_yellow_color;
    }

    /**
     * Only the label and required flag are fixed here; ittField and the other values that
     * createView reads must be set afterwards but before the view is first built.
     */
    public FieldController(Context context, String name, String labelText, boolean required) {
        super(context, name);

        this.labelText = labelText;
        this.required = required;
    }

    public String getLabel() {
        return labelText;
    }

    public void setIsRequired(boolean isRequired) {
        this.required = isRequired;
    }

    public boolean isRequired() {
        return required;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setDiagnostics(boolean diagnostics) {
        this.diagnostics = diagnostics;
    }

    public boolean isDiagnostics() {
        return diagnostics;
    }

    public void setIttField(ITTField ittField) {
        this.ittField = ittField;
    }

    public ITTField getIttField() {
        return ittField;
    }

    public void setInReadOnlyMode(boolean inReadOnlyMode) {
        this.inReadOnlyMode = inReadOnlyMode;
    }

    public void setForAssetTrain(boolean forAssetTrain) {
        this.forAssetTrain = forAssetTrain;
    }

    public void setAssetTrain(AssetTrain assetTrain) {
        this.assetTrain = assetTrain;
    }

    public void setAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        this.asset = asset;
    }

    public void setmContext(Context context) {
        this.mContext = context;
    }

    /**
     * True when validateInput returns no errors; the full error list is built each time.
     */
    public boolean isValidInput() {
        return validateInput().isEmpty();
    }

    /**
     * Reads this field's value by name from the controller's own model. A null value, or a String
     * that is empty after trimming such as "  ", yields one RequiredField error; non-String values
     * count as missing only when null. A trailing asterisk is dropped from the label in the
     * message, so "Serial*" reports "Serial". A field that is not required gets no errors.
     */
    public List<ValidationError> validateInput() {
        List<ValidationError> errorMessages = new ArrayList<ValidationError>();

        if (isRequired()) {
            Object value = getModel().getValue(getName());

            if (value == null || (value instanceof String && TextUtils.isEmpty((((String) value).trim())))) {
                if (!getLabel().endsWith("*")) {
                    errorMessages.add(new RequiredField(getLabel()));
                } else {
                    errorMessages.add(new RequiredField(getLabel().substring(0, getLabel().length() - 1)));
                }
            }
        }

        return errorMessages;
    }

    /**
     * Same check as validateInput() but against a model passed in by the caller, so data other
     * than the bound model can be checked.
     */
    public List<ValidationError> validateInput(FormModel formModel) {
        List<ValidationError> errorMessages = new ArrayList<ValidationError>();

        if (isRequired()) {
            Object value = formModel.getValue(getName());

            if (value == null || (value instanceof String && TextUtils.isEmpty((((String) value).trim())))) {
                if (!getLabel().endsWith("*")) {
                    errorMessages.add(new RequiredField(getLabel()));
                } else {
                    errorMessages.add(new RequiredField(getLabel().substring(0, getLabel().length() - 1)));
                }
            }
        }

        return errorMessages;
    }

    /**
     * Built once and cached; the enabled flag is copied onto the view only at creation, so a later
     * setEnabled changes isEnabled() but not the existing view.
     */
    public View getFieldView() {
        if (fieldView == null) {
            fieldView = createFieldView();
            fieldView.setEnabled(isEnabled());
        }

        return fieldView;
    }

    /**
     * Builds the row: an 18sp bold label (GONE when labelText is null), the divider kept for
     * getDivider, and the subclass field view placed in the container. When ittField asks for an
     * explanation, the info icon is shown and opens a popup below itself; rows for asset component
     * fields are still built but hidden with GONE.
     */
    @Override
    protected View createView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.form_row, null);

        TextView label = (TextView) view.findViewById(R.id.field_label);
        label.setTypeface(fontBold);
        label.setTextSize(18);
        if (labelText == null) {
            label.setVisibility(View.GONE);
        } else {
            label.setText(labelText);
        }

        divider = view.findViewById(R.id.divider);

        container = (FrameLayout) view.findViewById(R.id.field_container);
        container.addView(getFieldView());

        headerIcon = view.findViewById(R.id.field_information_icon);

        if (ittField != null && ittField.shouldShowExplanationMessage()) {
            headerIcon.setVisibility(View.VISIBLE);
            // Must run before the popup texts are set, since it creates popupTitle and
            // popupDescription.
            setPopupInformation();

            // Read by position: index 0 is the title and index 1 the description, so the list
            // needs at least two entries; a null entry hides that text view instead of showing
            // empty text.
            List<String> messageList = ittField.getExplanationMessage(getContext());

            String title = messageList.get(0);

            if (title != null) {
                popupTitle.setText(title);
            } else {
                popupTitle.setVisibility(View.GONE);
            }

            String description = messageList.get(1);

            if (description != null) {
                popupDescription.setText(description);
            } else {
                popupDescription.setVisibility(View.GONE);
            }
            headerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    popup.showAsDropDown(headerIcon);
                }
            });
        }

        if (ittField != null && ittField.isAssetComponentType()) {
            view.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Creates a focusable popup as wide as its parent and as tall as its content; only the view
     * references are kept here, and the caller fills in the text.
     */
    private void setPopupInformation() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View popupView = inflater.inflate(R.layout.field_information_icon_layout, null);
        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setElevation(35.0f);

        popupTitle = popupView.findViewById(R.id.field_information_icon_title);
        popupDescription = popupView.findViewById(R.id.field_information_icon_description);

    }

    protected abstract View createFieldView();

    /**
     * Null until createView has run.
     */
    public View getDivider() {
        return divider;
    }

    /**
     * Changes only the shown text, not labelText, so validation messages keep the original label.
     * Nothing happens when the label is not currently shown, for example when labelText was null
     * and the label is GONE.
     */
    public void setLabel(String value) {
        View view = getView();
        TextView labelView = (TextView) view.findViewById(R.id.field_label);
        if (labelView.isShown()) {
            labelView.setText(value);
        }
    }

    /**
     * Callbacks for option and text changes on a field, carrying the asset, the controller, the
     * field and both old and new values so the receiver can compare them.
     */
    public interface ITTFieldSelectedOptionDelegate {
        void onITTFieldOptionSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, FieldController fieldController,
                                      int valueResId, ITTField ittField, ITTOption oldOption, ITTOption newSelectedOption);

        void onITTFieldOptionTextChanged(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, FieldController fieldController,
                                         ITTField ittField, String old, String newValue);
    }
}
