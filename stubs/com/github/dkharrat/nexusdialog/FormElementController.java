// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: one element of a form, with its name, the form's model and its view.
package com.github.dkharrat.nexusdialog;

import android.content.Context;
import android.view.View;

public abstract class FormElementController {

    private final Context context;
    private final String name;
    private FormModel model;
    private View view;

    protected FormElementController(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public FormModel getModel() {
        return model;
    }

    /** Given by the form (or the section) the element is added to. */
    public void setModel(FormModel model) {
        this.model = model;
    }

    /** Built on first use and kept. */
    public View getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public boolean isViewCreated() {
        return view != null;
    }

    protected abstract View createView();

    /** Shows the model's value in the view; elements that show a value override it. */
    public void refresh() {
    }
}
