/*
 * Provides a single-line EditText form field whose typed value is checked against bounds from
 * ittField and then written to the form model. Each keystroke cancels the pending check in
 * onTextChanged, and afterTextChanged posts a new one. As a result, the check, the model update
 * and the divider color run about DELAY ms after typing stops, on the handler created with this
 * controller. Numeric fields revert a value outside minValue or maxValue to the text before the
 * last change and show an explanation dialog; string fields are cut to maxLength. setFilters(),
 * setUiInputType() and setOnFocusChangeListener() are read in createFieldView(), so they must be
 * called before the view is created.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;

import java.util.List;

public class CustomEditTextController extends FieldController
{
    /**
     * Static, so every instance shares one generated id; getEditText() searches for it only inside
     * this controller's own view.
     */
    private static final int EDIT_TEXT_ID = View.generateViewId();

    private final String placeholder;
    private int inputType;

    /**
     * Shared by all text changes of the field. Clearing it in onTextChanged and reposting in
     * afterTextChanged means only the last change within DELAY is processed.
     */
    private Handler mEditingFinishedHandler = new Handler();
    private final long DELAY = 100; // Milliseconds after user stops typing
    private EditText editText;

    // Formatting
    private InputFilter[] filters;
    private Integer uiInputType;
    private View.OnFocusChangeListener onFocusChangeListener;


    /**
     * isNumeric turns on the min/max check and isString turns on the maxLength cut; the string
     * branch runs only when isNumeric is false.
     */
    private boolean isNumeric, isInteger, isString;

    public CustomEditTextController(Context context, String fieldName, String titleText, String placeholder, boolean required, int inputType)
    {
        super(context, fieldName, titleText, required);
        this.placeholder = placeholder;
        this.inputType = inputType;
    }

    public CustomEditTextController(Context context, String fieldName, String titleText, String placeholder, boolean required)
    {
        this(context, fieldName, titleText, placeholder, required, InputType.TYPE_CLASS_TEXT);
    }

    public CustomEditTextController(Context context, String fieldName, String titleText, String placeholder)
    {
        this(context, fieldName, titleText, placeholder, false);
    }

    public CustomEditTextController(Context context, String fieldName, String titleText)
    {
        this(context, fieldName, titleText, null);
    }

    public int getInputType()
    {
        return inputType;
    }

    /**
     * Sets or clears the bits of mask in inputType; for example TYPE_CLASS_TEXT (0x1) with the
     * multi-line flag (0x20000) enabled becomes 0x20001. If the view already exists, the EditText
     * gets the new value at once; otherwise createFieldView() applies it later.
     */
    private void setInputTypeMask(int mask, boolean enable)
    {
        if(enable)
            inputType |= mask;
        else
            inputType &= ~mask;

        if(isViewCreated())
            getEditText().setInputType(inputType);
    }

    public void setMultiLine(boolean multiline)
    {
        setInputTypeMask(InputType.TYPE_TEXT_FLAG_MULTI_LINE, multiline);
    }

    public boolean isMultiLine()
    {
        return true;
    }

    public void setSecureEntry(boolean secureEntry)
    {
        setInputTypeMask(InputType.TYPE_TEXT_VARIATION_PASSWORD, secureEntry);
    }

    public boolean isSecureEntry()
    {
        return true;
    }

    public void setFilters(InputFilter[] filters) {
        this.filters = filters;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    public void setUiInputType(Integer uiInputType) {
        this.uiInputType = uiInputType;
    }

    public void setNumeric(boolean isNumeric, boolean isInteger) {
        this.isNumeric = isNumeric;
        this.isInteger = isInteger;
    }

    public void setString(boolean isString) {
        this.isString = isString;
    }

    @Override
    protected View createFieldView()
    {
        EditText edittext = new EditText(getContext());
        edittext.setTypeface(fontRegular);
        edittext.setId(EDIT_TEXT_ID);
        edittext.setTextColor(form_row_color);
        edittext.setTextSize(17);
        edittext.setSingleLine(true);
        edittext.setBackground(null);

        // The no-suggestions flag is added only to the view and not stored in inputType, so
        // getInputType() does not report it.
        edittext.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (filters != null) {
            edittext.setFilters(filters);
        }

        // A uiInputType set through setUiInputType() replaces the whole input type, including the
        // no-suggestions flag set above.
        if (uiInputType != null) {
            edittext.setInputType(uiInputType);
        }

        // Loads the model's current value before the watcher is added, so filling the field here
        // does not start the delayed check.
        refresh(edittext);
        final TextWatcher watcher = new TextWatcher()
        {
            // Limits the bound alert to one dialog at a time. It becomes 1 when an alert is shown
            // and returns to 0 when that dialog is dismissed; out-of-range values typed in between
            // are kept as typed and sent to the model.
            private int count = 0;
            // Text as it was before the latest change. It is the value restored for a rejected
            // number and the old value passed to the delegate.
            private String temp;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                temp = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // User is typing
                mEditingFinishedHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void afterTextChanged(final Editable editable)
            {
                // Runs after DELAY and reads the field's text at that moment rather than editable,
                // so it sees the final text of a burst of keystrokes.
                mEditingFinishedHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String value = edittext.getText().toString();

                        if (isNumeric) {
                            try
                            {
                                // A bound that is null is not checked. Example: min 0, max 100,
                                // typing 1, 5, 0 quickly gives "150", which is reverted to "15"
                                // and the alert is shown. A value below the minimum may be the
                                // start of a longer one, such as "1" of "15" with min 10, so the
                                // minimum is checked only once the field has lost focus.
                                if(ittField != null) {
                                    if ((ittField.minValue != null) && (ittField.maxValue != null)) {
                                        // parseDouble throws NumberFormatException for text such
                                        // as "-" or an empty field. The catch below logs it, and
                                        // the model is still updated with that text.
                                        double currentValue = Double.parseDouble(value);

                                        if ((currentValue < ittField.minValue && !edittext.hasFocus()) || (currentValue > ittField.maxValue)) {
                                            if (count < 1) {
                                                value = temp;
                                                // setText fires this watcher again, which posts a
                                                // new delayed check on the restored text.
                                                edittext.setText(value);
                                                edittext.setSelection(edittext.getText().length());
                                                count ++;

                                                showAlertDialog();
                                            }
                                        }

                                    } else if (ittField.minValue != null) {
                                        double currentValue = Double.parseDouble(value);

                                        if (currentValue < ittField.minValue && !edittext.hasFocus()) {
                                            if (count < 1) {
                                                value = temp;
                                                edittext.setText(value);
                                                edittext.setSelection(edittext.getText().length());
                                                count ++;

                                                showAlertDialog();
                                            }
                                        }

                                    } else if (ittField.maxValue != null) {
                                        double currentValue = Double.parseDouble(value);

                                        if (currentValue > ittField.maxValue) {
                                            if (count < 1) {
                                                value = temp;
                                                edittext.setText(value);
                                                edittext.setSelection(edittext.getText().length());
                                                count ++;

                                                showAlertDialog();
                                            }
                                        }

                                    }
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                        } else {
                            // Only fields marked with setString(true) are cut, keeping the first
                            // maxLength characters; for example, maxLength 5 turns "abcdefg" into
                            // "abcde".
                            if(isString) {
                                if ((ittField != null) && (ittField.maxLength != null)) {
                                    if (value.length() > ittField.maxLength) {
                                        value = value.substring(0, ittField.maxLength);
                                        edittext.setText(value);
                                        edittext.setSelection(edittext.getText().length());
                                    }
                                }
                            }
                        }

                        // Inform the model of this change
                        getModel().setValue(getName(), value);

                        // Passes the accepted text to ittField so it can select the matching
                        // option. The delegate is then told of the change, with the text before
                        // the last change and the new text, unless the form is read-only.
                        if(ittField != null) {
                            ittField.setSelectedOptionWithValue(value);

                            if (ittFieldSelectedOptionDelegate != null && !inReadOnlyMode) {
                                ittFieldSelectedOptionDelegate.onITTFieldOptionTextChanged(asset, CustomEditTextController.this, ittField, temp, value);
                            }
                        }

                        // Recolors the divider for the final value; see setBackgroundColor().
                        setBackgroundColor(value);
                    }
                }, DELAY);

                // This formatting runs at once on every change, not after DELAY, so a rejected
                // character is already removed when the delayed check reads the text.
                if (ittField != null) {
                    //Κάνω format τον αριθμό που γράφει ο χρήστης στο πεδίο για το HP του κινητήρα
                    // ώστε να έχει το πολύ δύο δεκαδικά ψηφία.
                    if (ittField.isMotorHP()){
                        String value = edittext.getText().toString().trim();
                        if (!value.isEmpty()){
                            // A leading dot restores the previous text; for example, typing "."
                            // into an empty field returns it to empty.
                            if (value.charAt(0) == '.'){
                                edittext.setText(temp);
                                edittext.setSelection(edittext.getText().length());
                            }
                            else if (countDecimals(value) > 2){
                                String newValue = value.substring(0,value.length()-1);
                                edittext.setText(newValue);
                                edittext.setSelection(edittext.getText().length());
                            }
                        }
                    }
                }
            }

            // Counts the characters after the first dot: "12.345" gives 3, while "12." and "12"
            // both give 0.
            private int countDecimals(String value) {
                int decimalAfterWholeNumber = 0;

                if ((value == null || value.isEmpty())) {
                    return decimalAfterWholeNumber;
                }

                for (int i=0; i<value.length(); i++) {
                    if (value.charAt(i) == '.') {
                        if (i < value.length()-1) {
                            decimalAfterWholeNumber = value.length() - 1 - i;
                        }
                        return decimalAfterWholeNumber;
                    }
                }
                return decimalAfterWholeNumber;
            }

            // Takes the title from index 0 and the message from index 1 of ittField's explanation
            // list and uses empty text for a null entry, so the list must hold at least two items.
            private void showAlertDialog() {
                List<String> message = ittField.getExplanationMessage(getContext());

                String title = "";
                if(message.get(0) != null) {
                    title = message.get(0);
                }

                String messageTxt = "";
                if(message.get(1) != null) {
                    messageTxt = message.get(1);
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View titleView = inflater.inflate(R.layout.asset_field_validation_dialog, null);

                TextView textView = titleView.findViewById(R.id.asset_field_validation_dialog_text);
                textView.setText(title);

                dialogBuilder.setCustomTitle(titleView);
                dialogBuilder.setMessage(messageTxt);
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                // Dismissing the dialog in any way resets count, so the next out-of-range value is
                // reverted and alerted again.
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        count = 0;
                    }
                });
                dialogBuilder.show();
            }
        };
        edittext.addTextChangedListener(watcher);

        // A listener set through setOnFocusChangeListener() replaces this default one, and with it
        // the minimum check on leaving a numeric field.
        if (onFocusChangeListener == null) {
            edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    edittext.getText().toString().trim();
                    // Leaving a numeric field checks its finished value once more, the minimum
                    // included.
                    if (!hasFocus && isNumeric) {
                        // Calling afterTextChanged directly reuses the same delayed path,
                        // including the HP formatting when the field is a motor HP field.
                        watcher.afterTextChanged(edittext.getText());
                    }
                }
            });
        } else {
            edittext.setOnFocusChangeListener(onFocusChangeListener);
        }

        return edittext;
    }

    /**
     * Shows a null model value as empty text. It sets the text only when it differs from what is
     * shown, so an unchanged field keeps its cursor; the divider is colored only when getDivider()
     * returns a view.
     */
    private void refresh(EditText edittext)
    {
        Object valueObj = getModel().getValue(getName());
        String value = valueObj != null ? valueObj.toString() : "";

        if(getDivider() != null) {
            setBackgroundColor(value);
        }

        if(!value.equals(edittext.getText().toString()))
        {
            edittext.setText(value);
            edittext.setSelection(value.length());
        }
    }

    /**
     * Any non-blank value gives the intense divider color. A null or blank value, including text
     * of only spaces, gives red when the field is required, yellow for diagnostics fields, and the
     * default color otherwise.
     */
    private void setBackgroundColor(String value) {
        if ((value != null) && (!value.trim().isEmpty())) {
            getDivider().setBackgroundColor(divider_intense_color);
        } else {
            if (isRequired()) {
                getDivider().setBackgroundColor(divider_red_color);
            } else {
                if (isDiagnostics()) {
                    getDivider().setBackgroundColor(divider_yellow_color);
                } else {
                    getDivider().setBackgroundColor(divider_color);
                }
            }
        }
    }

    @Override
    public void refresh()
    {
        refresh(getEditText());
    }

    /**
     * Looked up in getView() by EDIT_TEXT_ID on the first call and then kept for later calls.
     */
    public EditText getEditText()
    {
        if (editText == null) {
            editText = (EditText)getView().findViewById(EDIT_TEXT_ID);
        }
        return editText;
    }
}
