/*
 * Builds a read-only screen of impacting-range scores for one device. onCreate puts a centred
 * title in the action bar in a bundled font and reads the device name from the launch extras. It
 * then shows the active peripheral's battery, sets the gauge to the summary value from
 * ImpactingRangeManager, and fills the list with custom and ISO scores padded by a blank entry at
 * each end. Phones are locked to portrait. The options menu hides four shared items, and Up closes
 * the screen.
 */
package com.melvenia.iAlert.equipactivities;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.transition.Explode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BatteryView;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.gauge.ImpactingDashboardGauge;
import com.melvenia.charilaolaliotis.iAlert.gauge.models.ImpactingRangeAdapter;
import com.melvenia.charilaolaliotis.iAlert.gauge.models.ImpactingRangeManager;
import com.melvenia.charilaolaliotis.iAlert.gauge.models.ImpactingScore;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.ArrayList;
import java.util.List;

public class ImpactingRangeActivity extends AppCompatActivity {
    private BatteryView batteryView;
    private Typeface textFont;
    private TextView deviceText;
    private ListView scoresList;
    private ImpactingRangeAdapter adapter;
    private ImpactingDashboardGauge gaugeScoreCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must supply an action bar, because the result is used without a null check.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        this.setContentView(R.layout.activity_impacting_range);

        textFont = Typeface.createFromAsset(this.getAssets(), "fonts/BlenderPro-Bold.ttf");
        // The title layout is inflated with no parent, so its size and centring come from the
        // ActionBar.LayoutParams passed with it below.
        View view = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        TextView textView = view.findViewById(R.id.actionbar_textview);
        textView.setTypeface(textFont);
        textView.setText(getResources().getString(R.string.impacting_range_title));
        // Wrap-content width with CENTER gravity places the title text in the middle of the bar,
        // not against the Up arrow.
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        actionBar.setCustomView(view, params);
        actionBar.setDisplayShowCustomEnabled(true);
        // The default title is turned off so that only the custom font view shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Sets the animation this window plays as it exits when it starts another activity with
        // window transitions.
        ImpactingRangeActivity.this.getWindow().setExitTransition(new Explode());

        Bundle extras = getIntent().getExtras();
        String deviceName = null;
        if (extras != null) {
            // "tag" wins over "device" when both are present. The cast throws ClassCastException
            // if the extra holds a non-String value.
            deviceName = (String) extras.get("tag");
        }

        // Falls back to "device" only when no "tag" string was given.
        if (deviceName == null && extras != null) {
            deviceName = (String) extras.get("device");
        }
        deviceText = findViewById(R.id.impacting_range_devicetext);
        deviceText.setTypeface(textFont);
        // With neither extra, the text view keeps whatever text the layout gives it. Otherwise
        // surrounding whitespace is trimmed.
        if (deviceName != null) {
            deviceText.setText(deviceName.trim());
        }

        updateBattery();
        gaugeScoreCard = findViewById(R.id.impacting_range_arcview);
        gaugeScoreCard.setmValueTextSizeFactor(2.2f);
        gaugeScoreCard.setmValueTitle("");
        gaugeScoreCard.setmMinValueHidden(true);
        gaugeScoreCard.setmMaxValueHidden(true);
        gaugeScoreCard.getValueFormatter().setMaximumFractionDigits(0);
        gaugeScoreCard.setState(ImpactingDashboardGauge.State.Complete);
        // Complete state is set before the value, so the gauge draws a finished reading with no
        // fractional digits and no min or max labels.
        gaugeScoreCard.setmValue(ImpactingRangeManager.getSummaryLocalizedLiteral());
        gaugeScoreCard.setmValueTextSize(R.dimen.gauge_score_value_text_size);
        gaugeScoreCard.invalidate();
        List<ImpactingScore> scoreList = new ArrayList<>();
        scoresList = findViewById(R.id.scores_list);
        List<ImpactingScore> customList = ImpactingRangeManager.getScores();
        List<ImpactingScore> isoList = ImpactingRangeManager.getIsoScores();
        // This is the index of the trailing blank row. For example, with 3 custom and 2 ISO scores
        // the list is [blank, c0, c1, c2, i0, i1, blank], so the last index is 3 + 2 + 1 = 6.
        int finalIndex = customList.size() + isoList.size() + 1;
        // A blank leading entry sits at index 0 ahead of the real scores.
        ImpactingScore emptyScore = new ImpactingScore(false, false, 0.0, "", "");
        scoreList.add(emptyScore);
        if (!customList.isEmpty()) {
            scoreList.addAll(customList);
        }
        if (!isoList.isEmpty()) {
            scoreList.addAll(isoList);
        }
        // A separate blank instance closes the list at finalIndex.
        scoreList.add(new ImpactingScore(false, false, 0.0, "", ""));

        adapter = new ImpactingRangeAdapter(this, scoreList, finalIndex);
        scoresList.setAdapter(adapter);
        // isTablet is a boolean resource that varies by configuration. When it is false the screen
        // is pinned to portrait; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Assumes the active peripheral is non-null and is an ExampleListItem; otherwise the cast or
     * the method call below throws. When battery calculation is available, the view shows that
     * peripheral's brick count.
     */
    private void updateBattery() {
        ITTPeripheral currentPeriperhal = ScanScreenHelper.getActivePeripheral();
        batteryView = findViewById(R.id.impacting_range_battery_view);
                batteryView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                final ExampleListItem peripheral = (ExampleListItem) currentPeriperhal;
                if (peripheral.isBatteryCalculationIsAvailable()) {
                    batteryView.setVisibility(View.VISIBLE);
                    batteryView.setBatteryCalculationIsAvailable(true);
                    batteryView.setNumberofbricks(peripheral.getBatteryBricks());
                } else {
                    // INVISIBLE rather than GONE keeps the battery's space in the layout, so the
                    // header does not shift.
                    batteryView.setVisibility(View.INVISIBLE);
            }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_after_drawer, menu);
        // menu_after_drawer is shared with other screens; these four actions are hidden here, so
        // only its remaining items appear.
        menu.findItem(R.id.action_login).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_diagnostics).setVisible(false);
        menu.findItem(R.id.action_export).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up just closes this activity, returning to whatever screen launched it rather
                // than a fixed parent.
                this.finish();
                return true;
            default:
                // Any other item falls back to the default handling.
                return super.onOptionsItemSelected(item);

        }
    }
}
