// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: a labelled spinner of items under a prompt, bound to the model.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SelectionController extends LabeledFieldController {

    private final String prompt;
    private final List<String> items;
    private final boolean useItemsAsValues;
    private Spinner spinner;

    /**
     * The model holds the chosen item when useItemsAsValues, else its index in items. The prompt
     * stands first in the list and chooses nothing.
     */
    public SelectionController(Context context, String name, String label, boolean required, String prompt,
                               List<String> items, boolean useItemsAsValues) {
        super(context, name, label, required);
        this.prompt = prompt;
        this.items = items;
        this.useItemsAsValues = useItemsAsValues;
    }

    @Override
    protected View createFieldView() {
        List<String> entries = new ArrayList<>();
        entries.add(prompt);
        entries.addAll(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(getContext());
        spinner.setAdapter(adapter);
        refresh();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    int index = position - 1;
                    getModel().setValue(getName(), useItemsAsValues ? items.get(index) : Integer.valueOf(index));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        int index = useItemsAsValues ? items.indexOf(value) : (value instanceof Integer && (Integer) value < items.size() ? (Integer) value : -1);
        spinner.setSelection(index + 1);
    }
}
