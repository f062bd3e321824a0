/*
 * Shows and edits one asset train, which is a chain of component assets, and saves the edits back
 * to the server and the local database. The screen has a train-level form, a sensor section (in
 * editing mode) that picks which asset the active peripheral is attached to, and a tab list of
 * assets, each with a current form (mode 1) and an as-built form (mode 2). All per-asset state
 * lives in lists that share their indexes with totalAssets, so every insert or removal updates
 * those lists and totalAssets together at the same index. Saving is a chain of asynchronous calls:
 * validation, train create or update, asset deletions, asset creates and updates one at a time,
 * image uploads, then the sensor update. Each server callback posts database work to
 * databaseHandler and comes back to the main thread through mHandler before starting the next
 * step.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.transition.Explode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.norreria.iAlert.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomValueController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.SectionController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONObject;

/**
 * Besides the activity lifecycle, the class receives FieldController option and text changes,
 * clicks on the asset components section header, taps on asset tabs, and results from
 * SelectAssetScreenHelper. The deprecation warnings it suppresses come from ProgressDialog,
 * NetworkInfo and similar calls used below.
 */
@SuppressWarnings("deprecation")
public class AssetTrainScreenActivity extends AppCompatActivity implements FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener {

	/**
	 * Every dbHelper write in this class runs inside a runnable posted to databaseHandler, never
	 * directly on the main thread.
	 */
	private DBHelper dbHelper;

	/**
	 * Name of the folder under the app's external Pictures directory that holds asset photos;
	 * createAsset looks there when an asset gets its server id.
	 */
	public static final String APP_TAG = "iALERT2Photos";
	/**
	 * Photo files are named "<assetId>_" plus this name, or "<assetId>_resized_" plus this name,
	 * so a photo can be matched to its asset by id.
	 */
	public static String photoFileName = "assetphoto.jpeg";
	/**
	 * Handler obtained from DBHelper for database work; results go back to the main thread through
	 * mHandler.
	 */
	private Handler databaseHandler;

	/**
	 * Id of the train being shown; null when an asset is being moved to a new train, which is what
	 * sets moveAssetToANewAssetTrain.
	 */
	private String assetTrainID;
	/**
	 * The train's asset list as stored when the screen opened, and again after a train save.
	 * deleteAssetsData compares it with totalAssets to find assets the user removed, and
	 * hasAssetTrainConfigurationChanged compares the two sizes.
	 */
	private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
	private String peripheralAssetID;
	/**
	 * Title of the active peripheral; it is passed as the "device" extra to other screens and used
	 * as the database key for sensor records.
	 */
	private String deviceName;
	private ITTPeripheral peripheral;
	/**
	 * Chooses which form set the getters and form helpers act on: 1 is the current-data forms, 2
	 * is the as-built forms. Methods that build both sets assign 1, then 2, then 1 again, so the
	 * field ends as 1.
	 */
	private int mode;

	/**
	 * One shared progress dialog. Each step of a save or lookup chain either changes its message
	 * or dismisses it, and a step that starts a new chain replaces it with a new instance.
	 */
	private SimpleDialog dialog;
	/**
	 * Created in onCreate or initialize, both of which run on the main thread, so runnables posted
	 * here run on the main thread.
	 */
	private Handler mHandler;


	/**
	 * Controllers of the train-level section, keyed by field; the ordered list keeps the display
	 * order and is what setTemporaryAssetTrainDataAndCheckForChanges reads.
	 */
	private HashMap<ITTField, FormElementController> controllers = new HashMap<>();
	private HashMap<ITTField, FormElementController> visibleControllers = new HashMap<>();
	private ArrayList<FormElementController> orderedVisibleControllers = new ArrayList<>();
	private Typeface fontBook;
	private Typeface fontBold;
	private boolean inReadOnlyMode;

	/**
	 * Form for the train-level part of the screen; per-asset forms are kept separately in
	 * formController1 and formController2.
	 */
	private FormController formController;
	private ViewGroup containerView;
	private FormSectionController assetTrainSection;
	private FormSectionController sensorComponentsSection;
	private FormSectionController assetComponentsSection;
	/**
	 * Spinner that chooses the sensor's asset. Item 0 is the default "select" entry and item i+1
	 * stands for totalAssets[i], which is why the code adds 1 to asset positions for setSelection
	 * and subtracts 1 from the spinner's positions.
	 */
	private FormElementController changeAssetController;
	/**
	 * Exists only in editing mode for the iAlert2, iAlert3 and iAlert3OHS sensor types; it stays
	 * null otherwise, and every use checks for that.
	 */
	private FormElementController mountingOptionController;
	private AssetComponentsListController assetComponentsListController;

	private RelativeLayout addButtonContainer;
	private TextView addButton;
	/**
	 * Mode-1 form controller for each asset, one per entry of totalAssets and at the same index.
	 */
	private List<FormController> formController1 = new ArrayList<>();
	/**
	 * Mode-1 section for each asset, at the same index as totalAssets; onITTFieldOptionSelected
	 * inserts new field rows into these sections.
	 */
	private List<FormSectionController> assetComponentsSection1 = new ArrayList<>();


	/**
	 * Per-asset controller maps and ordered lists for mode 1. Their entries are created empty by
	 * initializeControllers or addControllersAtPosition and then filled by storeController.
	 */
	private List<HashMap<ITTField, FormElementController>> controllers1 = new ArrayList<>();
	private List<HashMap<ITTField, FormElementController>> visibleControllers1 = new ArrayList<>();
	private List<ArrayList<FormElementController>> orderedVisibleControllers1 = new ArrayList<>();

	/**
	 * The mode-2 (as-built) counterparts of the lists above; they follow the same index rules.
	 */
	private List<FormController> formController2 = new ArrayList<>();
	private List<FormSectionController> assetComponentsSection2 = new ArrayList<>();

	private List<HashMap<ITTField, FormElementController>> controllers2 = new ArrayList<>();
	private List<HashMap<ITTField, FormElementController>> visibleControllers2 = new ArrayList<>();
	private List<ArrayList<FormElementController>> orderedVisibleControllers2 = new ArrayList<>();
	/**
	 * Containers for the current and as-built forms of the selected asset; setFormVisibility shows
	 * one of them according to mode.
	 */
	private ViewGroup containerView1;
	private ViewGroup containerView2;

	private ImageView addButtonIcon;
	private PopupWindow popup;
	private TextView popupDescription;
	/**
	 * Kept so the save icon can be shown once an asynchronous load finishes, because
	 * onCreateOptionsMenu may run before the data arrives.
	 */
	private MenuItem saveItem;


	/**
	 * The working asset list shown in the tabs. It includes local placeholders for missing driven,
	 * driver, intermediate and connection slots, and its index i matches index i of every
	 * per-asset list.
	 */
	private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;
	/**
	 * The asset the peripheral was attached to when the screen opened, or after a successful
	 * sensor update.
	 */
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
	/**
	 * The asset currently chosen in the change-asset spinner; it differs from peripheralAsset
	 * until the save updates the sensor.
	 */
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;
	/**
	 * The asset whose tab and form are being shown.
	 */
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
	/**
	 * The driven and driver connection entries present in totalAssets while the intermediate asset
	 * is a gearbox; they are null when there are no such entries.
	 */
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection;
	private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection;

	/**
	 * Indexes into totalAssets, or -1 for none. hasPeripheralAssetChanged compares these two
	 * values only.
	 */
	private int selectedPeripheralAssetPosition;
	private int peripheralAssetPosition;


	private ProgressDialog progressdialog;

	/**
	 * Set to true whenever a serial-number lookup starts.
	 */
	private boolean SNCall = false;
	/**
	 * Last serial number sent for a lookup, or the stored serial of an existing driven pump. A
	 * value equal to this one does not start another lookup.
	 */
	private String lastCalledSerialNumber = null;
	private boolean TorishimaCall = false;


	private boolean currentFirstTime = true;
	private boolean asBuiltFirstTime = true;

	private AssetTrain assetTrain;
	private boolean asBuiltExists = false;

	/**
	 * When true, onCreate defers all setup until AssetSettings has loaded trains and assets, and
	 * onDestroy clears that cached data.
	 */
	private boolean loadAssetTrainsAndAssets;
	private boolean asBuiltUpdated = false;
	private boolean asBuiltCreated = false;
	private boolean asBuiltDeleted = false;
	/**
	 * Move flags. moveAssetToAnExistingAssetTrain comes from the extras; moveAssetToANewAssetTrain
	 * is true when no train id was passed; launchedFromRegistration chooses which screen is
	 * relaunched after a move is saved.
	 */
	private boolean moveAssetToAnExistingAssetTrain;
	private boolean moveAssetToANewAssetTrain;
	private boolean launchedFromRegistration;

	private SegmentedGroup segroup;
	private RadioButton radiobutton1;
	private RadioButton radiobutton2;

	/**
	 * Sets up the screen from the intent extras. The extras lead to one of three paths: a deferred
	 * load followed by initialize, editing the active peripheral's train, or a read-only view or
	 * move of a train. After that the fonts, action bar, layout and form are built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Passing null to super.onCreate stops the framework from restoring any saved view or
		// fragment state before the activity finishes.
		if (savedInstanceState != null) { // When the activity is recreated, go back to the main screen.
			super.onCreate(null);
			finish();
			ApplicationHelper.getInstance().launchMainScreen(false);

			return;
		}

		super.onCreate(savedInstanceState);

		dbHelper = DBHelper.getInstance();

		// With no extras none of the branches runs: loadAssetTrainsAndAssets stays false and
		// assetTrain stays null, so only the layout and action bar are set up and no form is
		// built.
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {

			loadAssetTrainsAndAssets = extras.getBoolean("loadAssetTrainsAndAssets");
			if (loadAssetTrainsAndAssets) {
				// A dialog that cannot be cancelled covers the screen until the load callback
				// dismisses it.
				dialog = new SimpleDialog(this);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				dialog.setTextSize(18);

				// The callback posts to the main looper, so initialize and every view change run
				// on the main thread whatever thread delivers the response.
				AssetSettings.loadAssetTrainsAndAssets(new AssetSettings.OnAssetTrainsAndAssetsCompletionHandler() {
					@Override
					public void onResponse() {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {

								// initialize performs the same setup as the code below that runs
								// when no load is needed.
								initialize(extras);

								// Update the location name controller if asset train is not empty and the screen is not in read only mode.
								if (assetTrain != null && !inReadOnlyMode) {
									assetTrain.updateLocationNameController();
								}

								// Change the visibility at the options menu. So the menu item (save icon) would be VISIBLE.
								if (saveItem != null) {
									// If the menu was created before the data arrived, the save
									// icon is set here: it is shown except for a read-only view
									// that is not moving an asset.
									saveItem.setVisible(true);
									if (inReadOnlyMode && !moveAssetToAnExistingAssetTrain) {
										saveItem.setVisible(false);
									}
								}

								dialog.dismiss();

							}
						});
					}
				});
			}

			if (!loadAssetTrainsAndAssets) {

				// Editing path: the train and the attached asset both come from the active
				// peripheral, which this path expects ScanScreenHelper to hold.
				if (!extras.getBoolean("inReadOnlyMode")) {

					inReadOnlyMode = false;

					peripheral = ScanScreenHelper.getActivePeripheral();
					deviceName = peripheral.getItemTitle();

					// A peripheral without a train leaves totalAssets null and
					// peripheralAssetPosition at -1, and no form is built further on.
					assetTrain = peripheral.getAssetTrain();
					if (assetTrain != null) {
						assetTrainID = assetTrain.assetTrainId;
						assets = assetTrain.getAssets();

						initializeTotalAssets();
					}

					peripheralAsset = peripheral.getAsset();
					peripheralAssetID = peripheral.getAssetID();

					// For example, with totalAssets = [driven, intermediate, driver] and the
					// peripheral attached to the driver, the position is 2.
					peripheralAssetPosition = (totalAssets != null) ? totalAssets.indexOf(peripheralAsset) : -1;

				} else {
					// Read-only path, used to view a train and by the two move flows.
					// moveFixedAssetToANewAssetTrain and moveAssetToANewAssetTrain pass a null
					// train id.
					inReadOnlyMode = true;

					moveAssetToAnExistingAssetTrain = extras.getBoolean("moveAssetToAnExistingAssetTrain");

					launchedFromRegistration = extras.getBoolean("launchedFromRegistration");

					assetTrainID = extras.getString("assetTrainId");
					moveAssetToANewAssetTrain = (assetTrainID == null);

					// When an id is given, the train comes from AssetSettings' cache; a null
					// result skips the rest, and no form is built.
					assetTrain = (assetTrainID != null) ? AssetSettings.getAssetTrainById(assetTrainID) : new AssetTrain();

					if (assetTrain != null) {

						if (!moveAssetToANewAssetTrain) {
							assets = assetTrain.getAssets();

							initializeTotalAssets();
						} else {
							// New-train move: a fresh train is built around the asset that the
							// launching screen stored in SelectAssetScreenHelper.
							peripheral = ScanScreenHelper.getActivePeripheral();
							deviceName = peripheral.getItemTitle();

							ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = SelectAssetScreenHelper.getInstance().getSelectedAsset();

							assetTrain = SelectAssetScreenHelper.getInstance().getNewAssetTrain(asset);
							assets = assetTrain.getAssets();

							initializeTotalAssetsForNewAssetTrain(asset);

							peripheralAsset = peripheral.getAsset();
							peripheralAssetID = peripheral.getAssetID();

							peripheralAssetPosition = totalAssets.indexOf(peripheralAsset);

							// The selected sensor asset starts equal to the attached one, so
							// hasPeripheralAssetChanged is false until the user changes it.
							selectedPeripheralAsset = (peripheralAssetPosition != -1) ? peripheralAsset : null;
							selectedPeripheralAssetPosition = peripheralAssetPosition;
						}
					}

				}
			}
		}
		// The steps below run here only when no load is pending; otherwise initialize runs them
		// after the load.
		if (!loadAssetTrainsAndAssets) {

			// Initialize controllers.
			if (assetTrain != null) {
				// initializeControllers sizes the per-asset lists from totalAssets, so it must run
				// after totalAssets is built and before initializeForm fills those lists.
				initializeControllers();
			}

			// Set fonts.
			AssetManager am = this.getAssets();
			// Book and bold typefaces loaded from bundled assets and used for titles and section
			// headers.
			fontBook = Typeface.createFromAsset(am, "fonts/BlenderPro-Book.ttf");
			fontBold = Typeface.createFromAsset(am, "fonts/BlenderPro-Bold.ttf");

			databaseHandler = DBHelper.getDatabaseHandler();
			mHandler = new Handler();

			// Set no elevation to the supportActionBar.
			ActionBar supportActionBar = getSupportActionBar();
			// The theme is expected to provide a support action bar, since its result is used
			// without a null check.
			supportActionBar.setElevation(0);

			// Set the layout to activity.
			setContentView(R.layout.activity_asset_train_screen);

			// The keyboard starts hidden, and the window resizes rather than pans when the
			// keyboard opens.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// Set title for the Activity.
			setTitle(getResources().getString(R.string.asset_train_screen_title));

			LayoutInflater mInflater = getLayoutInflater();
			// A custom centered title view replaces the default action bar title; the default
			// title display is switched off below.
			View mCustomView = mInflater.inflate(R.layout.actionbar_titletext_layout, null);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

			supportActionBar = getSupportActionBar();
			supportActionBar.setCustomView(mCustomView, layoutParams);
			supportActionBar.setDisplayShowCustomEnabled(true);
			supportActionBar.setDisplayShowTitleEnabled(false);
			supportActionBar.setDisplayHomeAsUpEnabled(true);

			TextView titleTextView = (TextView) mCustomView.findViewById(R.id.actionbar_textview);
			titleTextView.setTypeface(fontBold);
			titleTextView.setText(getResources().getString(R.string.asset_train_screen_title));
			supportActionBar.setHomeButtonEnabled(true);

			Explode explode = new Explode();
			getWindow().setExitTransition(explode);

			// Phones are locked to portrait; tablets keep their default orientation.
			if (!getResources().getBoolean(R.bool.isTablet)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			mode = 1;
			if (assetTrain != null) {

				// The result is discarded; the call is made only so that the helper singleton
				// exists before the form uses it.
				AssetTrainScreenHelper.getInstance();
				if (!inReadOnlyMode) {
					// Only editing screens register as the static field delegate and as the
					// select-asset listener, so read-only screens never receive field-change or
					// asset-selection callbacks.
					FieldController.setIttFieldSelectedOptionDelegate(this);
					SelectAssetScreenHelper.getInstance().setOnSelectAssetListener(this);
				}

				// Initialize form.
				initializeForm();

				// The move flows open with an asset already chosen in SelectAssetScreenHelper,
				// which is placed into the form here.
				if (inReadOnlyMode && moveAssetToAnExistingAssetTrain) {

					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = SelectAssetScreenHelper.getInstance().getSelectedAsset();
					if (asset != null) {
						if (!moveAssetToANewAssetTrain) {
							// For an existing train, the asset is inserted exactly as if the user
							// had picked it on the select screen.
							onExistingAssetSelected(asset);
						} else {
							// For a new train, initializeTotalAssetsForNewAssetTrain has already
							// put the asset in totalAssets, so it is only selected and its form
							// shown.
							int assetPosition = totalAssets.indexOf(asset);
							assetComponentsListController.selectAssetAtPosition(assetPosition);
							assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
							populateFormWithSelectedAsset(assetPosition);

							selectedAsset = asset;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the same setup as onCreate after an asynchronous load, on the main thread. It reads the
	 * same extras, builds totalAssets and the per-asset lists, sets the layout and action bar, and
	 * builds the form.
	 */
	private void initialize(Bundle extras) {

		if (!extras.getBoolean("inReadOnlyMode")) {

			inReadOnlyMode = false;

			// As in onCreate, the editing path takes the train and attached asset from the active
			// peripheral.
			peripheral = ScanScreenHelper.getActivePeripheral();
			deviceName = peripheral.getItemTitle();

			assetTrain = peripheral.getAssetTrain();
			if (assetTrain != null) {
				assetTrainID = assetTrain.assetTrainId;
				assets = assetTrain.getAssets();

				initializeTotalAssets();
			}

			peripheralAsset = peripheral.getAsset();
			peripheralAssetID = peripheral.getAssetID();

			// -1 means the peripheral has no train here, or its asset is not in totalAssets.
			peripheralAssetPosition = (totalAssets != null) ? totalAssets.indexOf(peripheralAsset) : -1;

		} else {
			inReadOnlyMode = true;

			moveAssetToAnExistingAssetTrain = extras.getBoolean("moveAssetToAnExistingAssetTrain");

			launchedFromRegistration = extras.getBoolean("launchedFromRegistration");

			assetTrainID = extras.getString("assetTrainId");
			moveAssetToANewAssetTrain = (assetTrainID == null);

			// A null train id means a move to a new train; otherwise the train is looked up in the
			// data that has just been loaded.
			assetTrain = (assetTrainID != null) ? AssetSettings.getAssetTrainById(assetTrainID) : new AssetTrain();

			if (assetTrain != null) {

				if (!moveAssetToANewAssetTrain) {
					assets = assetTrain.getAssets();

					initializeTotalAssets();
				} else {
					peripheral = ScanScreenHelper.getActivePeripheral();
					deviceName = peripheral.getItemTitle();

					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = SelectAssetScreenHelper.getInstance().getSelectedAsset();

					assetTrain = SelectAssetScreenHelper.getInstance().getNewAssetTrain(asset);
					assets = assetTrain.getAssets();

					initializeTotalAssetsForNewAssetTrain(asset);

					peripheralAsset = peripheral.getAsset();
					peripheralAssetID = peripheral.getAssetID();

					peripheralAssetPosition = totalAssets.indexOf(peripheralAsset);

					// The selected sensor asset starts equal to the attached one.
					selectedPeripheralAsset = (peripheralAssetPosition != -1) ? peripheralAsset : null;
					selectedPeripheralAssetPosition = peripheralAssetPosition;
				}
			}

		}

		// Initialize controllers.
		if (assetTrain != null) {
			// The lists must be sized before initializeForm stores controllers in them by index.
			initializeControllers();
		}

		// Set fonts.
		AssetManager am = this.getAssets();
		fontBook = Typeface.createFromAsset(am, "fonts/BlenderPro-Book.ttf");
		fontBold = Typeface.createFromAsset(am, "fonts/BlenderPro-Bold.ttf");

		// The database handler and mHandler are set up before any save chain can use them.
		databaseHandler = DBHelper.getDatabaseHandler();
		mHandler = new Handler();

		// Set no elevation to the supportActionBar.
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setElevation(0);

		// Set the layout to activity.
		setContentView(R.layout.activity_asset_train_screen);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Set title for the Activity.
		setTitle(getResources().getString(R.string.asset_train_screen_title));

		LayoutInflater mInflater = getLayoutInflater();
		View mCustomView = mInflater.inflate(R.layout.actionbar_titletext_layout, null);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		supportActionBar = getSupportActionBar();
		supportActionBar.setCustomView(mCustomView, layoutParams);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setDisplayShowTitleEnabled(false);
		supportActionBar.setDisplayHomeAsUpEnabled(true);

		TextView titleTextView = (TextView) mCustomView.findViewById(R.id.actionbar_textview);
		titleTextView.setTypeface(fontBold);
		titleTextView.setText(getResources().getString(R.string.asset_train_screen_title));
		supportActionBar.setHomeButtonEnabled(true);

		Explode explode = new Explode();
		getWindow().setExitTransition(explode);

		// Phones are locked to portrait, as in onCreate.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mode = 1;
		if (assetTrain != null) {

			AssetTrainScreenHelper.getInstance();
			if (!inReadOnlyMode) {
				// Editing screens register for field and select-asset callbacks; read-only ones do
				// not.
				FieldController.setIttFieldSelectedOptionDelegate(this);
				SelectAssetScreenHelper.getInstance().setOnSelectAssetListener(this);
			}

			// Initialize form.
			initializeForm();

			// The move flows place the asset that SelectAssetScreenHelper holds, as in onCreate.
			if (inReadOnlyMode && moveAssetToAnExistingAssetTrain) {

				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = SelectAssetScreenHelper.getInstance().getSelectedAsset();
				if (asset != null) {
					if (!moveAssetToANewAssetTrain) {
						onExistingAssetSelected(asset);
					} else {
						int assetPosition = totalAssets.indexOf(asset);
						assetComponentsListController.selectAssetAtPosition(assetPosition);
						assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
						populateFormWithSelectedAsset(assetPosition);

						selectedAsset = asset;
					}
				}
			}
		}
	}

