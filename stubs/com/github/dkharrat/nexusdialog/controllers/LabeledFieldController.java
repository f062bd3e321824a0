// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: a form field shown under its label, that may be required.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.util.ArrayList;
import java.util.List;

public abstract class LabeledFieldController extends FormElementController {

    private final String label;
    private final boolean required;

    protected LabeledFieldController(Context context, String name, String label, boolean required) {
        super(context, name);
        this.label = label;
        this.required = required;
    }

    protected abstract View createFieldView();

    /** A required field whose value is missing or blank gives one RequiredField error. */
    public List<ValidationError> validateInput() {
        List<ValidationError> errors = new ArrayList<>();
        Object value = getModel().getValue(getName());
        if (required && (value == null || value.toString().trim().isEmpty())) {
            errors.add(new RequiredField(label));
        }
        return errors;
    }

    @Override
    protected View createView() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, 8, 16, 8);
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        row.addView(labelView);
        row.addView(createFieldView());
        return row;
    }
}
