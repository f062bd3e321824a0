/*
 * Draws a form section header: a titled row with an information icon and popup, or a plain
 * separator when there is no title.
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

public class SectionController extends FormSectionController {

    private ImageView headerIcon;
    private PopupWindow popup;

    public SectionController(Context context, String title, String label) {
        super(context, title, label);
    }

    public SectionController(Context context, String title) {
        super(context, title);
    }

    public SectionController(Context context) {
        super(context);
    }

    /**
     * A non-empty title gives the title row with a 20sp bold label and an icon that opens the
     * popup below itself; a null or empty title gives the separator layout. Both get the section
     * background colour. The font is read from assets on every call.
     */
    @Override
    protected View createView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view;

        if (!TextUtils.isEmpty(getTitle())) {
            view = inflater.inflate(R.layout.asset_train_section_title_row, null);
            TextView label = (TextView) view.findViewById(R.id.asset_train_section_title_row_label);

            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
            label.setTextSize(20f);
            label.setTypeface(font);
            label.setText(getTitle());
            headerIcon = view.findViewById(R.id.asset_train_section_title_row_icon);
            setPopupInformation();
            headerIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View button) {
                    popup.showAsDropDown(headerIcon);
                }
            });

        } else {
            view = inflater.inflate(R.layout.separator, null);
        }

        view.setBackgroundColor(getContext().getResources().getColor(R.color.section_background));

        return view;
    }

    /**
     * Focusable popup sized to its content; its contents come entirely from the layout, with no
     * text set here.
     */
    private void setPopupInformation() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View popupView = inflater.inflate(R.layout.asset_train_section_title_row_icon_layout, null);
        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setElevation(35.0f);
    }
}
