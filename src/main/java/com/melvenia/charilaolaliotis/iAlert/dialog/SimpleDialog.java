/*
 * Shows a full-screen dialog with a transparent background, a spinner and one message line. The
 * constructor clears the window background, and onCreate inflates the layout, binds both views and
 * styles them. The message and size setters therefore take effect only after creation.
 */
package com.melvenia.charilaolaliotis.iAlert.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;

public class SimpleDialog extends AlertDialog {

    private TextView mTitleLabel;
    private ProgressBar mProgressBar;

    public SimpleDialog(Context context) {

        super(context, R.style.PauseDialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_dialog);
        getWindow().setLayout(-1, -1);
        wireUpViews();
        configureViews();

    }

    private void wireUpViews() {
        mTitleLabel = (TextView) findViewById(R.id.simpleTitle);
        mProgressBar = (ProgressBar) findViewById(R.id.simple_progressbar);
    }

    private void configureViews() {
        // LightingColorFilter multiplies each channel by black, giving zero, then adds 0xFFFFFF,
        // so the spinner is drawn white whatever its original colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0x00FFFFFF));
        // The typeface is loaded from the app assets each time the dialog is created.
        mTitleLabel.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Book.ttf"));
    }

    public void setMessage(String messageText) {
        if (mTitleLabel != null) { mTitleLabel.setText(messageText); }
    }

    public void setMessage(int resId) {
        if (mTitleLabel != null) { mTitleLabel.setText(resId); }
    }

    public void setTextSize(float size) {
        if (mTitleLabel != null) { mTitleLabel.setTextSize(size); }
    }
}