	/**
	 * Refreshes the location name label each time the screen comes back, for example after the
	 * hierarchy step opened from the location row returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (assetTrain != null && !inReadOnlyMode) {
			assetTrain.updateLocationNameController();
		}
	}

	/**
	 * Clears the shared state that helpers and the train keep for this screen. The initial fields
	 * tree is always reset; the image fields, the select-asset helper values and the train name
	 * field are reset only by editing instances, and read-only instances leave them as they are.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (loadAssetTrainsAndAssets) {
			AssetSettings.clearCachedData();
		}

		AssetTrainScreenHelper.resetInitialFieldsTree();

		if (!inReadOnlyMode) {

			AssetSettings.resetAllEditAssetImageFields();

			// Reset all values in the SelectAssetScreenHelper for assets screens.
			SelectAssetScreenHelper.getInstance().resetValuesForAssetTrainScreenActivity();

			if (assetTrain != null)
				assetTrain.setNameField(null);
		}
	}


	/**
	 * Uses the shared menu resource but shows only the save item, which is hidden for a plain
	 * read-only view and kept for a read-only screen that is moving an asset.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_after_drawer, menu);

		MenuItem actionLoginMenuItem = menu.findItem(R.id.action_login);
		actionLoginMenuItem.setVisible(false);

		MenuItem actionRefreshMenuItem = menu.findItem(R.id.action_refresh);
		actionRefreshMenuItem.setVisible(false);

		MenuItem actionDiagnosticsMenuItem = menu.findItem(R.id.action_diagnostics);
		actionDiagnosticsMenuItem.setVisible(false);

		MenuItem actionExportMenuItem = menu.findItem(R.id.action_export);
		actionExportMenuItem.setVisible(false);

		MenuItem actionSaveMenuItem = menu.findItem(R.id.action_save);
		actionSaveMenuItem.setVisible(true);
		saveItem = menu.findItem(R.id.action_save);
		saveItem.setVisible(true);
		if (inReadOnlyMode && !moveAssetToAnExistingAssetTrain) {
			saveItem.setVisible(false);
		}


		return true;
	}

	/**
	 * Up navigation is routed through checkForChanges so that unsaved edits can be discarded or
	 * saved first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_save:
				saveChanges();
				return true;
			case android.R.id.home:
				checkForChanges();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A read-only screen that is not building a new train closes at once; editing screens and
	 * new-train moves close only when nothing changed, and otherwise ask the user first.
	 */
	private void checkForChanges() {

		if (inReadOnlyMode && !moveAssetToANewAssetTrain) {
			finish();

			return;
		}

		if (!hasAssetTrainConfigurationChanged()) {
			finish();
		} else {
			showChangesDialog();
		}
	}

	/**
	 * Returns true if the peripheral settings, the train fields, any asset's fields, the asset
	 * count or any pending photo differ from the stored state. The asset checks also write each
	 * asset's temporary data as a side effect.
	 */
	private boolean hasAssetTrainConfigurationChanged() {

		boolean arePeripheralPropertiesChanged = havePeripheralPropertiesChanged();

		boolean hasAssetTrainChanged = assetTrain.setTemporaryAssetTrainDataAndCheckForChanges(orderedVisibleControllers);

		// A copy of totalAssets, so the loop reads a stable list; index i still picks the matching
		// controllers through getOrderedVisibleControllers.
		List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = new ArrayList<>(totalAssets);
		int assetsCount = assets.size();
		List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveChanged = new ArrayList<>();

		for (int i = 0; i < assetsCount; i++) {
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assets.get(i);
			ArrayList<FormElementController> controllers = (ArrayList<FormElementController>) getOrderedVisibleControllers(i);
			AssetTrain assetTrain = this.assetTrain;
			// Assets are passed 1-based positions; the first tab is position 1.
			int assetPos = i + 1;

			if (asset.setTemporaryAssetDataAndCheckForChanges(controllers, assetTrain, assetPos)) {
				assetsThatHaveChanged.add(asset);
			}
		}
		boolean hasAnyAssetChanged = assetsThatHaveChanged.size() > 0;
		// Compares the working size with the stored list. Placeholders added by
		// initializeTotalAssets count toward the working size, so a stored train of 3 assets shown
		// with 2 placeholders gives 5 versus 3.
		boolean hasAssetsCountChanged = (assetsCount != this.assets.size());

		// A photo waiting for upload counts as a change on its own.
		List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = getAssetsWithImages();
		boolean areThereAssetsWithImages = !assetsWithImages.isEmpty();

		return arePeripheralPropertiesChanged || hasAssetTrainChanged || hasAnyAssetChanged || hasAssetsCountChanged || areThereAssetsWithImages;
	}

	/**
	 * An asset is included when AssetSettings holds an image Uri for its id. uploadAssetImage
	 * removes that Uri after each upload, so this list gets shorter as uploads succeed.
	 */
	private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAssetsWithImages() {
		List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = new ArrayList<>();
		for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset: totalAssets) {
			Uri assetImageUri = AssetSettings.getInstance().getAssetImageUri(asset.id);
			if (assetImageUri != null) {
				assetsWithImages.add(asset);
			}
		}

