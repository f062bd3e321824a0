// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: a titled section of a form and the fields under it.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.norreria.iAlert.R;

import java.util.ArrayList;
import java.util.List;

public class FormSectionController extends FormElementController {

    private final String title;
    private final List<FormElementController> elements = new ArrayList<>();

    public FormSectionController(Context context, String name, String title) {
        super(context, name);
        this.title = title;
    }

    public FormSectionController(Context context, String title) {
        this(context, title, title);
    }

    public FormSectionController(Context context) {
        this(context, null, null);
    }

    public String getTitle() {
        return title;
    }

    public List<FormElementController> getElements() {
        return elements;
    }

    public void addElement(FormElementController element) {
        addElement(element, elements.size());
    }

    public void addElement(FormElementController element, int position) {
        element.setModel(getModel());
        elements.add(position, element);
    }

    /** Takes the first element of that name out of the section, and its row out of the form. */
    public FormElementController removeElement(String name) {
        for (FormElementController element : elements) {
            if (name.equals(element.getName())) {
                elements.remove(element);
                if (element.isViewCreated() && element.getView().getParent() instanceof ViewGroup) {
                    ((ViewGroup) element.getView().getParent()).removeView(element.getView());
                }
                return element;
            }
        }
        return null;
    }

    /** The section's fields share its model. */
    @Override
    public void setModel(FormModel model) {
        super.setModel(model);
        for (FormElementController element : elements) {
            element.setModel(model);
        }
    }

    /** The title row. */
    @Override
    protected View createView() {
        TextView titleView = new TextView(getContext());
        titleView.setId(R.id.list_item_section_text);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(18);
        titleView.setPadding(16, 24, 16, 8);
        return titleView;
    }
}
