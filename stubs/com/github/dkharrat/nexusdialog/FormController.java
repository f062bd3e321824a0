// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: a form of sections and fields sharing one model, laid out into a
// container, validated and reporting its errors in a dialog.
package com.github.dkharrat.nexusdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class FormController {

    private final Context context;
    private final FormModel model = new FormModel();
    private final List<FormSectionController> sections = new ArrayList<>();

    public FormController(Context context) {
        this.context = context;
        // A value set in the model shows in every built field of that name.
        model.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                for (FormSectionController section : sections) {
                    for (FormElementController element : section.getElements()) {
                        if (event.getPropertyName().equals(element.getName()) && element.isViewCreated()) {
                            element.refresh();
                        }
                    }
                }
            }
        });
    }

    public FormModel getModel() {
        return model;
    }

    public void addSection(FormSectionController section) {
        section.setModel(model);
        sections.add(section);
    }

    public List<FormSectionController> getSections() {
        return sections;
    }

    /** Errors of the fields that check their own input. */
    public List<ValidationError> validateInput() {
        List<ValidationError> errors = new ArrayList<>();
        for (FormSectionController section : sections) {
            for (FormElementController element : section.getElements()) {
                if (element instanceof LabeledFieldController) {
                    errors.addAll(((LabeledFieldController) element).validateInput());
                }
            }
        }
        return errors;
    }

    public boolean isValidInput() {
        return validateInput().isEmpty();
    }

    /** One dialog listing the message of each error, one a line. */
    public void showValidationErrors() {
        StringBuilder message = new StringBuilder();
        for (ValidationError error : validateInput()) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(error.getMessage(context.getResources()));
        }
        if (message.length() > 0) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /** Puts each section's view and then its fields' views into the container, in order. */
    public void recreateViews(ViewGroup container) {
        container.removeAllViews();
        for (FormSectionController section : sections) {
            section.setModel(model);
            addTo(container, section.getView());
            for (FormElementController element : section.getElements()) {
                addTo(container, element.getView());
            }
        }
    }

    private static void addTo(ViewGroup container, View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }
}
