/*
 * A form field with an editable text box that also offers a drop-down of suggestions, and writes
 * whatever is typed back to the form model after a pause. createFieldView builds a customised
 * AutoCompleteTextView that shows its whole list on focus or tap, backed by an ArrayAdapter over
 * values. Typing is debounced through a Handler, while refresh pushes the model value back into
 * the box. The setValues methods swap the suggestion list once the view exists.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.norreria.iAlert.R;

import java.util.ArrayList;

public class MutableSelectionController extends FieldController {

    private final String prompt;
    public ArrayList<String> items;
    public ArrayList values;
    /**
     * Generated once for the class, so every instance's box has the same id; lookup still works
     * because each search starts from this controller's own row view.
     */
    private static final int EDIT_TEXT_ID = View.generateViewId();
    private AutoCompleteTextView autoCompleteTextView;
    /**
     * Created on the thread that builds the controller, and the delayed model writes run on that
     * thread's looper.
     */
    private Handler mEditingFinishedHandler = new Handler();
    private final long DELAY = 1500;

    public MutableSelectionController(Context context, final String name, String label, boolean isRequired, String prompt, ArrayList<String> items, ArrayList<?> values) {
        super(context, name, label, isRequired);

        this.prompt = prompt;
        this.items = items;
        this.values = values;
    }

    /**
     * With includeValue the suggestions are the items list itself; without it values is null and
     * the drop-down starts empty.
     */
    public MutableSelectionController(Context context, final String name, String label, boolean isRequired, String prompt, ArrayList<String> items, boolean includeValue) {
        this(context, name, label, isRequired, prompt, items, (includeValue) ? items : null);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        if (autoCompleteTextView == null)
            autoCompleteTextView = getView().findViewById(EDIT_TEXT_ID);

        return autoCompleteTextView;
    }

    @Override
    protected View createFieldView() {
        final AutoCompleteTextView editText = new AutoCompleteTextView(getContext()) {
            // Filtering on an empty string when focus arrives shows the whole list without waiting
            // for typed characters.
            protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                super.onFocusChanged(focused, direction, previouslyFocusedRect);
                if (focused)
                    performFiltering("", 0);
            }

            // Back is passed to the view and closes the drop-down, and returning false lets the
            // input method handle the same key as well.
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dispatchKeyEvent(event);
                    dismissDropDown();

                    return false;
                } else
                    return super.onKeyPreIme(keyCode, event);
            }

            // Always true, so even an empty box is enough to filter and show suggestions.
            @Override
            public boolean enoughToFilter() {
                return true;
            }
        };

        editText.setId(EDIT_TEXT_ID);
        editText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf"));
        editText.setTextColor(getContext().getResources().getColor(R.color.form_row_color));
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setBackground(null);
        editText.setHint(getContext().getString(R.string.no_value));

        final ArrayAdapter<Object> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, (values != null) ? values : new ArrayList<Object>());
        editText.setAdapter(adapter);

        // set the text
        refresh(editText);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.showDropDown();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Consumes key-event actions such as a hardware Enter; soft-keyboard actions
                // arrive with a null keyEvent and return false for default handling.
                return keyEvent != null;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.showDropDown();
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change cancels any pending write and afterTextChanged posts a new one, so
            // typing "abc" quickly gives a single model write of "abc" 1500 ms after the last key.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEditingFinishedHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditingFinishedHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String currentText = editText.getText().toString();
                        getModel().setValue(getName(), currentText);
                    }
                }, 1500);
            }
        });



        return editText;
    }

    /**
     * Writes the model value, trimmed and with null shown as empty, only when it differs, so an
     * unchanged value neither moves the cursor nor schedules another write through the watcher.
     */
    private void refresh(AutoCompleteTextView editText) {
        Object model = getModel().getValue(getName());
        String value = (model != null) ? model.toString().trim() : "";
        String text = editText.getText().toString();

        if (!value.equals(text))
            editText.setText(value);
    }

    @Override
    public void refresh() {
        AutoCompleteTextView view = getAutoCompleteTextView();
        refresh(view);
    }

    /**
     * Makes items and values the same list and, when the model holds a value, inserts it at index
     * 0 of the passed list, so the caller's list grows by one; the adapter is then refilled from
     * it.
     */
    public void setValues(ArrayList values) {
        this.values = values;
        this.items = values;

        Object model = getModel().getValue(getName());

        if ((model != null)) {
            values.add(0, model);
        }
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter)((AutoCompleteTextView) getAutoCompleteTextView()).getAdapter();
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same list swap without inserting the model value; it also clears the text, which through the
     * watcher writes an empty string to the model after the delay.
     */
    public void setNewValues(ArrayList values) {
        this.values = values;
        this.items = values;
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter)((AutoCompleteTextView) getAutoCompleteTextView()).getAdapter();
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        ((AutoCompleteTextView) getAutoCompleteTextView()).setText("");
    }

    /**
     * Same list swap as setNewValues but leaves the text and model untouched.
     */
    public void setInitialValues(ArrayList values) {
        this.values = values;
        this.items = values;
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter)((AutoCompleteTextView) getAutoCompleteTextView()).getAdapter();
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }
}
