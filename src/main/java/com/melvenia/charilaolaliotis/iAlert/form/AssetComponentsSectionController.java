/*
 * Builds the header row of a form section: a titled row with a 20sp label and an optional info
 * icon, or a plain separator when there is no title. The settings from setFont() and
 * setUseHeaderIcon() are read only inside createView(), so they must be called before the view is
 * built to take effect. When the icon is enabled, createView() first builds the popup window and
 * then makes a tap on the icon show that popup below it. Otherwise the icon is made invisible,
 * which keeps its space in the row.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.norreria.iAlert.R;

public class AssetComponentsSectionController extends FormSectionController
{

    private ImageView headerIcon;
    private Typeface font;
    private boolean isEnabled;
    /**
     * Defaults to false, so the header icon stays hidden unless setUseHeaderIcon(true) runs before
     * createView().
     */
    private boolean useHeaderIcon = false;

    /**
     * Created by setPopupInformation() only when the header icon is used. It is built before the
     * icon's click handler is attached, because that handler reads it.
     */
    private PopupWindow popup;

    private OnClickListener listener;

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClick(View v);
    }

    public AssetComponentsSectionController(Context context)
    {
        super(context);
    }

    public AssetComponentsSectionController(Context context, String title)
    {
        super(context, title);
    }

    public AssetComponentsSectionController(Context context, String title, String description)
    {
        super(context, title, description);
    }

    public void setEnabled(boolean b) {
        isEnabled = b;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setFont(Typeface font) {
        this.font = font;
    }

    public void setUseHeaderIcon(boolean useHeaderIcon)
    {
        this.useHeaderIcon = useHeaderIcon;
    }

    @Override
    protected View createView()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view;
        // TextUtils.isEmpty counts both a null title and a zero-length title as empty, so an
        // untitled section gets the separator layout instead of a title row.
        if(!TextUtils.isEmpty(getTitle()))
        {
            view = inflater.inflate(R.layout.asset_components_section_title_row, null);
            TextView title = view.findViewById(R.id.form_section_title_row_label);

            title.setTextSize(20);
            // Uses whatever font setFont() stored before this view was built; a later setFont()
            // call does not change an existing row.
            title.setTypeface(font);
            title.setText(getTitle());

            headerIcon = view.findViewById(R.id.form_section_title_row_icon);

            if (useHeaderIcon) {
                setPopupInformation();

                headerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows the popup anchored below the icon each time the icon is tapped.
                        popup.showAsDropDown(headerIcon);
                    }
                });
            } else {
                headerIcon.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            view = inflater.inflate(R.layout.separator, null);
        }

        // Applied to both layouts, so titled and untitled sections share one background color.
        view.setBackgroundColor(getContext().getResources().getColor(R.color.section_background));

        return view;
    }

    /**
     * Inflates the popup content and measures it, so the window is created with the content's
     * measured width and height. The true argument makes the window focusable.
     */
    private void setPopupInformation() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View anchorView = inflater.inflate(R.layout.asset_components_section_title_row_icon_layout, null);
        anchorView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup = new PopupWindow(
                anchorView,
                anchorView.getMeasuredWidth(),
                anchorView.getMeasuredHeight(), true
        );
        // Set an elevation value for popup window
        popup.setElevation(35.0f);
    }
}
