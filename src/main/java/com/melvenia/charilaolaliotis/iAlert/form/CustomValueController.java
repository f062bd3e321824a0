/*
 * Shows a text value in a form row that is never required. When the view is built it shows
 * fieldText if one was set, and otherwise the label. refresh() then replaces that text with the
 * trimmed model value stored under the field name.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class CustomValueController extends FieldController
{
    private static final int TEXT_VIEW_ID = View.generateViewId();

    private String fieldText;
    private TextView textView;

    public CustomValueController(Context context, String fieldName, String titleText)
    {
        super(context, fieldName, titleText, false);
    }

    public String getFieldText()
    {
        return fieldText;
    }

    public void setFieldText(String fieldText) {
        this.fieldText = fieldText;
    }

    /**
     * Stores the text and writes it to the model under the field's name, so a later refresh()
     * shows it. This method does not touch the TextView itself.
     */
    public void setFieldTextAndRefresh(String value) {
        this.fieldText = value;
        getModel().setValue(getName(), value);
    }

    @Override
    protected View createFieldView()
    {
        TextView textview = new TextView(getContext());
        textview.setTypeface(fontRegular);
        textview.setId(TEXT_VIEW_ID);
        textview.setTextColor(form_row_color);
        textview.setTextSize(17);
        textview.setBackground(null);
        // Padding values are in pixels: 8 on the left and 12 on top.
        textview.setPadding(8, 12, 0, 0);

        if (fieldText != null) {
            textview.setText(fieldText);
        } else {
            textview.setText(getLabel());
        }

        return textview;
    }

    private void refresh(TextView textview) {
        Object valueObj = getModel().getValue(getName());
        // A null model value becomes empty text, so refresh() clears the label shown at creation.
        String value = valueObj != null ? valueObj.toString().trim() : "";
        textview.setText(value);
    }

    @Override
    public void refresh()
    {
        refresh(getTextView());
    }

    /**
     * Looked up in getView() by TEXT_VIEW_ID on the first call and cached after that.
     */
    private TextView getTextView()
    {
        if (textView == null) {
            textView = (TextView) getView().findViewById(TEXT_VIEW_ID);
        }
        return textView;
    }
}
