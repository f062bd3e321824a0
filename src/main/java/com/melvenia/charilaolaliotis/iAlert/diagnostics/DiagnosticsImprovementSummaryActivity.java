/*
 * Shows a scrollable diagnostics improvement summary for the active peripheral and opens a detail
 * screen when certain rows are tapped. onCreate styles the action bar, fixes phones to portrait,
 * takes the active peripheral from ScanScreenHelper, and wires a screen helper into a list adapter
 * that feeds the RecyclerView. The isCurrentlyCreated flag is cleared in onStop and checked in
 * onResume. As a result, the summary is recalculated only when the screen comes back after being
 * stopped, not on its first launch.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.transition.Explode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.userdetails.KeyStoreController;

public class DiagnosticsImprovementSummaryActivity extends AppCompatActivity implements DiagnosticsImprovementSummaryListAdapter.OnItemClickListener {
    private Typeface fontBold;
    private DiagnosticsImprovementSummaryScreenHelper diagnosticsImprovementSummaryScreenHelper;
    private RecyclerView diagnosticsImprovementSummaryList;
    private DiagnosticsImprovementSummaryListAdapter diagnosticsImprovementSummaryListAdapter;
    private ITTPeripheral peripheral;
    /**
     * Starts true so that the first onResume after onCreate skips recalculation, since the helper
     * and adapter were just built; onStop sets it false.
     */
    private boolean isCurrentlyCreated = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fontBold = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");

        //Remove elevation from actionbar
        getSupportActionBar().setElevation(0.0f);

        setContentView(R.layout.activity_diagnostics_improvement_summary_screen);

        //Sets the page title
        setTitle(getResources().getString(R.string.diagnostics_summary_title));

        LayoutInflater mInflater = getLayoutInflater();
        // Inflated without a parent so it can be set as the action bar's custom view, centered by
        // the params below; the built-in title is hidden and this bold text shows the title
        // instead.
        View mCustomView = mInflater.inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setCustomView(mCustomView, layout);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        TextView txtTitle = (TextView) mCustomView.findViewById(R.id.actionbar_textview);
        txtTitle.setTypeface(fontBold);
        txtTitle.setText(getResources().getString(R.string.diagnostics_summary_title));

        // Enable navigation Home as Up (back button)
        getSupportActionBar().setHomeButtonEnabled(true);

        Explode mExplode = new Explode();
        this.getWindow().setExitTransition(mExplode);

        //Checks if the current device is Tablet
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // Only phones are locked to portrait; devices whose isTablet resource is true keep
            // their normal orientation handling.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Read once here and kept in a field, because a tap on the FFT baseline row later sends
        // this peripheral's title as "device".
        peripheral = ScanScreenHelper.getActivePeripheral();
        diagnosticsImprovementSummaryScreenHelper = new DiagnosticsImprovementSummaryScreenHelper(peripheral, this);
        // The adapter builds its rows from the helper's summary, and this activity registers
        // itself as the adapter's row click listener.
        diagnosticsImprovementSummaryListAdapter = new DiagnosticsImprovementSummaryListAdapter(diagnosticsImprovementSummaryScreenHelper, this);
        diagnosticsImprovementSummaryListAdapter.setOnItemClickListener(this);

        //Set up the recyclerview
        diagnosticsImprovementSummaryList = (RecyclerView) findViewById(R.id.diagnostics_improvement_summary_recycler_view);
        diagnosticsImprovementSummaryList.setHasFixedSize(true);
        diagnosticsImprovementSummaryList.setAdapter(diagnosticsImprovementSummaryListAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        diagnosticsImprovementSummaryList.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void onResume() {
        // Only runs when the screen returns from a stop. The steps must run in order: the helper
        // recalculates first, prepareTotalItems rebuilds the rows from that result, and
        // notifyDataSetChanged redraws. Skipping a step would leave the list showing the old
        // figures.
        if (!isCurrentlyCreated) {
            diagnosticsImprovementSummaryScreenHelper.calculateSummary();
            diagnosticsImprovementSummaryListAdapter.prepareTotalItems();
            diagnosticsImprovementSummaryListAdapter.notifyDataSetChanged();
            isCurrentlyCreated = true;
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        isCurrentlyCreated = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls AssetTrainScreenHelper.resetInitialFieldsTree after the superclass teardown, each
        // time this activity is destroyed.
        AssetTrainScreenHelper.resetInitialFieldsTree();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared menu, then hides its login, refresh, diagnostics, export and save
        // items, so none of those appear on this screen; returning true lets the menu display.
        getMenuInflater().inflate(R.menu.menu_after_drawer, menu);

        MenuItem login = menu.findItem(R.id.action_login);
        login.setVisible(false);

        MenuItem refresh = menu.findItem(R.id.action_refresh);
        refresh.setVisible(false);

        MenuItem diagnostics = menu.findItem(R.id.action_diagnostics);
        diagnostics.setVisible(false);

        MenuItem export = menu.findItem(R.id.action_export);
        export.setVisible(false);

        MenuItem save = menu.findItem(R.id.action_save);
        save.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate just finishes this activity; any other item
                // falls through to the default handling.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(View view, DiagnosticsImprovementSummaryListAdapter.DiagnosticsImprovementSummaryListModel item) {
        // Only the asset train details and FFT baseline types lead anywhere; a click on a row of
        // any other type does nothing.
        if (item.getDiagnosticsImprovementSummaryType().equals(DiagnosticsImprovementSummaryScreenHelper.DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ASSET_TRAIN_DETAILS)) {
            Intent intent = new Intent(this, AssetTrainScreenActivity.class);
            Bundle bundle = new Bundle();
            // The asset train screen opens read-only unless the role stored under "role" in the
            // key store is allowed the "Edit Asset Sensor Properties" action; when no role is
            // stored, the default passed here is checked.
            boolean inReadOnlyMode = !RoleActions.canRoleInitiateAction(KeyStoreController.getKeyStore().getString("role", ""), "Edit Asset Sensor Properties");
            bundle.putBoolean("inReadOnlyMode", inReadOnlyMode);
            // Both flags reach AssetTrainScreenActivity through the intent's extras bundle.
            bundle.putBoolean("loadAssetTrainsAndAssets", true);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (item.getDiagnosticsImprovementSummaryType().equals(DiagnosticsImprovementSummaryScreenHelper.DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_FFT_BASELINE)) {
            Intent intent = new Intent(this, FFTActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("device", peripheral.getItemTitle());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
