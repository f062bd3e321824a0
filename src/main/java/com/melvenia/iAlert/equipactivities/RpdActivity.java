/*
 * Shows the parts list of the active sensor's asset and lets the user share the parts they pick.
 * onCreate sets up the action bar and the list, then reads the active peripheral's manufacturer
 * number, shows a SimpleDialog and starts the request. The request object, registered through
 * setMyactivity, delivers its reply to displayRpdResponse, which parses it with Gson, sorts it and
 * fills ProductAdapter. The adapter's selectedIds drive both the row selection and the export. The
 * other EquipInterface callbacks do nothing on this screen.
 */
package com.melvenia.iAlert.equipactivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parts list (bill of materials) of the active sensor's asset, fetched by its manufacturer number
 * through ITTiAlertGetiAlertData.getRDPforSerialNumber, which falls back to the copy cached for
 * that number when offline. The reply is {"data": [{"item", "material", "part"}]}; the parts are
 * listed in item order. Tapping a part selects or clears it, and the export action shares the
 * selected parts as text.
 */
public class RpdActivity extends AppCompatActivity implements EquipInterface {

    private ProductAdapter adapter;
    private SimpleDialog simpleDialog;
    private String serial;

    /**
     * The shape of the parts list reply.
     */
    private static class RpdResponse {
        /**
         * Gson fills this field by name from the reply's "data" array. It stays null when the key
         * is missing, which displayRpdResponse checks.
         */
        List<Product> data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rpd);

        View customView = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        TextView titleView = customView.findViewById(R.id.actionbar_textview);
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));
        titleView.setText(R.string.rpd_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        ListView list = findViewById(R.id.rpd_list);
        list.setEmptyView(findViewById(R.id.rpd_empty));
        adapter = new ProductAdapter(this, new ArrayList<Product>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection state lives in the adapter, so the list must be redrawn with
                // notifyDataSetChanged to show the change.
                adapter.toggleSelected(position);
                adapter.notifyDataSetChanged();
            }
        });

        String device = getIntent().getStringExtra("device");
        // Precondition: an active peripheral must exist when this screen opens. Its number is kept
        // in serial for the share subject too.
        serial = ScanScreenHelper.getActivePeripheral().getManufacturerNumber();

        // Every reply path of the request calls displayRpdResponse, which closes the dialog.
        simpleDialog = new SimpleDialog(this);
        simpleDialog.show();
        ITTiAlertGetiAlertData data = new ITTiAlertGetiAlertData(device);
        // Registered before the request starts, so every reply can be delivered to this activity's
        // displayRpdResponse.
        data.setMyactivity(this);
        data.getRDPforSerialNumber(device, serial);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_after_drawer, menu);
        menu.findItem(R.id.action_login).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_diagnostics).setVisible(false);
        menu.findItem(R.id.action_export).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_export) {
            shareSelectedParts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareSelectedParts() {
        // With nothing selected, the user gets a toast instead of a chooser with an empty body.
        if (adapter.selectedIds.isEmpty()) {
            Toast.makeText(this, R.string.rpd_no_parts_selected, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rpd_share_subject, serial));
        // The body is the adapter's text of the selected parts. The subject carries the serial
        // read in onCreate.
        intent.putExtra(Intent.EXTRA_TEXT, adapter.getSelectedProducts());
        startActivity(Intent.createChooser(intent, getString(R.string.rpd_share_title)));
    }

    /**
     * A null response means the request failed and nothing was cached; the caller has already
     * told the user why.
     */
    @Override
    public void displayRpdResponse(String response) {
        simpleDialog.dismiss();
        // Selections are cleared along with the rows, so old selections never point at rows from a
        // new reply.
        adapter.selectedIds.clear();
        adapter.clear();
        if (response == null) {
            return;
        }
        try {
            RpdResponse rpd = new Gson().fromJson(response, RpdResponse.class);
            if (rpd != null && rpd.data != null) {
                ArrayList<Product> products = new ArrayList<>(rpd.data);
                // Sorts a copy using Product's natural order, the item order, and leaves rpd.data
                // as parsed.
                Collections.sort(products);
                adapter.addAll(products);
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON leaves the list empty, so the empty view shows under this toast.
            Toast.makeText(this, R.string.no_bom, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Not used on this screen. The callbacks below are also empty.
     */
    @Override
    public void exceptionRaised(String message) {

    }

    @Override
    public void displayUserInfo(String serialNumber) {

    }

    @Override
    public void displaySerialInfo(String serialNumber) {

    }

    @Override
    public void displaycurve(Bitmap bitmapcurve) {

    }
}
