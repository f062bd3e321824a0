/*
 * Shows a form model value as text in a TextView with a bold font loaded from the app's assets and
 * a red text color. createFieldView() builds the view and fills it from the model. refresh() later
 * copies the model value into it again, finding the view by TEXT_VIEW_ID. adjustHeight() resizes
 * the container to a fixed height in pixels.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norreria.iAlert.R;

public class CustomTextViewController extends FieldController
{
    /**
     * Static, so every instance shares one generated id; lookups search only this controller's own
     * view.
     */
    private static final int TEXT_VIEW_ID = View.generateViewId();

    private final String placeholder;
    private int inputType;

    public CustomTextViewController(Context context, String fieldName, String titleText, String placeholder, boolean required, int inputType)
    {
        super(context, fieldName, titleText, required);
        this.placeholder = placeholder;
        this.inputType = inputType;
    }

    public CustomTextViewController(Context context, String fieldName, String titleText, String placeholder, boolean required)
    {
        this(context, fieldName, titleText, placeholder, required, InputType.TYPE_CLASS_TEXT);
    }

    public CustomTextViewController(Context context, String fieldName, String titleText, String placeholder)
    {
        this(context, fieldName, titleText, placeholder, false);
    }

    public CustomTextViewController(Context context, String fieldName, String titleText)
    {
        this(context, fieldName, titleText, null);
    }

    public int getInputType()
    {
        return inputType;
    }

    /**
     * Sets or clears the bits of mask in inputType and, once the view exists, applies the result
     * to the TextView.
     */
    private void setInputTypeMask(int mask, boolean enable)
    {
        if(enable)
            inputType |= mask;
        else
            inputType &= ~mask;

        if(isViewCreated())
            getTextView().setInputType(inputType);
    }

    public void setMultiLine(boolean multiline)
    {
    }

    public boolean isMultiLine()
    {
        return true;
    }

    public void setSecureEntry(boolean secureEntry)
    {
    }

    public boolean isSecureEntry()
    {
        return true;
    }

    @Override
    protected View createFieldView()
    {
        TextView textview = new TextView(getContext());
        // The font is loaded from assets each time a view is created; a missing font file makes
        // createFromAsset throw.
        Typeface blenderProBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
        textview.setTypeface(blenderProBold);
        textview.setId(TEXT_VIEW_ID);
        textview.setTextColor(getContext().getResources().getColor(R.color.gauge_red));
        // isMultiLine() returns true, so the argument is false and the text may wrap over several
        // lines.
        textview.setSingleLine(!isMultiLine());
        textview.setBackground(null);

        refresh(textview);

        return textview;
    }

    /**
     * Sets the text only when the model value differs from what is shown; a null model value shows
     * as empty.
     */
    private void refresh(TextView textview)
    {
        Object valueObj = getModel().getValue(getName());
        String value = valueObj != null ? valueObj.toString() : "";
        if(!value.equals(textview.getText().toString()))
            textview.setText(value);
    }

    @Override
    public void refresh()
    {
        refresh(getTextView());
    }

    /**
     * Looks the TextView up in getView() by TEXT_VIEW_ID on every call, with no caching.
     */
    public TextView getTextView()
    {
        return (TextView)getView().findViewById(TEXT_VIEW_ID);
    }

    /**
     * Replaces the container's layout params with full width and the given height cut to whole
     * pixels, so 48.9 becomes 48. It then asks for a new layout and a redraw so the size takes
     * effect.
     */
    public void adjustHeight(float height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                (int) height);
        container.setLayoutParams(lp);
        container.requestLayout();
        container.invalidate();
    }

}
