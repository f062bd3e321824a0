// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: a labelled one-line text field bound to the model.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Binds a one-line field both ways: each edit stores its text in the model, and refresh writes
 * back a model value that differs.
 */
public class EditTextController extends LabeledFieldController {

    private EditText editText;

    public EditTextController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    @Override
    protected View createFieldView() {
        editText = new EditText(getContext());
        editText.setSingleLine(true);
        refresh();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getModel().setValue(getName(), s.toString());
            }
        });
        return editText;
    }

    public EditText getEditText() {
        getView();
        return editText;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        String text = value == null ? "" : value.toString();
        if (!text.equals(editText.getText().toString())) {
            editText.setText(text);
        }
    }
}