		return assetsWithImages;
	}

	/**
	 * Shows a three-item dialog in which which=0 discards and closes, which=1 saves, and which=2
	 * cancels. Every choice dismisses the dialog.
	 */
	private void showChangesDialog() {

		// Inflate the custom title layout.
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.hierarchy_dialog_title, null);

		// Set the custom title.
		TextView headerText = (TextView) (dialogView.findViewById(R.id.hierarchy_dialog_text));
		headerText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));

		// Set the message.
		TextView dialogMessage = (TextView) (dialogView.findViewById(R.id.hierarchy_dialog_message));
		dialogMessage.setText(R.string.hierarchy_complete_message);

		// Construct the alert dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(dialogView)
				.setItems(
						new CharSequence[] {
								getColoredString(getResources().getString(R.string.hierarchy_discard), Color.BLUE),
								getColoredString(getResources().getString(R.string.hierarchy_save), Color.BLUE),
								getColoredString(getResources().getString(R.string.hierarchy_cancel), Color.BLACK)
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (which == 0)
									finish();
								if (which == 1)
									saveChanges();

								dialog.dismiss();
							}
						});

		// Show the dialog.
		builder.create().show();
	}

	/**
	 * The color span covers the whole string, from 0 to its length.
	 */
	private SpannableString getColoredString(String title, int color) {
		SpannableString spannableString = new SpannableString(title);
		spannableString.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
		return spannableString;
	}

	private void saveChanges() {
		validateData();
	}

	/**
	 * Runs the save checks in order and stops at the first one that fails: the OHS gearbox rule,
	 * the train form, a driven asset in the list, every mode-1 asset form, a pending serial
	 * lookup, and a confirmation for a changed sensor asset. Only if all pass does
	 * saveAssetTrainData run.
	 */
	private void validateData() {
		// Comparing ordinals gives the same result as comparing the enum constants directly.
		if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
			// For an iAlert3OHS sensor attached to an intermediate asset, that asset's equipment
			// type must be a gearbox option; otherwise a dialog explains the rule and the save
			// stops.
			if (selectedPeripheralAsset != null && selectedPeripheralAsset.isIntermediate()) {
				List<ITTField> currentFields = selectedPeripheralAsset.getSelectedAssetFields();
				if (currentFields != null) {
					ITTField equipmentField = null;
					for (ITTField currentField : currentFields) {
						if (currentField.isEquipmentType()) {
							equipmentField = currentField;
							break;
						}
					}

					if (equipmentField != null && equipmentField.getSelectedOption() != null) {
						ITTOption selectedOption = equipmentField.getSelectedOption();
						if (!selectedOption.isGearboxOption()) {
							new androidx.appcompat.app.AlertDialog.Builder(this)
									.setTitle(getString(R.string.new_asset_selected_peripheral_validation_OHS_title))
									.setMessage(getString(R.string.new_asset_selected_peripheral_validation_OHS_message))
									.setPositiveButton(android.R.string.ok, null)
									.show();

							return;
						}
					}
				}
			}
		}

		// Check if the asset train form is valid.
		if (formController != null && !formController.isValidInput()) {

			formController.showValidationErrors();

			return;
		}

		if (assetTrain == null) {
			return;
		}

		// Check if driven is in the assets' list.
		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driven = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
		if (driven == null) {

			showErrorMessage(getString(R.string.asset_train_screen_no_driven));

			return;
		}

		// Check if all the asset forms are valid.
		if (totalAssets != null) {
			int assetsCount = totalAssets.size();
			FormController formController;
			for (int i = 0; i < assetsCount; i++) {

				formController = formController1.get(i);

				if (!formController.isValidInput()) {
					formController.showValidationErrors();

					return;
				}
			}
		}

		// Serial number check for the driven asset.
		if (checkForSNCall()) {

			return;
		}

		// Check if a new asset has been selected from the peripheral asset.
		if (hasPeripheralAssetChanged()) {
			showChangeAssetDialog();

			return;
		}

		saveAssetTrainData();
	}

	/**
	 * Confirmation dialog for moving the sensor to another asset. OK continues with
	 * saveAssetTrainData, cancel only closes the dialog, and because the dialog cannot be
	 * cancelled the user must pick one of the two.
	 */
	private void showChangeAssetDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.asset_train_section_change_asset_dialog_title));

		builder.setMessage(getString(R.string.asset_train_section_change_asset_dialog_message));

		builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				saveAssetTrainData();
			}
		}).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Starts the save chain. If the train fields changed, the train is created or updated first
	 * and the chain continues with deleteAssetsData(true); otherwise it goes straight to
	 * deleteAssetsData(false), and no dialog has been shown yet. Without a network connection it
	 * only shows a message.
	 */
	private void saveAssetTrainData() {

		if (isNetworkReachable()) {
			if (assetTrain.setTemporaryAssetTrainDataAndCheckForChanges(orderedVisibleControllers)) {
				dialog = new SimpleDialog(this);
				dialog.show();
				dialog.setMessage(getString(R.string.asset_train_screen_save_changes));
				dialog.setTextSize(18);

				// A train that does not yet exist on the server is created; an existing one is
				// updated.
				if (assetTrain.mustBeCreated()) {
					createAssetTrain();
				} else {
					updateAssetTrain();
				}

			} else {
				deleteAssetsData(false);
			}
		} else {
			showErrorMessage(getString(R.string.no_connection));
		}
	}

	/**
	 * Uses the deprecated NetworkInfo API and treats only the CONNECTED state as reachable.
	 */
	private boolean isNetworkReachable() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Network is present and connected.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Sends the train's temporary data, with the hierarchy of selectedAsset, to be created on the
	 * server. On success it rebuilds the train from the response while keeping the local asset
	 * list, stores it, and continues with deleteAssetsData(true). On an error, or when the
	 * response is not a JsonObject, the dialog is dismissed and the error, if any, is shown.
	 */
	private void createAssetTrain() {
		// The account id comes from the key store; it is an empty string when none is stored.
		final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		final JsonObject temporaryAssetTrainData = assetTrain.getTemporaryAssetTrainDataWithAssetHierarchy(selectedAsset);

		ITTiAlertGetiAlertData.createUserAssetTrain(accountID, temporaryAssetTrainData, new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				if (error == null && data instanceof JsonObject) {

					// Update asset train in database and memory.
					databaseHandler.post(new Runnable() {
						@Override
						public void run() {

							JsonObject result = (JsonObject) data;

							// Keep assets (children) data.
							ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = new ArrayList<>(assetTrain.getAssets());

							// Create the object with the result's data.
							Gson gson = new Gson();
							assetTrain = gson.fromJson(result, AssetTrain.class);

							String json = gson.toJson(result);
							// The raw response JSON is stored under the id the server assigned.
							dbHelper.addAssetTrain(assetTrain.assetTrainId, json, accountID);

							assetTrainID = assetTrain.assetTrainId;

							// Reset whatever the result data contained for this field.
							assetTrain.clearAssets();

							// Replace with the actual assets.
							assetTrain.setAssets(assets);
							// this.assets becomes the train's stored asset list, which
							// deleteAssetsData then compares with totalAssets.
							AssetTrainScreenActivity.this.assets = assets;


							// Update assetTrainData field with temporary data.
							assetTrain.setAssetTrainData(result);

							AssetSettings.updateAssetTrain(assetTrain);

							// Continue on the main thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {

									deleteAssetsData(true);
								}
							});
						}
					});

				} else {
					dialog.dismiss();
					if (error != null) {
						showErrorMessage(error);
					}
				}
			}
		});

	}

	/**
	 * Same flow as createAssetTrain, but it sends the train data without the asset hierarchy and
	 * keeps the train's existing id.
	 */
	private void updateAssetTrain() {
		final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		final JsonObject temporaryAssetTrainData = assetTrain.getTemporaryAssetTrainData();

		ITTiAlertGetiAlertData.updateUserAssetTrain(accountID, temporaryAssetTrainData, new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				if (error == null && data instanceof JsonObject) {

					// Update asset train in database and memory.
					databaseHandler.post(new Runnable() {
						@Override
						public void run() {

							JsonObject result = (JsonObject) data;

							// Keep assets (children) data.
							ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = new ArrayList<>(assetTrain.getAssets());

							// Update assetTrain object with result's data.
							Gson gson = new Gson();
							assetTrain = gson.fromJson(result, AssetTrain.class);

							String json = gson.toJson(result);
							// The stored JSON for this train id is replaced by the response.
							dbHelper.addAssetTrain(assetTrain.assetTrainId, json, accountID);

							// Reset whatever the result data contained for this field.
							assetTrain.clearAssets();

							// Replace with the actual assets.
							assetTrain.setAssets(assets);
							AssetTrainScreenActivity.this.assets = assets;


							// Update assetTrainData field with temporary data.
							assetTrain.setAssetTrainData(result);

							AssetSettings.updateAssetTrain(assetTrain);

							// Continue on the main thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {

									deleteAssetsData(true);
								}
							});
						}
					});

				} else {
					dialog.dismiss();
					if (error != null) {
						showErrorMessage(error);
					}
				}
			}
		});
	}

	/**
	 * Finds the assets to delete on the server: stored assets no longer in totalAssets, plus the
	 * old connections of a gearbox that has just joined the train when the working list has no
	 * connection of that kind. Deletions run first; if there are none it goes to saveAssetsData.
	 * isDialogShown tells whether the progress dialog is already up.
	 */
	private void deleteAssetsData(boolean isDialogShown) {
		// Calculate which assets should be deleted.
		List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatShouldBeDeleted = new ArrayList<>();
		if (assets != null) {
			for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
				// -1 means the stored asset is no longer in the working list, so it has to be
				// deleted.
				int assetPosition = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, totalAssets);
				if (assetPosition == -1) {
					assetsThatShouldBeDeleted.add(asset);
				}
			}

			// Example: the working list gains a gearbox that the stored list lacked, and the
			// working list has no driven connection. The driven connection of the gearbox's former
			// train is then also marked for deletion, and the same is done for the driver
			// connection.
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset gearbox = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getGearboxInList(totalAssets);
			if (gearbox != null) {
				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset existingGearbox = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getGearboxInList(assets);
				if (existingGearbox == null) {

					if (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenConnectionInList(totalAssets) == null) {
						ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnectionAsset = (gearbox.assetTrain != null) ? gearbox.assetTrain.getDrivenConnection() : null;
						if (drivenConnectionAsset != null) {
							assetsThatShouldBeDeleted.add(drivenConnectionAsset);
						}
					}

					if (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverConnectionInList(totalAssets) == null) {
						ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnectionAsset = (gearbox.assetTrain != null) ? gearbox.assetTrain.getDriverConnection() : null;
						if (driverConnectionAsset != null) {
							assetsThatShouldBeDeleted.add(driverConnectionAsset);
						}
					}
				}
			}
		}

		int assetsThatShouldBeDeletedCount = assetsThatShouldBeDeleted.size();
		if (assetsThatShouldBeDeletedCount > 0) {
			// A dialog is created only if the train step did not already show one; otherwise the
			// existing dialog's message is changed.
			if (!isDialogShown) {
				dialog = new SimpleDialog(this);
				dialog.show();
				dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
				dialog.setTextSize(18);
			} else {
				dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
			}

			deleteAsset(assetsThatShouldBeDeleted);
		} else {
			saveAssetsData(isDialogShown);
		}
	}

	/**
	 * Deletes the first asset in the list on the server, then removes it from the database and
	 * from AssetSettings, then, on the main thread, drops it from the list and recurses. For
	 * example, [a, b] deletes a, then b, then calls saveAssetsData(true). An error stops the
	 * chain, and the remaining assets stay undeleted.
	 */
	private void deleteAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveBeenDeleted) {

		final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatHaveBeenDeleted.get(0);
		final String assetID = asset.id;

		ITTiAlertGetiAlertData.deleteUserAsset(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				if (error == null) {

					databaseHandler.post(new Runnable() {
						@Override
						public void run() {

							dbHelper.deleteAsset(assetID, false);
							AssetSettings.removeAsset(asset);

							mHandler.post(new Runnable() {
								@Override
								public void run() {

									// The deleted asset's field tree is cleared in memory.
									asset.setSelectedAssetFields(null);

									assetsThatHaveBeenDeleted.remove(0);
									if (!assetsThatHaveBeenDeleted.isEmpty()) {
										deleteAsset(assetsThatHaveBeenDeleted);
									} else {

										saveAssetsData(true);
									}
								}
							});
						}
					});

				} else {
					dialog.dismiss();

					showErrorMessage(error);
				}
			}
		}, assetID, false);
	}

	/**
	 * Rebuilds each asset's temporary data from its mode-1 controllers and collects the assets
	 * that changed. If any changed it starts the create or update chain; if none changed it
	 * finishes or goes on to the sensor update. When no dialog is showing and the peripheral
	 * settings did not change either, nothing happens and the screen stays open.
	 */
	private void saveAssetsData(boolean isDialogShown) {
		if (assets != null) {
			// This local list shadows the field; the null check above tests the field, while the
			// loop reads the working list.
			List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = new ArrayList<>(totalAssets);
			int assetsCount = assets.size();
			List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveChanged = new ArrayList<>();
			for (int i = 0; i < assetsCount; i++) {
				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assets.get(i);
				ArrayList<FormElementController> controllers = (ArrayList<FormElementController>) getOrderedVisibleControllers(i);
				AssetTrain assetTrain = this.assetTrain;
				if (asset.setTemporaryAssetDataAndCheckForChanges(controllers, assetTrain, i + 1)) {
					assetsThatHaveChanged.add(asset);
				}
			}

			int updatedAssetsCount = assetsThatHaveChanged.size();
			if (updatedAssetsCount > 0) {
				if (!isDialogShown) {
					dialog = new SimpleDialog(this);
					dialog.show();
					dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
					dialog.setTextSize(18);
				} else {
					dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
				}

				// Only the first changed asset decides between create and update; createAsset and
				// updateAsset check each following asset again as the chain moves on.
				if (assetsThatHaveChanged.get(0).mustBeCreated()) {
					createAsset(assetsThatHaveChanged);
				} else {
					updateAsset(assetsThatHaveChanged);
				}
			} else {
				// Nothing changed in the assets: either finish with a success message, or go on to
				// update the sensor if its asset or mounting option changed.
				if (isDialogShown) {
					if (!havePeripheralPropertiesChanged()) {
						dialog.dismiss();

						showSuccessMessage();

						finish();
					} else {
						updatePeripheralAsset();
					}
				} else {
					if (havePeripheralPropertiesChanged()) {
						dialog = new SimpleDialog(this);
						dialog.show();
						dialog.setTextSize(18);

						updatePeripheralAsset();
					}
				}
			}

		} else {
			if (isDialogShown) {
				if (!havePeripheralPropertiesChanged()) {
					dialog.dismiss();

					showSuccessMessage();

					finish();
				} else {
					updatePeripheralAsset();
				}
			} else {
				if (havePeripheralPropertiesChanged()) {
					dialog = new SimpleDialog(this);
					dialog.show();
					dialog.setTextSize(18);

					updatePeripheralAsset();
				}
			}
		}
	}

	/**
	 * True when the sensor's asset changed, or when the selected mounting option differs from the
	 * one matching the peripheral's stored title. A missing initial option with a selected one
	 * counts as changed; both missing does not.
	 */
	private boolean havePeripheralPropertiesChanged() {

		if (mountingOptionController != null) {
			ITTField field = ((FieldController) mountingOptionController).getIttField();
			ITTOption initialMountingOption = field.getOptionFromMountingOptionTitle(peripheral.getMountingOptionTitle());
			ITTOption selectedMountingOption = field.getSelectedOption();

			return hasPeripheralAssetChanged() ||
					((initialMountingOption == null && selectedMountingOption != null) || (initialMountingOption != null && !initialMountingOption.equals(selectedMountingOption)));
		} else {
			return hasPeripheralAssetChanged();
		}

	}

	/**
	 * Compares positions only. For example, with the peripheral on position 2 and the spinner on
	 * position 0, this returns true.
	 */
	private boolean hasPeripheralAssetChanged() {
		return peripheralAssetPosition != selectedPeripheralAssetPosition;
	}

	/**
	 * Creates the first asset of the list on the server. On success it moves any local photo from
	 * the old local id to the new server id, stores the asset rebuilt from the sent data, puts it
	 * in the list's first slot, and calls updateAsset, which sends an update for that same asset
	 * and then moves on. An empty list ends the chain with the sensor update or with success.
	 */
	private void createAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveChanged) {
		if (!assetsThatHaveChanged.isEmpty()) {

			final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatHaveChanged.get(0);
			final JsonObject temporaryAssetData = asset.getTemporaryAssetData();
			final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

			ITTiAlertGetiAlertData.createUserAsset1(accountID, new OnUserInfoCompletionHandler() {
				@Override
				public void onCompletion(String error, JSONObject result) {
					// Not used.
				}

				@Override
				public void onResponse(String error, Object data) {
					if (error == null && data instanceof JsonObject) {

						// Update asset in database and memory.
						databaseHandler.post(new Runnable() {
							@Override
							public void run() {

								String oldAssetID = asset.id;

								JsonObject result = (JsonObject) data;
								// The new id is read from the response's "assetID" member.
								final String newAssetID = result.get("assetID").getAsString();

								// Check if asset has an image and if yes, rename it.
								Uri assetImageUri = AssetSettings.getInstance().getAssetImageUri(oldAssetID);

								// A photo saved under the old local id is moved to the new id, so
								// that getAssetImageUri(newId) finds it for the upload step.
								if (assetImageUri != null) {

									if (isExternalStorageAvailable()) {

										File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_TAG);
										// The folder is created if it is missing; if it cannot be
										// created the photo stays under the old id.
										if (storageDir.exists() || storageDir.mkdirs()) {
											String assetImageName = AssetTrainScreenActivity.photoFileName;
											File currentFile = new File(storageDir, oldAssetID + "_" + assetImageName);
											File newFile = new File(storageDir, newAssetID + "_" + assetImageName);

											if (currentFile.exists()) {
												// FileProvider.getUriForFile throws
												// IllegalArgumentException unless this authority
												// matches a declared provider whose paths cover the
												// file.
												Uri newAssetUri = FileProvider.getUriForFile(AssetTrainScreenActivity.this, "com.melvenia.sample.iAlert.provider", currentFile);
												assetImageUri = FileProvider.getUriForFile(AssetTrainScreenActivity.this, "com.melvenia.sample.iAlert.provider", newFile);

												copyImageFromOldToNewFile(newAssetUri, assetImageUri);

												currentFile.renameTo(newFile);
												AssetSettings.getInstance().updatePhotoMapsAfterAssetIsCreated(oldAssetID, newAssetID, assetImageUri);
											} else {

												// When there is no full-size photo, the resized
												// photo file is tried instead, using the same
												// naming.
												String fileName = "resized_" + AssetTrainScreenActivity.photoFileName;
												currentFile = new File(storageDir, oldAssetID + "_" + fileName);
												newFile = new File(storageDir, newAssetID + "_" + fileName);
												if (currentFile.exists()) {
													Uri newAssetUri = FileProvider.getUriForFile(AssetTrainScreenActivity.this, "com.melvenia.sample.iAlert.provider", currentFile);
													assetImageUri = FileProvider.getUriForFile(AssetTrainScreenActivity.this, "com.melvenia.sample.iAlert.provider", newFile);

													copyImageFromOldToNewFile(newAssetUri, assetImageUri);

													currentFile.renameTo(newFile);
													AssetSettings.getInstance().updatePhotoMapsAfterAssetIsCreated(oldAssetID, newAssetID, assetImageUri);
												}
											}
										}
									}
								}

								// Update the local version of the asset.
								Gson gson = new Gson();
								// The local asset is rebuilt from the data that was sent, not from
								// the response, and then given the new id, an asBuilt value of
								// false, and a link to the current train.
								ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset resultAsset = gson.fromJson(temporaryAssetData, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
								resultAsset.id = newAssetID;
								resultAsset.asBuilt = false;
								resultAsset.assetTrain = assetTrain;

								String json = gson.toJson(temporaryAssetData);
								dbHelper.addAsset(resultAsset.id, resultAsset.asBuilt, json, accountID, resultAsset.assetTrainId);

								// Update the asset's data field with temporary data.
								resultAsset.setAssetData(temporaryAssetData);
								resultAsset.setTemporaryAssetData(temporaryAssetData);

								AssetSettings.updateAsset(resultAsset);

								// The list's first slot now holds the created asset, so the
								// updateAsset call that follows works on it.
								assetsThatHaveChanged.set(0, resultAsset);

								// Continue on the main thread.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										updateAsset(assetsThatHaveChanged);
									}
								});
							}
						});
					} else {
						dialog.dismiss();
						if (error != null) {
							showErrorMessage(error);
						}
					}
				}
			}, false, null, temporaryAssetData);
		} else {
			if (havePeripheralPropertiesChanged()) {
				updatePeripheralAsset();
			} else {

				dialog.dismiss();

				showSuccessMessage();

				finish();
			}
		}
	}

	/**
	 * External storage counts as available only in the MEDIA_MOUNTED state.
	 */
	private boolean isExternalStorageAvailable() {

		String state = Environment.getExternalStorageState();

		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Copies the content of one content Uri to another in 1 KiB chunks until read returns -1, then
	 * deletes the source. The source is deleted only when both streams opened and the copy loop
	 * ended; any exception is printed and the method returns.
	 */
	private void copyImageFromOldToNewFile(Uri currentUri, Uri newUri) {
		ContentResolver contentResolver = getContentResolver();
		try {
			InputStream src = contentResolver.openInputStream(currentUri);
			OutputStream dst = contentResolver.openOutputStream(newUri);

			if (src != null && dst != null) {
				byte[] buf = new byte[1024];

				int len;
				while ((len = src.read(buf)) != -1) {
					dst.write(buf, 0, len);
				}
				src.close();
				dst.close();

				deletePhotoFile(currentUri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the file through the app's own FileProvider instance. getLocalContentProvider
	 * returns null when the provider runs in another process, and in that case nothing is deleted.
	 */
	private void deletePhotoFile(Uri assetImageUri) {
		if (isExternalStorageAvailable()) {
			ContentResolver contentResolver = getContentResolver();
			ContentProviderClient client = contentResolver.acquireContentProviderClient(assetImageUri);
			if (client != null) {
				FileProvider provider = (FileProvider) client.getLocalContentProvider();
				if (provider != null) {
					provider.delete(assetImageUri, null, null);
				}
			}
		}
	}

	/**
	 * Updates the first asset of the list on the server, stores the data that was sent, and then,
	 * on the main thread, removes that asset from the list and continues with create or update for
	 * the next one. When the list is empty it rebuilds totalAssets and finishes the chain: in
	 * editing mode with image uploads or the sensor update, and in read-only mode by closing and
	 * relaunching the screen below.
	 */
	private void updateAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveChanged) {
		if (!assetsThatHaveChanged.isEmpty()) {

			final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatHaveChanged.get(0);
			// Prepares this asset's temporary data for an update in the context of the current
			// train before that data is read.
			asset.setTemporaryAssetDataForUpdate(assetTrain);
			final JsonObject temporaryAssetData = asset.getTemporaryAssetData();
			final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

			final String assetID = asset.id;

			ITTiAlertGetiAlertData.updateUserAsset1(accountID, new OnUserInfoCompletionHandler() {
				@Override
				public void onCompletion(String error, JSONObject result) {
					// Not used.
				}

				@Override
				public void onResponse(String error, Object data) {
					if (error == null) {

						// Update asset in database and memory.
						databaseHandler.post(new Runnable() {
							@Override
							public void run() {

								String oldAssetID = assetID;
								// This local accountID shadows the key-store value above, so the
								// stored record keeps the owner id of the asset itself.
								String accountID = asset.accountID;

								Gson gson = new Gson();
								ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset resultAsset = gson.fromJson(temporaryAssetData, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
								resultAsset.id = oldAssetID;
								resultAsset.accountID = accountID;
								resultAsset.asBuilt = false;
								resultAsset.assetTrain = assetTrain;

								String json = gson.toJson(temporaryAssetData);
								dbHelper.addAsset(resultAsset.id, resultAsset.asBuilt, json, accountID, resultAsset.assetTrainId);

								// Update the asset's data field with temporary data.
								resultAsset.setAssetData(temporaryAssetData);

								AssetSettings.updateAsset(resultAsset);

								// The stored result replaces the asset in the list's first slot,
								// and the main-thread step below then removes it.
								assetsThatHaveChanged.set(0, resultAsset);

								// Continue on the main thread.
								mHandler.post(new Runnable() {
									@Override
									public void run() {

										assetsThatHaveChanged.remove(0);
										if (!assetsThatHaveChanged.isEmpty()) {
											// Each asset that remains decides for itself whether
											// it is created or updated.
											if (assetsThatHaveChanged.get(0).mustBeCreated()) {
												createAsset(assetsThatHaveChanged);
											} else {
												updateAsset(assetsThatHaveChanged);
											}
										} else {
											// totalAssets and the tab list are rebuilt from the
											// train's asset list now that every asset has been
											// saved.
											totalAssets = new ArrayList<>(assetTrain.getAssets());
											assetComponentsListController.resetWithList(totalAssets);

											if (!inReadOnlyMode) {
												// Check if an asset must upload image.
												List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = getAssetsWithImages();
												if (!assetsWithImages.isEmpty()) {
													uploadAssetImage(assetsWithImages);
												} else {
													if (havePeripheralPropertiesChanged()) {
														updatePeripheralAsset();
													} else {
														dialog.dismiss();

														showSuccessMessage();

														finish();
													}
												}
											}

											if (inReadOnlyMode) {
												dialog.dismiss();

												showSuccessMessage();

												finish();

												// With CLEAR_TOP and SINGLE_TOP, an existing
												// instance of the target activity in the task is
												// brought to the front and receives onNewIntent.
												// This is how the editing screen below learns that
												// the move was saved.
												if (!launchedFromRegistration) {
													Intent intent = new Intent(AssetTrainScreenActivity.this, AssetTrainScreenActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													startActivity(intent);
												} else {
													Intent intent = new Intent(AssetTrainScreenActivity.this, SensorRegistrationActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													startActivity(intent);
												}
											}
										}
									}
								});
							}
						});

					} else {
						dialog.dismiss();
						if (error != null) {
							showErrorMessage(error);
						}
					}
				}
			}, assetID, false, temporaryAssetData);
		} else {
			if (havePeripheralPropertiesChanged()) {
				updatePeripheralAsset();
			} else {
				dialog.dismiss();

				showSuccessMessage();

				finish();
			}
		}
	}

	/**
	 * Removes an asset from totalAssets only. The per-asset controller lists keep their entries,
	 * so a caller must remove the matching index from them to keep the indexes aligned.
	 */
	private void updateAssetLists(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset oldAsset) {
		if (!totalAssets.isEmpty()) {
			int oldAssetPosition = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(oldAsset, totalAssets);
			if (oldAssetPosition != -1) {
				totalAssets.remove(oldAssetPosition);
			}
		}
	}

	/**
	 * Uploads the photo of the first asset in the list, removes its stored Uri on success, and
	 * recurses until the list is empty. It then does the sensor update or finishes. An upload
	 * error skips the remaining photos and goes straight to that last step. The list must not be
	 * empty.
	 */
	private void uploadAssetImage(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveImagesChanged) {

		final String assetID = assetsThatHaveImagesChanged.get(0).id;
		Uri assetImageUri = AssetSettings.getInstance().getAssetImageUri(assetID);

		ITTiAlertGetiAlertData.uploadUserAssetImage(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				if (error == null) {
					AssetSettings.getInstance().removeAssetImageAndUriForAsset(assetID);

					assetsThatHaveImagesChanged.remove(0);

					if (!assetsThatHaveImagesChanged.isEmpty()) {
						uploadAssetImage(assetsThatHaveImagesChanged);
					} else {
						if (havePeripheralPropertiesChanged()) {
							updatePeripheralAsset();
						} else {
							dialog.dismiss();

							showSuccessMessage();

							finish();
						}
					}
				} else {

					if (havePeripheralPropertiesChanged()) {
						updatePeripheralAsset();
					} else {
						dialog.dismiss();

						showSuccessMessage();

						finish();
					}
				}
			}
		}, this, assetID, assetImageUri);
	}

	/**
	 * Points the sensor at the chosen asset, optionally with its mounting type.
	 * selectedPeripheralAssetPosition must be a valid index into totalAssets, and dialog must
	 * already exist. On success the sensor fields are stored in the database and on the peripheral
	 * object, and the screen closes.
	 */
	private void updatePeripheralAsset() {

		selectedPeripheralAsset = totalAssets.get(selectedPeripheralAssetPosition);

		String dialogTitle;

		String selectedAssetName = selectedPeripheralAsset.name;

		if (selectedAssetName != null && !selectedAssetName.isEmpty()) {
			// The dialog message names the target asset when the asset has a name.
			dialogTitle = getString(R.string.updating_sensor) + " " + selectedAssetName;
		} else {
			dialogTitle = getString(R.string.updating_sensor);
		}
		dialog.setMessage(dialogTitle);

		final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		final String sensorID = peripheral.getSensorID();
		final String assetID = selectedPeripheralAsset.id;

		final ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody sensorInfo = new ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody(accountID, assetID, true, peripheral.getTag());
		if (mountingOptionController != null) {
			// The mounting type sent is the id of the option selected in the mounting spinner.
			sensorInfo.setMountingType((((FieldController) mountingOptionController).getIttField().getSelectedOption()).id);
		}

		ITTiAlertGetiAlertData.updateUserSensor(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				// The dialog is dismissed on both success and error.
				dialog.dismiss();

				if (error == null) {
					// Store sensorID and assetID in the database.
					databaseHandler.post(new Runnable() {
						@Override
						public void run() {
							dbHelper.addSensorAssetIDs(deviceName, sensorID, assetID);
							if (mountingOptionController != null) {
								dbHelper.addSensorMountingOption(deviceName, sensorInfo.getMountingType());
							}
							// The ownership value 3 is written to the database here and set on the
							// peripheral below.
							dbHelper.addSensorOwnership(deviceName, 3);
						}
					});

					// Store sensorID and assetID in the peripheral object.
					peripheral.setSensorID(sensorID);
					peripheral.setAssetID(assetID);
					peripheral.setOwnership(3);
					if (mountingOptionController != null) {
						peripheral.setMountingOptionTitle(sensorInfo.getMountingType());
					}

					// The baseline positions now match the selection, so a later check sees no
					// peripheral change.
					peripheralAsset = selectedPeripheralAsset;
					peripheralAssetPosition = selectedPeripheralAssetPosition;

					showSuccessMessage();

					// Finish activity.
					finish();
				} else {
					showErrorMessage(error);
				}
			}
		}, sensorID, sensorInfo);
	}

	private void showSuccessMessage() {

		Toast.makeText(this, getResources().getString(R.string.saved_changes), Toast.LENGTH_LONG).show();
	}

	private void showErrorMessage(String errorMessage) {

		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}

	// Initialize the totalAssets list with its initial values and any fixed assets, if they exist.
	private void initializeTotalAssets() {
		// Starts from the stored assets and adds placeholders for any missing slot: a driven asset
		// at index 0, a driver at the end, an intermediate at index 1, and, for a gearbox
		// intermediate, connection entries at 1 and 3. For example, a train holding [driven,
		// gearbox, driver] with no connections becomes [driven, drivenConnection, gearbox,
		// driverConnection, driver].
		totalAssets = new ArrayList<>(assets);

		if (!assetTrain.hasDriven()) {
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driven = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVEN", false, false);
			totalAssets.add(0, driven);
		} else {

			// In editing mode, the stored serial of an existing driven pump (where isGouldsPump
			// holds) is remembered, so that an unchanged serial does not start a lookup.
			if (!inReadOnlyMode) {
				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driven = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
				if (driven.isGouldsPump()) {
					lastCalledSerialNumber = driven.manufacturerNumber;
				}
			}
		}

		if (!assetTrain.hasDriver()) {
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driver = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVER", false, false);
			totalAssets.add(driver);
		}

		if (!assetTrain.hasIntermediate()) {
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset intermediate = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, false);
			totalAssets.add(1, intermediate);
		} else {

			if (assetTrain.hasIntermediateGearbox()) {

				if (!assetTrain.hasDrivenConnection()) {
					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", true, false);
					drivenConnection.setDrivenConnection(true);
					totalAssets.add(1, drivenConnection);
					// Both connection fields are set whether the connection entry is a new
					// placeholder or one the train already has.
					this.drivenConnection = drivenConnection;
				} else {
					this.drivenConnection = assetTrain.getDrivenConnection();
				}

				if (!assetTrain.hasDriverConnection()) {
					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, true);
					driverConnection.setDriverConnection(true);
					totalAssets.add(3, driverConnection);
					this.driverConnection = driverConnection;
				} else {
					this.driverConnection = assetTrain.getDriverConnection();
				}
			}
		}

		// orderFixedAssetsProperly then reorders the fixed assets into their proper positions,
		// whatever order the inserts left.
		AssetTrain.orderFixedAssetsProperly(totalAssets);
	}

	// Initialize the totalAssets list with its initial values, the moved asset and, for a gearbox,
	// copies of its driven and driver connection assets. The method orderFixedAssetsProperly
	// then puts the fixed assets in their right positions.
	// Please be careful if something else changes in initializeTotalAssets, must be changed in this method accordingly.
	private void initializeTotalAssetsForNewAssetTrain(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

		// The new train's assets come first, and the moved asset is appended after them.
		totalAssets = new ArrayList<>(assets);
		totalAssets.add(asset);

		if (asset.isIntermediateGearbox()) {
			AssetTrain assetTrain = asset.assetTrain;
			if (assetTrain != null) {

				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection = assetTrain.getDrivenConnection();
				if (drivenConnection != null) {
					// The connections are cloned, so the new train gets its own entries rather
					// than the old train's objects.
					drivenConnection = drivenConnection.clone();
				}
				if (drivenConnection != null) {
					totalAssets.add(0, drivenConnection);

					this.drivenConnection = drivenConnection;
				}

				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection = assetTrain.getDriverConnection();
				if (driverConnection != null) {
					driverConnection = driverConnection.clone();
				}
				if (driverConnection != null) {
					totalAssets.add(driverConnection);

					this.driverConnection = driverConnection;
				}
			}
		}

		AssetTrain.orderFixedAssetsProperly(totalAssets);
	}

	// Initialize controllers.
	private void initializeControllers() {

		// Adds one empty map, visible map and ordered list per asset for each mode, so that
		// storeController can later fill them by index. The form controllers and sections are
		// inserted later by initializeFormForAsset.
		int assetsCount = totalAssets.size();
		for (int i = 0; i < assetsCount; i++) {
			controllers1.add(new HashMap<ITTField, FormElementController>());
			visibleControllers1.add(new HashMap<ITTField, FormElementController>());
			orderedVisibleControllers1.add(new ArrayList<FormElementController>());

			controllers2.add(new HashMap<ITTField, FormElementController>());
			visibleControllers2.add(new HashMap<ITTField, FormElementController>());
			orderedVisibleControllers2.add(new ArrayList<FormElementController>());
		}
	}

	// Initialize form.
	private void initializeForm() {

		// Initialize the asset train formController. Its validateInput collects the errors
		// from the validateInput of each FieldController element.
		formController = new FormController(this) {

			// The train form's validation gathers the errors of each FieldController through its
			// own validateInput; elements of other types are skipped.
			@Override
			public List<ValidationError> validateInput() {
				List<ValidationError> errors = new ArrayList<>();
				for (FormSectionController sectionController : getSections()) {
					for (FormElementController element : sectionController.getElements()) {
						if (element instanceof FieldController) {
							errors.addAll(((FieldController) element).validateInput());
						}
					}
				}

				return errors;
			}
		};

		// Create the sections of Asset Train screen.
		createAssetTrainSections();

		// Add asset sections to formController.
		formController.addSection(assetTrainSection);

		// The sensor section exists only in editing mode, so sensorComponentsSection stays null
		// for read-only screens.
		if (!inReadOnlyMode) {
			formController.addSection(sensorComponentsSection);
		}
		formController.addSection(assetComponentsSection);

		// Builds every asset's mode-1 form, then its mode-2 form, then fills the train form and
		// shows it, then fills each asset's values and shows the peripheral's asset. The mode
		// assignments matter because createAssetSection and storeController read the mode field.
		int assetsCount = totalAssets.size();

		// Initialize formControllers and add them the respective sections.
		mode = 1;
		for (int i = 0; i < assetsCount; i++) {
			initializeFormForAsset(i, totalAssets.get(i), mode);
		}

		mode = 2;

		for (int i = 0; i < assetsCount; i++) {
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = totalAssets.get(i);
			// An asset with no as-built record gets an empty Asset, so the mode-2 lists still have
			// an entry at every index.
			asset = (asset.asBuiltAsset != null) ? asset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
			initializeFormForAsset(i, asset, mode);
		}

		containerView = (ViewGroup) findViewById(R.id.asset_common_form_elements_container);

		// Initialize the views of the fields with their initial value.
		setAssetTrainValues();

		// Create the fields of the asset train.
		populateFormWithSelectedAssetTrain();

		containerView1 = (ViewGroup) findViewById(R.id.asset_current_form_elements_container);
		containerView2 = (ViewGroup) findViewById(R.id.asset_asbuilt_form_elements_container);

		mode = 1;
		setFormVisibility();

		// Only the peripheral's asset is selected and shown at first. With peripheralAssetPosition
		// at -1, no asset form is shown and selectedAsset stays null.
		for (int i = 0; i < assetsCount; i++) {
			setAssetValues(i);
			if (i == peripheralAssetPosition) {
				assetComponentsListController.selectAssetAtPosition(i);
				populateFormWithSelectedAsset(i);

				selectedAsset = totalAssets.get(i);
				AssetSettings.getInstance().setSelectedAsset(selectedAsset);
			}
		}

		addButtonContainer = (RelativeLayout) findViewById(R.id.add_button_container);
		addButton = (TextView) findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the selected tab's asset is one the train already contains, the button offers
				// to move it to a new train; otherwise, for example for a placeholder, it opens
				// the select-asset screen to fill that slot.
				boolean bFixedAsset = assetTrain.containsAsset(selectedAsset);
				if (!bFixedAsset) {
					launchSelectAssetScreen();
				} else {
					showChangeFixedAssetDialog();
				}
			}
		});

		addButtonIcon = (ImageView) findViewById(R.id.add_button_icon);
		setPopupInformation();
		addButtonIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup opens below the add-button row and shows the text that
				// setAddButtonVisibilityAndTitle puts in popupDescription.
				popup.showAsDropDown(addButtonContainer);
			}
		});

		setAddButtonVisibilityAndTitle();
	}

	/**
	 * Builds the info popup once, at its measured content size; the popup is focusable.
	 */
	private void setPopupInformation() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View popupView = layoutInflater.inflate(R.layout.add_button_icon_layout, null);

		popupView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		int width = popupView.getMeasuredWidth();
		int height = popupView.getMeasuredHeight();

		popup = new PopupWindow(popupView, width, height, true);
		popup.setElevation(35);

		popupDescription = (TextView) popupView.findViewById(R.id.add_button_icon_description);
	}

	/**
	 * Hides the add button in read-only mode and for connection assets. For other assets it shows
	 * the button with the tab's name in the button title and in the popup text. If no asset is
	 * selected, nothing changes.
	 */
	private void setAddButtonVisibilityAndTitle() {

		if (inReadOnlyMode) {
			addButtonContainer.setVisibility(View.GONE);

			return;
		}

		if (selectedAsset != null) {
			if (selectedAsset.isDrivenConnection() || selectedAsset.isDriverConnection()) {

				addButtonContainer.setVisibility(View.GONE);
			} else {
				String tabName = selectedAsset.getAssetTabName();
				addButtonContainer.setVisibility(View.VISIBLE);
				addButton.setText(getString(R.string.asset_train_screen_add_button_title, tabName));
				popupDescription.setText(getString(R.string.asset_train_screen_add_button_icon_description, tabName));
			}
		}
	}

	/**
	 * Removes the selected asset from every per-asset list, from totalAssets, from the tab list
	 * and from the change-asset spinner, then shows the tab the list chooses next, or an empty
	 * form. The sensor selection is read back from the spinner: for example, a spinner selection
	 * of 3 means totalAssets[2], and 0 means none (-1).
	 */
	private void removeSelectedAsset() {
		int assetPosition = totalAssets.indexOf(selectedAsset);
		if (assetPosition != -1) {
			// The controllers are removed before totalAssets at the same index, so the lists stay
			// aligned.
			removeControllersAtPosition(assetPosition);

			totalAssets.remove(assetPosition);

			int pos = assetComponentsListController.removeAssetFromUiList(assetPosition);
			if (pos != -1) {
				populateFormWithSelectedAsset(pos);

				selectedAsset = totalAssets.get(pos);
			} else {
				if (mode == 1) {
					containerView1.removeAllViews();
				} else {
					containerView2.removeAllViews();
				}

				selectedAsset = null;
			}
			AssetSettings.getInstance().setSelectedAsset(selectedAsset);

			((FieldController) changeAssetController).getIttField().removeDropDownSelectionForChangeAssetField(assetPosition);
			((SpinnerController) changeAssetController).removeItem(assetPosition);

			// The spinner recalculates where the attached asset now sits after the removal.
			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();

			int peripheralAssetInListPos = ((SpinnerController) changeAssetController).getSelectedItemPosition();
			selectedPeripheralAsset = (peripheralAssetInListPos != 0) ? totalAssets.get(peripheralAssetInListPos - 1) : null;
			selectedPeripheralAssetPosition =  (peripheralAssetInListPos != 0) ? peripheralAssetInListPos - 1 : -1;

			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}
		}
	}

	/**
	 * Removes the given index from all ten per-asset lists of both modes; callers remove the same
	 * index from totalAssets.
	 */
	private void removeControllersAtPosition(int assetPosition) {
		formController1.remove(assetPosition);
		assetComponentsSection1.remove(assetPosition);

		controllers1.remove(assetPosition);
		visibleControllers1.remove(assetPosition);
		orderedVisibleControllers1.remove(assetPosition);

		formController2.remove(assetPosition);
		assetComponentsSection2.remove(assetPosition);

		controllers2.remove(assetPosition);
		visibleControllers2.remove(assetPosition);
		orderedVisibleControllers2.remove(assetPosition);
	}

	/**
	 * Opens the select-asset screen filtered by the selected asset's component type mode, so
	 * selectedAsset must not be null. This activity is registered as SelectAssetScreenHelper's
	 * listener in editing mode, and the onNewAssetSelected and onExisting… methods below are that
	 * interface's callbacks.
	 */
	private void launchSelectAssetScreen() {

		Intent intent = new Intent(this, SelectAssetScreenActivity.class);

		Bundle extras = new Bundle();
		extras.putString("device", deviceName);
		extras.putBoolean("fromAssetTrainScreen", true);
		extras.putBoolean("moveAssetToAnExistingAssetTrain", false);
		extras.putInt("componentTypeMode", selectedAsset.getComponentTypeMode());
		intent.putExtras(extras);

		startActivity(intent);
	}

	/**
	 * Asks to move a fixed asset, named by its original name, to a new train. OK starts the move
	 * and cancel only closes the dialog; the dialog can also be cancelled.
	 */
	private void showChangeFixedAssetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View changeFixedAssetDialogTitle = layoutInflater.inflate(R.layout.change_fixed_asset_dialog, null);

		TextView header = (TextView) changeFixedAssetDialogTitle.findViewById(R.id.change_fixed_asset_dialog_text);
		String message = getString(R.string.asset_train_section_change_fixed_asset_dialog_title, selectedAsset.getOriginalName());
		header.setText(message);

		builder.setCustomTitle(changeFixedAssetDialogTitle);

		builder.setMessage(getString(R.string.asset_train_section_change_fixed_asset_dialog_message));

		builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				moveFixedAssetToANewAssetTrain();
			}
		}).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The asset is handed over through the SelectAssetScreenHelper singleton rather than the
	 * extras. The null train id makes the new instance take the new-train branch of onCreate.
	 */
	private void moveFixedAssetToANewAssetTrain() {
		SelectAssetScreenHelper.getInstance().setSelectedAsset(selectedAsset);

		Intent intent = new Intent(this, AssetTrainScreenActivity.class);

		Bundle extras = new Bundle();
		extras.putString("assetTrainId", null);
		extras.putBoolean("inReadOnlyMode", true);
		extras.putBoolean("loadAssetTrainsAndAssets", false);
		extras.putBoolean("moveAssetToAnExistingAssetTrain", true);
		intent.putExtras(extras);

		startActivity(intent);
	}

	/**
	 * Offers three actions on the selected asset: item 0 deletes it, item 1 moves it to an
	 * existing train, and item 2 moves it to a new train.
	 */
	private void showRemoveAssetOptionsDialog() {
		View dialogTitle = LayoutInflater.from(this).inflate(R.layout.remove_asset_dialog_title, null);
		TextView title = (TextView) dialogTitle.findViewById(R.id.remove_asset_dialog_header);
		title.setTypeface(fontBold);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		CharSequence[] options = new CharSequence[3];

		CharSequence option1 = getResources().getString(R.string.asset_train_screen_remove_button_dialog_option1);
		options[0] = new SpannableString(option1);

		CharSequence option2 = getResources().getString(R.string.asset_train_screen_remove_button_dialog_option2);
		options[1] = new SpannableString(option2);

		CharSequence option3 = getResources().getString(R.string.asset_train_screen_remove_button_dialog_option3);
		options[2] = new SpannableString(option3);

		builder.setCustomTitle(dialogTitle)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == 0)
							deleteAsset();
						if (which == 1)
							moveAssetToAnExistingAssetTrain();
						if (which == 2)
							moveAssetToANewAssetTrain();
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletes the selected asset on the server right away, without waiting for a save, then
	 * removes it from the database, AssetSettings and the screen, and shows a success message.
	 */
	private void deleteAsset() {
		dialog = new SimpleDialog(this);
		dialog.show();
		dialog.setMessage(getString(R.string.asset_train_screen_delete_asset));
		dialog.setTextSize(18);

		final String assetID = selectedAsset.id;

		ITTiAlertGetiAlertData.deleteUserAsset(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				if (error == null) {

					databaseHandler.post(new Runnable() {
						@Override
						public void run() {

							dbHelper.deleteAsset(assetID, false);
							AssetSettings.removeAsset(selectedAsset);

							mHandler.post(new Runnable() {
								@Override
								public void run() {

									selectedAsset.setSelectedAssetFields(null);

									removeSelectedAsset();

									dialog.dismiss();

									showSuccessMessage();
								}
							});
						}
					});

				} else {
					dialog.dismiss();
					showErrorMessage(error);
				}
			}
		}, assetID, false);
	}

	private void moveAssetToAnExistingAssetTrain() {

		// Moving the sensor's own attached asset is refused with a toast.
		if (selectedAsset == peripheralAsset) {
			showErrorMessage("Disabled for now");

			return;
		}

		// The asset is handed to the select screen through the helper singleton, and the select
		// screen runs in move mode.
		SelectAssetScreenHelper.getInstance().setSelectedAsset(selectedAsset);

		Intent intent = new Intent(this, SelectAssetScreenActivity.class);

		Bundle extras = new Bundle();
		extras.putString("device", deviceName);
		extras.putBoolean("fromAssetTrainScreen", true);
		extras.putBoolean("moveAssetToAnExistingAssetTrain", true);
		extras.putInt("componentTypeMode", 0);
		intent.putExtras(extras);

		startActivity(intent);
	}

	private void moveAssetToANewAssetTrain() {

		// Moving the sensor's attached asset is refused here as well.
		if (selectedAsset == peripheralAsset) {
			showErrorMessage("Disabled for now");

			return;
		}

		SelectAssetScreenHelper.getInstance().setSelectedAsset(selectedAsset);

		Intent intent = new Intent(this, AssetTrainScreenActivity.class);

		Bundle extras = new Bundle();
		extras.putString("assetTrainId", null);
		extras.putBoolean("inReadOnlyMode", true);
		extras.putBoolean("loadAssetTrainsAndAssets", false);
		extras.putBoolean("moveAssetToAnExistingAssetTrain", true);
		intent.putExtras(extras);

		startActivity(intent);
	}

	/**
	 * Reached when a move screen relaunches this one after saving. It removes the moved asset (and
	 * a gearbox's connections) from this train's cached data and from the screen, puts a
	 * placeholder in its slot, clears the sensor asset if that asset has left the train, and opens
	 * the select screen to fill the slot. selectedAsset must still be the asset that was moved.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// Remove selectedAsset from the current assetTrain.
		AssetSettings.removeAssetFromThisAssetTrain(selectedAsset, assetTrainID);

		if (selectedAsset.isIntermediateGearbox()) {
			// The train's own connection records are removed from the cache, and the local
			// connection entries are removed from the screen below.
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection = assetTrain.getDrivenConnection();
			if (drivenConnection != null) {
				AssetSettings.removeAssetFromThisAssetTrain(drivenConnection, assetTrainID);
			}

			if (this.drivenConnection != null) {
				removeFixedAsset(this.drivenConnection);
				this.drivenConnection = null;
			}

			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection = assetTrain.getDriverConnection();
			if (driverConnection != null) {
				AssetSettings.removeAssetFromThisAssetTrain(driverConnection, assetTrainID);
			}

			if (this.driverConnection != null) {
				removeFixedAsset(this.driverConnection);
				this.driverConnection = null;
			}
		} else if (selectedAsset.isIntermediateNotGearbox()) {
			// THE ASSET TRAIN DOES NOT HAVE THE DRIVEN AND DRIVER CONNECTION FIXED ASSETS.
			if (this.drivenConnection != null) {
				removeFixedAsset(this.drivenConnection);
				this.drivenConnection = null;
			}

			if (this.driverConnection != null) {
				removeFixedAsset(this.driverConnection);
				this.driverConnection = null;
			}
		}

		// The moved asset's slot keeps its index and now holds a placeholder of the same role.
		replaceAssetWithDummyAsset(selectedAsset);

		// Check if the peripheral asset (current asset where the sensor works for) belongs to the new asset train.
		// If yes it's OK. Otherwise, it must be unset as peripheral asset.
		if (peripheralAsset != null) {
			// If the attached asset is no longer in this train, the sensor selection is cleared,
			// the spinner is set to its default entry (-1 + 1 = 0), and the sensor rows are
			// hidden.
			if (!assetTrain.containsAsset(peripheralAsset)) {
				peripheralAsset = null;
				peripheralAssetPosition = -1;

				selectedPeripheralAsset = null;
				selectedPeripheralAssetPosition = -1;

				((SpinnerController) changeAssetController).setPeripheralAssetPosition(peripheralAssetPosition);
				((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

				changeAssetController.getView().setVisibility(View.GONE);
				if (mountingOptionController != null) {
					mountingOptionController.getView().setVisibility(View.GONE);
				}

				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}
		}

		SelectAssetScreenHelper.getInstance().setSelectedAsset(null);

		launchSelectAssetScreen();
	}

	/**
	 * Chooses a placeholder of the old asset's role: driven, driver, driven connection, driver
	 * connection, or plain intermediate. It then swaps the placeholder in at the old asset's
	 * index. The two booleans passed to getNewAsset are true/false for a driven connection and
	 * false/true for a driver connection, matching the setDrivenConnection and setDriverConnection
	 * calls.
	 */
	private void replaceAssetWithDummyAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset oldAsset) {
		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = null;
		if (oldAsset.isDriven()) {
			newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVEN", false, false);
		} else if (oldAsset.isDriver()) {
			newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVER", false, false);
		} else if (oldAsset.isDrivenConnection() || oldAsset.isDriverConnection()) {
			if (oldAsset.isDrivenConnection()) {
				newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", true, false);
				newAsset.setDrivenConnection(true);
			} else {
				newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, true);
				newAsset.setDriverConnection(true);
			}
		} else {
			newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, false);
		}

		if (newAsset != null) {

			replaceFixedAssetWithAsset(oldAsset, newAsset);
		}
	}

	// Initialize formControllers and add them the respective sections.
	private void initializeFormForAsset(int assetPosition, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, int mode) {
		// Inserts, at assetPosition, a form controller whose validation checks each field against
		// this form's own model, together with its section. createAssetSection and storeController
		// read the mode field, not this parameter, so callers assign the field first and then pass
		// it here.
		if (mode == 1) {
			FormController formController = new FormController(this) {
				@Override
				public List<ValidationError> validateInput() {
					FormModel model = this.getModel();
					List<ValidationError> errors = new ArrayList<>();
					for (FormSectionController sectionController : getSections()) {
						for (FormElementController element : sectionController.getElements()) {
							if (element instanceof FieldController) {
								errors.addAll(((FieldController) element).validateInput(model));
							}
						}
					}

					return errors;
				}
			};

			AssetComponentsSectionController section = createAssetSection(assetPosition, asset);

			// Inserted with add(index), so the entries at and after this index move up one place,
			// matching the insert into totalAssets.
			assetComponentsSection1.add(assetPosition, section);

			formController.addSection(section);

			formController1.add(assetPosition, formController);
		} else {
			FormController formController = new FormController(this) {
				@Override
				public List<ValidationError> validateInput() {
					FormModel model = this.getModel();
					List<ValidationError> errors = new ArrayList<>();
					for (FormSectionController sectionController : getSections()) {
						for (FormElementController element : sectionController.getElements()) {
							if (element instanceof FieldController) {
								errors.addAll(((FieldController) element).validateInput(model));
							}
						}
					}

					return errors;
				}
			};

			AssetComponentsSectionController section = createAssetSection(assetPosition, asset);

			assetComponentsSection2.add(assetPosition, section);

			formController.addSection(section);

			formController2.add(assetPosition, formController);
		}
	}

	// Creates the sections for Asset Train Screen activity.
	protected void createAssetTrainSections() {
		// Builds the train section from the train's selected field tree. In editing mode it adds
		// the sensor section with the change-asset spinner and, for some sensor types, the
		// mounting option. It ends with the tab list section. In editing mode peripheralAsset must
		// not be null here, because its id picks the spinner's initial option.
		String title = getResources().getString(R.string.asset_train_section_title);
		assetTrainSection = new SectionController(this, title);

		List<ITTField> selectedFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getAssetTrainFields(), null, assetTrain.getAssetTrainData());

		for (final ITTField field : selectedFields) {

			FormElementController controller = createController(field, true, null);

			// This runs after createController's setEnabled(!inReadOnlyMode), so for a new-train
			// move the train fields are editable even though the screen is read-only.
			if (moveAssetToANewAssetTrain) {
				((FieldController) controller).setEnabled(true);
			}

			assetTrainSection.addElement(controller);

			storeAssetTrainController(field, controller);
		}

		if (!inReadOnlyMode) {

			AssetComponentsSectionController sensorSection = new AssetComponentsSectionController(this, getResources().getString(R.string.sensor_components_section_title));
			sensorComponentsSection = sensorSection;
			sensorSection.setFont(fontBold);

			// Create change sensor asset ITTField.
			ITTField field = ITTField.createChangeAssetField(getString(R.string.sensor_components_section_change_asset_title, peripheral.getTag().trim()), totalAssets);
			ITTOption changeAssetOption = field.getOptionFromAssetId(peripheralAsset.id);
			field.setSelectedOption(changeAssetOption);

			FormElementController changeAssetController = createChangeAssetController(field, false, peripheralAsset);
			this.changeAssetController = changeAssetController;
			sensorComponentsSection.addElement(changeAssetController);

			// Add mounting option at sensor components section, if the peripheral is either iAlert2, iAlert3 or iAlert3OHS.
			if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
					peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
					peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
				ITTField mountingOptionField = ITTField.createMountingOptionField(AssetTrainScreenActivity.this);
				ITTOption mountingOption = mountingOptionField.getOptionFromMountingOptionTitle(peripheral.getMountingOptionTitle());
				mountingOptionField.setSelectedOption(mountingOption);

				FormElementController mountingOptionController = createMountingOptionController(mountingOptionField, false, peripheralAsset);
				this.mountingOptionController = mountingOptionController;
				sensorComponentsSection.addElement(mountingOptionController);
			}

			// The spinner selection starts on the attached asset.
			selectedPeripheralAsset = peripheralAsset;
			selectedPeripheralAssetPosition = peripheralAssetPosition;
		}

		assetComponentsSection = new AssetComponentsSectionController(this, getResources().getString(R.string.asset_components_section_title));
		((AssetComponentsSectionController)assetComponentsSection).setEnabled(!inReadOnlyMode);
		((AssetComponentsSectionController)assetComponentsSection).setOnClickListener(this);
		((AssetComponentsSectionController)assetComponentsSection).setFont(fontBold);
		((AssetComponentsSectionController)assetComponentsSection).setUseHeaderIcon(true);

		// The tab list is built from totalAssets and reports taps to onItemClick.
		AssetComponentsListController assetsComponentListController = new AssetComponentsListController(this, "AssetComponentsListController", "", totalAssets);
		assetsComponentListController.setOnItemClickListener(this);
		assetsComponentListController.setEnabled(true);
		if (!inReadOnlyMode) {
			assetsComponentListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
		}
		this.assetComponentsListController = assetsComponentListController;

		assetComponentsSection.addElement(assetsComponentListController);
	}

	// Creates the section for each asset.
	protected AssetComponentsSectionController createAssetSection(int assetPosition, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

		// Builds an asset's section from the field tree that matches its stored data, records the
		// full tree and the visible fields on the asset, and creates and stores a controller for
		// each visible field. Mode 1 also appends the label fields (such as the photo row); mode 2
		// does not.
		AssetComponentsSectionController section;

		if (mode == 1) {
			section = new AssetComponentsSectionController(this, "");
			section.setFont(fontBold);

			List<ITTField> selectedFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), asset, asset.getAssetData());
			// In mode 2 the asset passed in is the as-built record, so the field tree is stored on
			// that record.
			asset.setSelectedAssetFields(selectedFields);

			List<ITTField> selectedFieldsToShow = AssetTrainScreenHelper.getAssetFieldsToShow(selectedFields, false);
			asset.setAssetFieldsToShow(selectedFieldsToShow);

			for (final ITTField field : selectedFieldsToShow) {

				FormElementController controller = createController(field, false, asset);

				section.addElement(controller);

				storeController(assetPosition, field, controller, true);
			}

			List<ITTField> assetLabels = AssetTrainScreenHelper.getAssetLabelFields();
			for (final ITTField field : assetLabels) {

				FormElementController controller = createController(field, false, asset);

				section.addElement(controller);

				storeController(assetPosition, field, controller, true);
			}
		} else {
			section = new AssetComponentsSectionController(this, "");
			section.setFont(fontBold);

			List<ITTField> selectedFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), asset, asset.getAssetData());
			asset.setSelectedAssetFields(selectedFields);

			List<ITTField> selectedFieldsToShow = AssetTrainScreenHelper.getAssetFieldsToShow(selectedFields, false);
			asset.setAssetFieldsToShow(selectedFieldsToShow);

			for (final ITTField field : selectedFieldsToShow) {

				FormElementController controller = createController(field, false, asset);

				section.addElement(controller);

				storeController(assetPosition, field, controller, true);
			}
		}

		return section;
	}

	/**
	 * Train controllers are always treated as visible, so they go into the maps and the ordered
	 * list together.
	 */
	private void storeAssetTrainController(ITTField field, FormElementController controller) {
		controllers.put(field, controller);
		visibleControllers.put(field, controller);
		orderedVisibleControllers.add(controller);
	}

	/**
	 * A controller stored with visible false goes into both maps but not into the ordered list, so
	 * it takes no part in value setting or saving.
	 */
	private void storeController(int assetPosition, ITTField field, FormElementController controller, boolean visible) {
		getControllers(assetPosition).put(field, controller);
		getVisibleControllers(assetPosition).put(field, controller);

		if (visible) {
			getOrderedVisibleControllers(assetPosition).add(controller);
		}
	}

	// Sets the initial values to asset train's fields after the creation of the fields.
	private void setAssetTrainValues() {

		// Copies each train field's value into the train form model: label-type fields take their
		// controller's text, and other fields take the UI value of their selected option. In
		// editing mode the spinner values follow.
		Iterator<FormElementController> iterator = orderedVisibleControllers.iterator();
		FormElementController controller;
		while (iterator.hasNext()) {
			controller = iterator.next();
			ITTField field = ((FieldController) controller).getIttField();

			Object fieldValue = (!field.isItLabelKindOfUIField()) ? AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(field) : ((CustomValueController) controller).getFieldText();
			formController.getModel().setValue(field.id, fieldValue);
		}

		if (!inReadOnlyMode) {

			ITTField field = ((FieldController) changeAssetController).getIttField();
			Object fieldValue = AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(field);
			formController.getModel().setValue(field.id, fieldValue);

			if (mountingOptionController != null) {

				field = ((FieldController) mountingOptionController).getIttField();
				fieldValue = AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(field);
				formController.getModel().setValue(field.id, fieldValue);
			}
		}
	}

	// Creates the fields for asset train in the form.
	private void populateFormWithSelectedAssetTrain() {
		// Rebuilds the views of the train form inside containerView.
		formController.recreateViews(containerView);
	}

	/**
	 * Shows the container for the current mode and hides the other; any mode other than 1 or 2
	 * leaves both as they are.
	 */
	private void setFormVisibility() {
		if (mode == 1) {
			containerView1.setVisibility(View.VISIBLE);
			containerView2.setVisibility(View.GONE);
		}
		if (mode == 2) {
			containerView1.setVisibility(View.GONE);
			containerView2.setVisibility(View.VISIBLE);
		}
	}

	// Sets the initial values to asset's fields after the creation of the fields.
	private void setAssetValues(int assetPosition) {
		// Copies the UI value of each visible field's selected option into the asset's form model
		// for the current mode; other code calls this after changing option values in code.
		FormController formController = (mode == 1) ? formController1.get(assetPosition) : formController2.get(assetPosition);
		List<FormElementController> visibleControllers = getOrderedVisibleControllers(assetPosition);
		for (FormElementController controller : visibleControllers) {
			ITTField field = ((FieldController) controller).getIttField();
			final Object fieldValue = AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(field);
			formController.getModel().setValue(field.id, fieldValue);
		}
	}

	// Creates the fields for the asset in the form.
	private void populateFormWithSelectedAsset(int assetPosition) {
		// Fills the current mode's container with the given asset's form, replacing whatever form
		// was shown there.
		if (mode == 1) {
			FormController currentFormController = formController1.get(assetPosition);
			currentFormController.recreateViews(containerView1);
		} else {
			FormController currentFormController = formController2.get(assetPosition);
			currentFormController.recreateViews(containerView2);
		}
	}

	// Creates change sensor asset's controller.
	// The difference from createController(ITTField, boolean, asset) is that boolean property
	// forAssetTrain is false in this controller.
	private FormElementController createChangeAssetController(ITTField field, boolean forAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		// The spinner options come from the field with "select" as the default entry, and it
		// receives the attached asset's position.
		String tag = field.id;
		String title = field.getLocalizedFieldTitle();
		boolean isRequired = field.required;
		boolean forDiagnostics = field.diagnostics;

		SpinnerController controller;

		String defaultSelection = getResources().getString(R.string.select);
		List<String> options = field.getDropDownSelectionsFromOptionsForChangeAssetField();
		controller = new SpinnerController(this, tag, title, isRequired, defaultSelection, options, true);

		controller.setIsRequired(isRequired);
		controller.setEnabled(!inReadOnlyMode);
		controller.setDiagnostics(forDiagnostics);
		controller.setIttField(field);

		controller.setForAssetTrain(forAssetTrain);
		controller.setAssetTrain(assetTrain);
		controller.setAsset(asset);

		controller.setPeripheralAssetPosition(peripheralAssetPosition);

		return controller;
	}

	// Creates mounting option controller for iAlert2, iAlert3 or iAlert3OHS sensor.
	// The difference from createController(ITTField, boolean, asset) is that boolean property
	// forAssetTrain is false in this controller.
	private FormElementController createMountingOptionController(ITTField field, boolean forAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		// Built like the change-asset spinner but with the mounting option list, and without a
		// peripheral position.
		String tag = field.id;
		String title = field.getLocalizedFieldTitle();
		boolean isRequired = field.required;
		boolean forDiagnostics = field.diagnostics;

		FieldController controller;

		String defaultSelection = getResources().getString(R.string.select);
		List<String> options = field.getDropDownSelectionsFromOptionsForMountingOptionField();
		controller = new SpinnerController(this, tag, title, isRequired, defaultSelection, options, true);

		controller.setIsRequired(isRequired);
		controller.setEnabled(!inReadOnlyMode);
		controller.setDiagnostics(forDiagnostics);
		controller.setIttField(field);

		controller.setForAssetTrain(forAssetTrain);
		controller.setAssetTrain(assetTrain);
		controller.setAsset(asset);

		return controller;
	}


	// createController is used for both asset train's controllers and asset's controllers.
	// The difference occurs from the boolean forAssetTrain property which dictates this controller
	// is for asset train or for assets.
	private FormElementController createController(final ITTField field, boolean forAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		// Picks the controller type from the field kind: a label for display fields, a text box
		// for strings, a spinner for drop-downs (boolean ones with an empty default), or a numeric
		// text box with number validation. It then links the field to the asset or the train. It
		// returns null when no kind matches. Titles get unit suffixes, for example "<title> (kw)
		// *" for a required motor power field in metric units.
		String tag = field.id;
		String title = field.getLocalizedFieldTitle();
		if (field.isSpeed()) {

			title += " (rpm)";
		}
		if (field.isMotorHP()) {

			title = (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) ? title + " (hp)" : title + " (kw)";
		}
		boolean isRequired = field.required;
		// Required fields show " *" after the title.
		String mainTitle = (isRequired) ? title + " *" : title;
		boolean forDiagnostics = field.diagnostics;

		FieldController controller = null;

		if (field.isItLabelKindOfUIField()) {
			controller = new CustomValueController(this, tag, mainTitle);

			// The train's label shows its location name, or in a new-train move the moved asset's
			// location name; asset labels show the photo title.
			if (forAssetTrain) {
				if (!moveAssetToANewAssetTrain) {
					((CustomValueController) controller).setFieldText(assetTrain.getLocationName());
					assetTrain.setLocationNameController(((CustomValueController) controller));
				} else {
					((CustomValueController) controller).setFieldText(SelectAssetScreenHelper.getInstance().getSelectedAsset().getLocationName());
				}
			} else {
				((CustomValueController) controller).setFieldText(getString(R.string.asset_components_section_photo_title));
			}

			if (!inReadOnlyMode) {

				// The photo and location rows respond to taps only in editing mode.
				setUpLabeledField(field, controller);
			}
		} else if (field.isItStringKindOfField()) {
			controller = new CustomEditTextController(this, tag, mainTitle);
			if (field.isManufacturerSerialNumber()) {
				setUpManufacturerSerialNumberField(field, controller, asset);
			}

			((CustomEditTextController) controller).setString(true);
		} else if (field.isItDropDownKindOfUIField()) {

			if (field.isItBooleanKindOfField()) {
				// Boolean drop-downs have an empty default entry instead of "select".
				String defaultSelection = "";
				List<String> options = field.getDropDownSelectionsFromOptions();
				controller = new SpinnerController(this, tag, mainTitle, isRequired, defaultSelection, options, true);
			} else {
				String defaultSelection = getResources().getString(R.string.select);
				List<String> options = field.getDropDownSelectionsFromOptions();
				controller = new SpinnerController(this, tag, mainTitle, isRequired, defaultSelection, options, true);
			}
		} else if (field.isItIntegerKindOfField() || field.isItDoubleKindOfField()) {
			controller = new CustomEditTextController(this, tag, mainTitle) {
				@Override
				public List<ValidationError> validateInput() {
					// A required field that passed the base checks must parse as a number, and an
					// optional field must too whenever it is not blank. With Commons Lang
					// NumberUtils.isNumber, "12.5" and "1e3" pass, while "12a" fails with "<title>
					// " followed by the not-a-number text.
					List<ValidationError> errors = new ArrayList<>(super.validateInput());
					String value = (String) this.getModel().getValue(getName());
					if (isRequired() && errors.isEmpty()) {
						if (!NumberUtils.isNumber(value)) {
							errors.add(new ValidationError(getName()) {
								@Override
								public String getMessage(Resources resources) {
									return field.getLocalizedFieldTitle() + " " + AssetTrainScreenActivity.this.getResources().getString(R.string.value_no_a_number);
								}
							});
						}
					} else {
						if (!isRequired() && (value != null && !value.trim().isEmpty())) {
							if (!NumberUtils.isNumber(value)) {
								errors.add(new ValidationError(getName()) {
									@Override
									public String getMessage(Resources resources) {
										return field.getLocalizedFieldTitle() + " " + AssetTrainScreenActivity.this.getResources().getString(R.string.value_no_a_number);
									}
								});
							}
						}
					}

					return errors;
				}

				@Override
				public List<ValidationError> validateInput(FormModel model) {
					// Same rule as above, but applied to the model passed in, which is the asset
					// form's own model when called from initializeFormForAsset's validateInput.
					List<ValidationError> errors = new ArrayList<>(super.validateInput(model));
					String value = (String) model.getValue(getName());
					if (isRequired() && errors.isEmpty()) {
						if (!NumberUtils.isNumber(value)) {
							errors.add(new ValidationError(getName()) {
								@Override
								public String getMessage(Resources resources) {
									return field.getLocalizedFieldTitle() + " " + AssetTrainScreenActivity.this.getResources().getString(R.string.value_no_a_number);
								}
							});
						}
					} else {
						if (!isRequired() && (value != null && !value.trim().isEmpty())) {
							if (!NumberUtils.isNumber(value)) {
								errors.add(new ValidationError(getName()) {
									@Override
									public String getMessage(Resources resources) {
										return field.getLocalizedFieldTitle() + " " + AssetTrainScreenActivity.this.getResources().getString(R.string.value_no_a_number);
									}
								});
							}
						}
					}

					return errors;
				}
			};
			// Integer fields get a number keyboard; double fields also allow a decimal point.
			boolean isInteger = false;
			if (field.isItIntegerKindOfField()) {
				isInteger = true;
				((CustomEditTextController) controller).setUiInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				((CustomEditTextController) controller).setUiInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			((CustomEditTextController) controller).setNumeric(true, isInteger);
		}

		if (asset != null) {
			// The asset keeps references to its component type and name fields, and
			// onITTFieldOptionTextChanged and the tab list read its name through them.
			if (field.isAssetComponentType()) {
				asset.setComponentTypeField(field);
			}
			if (field.isAssetName()) {
				asset.setNameField(field);
			}

			if (asset.isIntermediate() && field.isEquipmentType()) {
				if (controller != null) {
					controller.setmContext(this);
				}
			}
		} else {
			// In editing mode the train keeps its name field, and onDestroy clears it.
			if (field.isAssetTrainName() && !inReadOnlyMode) {
				assetTrain.setNameField(field);
			}
		}

		if (controller != null) {
			// The shared setup is skipped for a null controller, which the caller must then handle
			// itself.
			controller.setIsRequired(isRequired);
			controller.setEnabled(!inReadOnlyMode);
			controller.setDiagnostics(forDiagnostics);
			controller.setIttField(field);

			controller.setInReadOnlyMode(inReadOnlyMode);
			controller.setForAssetTrain(forAssetTrain);
			controller.setAssetTrain(assetTrain);
			controller.setAsset(asset);
		}

		return controller;
	}

	/**
	 * Makes two kinds of label row clickable: the photo row opens the registration screen at a
	 * fixed step, and the location row loads the account hierarchy first.
	 */
	private void setUpLabeledField(ITTField field, FieldController controller) {
		View rowView = controller.getView();

		if (field.id.equals("ITT_FIELD_ASSET_IMAGE")) {
			rowView.setClickable(true);
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AssetTrainScreenActivity.this, SensorRegistrationActivity.class);
					Bundle extras = new Bundle();
					extras.putString("device", deviceName);
					extras.putInt("step", 513000);
					intent.putExtras(extras);
					startActivity(intent);
				}
			});
		}

		if (field.id.equals("ITT_FIELD_ASSET_TRAIN_LOCATION")) {
			rowView.setClickable(true);
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (assetTrain != null) {
						// The train's plant, area and zone are set in AssetSettings before the
						// hierarchy screen opens.
						AssetSettings.getInstance().setPlantIndex(assetTrain.plant);
						AssetSettings.getInstance().setAreaIndex(assetTrain.area);
						AssetSettings.getInstance().setZoneIndex(assetTrain.zone);

						dialog = new SimpleDialog(AssetTrainScreenActivity.this);
						dialog.show();
						dialog.setMessage(getString(R.string.loading_hierarchy));
						dialog.setTextSize(18);

						loadAccountHierarchy();
					}
				}
			});
		}
	}

	/**
	 * Loads the account hierarchy, stores it in Hierarchy and AssetSettings, and opens the
	 * registration screen at the hierarchy step. On failure it shows the error in a toast.
	 */
	private void loadAccountHierarchy() {

		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		ITTiAlertGetiAlertData.getUserAccountHierarchy(accountID, new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String s, JSONObject jsonObject) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				dialog.dismiss();

				if (error == null && data instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) {

					Hierarchy hierarchy = ((ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data)(data)).hierarchy;

					Hierarchy.setHierarchyForCurrentAccount(hierarchy);
					AssetSettings.setHierarchy(hierarchy);

					Intent intent = new Intent(AssetTrainScreenActivity.this, SensorRegistrationActivity.class);
					Bundle extras = new Bundle();
					extras.putString("device", deviceName);
					extras.putInt("step", 610000);
					intent.putExtras(extras);
					startActivity(intent);
				} else {
					Toast.makeText(AssetTrainScreenActivity.this, error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Tapping the asset components section header opens the select-asset screen with a component
	 * type mode of 0.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = new Intent(this, SelectAssetScreenActivity.class);

		Bundle extras = new Bundle();
		extras.putString("device", deviceName);
		extras.putBoolean("fromAssetTrainScreen", true);
		extras.putBoolean("moveAssetToAnExistingAssetTrain", false);
		extras.putInt("componentTypeMode", 0);
		intent.putExtras(extras);

		startActivity(intent);
	}

	/**
	 * Shows the tapped tab's form and makes that asset the selection used by the add button and by
	 * AssetSettings.
	 */
	@Override
	public void onItemClick(View view, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, int position) {
		populateFormWithSelectedAsset(position);

		selectedAsset = totalAssets.get(position);
		AssetSettings.getInstance().setSelectedAsset(selectedAsset);

		setAddButtonVisibilityAndTitle();
	}

	/**
	 * Adds a chosen existing asset that is not yet on the screen and returns whether it was
	 * already there. The tab list chooses the index, every per-asset list gets an empty entry
	 * there, both forms are built, and the spinner gets a matching item. For example, inserting at
	 * 2 into a list of 4 moves the old entries 2 and 3 to 3 and 4.
	 */
	@Override
	public boolean onExistingAssetSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

		boolean existingAsset = selectedAssetAlreadyExistsInAssetTrainScreen(asset);

		if (!existingAsset) {
			int pos = assetComponentsListController.addAssetInUiList(asset);
			// The controller entries must exist at pos before initializeFormForAsset stores
			// controllers there.
			addControllersAtPosition(pos);
			totalAssets.add(pos, asset);

			mode = 1;
			initializeFormForAsset(pos, asset, mode);

			mode = 2;
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asBuiltAsset = (asset.asBuiltAsset != null) ? asset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
			initializeFormForAsset(pos, asBuiltAsset, mode);

			mode = 1;
			setAssetValues(pos);
			populateFormWithSelectedAsset(pos);

			selectedAsset = asset;
			AssetSettings.getInstance().setSelectedAsset(selectedAsset);

			if (!inReadOnlyMode) {
				// The insert can move the chosen sensor asset to a higher index, so its position
				// is recalculated.
				selectedPeripheralAssetPosition = (selectedPeripheralAsset != null) ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

				((FieldController) changeAssetController).getIttField().addDropDownSelectionForChangeAssetField(pos, asset, selectedPeripheralAssetPosition);
				String assetName = (asset.name != null) ? asset.name : "";
				((SpinnerController) changeAssetController).addItem(pos, assetName);

				// The spinner recalculates the attached asset's position after the insert.
				peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();

				((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
				}
			}
		}

		return existingAsset;
	}

	/**
	 * Replaces the selected fixed slot with a chosen existing asset and returns whether that asset
	 * was already on the screen. For a gearbox it first makes sure both connection slots exist,
	 * using the given connections or new placeholders; a non-gearbox intermediate has its
	 * connection slots removed. It ends by checking whether the sensor's asset has come back into
	 * the train.
	 */
	@Override
	public boolean onExistingFixedAssetSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAsset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAssetDrivenConnection, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAssetDriverConnection) {

		boolean existingAsset = selectedAssetAlreadyExistsInAssetTrainScreen(fixedAsset);

		if (!existingAsset) {

			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection = fixedAssetDrivenConnection;
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection = fixedAssetDriverConnection;

			if (fixedAsset.isIntermediateGearbox()) {
				// With no connection supplied and no slot on the screen, a placeholder slot is
				// added. With a supplied connection, it fills a missing slot or replaces the one
				// already shown.
				if (drivenConnection == null) {
					if (this.drivenConnection == null) {
						drivenConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", true, false);
						drivenConnection.setDrivenConnection(true);

						addFixedAsset(drivenConnection);
						this.drivenConnection = drivenConnection;
					}
				} else {
					if (this.drivenConnection == null) {
						addFixedAsset(drivenConnection);
						this.drivenConnection = drivenConnection;
					} else {
						replaceFixedAssetWithAsset(this.drivenConnection, drivenConnection);
					}
				}

				if (driverConnection == null) {
					if (this.driverConnection == null) {
						driverConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, true);
						driverConnection.setDriverConnection(true);

						addFixedAsset(driverConnection);
						this.driverConnection = driverConnection;
					}
				} else {
					if (this.driverConnection == null) {
						addFixedAsset(driverConnection);
						this.driverConnection = driverConnection;
					} else {
						replaceFixedAssetWithAsset(this.driverConnection, driverConnection);
					}
				}

				replaceFixedAssetWithAsset(selectedAsset, fixedAsset);
			} else if (fixedAsset.isIntermediateNotGearbox()) {
				// THE ASSET TRAIN DOES NOT HAVE THE DRIVEN AND DRIVER CONNECTION FIXED ASSETS.
				// SO WE MUST DELETE THESE COMPONENTS (FORMS).
				if (this.drivenConnection != null) {
					removeFixedAsset(this.drivenConnection);
					this.drivenConnection = null;
				}

				if (this.driverConnection != null) {
					removeFixedAsset(this.driverConnection);
					this.driverConnection = null;
				}

				replaceFixedAssetWithAsset(selectedAsset, fixedAsset);
			} else {

				replaceFixedAssetWithAsset(selectedAsset, fixedAsset);
			}

			checkExistingFixedAssetForPeripheralAsset(fixedAsset, drivenConnection, driverConnection);
		}

		return existingAsset;
	}

	/**
	 * Looks the asset up with findAssetPositionInList; an empty totalAssets always gives false.
	 */
	private boolean selectedAssetAlreadyExistsInAssetTrainScreen(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset) {

		boolean existingAsset = false;

		if (!totalAssets.isEmpty()) {
			int selectedAssetPosition = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(selectedAsset, totalAssets);
			existingAsset = (selectedAssetPosition != -1);
		}

		return existingAsset;
	}

	// It is used only for fixed assets, because we can check for peripheral asset
	// at the moment the asset is added into the asset train screen.
	private void checkExistingFixedAssetForPeripheralAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset existingFixedAssetDrivenConnection, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset existingFixedAssetDriverConnection) {

		// Runs only while the attached asset is cleared, for example after onNewIntent. If the new
		// asset or one of its connections has the peripheral asset's id, the attached asset is
		// restored, and the sensor rows are shown and set to it again.
		if (peripheralAsset == null) {
			String peripheralAssetID = peripheral.getAsset().id;

			if (asset.id.equals(peripheralAssetID) ||
			(existingFixedAssetDrivenConnection != null && existingFixedAssetDrivenConnection.id.equals(peripheralAssetID)) ||
			(existingFixedAssetDriverConnection != null && existingFixedAssetDriverConnection.id.equals(peripheralAssetID))) {
				peripheralAsset = peripheral.getAsset();

				peripheralAssetPosition = totalAssets.indexOf(peripheralAsset);

				selectedPeripheralAsset = (peripheralAssetPosition != -1) ? peripheralAsset : null;
				selectedPeripheralAssetPosition = peripheralAssetPosition;

				changeAssetController.getView().setVisibility(View.VISIBLE);

				((SpinnerController) changeAssetController).setPeripheralAssetPosition(peripheralAssetPosition);
				((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

				if (mountingOptionController != null) {
					mountingOptionController.getView().setVisibility(View.VISIBLE);

					ITTField field = ((FieldController) mountingOptionController).getIttField();
					ITTOption option = field.getOptionFromMountingOptionTitle(peripheral.getMountingOptionTitle());
					field.setSelectedOption(option);

					// The spinner index is the option's position plus 1 because of the default
					// entry; 0 selects the default.
					int optionPosition = (option != null) ? field.getPositionFromOption(option) + 1 : 0;
					((SpinnerController) mountingOptionController).setSelection(optionPosition);
				}

				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
				}
			}
		}
	}

	/**
	 * Adds a newly created asset at the index the tab list chooses, builds both of its forms,
	 * shows it, and adds it to the change-asset spinner. Unlike onExistingAssetSelected, it does
	 * no duplicate check.
	 */
	@Override
	public void onNewAssetSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		int pos = assetComponentsListController.addAssetInUiList(asset);
		addControllersAtPosition(pos);
		totalAssets.add(pos, asset);

		mode = 1;
		initializeFormForAsset(pos, asset, mode);

		mode = 2;
		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asBuiltAsset = (asset.asBuiltAsset != null) ? asset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
		initializeFormForAsset(pos, asBuiltAsset, mode);

		mode = 1;
		setAssetValues(pos);
		populateFormWithSelectedAsset(pos);

		selectedAsset = asset;
		AssetSettings.getInstance().setSelectedAsset(selectedAsset);

		setAddButtonVisibilityAndTitle();

		if (!inReadOnlyMode) {
			selectedPeripheralAssetPosition = (selectedPeripheralAsset != null) ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

			((FieldController) changeAssetController).getIttField().addDropDownSelectionForChangeAssetField(pos, asset, selectedPeripheralAssetPosition);
			String assetName = (asset.name != null) ? asset.name : "";
			((SpinnerController) changeAssetController).addItem(pos, assetName);

			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
			((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}
		}
	}

	/**
	 * Inserts empty maps and lists at pos in the six controller lists; initializeFormForAsset
	 * inserts the matching form controllers and sections.
	 */
	private void addControllersAtPosition(int pos) {
		controllers1.add(pos, new HashMap<ITTField, FormElementController>());
		visibleControllers1.add(pos, new HashMap<ITTField, FormElementController>());
		orderedVisibleControllers1.add(pos, new ArrayList<FormElementController>());

		controllers2.add(pos, new HashMap<ITTField, FormElementController>());
		visibleControllers2.add(pos, new HashMap<ITTField, FormElementController>());
		orderedVisibleControllers2.add(pos, new ArrayList<FormElementController>());
	}

	/**
	 * Reacts to a new option chosen in a field. For the change-asset spinner it selects that
	 * asset, and for the mounting option it does nothing until the save. For other fields it swaps
	 * the old option's sub-fields for the new option's in the asset's section, refreshes the tab,
	 * and adds or removes gearbox connections. For a driven asset's manufacturer it may start a
	 * serial lookup.
	 */
	@Override
	public void onITTFieldOptionSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, FieldController controller, int assetPosition, ITTField field, ITTOption oldOption, ITTOption newOption) {

		if (controller == changeAssetController) {
			if (newOption != null) {
				// assetPosition is the spinner index, so 1 is subtracted to get the totalAssets
				// index.
				assetComponentsListController.selectAssetAtPosition(assetPosition - 1);
				populateFormWithSelectedAsset(assetPosition - 1);

				selectedAsset = totalAssets.get(assetPosition - 1);
				setAddButtonVisibilityAndTitle();

				selectedPeripheralAsset = selectedAsset;
				selectedPeripheralAssetPosition = assetPosition - 1;

				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
				}
			} else {
				// The default entry was chosen: the asset form is cleared and the sensor has no
				// selected asset.
				if (mode == 1) {
					containerView1.removeAllViews();
				} else {
					containerView2.removeAllViews();
				}

				selectedAsset = null;

				selectedPeripheralAsset = null;
				selectedPeripheralAssetPosition = -1;
				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
				}
			}
			AssetSettings.getInstance().setSelectedAsset(selectedAsset);

			return;
		}

		if (mountingOptionController != null && controller == (FieldController) mountingOptionController) {
			return;
		}

		// The asset's index is found by searching totalAssets; the section used below comes from
		// the current mode.
		int assetPos = totalAssets.indexOf(asset);

		List<ITTField> oldOptionFields = AssetTrainScreenHelper.getSelectedFieldsSubTree(oldOption);
		List<ITTField> selectedFields = asset.getSelectedAssetFields();

		if (!oldOptionFields.isEmpty()) {
			// The old option's fields are removed from the section, the ordered list and the
			// visible map, and their values are cleared.
			removeFromSections(assetPos, oldOptionFields);
			selectedFields.removeAll(oldOptionFields);

			asset.setSelectedAssetFields(selectedFields);
		}

		if (newOption != null && newOption.getFields() != null) {

			List<ITTField> optionFields = newOption.getFields();

			for (ITTField f : optionFields) {
				if (newOption.isOtherOption()) {
					// Sub-fields of an "other" option stay at the parent's level, while all other
					// sub-fields sit one level deeper.
					f.temporaryLevel = field.temporaryLevel;
				} else {
					f.temporaryLevel = field.temporaryLevel + 1;
				}
			}

			// The new fields go right after the field that changed. For example, [A, B, C] with
			// B's new option holding [B2, B3] becomes [A, B, B2, B3, C]. If the field is not in
			// the list, indexOf gives -1 and the fields go to the front.
			selectedFields.addAll(selectedFields.indexOf(field) + 1, optionFields);

			asset.setSelectedAssetFields(selectedFields);

			List<ITTField> visibleFields = AssetTrainScreenHelper.getAssetFieldsToShow(selectedFields, false);

			asset.setAssetFieldsToShow(visibleFields);


			int fieldsCount = visibleFields.size();
			HashMap<ITTField, FormElementController> currentControllers = getControllers(assetPos);
			HashMap<ITTField, FormElementController> currentVisibleControllers = getVisibleControllers(assetPos);
			List<FormElementController> currentOrderedVisibleControllers = getOrderedVisibleControllers(assetPos);

			FormSectionController section = (mode == 1) ? assetComponentsSection1.get(assetPos) : assetComponentsSection2.get(assetPos);
			for (int i = 0; i < fieldsCount; i++) {
				ITTField f = visibleFields.get(i);
				FormElementController controller1;
				// removeFromSections leaves entries in the controllers map, so a field that is
				// shown again reuses its old controller.
				if ((controller1 = currentControllers.get(f)) == null) {
					controller1 = createController(f, false, asset);
				}

				if (f.isAssetName()) {
					asset.setNameField(f);
				}

				// Only fields whose controllers are not yet shown are inserted, at their index i
				// among the visible fields.
				if (currentOrderedVisibleControllers.indexOf(controller1) == -1) {

					currentControllers.put(f, controller1);

					currentVisibleControllers.put(f, controller1);
					currentOrderedVisibleControllers.add(i, controller1);

					section.addElement(controller1, i);
				}
			}

		}

		populateFormWithSelectedAsset(assetPos);

		selectedAsset = asset;
		AssetSettings.getInstance().setSelectedAsset(selectedAsset);

		if (field.isAssetComponentType()) {
			assetComponentsListController.refreshAssetDescription(assetPos);
		}

		assetComponentsListController.refreshAssetTabColor();

		if (asset.isIntermediate()) {
			if (field.isEquipmentType()) {
				// When the old option was a gearbox, the connection slots are removed whatever the
				// new option is; they are added only when a non-gearbox option changes to a
				// gearbox.
				if (oldOption != null && oldOption.isGearboxOption()) {
					if (this.drivenConnection != null) {
						removeFixedAsset(this.drivenConnection);
						this.drivenConnection = null;
					}

					if (this.driverConnection != null) {
						removeFixedAsset(this.driverConnection);
						this.driverConnection = null;
					}
				} else {
					if (newOption != null && newOption.isGearboxOption()) {
						// A connection is looked for in the stored list first, then in the working
						// list, and a placeholder is created only when neither has one.
						ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenConnectionInList(assets);
						if (drivenConnection == null) {
							if ((drivenConnection = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenConnectionInList(totalAssets)) == null) {
								drivenConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", true, false);
								drivenConnection.setDrivenConnection(true);
							}
						}

						if (drivenConnection != null) {
							addFixedAsset(drivenConnection);
							this.drivenConnection = drivenConnection;
						}


						ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverConnectionInList(assets);
						if (driverConnection == null) {
							if ((driverConnection = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverConnectionInList(totalAssets)) == null) {
								driverConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, true);
								driverConnection.setDriverConnection(true);
							}
						}

						if (driverConnection != null) {
							addFixedAsset(driverConnection);
							this.driverConnection = driverConnection;
						}
					}
				}
			}
		}

		// Check for new Gould's pump call.
		if (asset.isDriven() && field.isManufacturer()) {
			// A lookup runs only for a driven pump whose manufacturer option is
			// isNorreRiaOption and whose serial number is set.
			if (newOption != null) {
				if (newOption.isNorreRiaOption()) {

					ITTField equipmentTypeField = null;
					ITTField serialNumberField = null;
					List<ITTField> assetFields = asset.getSelectedAssetFields();
					if (assetFields != null) {
						for (ITTField assetField : assetFields) {
							if (assetField.isEquipmentType()) {
								equipmentTypeField = assetField;
							}
							if (assetField.isManufacturerSerialNumber()) {
								serialNumberField = assetField;
							}
						}

						if (equipmentTypeField != null && serialNumberField != null) {
							if (equipmentTypeField.getSelectedOption() != null && equipmentTypeField.getSelectedOption().isPumpOption()) {
								if (serialNumberField.valueForFieldExists()) {
									String newSerialNumber = serialNumberField.getSelectedOption().value.trim();
									// The same serial as the last lookup does not start another
									// one.
									if (lastCalledSerialNumber != null) {
										if (lastCalledSerialNumber.equals(newSerialNumber)) {

											return;
										}
									}
									lastCalledSerialNumber = newSerialNumber;

									SNCall = true;

									// The keyboard is hidden and a dialog is shown before the
									// lookup starts.
									hideSoftwareKeyboard();

									dialog = new SimpleDialog(this);
									dialog.show();
									dialog.setMessage(getString(R.string.validating_serial));
									dialog.setTextSize(18);

									loadAssetSerialNumbers(assetPos, serialNumberField, newSerialNumber);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Serial fields accept upper-case input only. For a driven asset, leaving the field starts a
	 * lookup when the equipment type is a pump option, the manufacturer is an isNorreRiaOption
	 * option, and the serial is new.
	 */
	private void setUpManufacturerSerialNumberField(final ITTField manufacturerSerialNumberField, FieldController controller, final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

		CustomEditTextController editTextController = (CustomEditTextController) controller;

		InputFilter myInputFilter = new InputFilter.AllCaps();
		InputFilter[] filterArray = new InputFilter[]{myInputFilter};
		editTextController.setFilters(filterArray);

		if (asset != null && asset.isDriven()) {

			editTextController.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						List<ITTField> assetFields = asset.getSelectedAssetFields();
						if (assetFields != null) {
							ITTField equipmentTypeField = null;
							ITTField manufacturerField = null;
							for (ITTField field : assetFields) {
								if (field.isEquipmentType()) {
									equipmentTypeField = field;
								}
								if (field.isManufacturer()) {
									manufacturerField = field;
								}
							}

							if (equipmentTypeField != null && manufacturerField != null) {
								if (equipmentTypeField.getSelectedOption() != null && equipmentTypeField.getSelectedOption().isPumpOption()) {
									if (manufacturerField.getSelectedOption() != null && manufacturerField.getSelectedOption().isNorreRiaOption()) {
										if (manufacturerSerialNumberField.valueForFieldExists()) {
											String newSerialNumber = manufacturerSerialNumberField.getSelectedOption().value.trim();

											if (lastCalledSerialNumber != null) {
												if (lastCalledSerialNumber.equals(newSerialNumber)) {

													return;
												}
											}
											lastCalledSerialNumber = newSerialNumber;

											SNCall = true;

											hideSoftwareKeyboard();

											int assetPos = totalAssets.indexOf(asset);

											dialog = new SimpleDialog(AssetTrainScreenActivity.this);
											dialog.show();
											dialog.setMessage(getString(R.string.validating_serial));
											dialog.setTextSize(18);

											loadAssetSerialNumbers(assetPos, manufacturerSerialNumberField, newSerialNumber);
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

	// Check for new Gould's pump call.
	private boolean checkForSNCall() {

		// Starts a lookup for the driven asset's serial under the same conditions as the field
		// callbacks, and returns true when one started so that validateData stops the save.
		// validateData calls it only after confirming that a driven asset exists.
		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
		List<ITTField> assetFields = asset.getSelectedAssetFields();
		if (assetFields != null) {
			ITTField equipmentTypeField = null;
			ITTField manufacturerField = null;
			ITTField serialNumberField = null;
			for (ITTField assetField : assetFields) {
				if (assetField.isEquipmentType()) {
					equipmentTypeField = assetField;
				}
				if (assetField.isManufacturer()) {
					manufacturerField = assetField;
				}
				if (assetField.isManufacturerSerialNumber()) {
					serialNumberField = assetField;
				}
			}

			if (equipmentTypeField != null && manufacturerField != null && serialNumberField != null) {
				if (equipmentTypeField.getSelectedOption() != null && equipmentTypeField.getSelectedOption().isPumpOption()) {
					if (manufacturerField.getSelectedOption() != null && manufacturerField.getSelectedOption().isNorreRiaOption()) {
						if (serialNumberField.valueForFieldExists()) {
							String newSerialNumber = serialNumberField.getSelectedOption().value.trim();

							if (lastCalledSerialNumber != null) {
								if (lastCalledSerialNumber.equals(newSerialNumber)) {

									return false;
								}
							}
							lastCalledSerialNumber = newSerialNumber;

							SNCall = true;

							hideSoftwareKeyboard();

							// The driven asset's index tells the lookup which form to refresh.
							int assetPos = totalAssets.indexOf(asset);

							dialog = new SimpleDialog(this);
							dialog.show();
							dialog.setMessage(getString(R.string.validating_serial));
							dialog.setTextSize(18);

							loadAssetSerialNumbers(assetPos, serialNumberField, newSerialNumber);

							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private void hideSoftwareKeyboard() {
		// Hide the software keyboard, posted to the main thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getCurrentFocus() != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		}, 1L);
	}

	/**
	 * Looks up serial numbers that match the typed one and upper-cases them in place. Exactly one
	 * match fills the field and moves on to loading equipment data; several matches are offered in
	 * a list; no match loads equipment data for the typed serial. For example, a response of
	 * ["ab12"] fills in "AB12". An error dismisses the dialog and shows the message.
	 */
	private void loadAssetSerialNumbers(final int assetPos, final ITTField manufacturerSerialNumberField, final String serialNumber) {

		ITTiAlertGetiAlertData.getUserAssetSerialNumbers(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				if (error == null && data instanceof ArrayList) {

					@SuppressWarnings("unchecked")
					ArrayList<String> serialNumbers = (ArrayList<String>) data;
					int serialNumbersCount = serialNumbers.size();

					if (serialNumbersCount != 0) {

						String serialNumberValue;
						for (int i = 0; i < serialNumbersCount; i++) {
							serialNumberValue = serialNumbers.get(i).toUpperCase();
							serialNumbers.set(i, serialNumberValue);
						}

						if (serialNumbers.size() == 1) {
							manufacturerSerialNumberField.setSelectedOptionWithValue(serialNumbers.get(0));
							setAssetValues(assetPos);

							dialog.setMessage(getString(R.string.loading_equipment));

							loadAssetEPrism(serialNumbers.get(0));
						} else {
							dialog.dismiss();

							showPossibleSerialNumbers(assetPos, manufacturerSerialNumberField, serialNumbers);
						}
					} else {

						new ArrayList<String>();

						dialog.setMessage(getString(R.string.loading_equipment));

						loadAssetEPrism(serialNumber);
					}
				} else {
					dialog.dismiss();

					showErrorMessage(error);
				}
			}
		}, serialNumber);
	}

	/**
	 * Lets the user pick one of several serial numbers. A one-element list acts as a flag that the
	 * inner classes can change. Closing the list without a pick clears the serial field.
	 */
	private void showPossibleSerialNumbers(final int assetPos, final ITTField manufacturerSerialNumberField, final ArrayList<String> serialNumbers) {

		final ArrayList<Boolean> click = new ArrayList<>();
		click.add(false);

		CharSequence [] sequence = serialNumbers.toArray(new CharSequence[serialNumbers.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.possible_serial_numbers));
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if (!click.get(0)) {
					manufacturerSerialNumberField.setSelectedOptionWithValue("");
					setAssetValues(assetPos);
				}
			}
		});
		builder.setItems(sequence, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The flag is set before dismiss, so the dismiss listener keeps the chosen serial
				// instead of clearing it.
				click.remove(0);
				click.add(true);

				manufacturerSerialNumberField.setSelectedOptionWithValue(serialNumbers.get(which));
				setAssetValues(assetPos);

				dialog.dismiss();

				// The qualified name reaches the activity's dialog field, since the parameter
				// named dialog shadows it here.
				AssetTrainScreenActivity.this.dialog = new SimpleDialog(AssetTrainScreenActivity.this);
				AssetTrainScreenActivity.this.dialog.show();
				AssetTrainScreenActivity.this.dialog.setMessage(getString(R.string.loading_equipment));
				AssetTrainScreenActivity.this.dialog.setTextSize(18);

				loadAssetEPrism(serialNumbers.get(which));
			}
		}).setNegativeButton(getResources().getString(R.string.cancel_caps), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!click.get(0)) {
					manufacturerSerialNumberField.setSelectedOptionWithValue("");
					setAssetValues(assetPos);
				}
			}
		}).show();
	}

	/**
	 * Fetches equipment data for a serial, which arrives as a list of maps with "CODE" and "VALUE"
	 * entries. Codes are accepted with either a space or an underscore. Speed and model go to the
	 * driven asset, while speed and horsepower are offered for the driver in a dialog. For
	 * example, {CODE: "DRIVER SPEED", VALUE: " 1780 "} gives the speed "1780".
	 */
	private void loadAssetEPrism(final String serialNumber) {
		ITTiAlertGetiAlertData.getUserAssetEPrism(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String error, JSONObject result) {
				// Not used.
			}

			@Override
			public void onResponse(String error, Object data) {
				dialog.dismiss();

				if (error == null && data instanceof ITTiAlertGetiAlertData.GetAssetEPrismResponse) {

					ITTiAlertGetiAlertData.GetAssetEPrismResponse eprismResponse = (ITTiAlertGetiAlertData.GetAssetEPrismResponse) data;
					if (eprismResponse.data != null) {

						Gson gson = new Gson();
						// The response data is written back to JSON and parsed as an array, so
						// that Gson can read it as a list of string maps.
						String jsonString = gson.toJson(eprismResponse.data);

						JsonParser jsonParser = new JsonParser();

						JsonArray jsonArray = null;
						try {
							// A parse failure is shown as a toast, and the rest of the processing
							// is skipped.
							jsonArray = jsonParser.parse(jsonString).getAsJsonArray();
						} catch (Exception e) {
							showErrorMessage(e.getMessage());
						}
						if (jsonArray != null) {
							Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
							}.getType();
							try {
								ArrayList<HashMap<String, String>> eprismValues = gson.fromJson(jsonArray, type);

								if (eprismValues != null && eprismValues.size() != 0) {

									String eprismHorsepower = null;
									String eprismSpeed = null;
									String eprismModel = null;

									for (HashMap<String, String> eprism : eprismValues) {

										String key = eprism.get("CODE");
										String value;
										if (key != null) {
											if (key.equals("MOTOR HORSEPOWER:") || key.equals("MOTOR_HORSEPOWER:")) {
												value = eprism.get("VALUE");
												if (value != null) {
													value = value.trim();
													// Horsepower values pass through
													// AssetSettings.transformToProperValue before use.
													eprismHorsepower = AssetSettings.getInstance().transformToProperValue(value);
												}
											}
											if (key.equals("DRIVER SPEED") || key.equals("DRIVER_SPEED")) {
												value = eprism.get("VALUE");
												if (value != null) {
													eprismSpeed = value.trim();
												}
											}
											if (key.equals("MODEL")) {
												value = eprism.get("VALUE");
												if (value != null) {
													eprismModel = value.trim();
												}
											}
										}
									}

									setEPrismDataToDriven(eprismSpeed, eprismModel);

									// The dialog appears only when a horsepower or speed value was
									// found.
									if (eprismHorsepower != null || eprismSpeed != null) {
										showEPrismDataDialog(eprismHorsepower, eprismSpeed);
									}
								}
							} catch (Exception e) {
								showErrorMessage(e.getMessage());
							}
						}
					} else {
						showErrorMessage(eprismResponse.message);
					}
				} else {
					showErrorMessage(error);
				}
			}
		}, serialNumber);
	}

	/**
	 * Writes the equipment speed and model into the driven asset's fields and refreshes its form
	 * model; a null value leaves its field unchanged.
	 */
	private void setEPrismDataToDriven(String eprismSpeed, String eprismModel) {

		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
		List<ITTField> assetFields = asset.getSelectedAssetFields();
		if (assetFields != null) {
			ITTField speedField = null;
			ITTField modelField = null;

			for (ITTField assetField : assetFields) {
				if (assetField.isSpeed()) {
					speedField = assetField;
				}

				if (assetField.isModel()) {
					modelField = assetField;
				}
			}

			int assetPos = totalAssets.indexOf(asset);

			if (speedField != null && eprismSpeed != null) {
				speedField.setSelectedOptionWithValue(eprismSpeed);
			}

			if (modelField != null && eprismModel != null) {
				modelField.setSelectedOptionWithValue(eprismModel);
			}

			setAssetValues(assetPos);
		}
	}

	/**
	 * Builds the message from the intro text, a speed line, a horsepower line and the apply
	 * prompt. For example, speed "1780" and horsepower "50" in English units give lines ending in
	 * "1780 rpm" and "50 hp". The unit suffixes are for display only; the raw values are what get
	 * applied.
	 */
	private void showEPrismDataDialog(final String eprismHorsepower, final String eprismSpeed) {

		String horsepowerString = null;
		String speedString = null;

		if (eprismHorsepower != null) {
			String hp = (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) ? eprismHorsepower + " hp" : eprismHorsepower + " kw";
			horsepowerString = hp;
		}
		if (eprismSpeed != null) {
			String s = eprismSpeed + " rpm";
			speedString = s;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final StringBuilder messageBuilder = new StringBuilder();

		messageBuilder.append(getString(R.string.asset_train_section_eprismdata_dialog_message));

		if (speedString != null) {
			messageBuilder.append(getString(R.string.asset_train_section_eprismdata_dialog_speed));
			messageBuilder.append(" ");
			messageBuilder.append(speedString);
			messageBuilder.append("\n");
		}

		if (horsepowerString != null) {
			messageBuilder.append(getString(R.string.asset_train_section_eprismdata_dialog_horsepower));
			messageBuilder.append(" ");
			messageBuilder.append(horsepowerString);
			messageBuilder.append("\n");
		}

		messageBuilder.append(getString(R.string.asset_train_section_eprismdata_dialog_apply_changes));
		builder.setMessage(messageBuilder.toString());

		builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Set EPrism data to the driver asset.
				setEPrismDataToDriver();

				dialog.dismiss();
			}

			// On OK, only the driver asset receives the values: speed into its speed field and
			// horsepower into its motor power field. Its form model is then refreshed.
			private void setEPrismDataToDriver() {

				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverInList(totalAssets);
				List<ITTField> assetFields = asset.getSelectedAssetFields();
				if (assetFields != null) {
					ITTField speedField = null;
					ITTField horsepowerField = null;

					for (ITTField assetField : assetFields) {
						if (assetField.isSpeed()) {
							speedField = assetField;
						}

						if (assetField.isMotorHP()) {
							horsepowerField = assetField;
						}
					}

					int assetPos = totalAssets.indexOf(asset);

					if (speedField != null && eprismSpeed != null) {
						speedField.setSelectedOptionWithValue(eprismSpeed);
					}

					if (horsepowerField != null && eprismHorsepower != null) {
						horsepowerField.setSelectedOptionWithValue(eprismHorsepower);
					}

					setAssetValues(assetPos);
				}
			}
		}).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}





	/* ==========================================================
	   UPDATE FORM
	   ==========================================================
	 */

	// Removes fields from sections associated with the oldOption and it returns the index of the first field in the ordered visible controllers list.
	private int removeFromSections(int assetPos, List<ITTField> fields) {
		// For each field it clears the selected option and the model value, removes the row from
		// the asset's section by tag, and drops it from the visible map and the ordered list. Mode
		// 1 returns the ordered index of the first removed controller, while mode 2 always returns
		// -1. For example, removing [B1, B2] from [A, B, B1, B2, C] returns 2.
		FormElementController controller;
		FormSectionController currentSection;

		int insertFieldIndex = -1;
		int i = 0;

		if (mode == 1) {
			for (ITTField f : fields) {
				f.setSelectedOption(null);

				clearValue(assetPos, f.id);

				currentSection = assetComponentsSection1.get(assetPos);
				controller = currentSection.removeElement(f.id);

				getVisibleControllers(assetPos).remove(f);

				if (i == 0) {
					insertFieldIndex = getOrderedVisibleControllers(assetPos).indexOf(controller);
				}

				getOrderedVisibleControllers(assetPos).remove(controller);

				i++;
			}
		} else {
			for (ITTField f : fields) {
				f.setSelectedOption(null);

				clearValue(assetPos, f.id);

				currentSection = assetComponentsSection2.get(assetPos);
				controller = currentSection.removeElement(f.id);

				getVisibleControllers(assetPos).remove(f);

				getOrderedVisibleControllers(assetPos).remove(controller);

				i++;
			}
		}

		return insertFieldIndex;
	}

	/**
	 * Clears a field's value by setting it to an empty string in the current mode's form model.
	 */
	private void clearValue(int assetPos, String fieldTag) {
		if (mode == 1) {
			FormController currentFormController = formController1.get(assetPos);
			currentFormController.getModel().setValue(fieldTag, "");
		} else {
			FormController currentFormController = formController2.get(assetPos);
			currentFormController.getModel().setValue(fieldTag, "");
		}
	}

	/**
	 * Adds a connection entry at the index the tab list chooses, builds both of its forms, and
	 * adds a spinner item. The tab selection stays on selectedAsset, whose index may have moved
	 * up.
	 */
	private void addFixedAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAsset) {
		int pos = assetComponentsListController.addFixedAssetInUiList(fixedAsset);
		addControllersAtPosition(pos);
		totalAssets.add(pos, fixedAsset);

		mode = 1;
		initializeFormForAsset(pos, fixedAsset, mode);

		mode = 2;
		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAssetAsBuilt = (fixedAsset.asBuiltAsset != null) ? fixedAsset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
		initializeFormForAsset(pos, fixedAssetAsBuilt, mode);

		mode = 1;
		setAssetValues(pos);

		// The selected tab is looked up again because the insert may have moved it.
		assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

		if (!inReadOnlyMode) {
			selectedPeripheralAssetPosition = (selectedPeripheralAsset != null) ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

			((FieldController) changeAssetController).getIttField().addDropDownSelectionForChangeAssetField(pos, fixedAsset, selectedPeripheralAssetPosition);
			String assetName = (fixedAsset.name != null) ? fixedAsset.name : "";
			((SpinnerController) changeAssetController).addItem(pos, assetName);

			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
			((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}
		}
	}

	/**
	 * Removes a connection entry from every list, the tab list and the spinner. If the sensor was
	 * set to a connection of the same kind, it falls back to selectedAsset.
	 */
	private void removeFixedAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAsset) {

		int assetPos = totalAssets.indexOf(fixedAsset);
		if (assetPos != -1) {
			removeControllersAtPosition(assetPos);

			totalAssets.remove(assetPos);

			assetComponentsListController.removeFixedAssetFromUiList(assetPos);
			assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

			if (selectedPeripheralAsset != null &&
					((selectedPeripheralAsset.isDrivenConnection() && fixedAsset.isDrivenConnection()) ||
							(selectedPeripheralAsset.isDriverConnection() && fixedAsset.isDriverConnection()))) {
				selectedPeripheralAsset = selectedAsset;
			}

			// After the removal, the sensor asset's index is looked up again, or set to -1 when
			// there is no sensor asset.
			selectedPeripheralAssetPosition = (selectedPeripheralAsset != null) ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

			((FieldController) changeAssetController).getIttField().removeFixedDropDownSelectionForChangeAssetField(assetPos, selectedPeripheralAssetPosition);
			((SpinnerController) changeAssetController).removeItem(assetPos);

			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
			((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}
		}
	}

	/**
	 * Puts a new asset in the old asset's slot at the same index, with both forms rebuilt. A
	 * connection only updates its field; any other asset becomes the shown selection. In editing
	 * mode the sensor follows the role: if it was set to an asset of the same role, it now points
	 * to the new one. For example, with the sensor on the driven placeholder at 0, replacing it
	 * with pump X sets the sensor to X and the spinner to 1.
	 */
	private void replaceFixedAssetWithAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset oldAssetAtFixedPosition, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAssetAtFixedPosition) {

		int assetPos = totalAssets.indexOf(oldAssetAtFixedPosition);
		if (assetPos != -1) {
			// The old entries are removed and empty ones inserted at the same index, so every list
			// keeps its size.
			removeControllersAtPosition(assetPos);

			totalAssets.remove(assetPos);
			addControllersAtPosition(assetPos);
			totalAssets.add(assetPos, newAssetAtFixedPosition);

			assetComponentsListController.setFixedAssetInUiList(assetPos, newAssetAtFixedPosition);

			mode = 1;
			initializeFormForAsset(assetPos, newAssetAtFixedPosition, mode);

			mode = 2;
			ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAssetAsBuilt = (newAssetAtFixedPosition.asBuiltAsset != null) ? newAssetAtFixedPosition.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
			initializeFormForAsset(assetPos, newAssetAsBuilt, mode);

			mode = 1;
			setAssetValues(assetPos);

			if (newAssetAtFixedPosition.isDrivenConnection()) {
				this.drivenConnection = newAssetAtFixedPosition;
			} else if (newAssetAtFixedPosition.isDriverConnection()) {
				this.driverConnection = newAssetAtFixedPosition;
			} else {
				populateFormWithSelectedAsset(assetPos);

				selectedAsset = newAssetAtFixedPosition;
				AssetSettings.getInstance().setSelectedAsset(selectedAsset);
				setAddButtonVisibilityAndTitle();
			}

			assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

			if (!inReadOnlyMode) {

				if (selectedPeripheralAsset != null &&
						((selectedPeripheralAsset.isDriven() && newAssetAtFixedPosition.isDriven()) ||
								(selectedPeripheralAsset.isDriver() && newAssetAtFixedPosition.isDriver()) ||
								(selectedPeripheralAsset.isDrivenConnection() && newAssetAtFixedPosition.isDrivenConnection()) ||
								(selectedPeripheralAsset.isDriverConnection() && newAssetAtFixedPosition.isDriverConnection()) ||
								(selectedPeripheralAsset.isIntermediate() && !selectedPeripheralAsset.isDrivenConnection() && !selectedPeripheralAsset.isDriverConnection() &&
										newAssetAtFixedPosition.isIntermediate() && !newAssetAtFixedPosition.isDrivenConnection() && !newAssetAtFixedPosition.isDriverConnection())
				)) {
					selectedPeripheralAsset = newAssetAtFixedPosition;
				}

				selectedPeripheralAssetPosition = (selectedPeripheralAsset != null) ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

				((FieldController) changeAssetController).getIttField().setDropDownSelectionForChangeAssetField(assetPos, newAssetAtFixedPosition, selectedPeripheralAssetPosition);
				String assetName = (newAssetAtFixedPosition.name != null) ? newAssetAtFixedPosition.name : "";
				((SpinnerController) changeAssetController).setItem(assetPos, assetName);

				peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
				((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
				}

				// For the driven slot, an existing pump's stored serial becomes the last looked-up
				// serial, and an asset still to be created clears that serial.
				if (newAssetAtFixedPosition.isDriven()) {
					if (!newAssetAtFixedPosition.mustBeCreated()) {
						if (newAssetAtFixedPosition.isGouldsPump()) {
							lastCalledSerialNumber = newAssetAtFixedPosition.manufacturerNumber;
						}
					} else {
						lastCalledSerialNumber = null;
					}
				}
			}
		}
	}

	/**
	 * Puts a controller into the maps and at the given index in the ordered list, and inserts its
	 * row into the current mode's section at the same index.
	 */
	private void storeControllerAtPosition(int assetPos, ITTField field, FormElementController controller, int position) {
		getControllers(assetPos).put(field, controller);
		getVisibleControllers(assetPos).put(field, controller);
		getOrderedVisibleControllers(assetPos).add(position, controller);

		if (mode == 1) {
			assetComponentsSection1.get(assetPos).addElement(controller, position);
		} else {
			assetComponentsSection2.get(assetPos).addElement(controller, position);
		}
	}

	/**
	 * A changed asset name updates that asset's spinner item and tab. A changed train name renames
	 * assets still to be created whose name still has the "<train name> - <component title>" form.
	 * For example, "Line A - Pump" becomes "Line B - Pump", while an asset renamed by hand to
	 * "Main pump" is left alone.
	 */
	@Override
	public void onITTFieldOptionTextChanged(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, FieldController controller, ITTField field, String oldFieldText, String newFieldText) {

		if (field.isAssetName()) {
			int assetPos = totalAssets.indexOf(asset);

			((FieldController) changeAssetController).getIttField().updateDropDownSelectionForChangeAssetField(assetPos, newFieldText);
			((SpinnerController) changeAssetController).updateItem(assetPos, newFieldText);

			assetComponentsListController.refreshAssetDescription(assetPos);
		} else if (field.isAssetTrainName() && !inReadOnlyMode) {
			if (totalAssets != null) {
				int assetsCount = totalAssets.size();

				ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset currentAsset;
				for (int i = 0; i < assetsCount; i++) {
					currentAsset = totalAssets.get(i);

					if (currentAsset.mustBeCreated()) {
						// An empty old train name means the automatic name was just the component
						// title.
						String oldCompleteName = (oldFieldText == null || oldFieldText.trim().isEmpty()) ? AssetTrainScreenHelper.getComponentTypeOptionTitle(currentAsset, currentAsset.componentType, false) :
											oldFieldText.trim() + " - " + AssetTrainScreenHelper.getComponentTypeOptionTitle(currentAsset, currentAsset.componentType, false);

						if (currentAsset.getName().trim().equals(oldCompleteName) && currentAsset.getNameField() != null) {
							String newCompleteName = (newFieldText == null || newFieldText.trim().isEmpty()) ? AssetTrainScreenHelper.getComponentTypeOptionTitle(currentAsset, currentAsset.componentType, false) :
									newFieldText.trim() + " - " + AssetTrainScreenHelper.getComponentTypeOptionTitle(currentAsset, currentAsset.componentType, false);
							currentAsset.getNameField().setSelectedOptionWithValue(newCompleteName);

							setAssetValues(i);

							((FieldController) changeAssetController).getIttField().updateDropDownSelectionForChangeAssetField(i, newCompleteName);
							((SpinnerController) changeAssetController).updateItem(i, newCompleteName);

							assetComponentsListController.refreshAssetDescription(i);
						}
					}
				}
			}
		}

		if (asset != null) {
			if (!inReadOnlyMode) {
				// The tab colors are refreshed after any text change on an asset in editing mode.
				assetComponentsListController.refreshAssetTabColor();
			}
		}
	}

	/**
	 * Shows or hides a controller's row by setting it to VISIBLE or GONE.
	 */
	private void setRowVisibility(FormElementController element, boolean visibleTemp) {

		View rowView = element.getView();

		rowView.setVisibility((visibleTemp) ? View.VISIBLE : View.GONE);
	}

	// Getters.
	// getControllers(int assetPos)
	public HashMap<ITTField, FormElementController> getControllers(int assetPos) {
		// Returns the current-data list in mode 1 and the as-built list otherwise; assetPos must
		// be a valid index into totalAssets.
		return (mode == 1) ? controllers1.get(assetPos) : controllers2.get(assetPos);
	}

	// getVisibleControllers(int assetPos)
	public HashMap<ITTField, FormElementController> getVisibleControllers(int assetPos) {
		// Same mode rule as getControllers, but for the map of controllers currently shown.
		return (mode == 1) ? visibleControllers1.get(assetPos) : visibleControllers2.get(assetPos);
	}

	// getOrderedVisibleControllers(int assetPos)
	public List<FormElementController> getOrderedVisibleControllers(int assetPos) {
		// Same mode rule; this ordered list is what the save code reads for an asset's field
		// values.
		return (mode == 1) ? orderedVisibleControllers1.get(assetPos) : orderedVisibleControllers2.get(assetPos);
	}
}
