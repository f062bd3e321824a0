/*
 * Shows a full-screen award dialog with a message, name, title and year, and notifies a delegate
 * when it is closed with the back key. Texts are pushed in through setMessages once onCreate has
 * bound the views. Each label is null-checked, so a call made before creation sets nothing.
 */
package com.melvenia.charilaolaliotis.iAlert.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;

public class SalesAwardDialog extends AlertDialog {

    private TextView mTitleMessage;
    private TextView mTitleName;
    private TextView mTitle;
    private TextView awardYear;
    private TextView labelYear;

    private ScanScreenDelegate delegate;

    public SalesAwardDialog(Context context, ScanScreenDelegate delegate) {

        super(context, R.style.PauseDialog);
        this.delegate = delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sales_award_dialog);
        getWindow().setLayout(-1, -1);
        wireUpViews();
        configureViews();
    }

    private void wireUpViews() {
        mTitleMessage = findViewById(R.id.sales_award_message);
        mTitleName = findViewById(R.id.sales_award_name);
        mTitle = findViewById(R.id.sales_award_title);
        awardYear = findViewById(R.id.sales_award_year_1);
        labelYear = findViewById(R.id.sales_award_year);
    }


    private void configureViews() {
    }

    /**
     * The message is upper-cased, so it must not be null whenever its label exists. The same year
     * fills both year labels.
     */
    public void setMessages(String message, String name, String title, String year) {
        if (mTitleMessage != null) { mTitleMessage.setText(message.toUpperCase()); }
        if (mTitleName != null) { mTitleName.setText(name); }
        if (mTitle != null) { mTitle.setText(title); }
        if (awardYear != null) { awardYear.setText(year); }
        if (labelYear != null) { labelYear.setText(year); }
    }

    /**
     * Runs the default back handling first, then asks the delegate to show the scan screen menu;
     * delegate must not be null.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        delegate.showScanScreenMenu();
    }

    public interface ScanScreenDelegate {
        void showScanScreenMenu();
    }

}
