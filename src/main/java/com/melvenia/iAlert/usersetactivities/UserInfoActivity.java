/*
 * Shows the signed-in user's profile as an editable form: text fields with inline error rows, plus
 * two subscription check boxes. On creation the form is built and getUserDetails fills it, from
 * the server when one is reachable or otherwise from values cached in the key store. A successful
 * server fetch also caches the data and attaches the edit listeners. Edits flow into the form
 * model through MyTextWatcher and clear serverSubmitted, which the up button checks before
 * leaving. The save button runs updateUserProfile, which validates the fields, uploads the model
 * values and caches what the server sends back.
 */
package com.melvenia.iAlert.usersetactivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Explode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomTextViewController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.iAlert.equipactivities.EquipInterface;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetUserInfoResponse;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.UpdateUserInfoResponse;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as an EquipInterface listener, but its displaySerialInfo, displayRpdResponse, displaycurve
 * and exceptionRaised callbacks are empty, and displayUserInfo only posts an empty task to the UI
 * thread.
 */
public class UserInfoActivity extends AppCompatActivity implements EquipInterface {
	/**
	 * Holds the form model, keyed by the element names given to each controller ("email",
	 * "firstName", "company" and so on); every setValue and getValue call below uses these same
	 * strings, so renaming an element means changing them all.
	 */
	private FormController formController;
	private Button saveuserinfobutton;
	/**
	 * The only section in the form; displayrefresh walks its elements to recolour text fields.
	 */
	private FormSectionController section;
	/**
	 * Each controller's constructor name is its model key; companyName is registered under
	 * "company", not "companyName".
	 */
	private CustomEditTextController passwordtext, verifypasswordtext, title, firstName, phone, alternativePhone;
	private CustomEditTextController email, lastName, companyName, emailAlternative;
	/**
	 * Replaced on each save; after a reply it is kept on screen by updateProgressDialog and reused
	 * as a message box rather than being dismissed.
	 */
	private ProgressDialog progressdialog;
	private SpinnerController countrySpinner, marketSpinner;

	/**
	 * Set by saveinfo from the first element of the JSON array the server returns; onPostExecute
	 * shows the saved message only when it is true.
	 */
	private boolean js = false;

	Menu mymenu;

	/**
	 * Maps a market's display name to its code, filled by setupRegData from cached [code, name]
	 * pairs.
	 */
	private HashMap<String, String> marketcode = new HashMap<String, String>();
	/**
	 * Market names in the cached order; saveinfo indexes it with the spinner position minus one.
	 */
	private ArrayList<String> marketlist = new ArrayList<String>();

	/**
	 * Maps a country's display name to its code, built the same way as marketcode.
	 */
	private HashMap<String, String> countycode = new HashMap<String, String>();
	private ArrayList<String> countrylist = new ArrayList<String>();
	/**
	 * Error rows placed under their fields; they stay hidden until a validator or focus listener
	 * shows them.
	 */
	private CustomTextViewController emailError, firstNameError, lastNameError, companyNameError;
	private CheckBox productAlerts,salesNotify;
	private JSONObject testobject;
	/**
	 * True until a field edit or check box change; reset to true when any reply to
	 * updateUserProfile arrives, and read by the up button to decide whether to warn.
	 */
	private boolean serverSubmitted = true;

	/**
	 * A restored instance is not rebuilt: it calls super.onCreate with null so no saved state is
	 * replayed, finishes itself and relaunches the main screen. A fresh start inflates the layout
	 * and builds the form.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			super.onCreate(null);
			finish();
			ApplicationHelper.getInstance().launchMainScreen(false);
			return;
		} else {
			super.onCreate(savedInstanceState);
			// The layout must provide saveuserinfo, product_alerts1, sales_notify1 and
			// form_elements_container, since each is looked up by id below.
			setContentView(R.layout.custom_form);
		}

		saveuserinfobutton = (Button) findViewById(R.id.saveuserinfo);
		getSupportActionBar().setElevation(0);
		saveuserinfobutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateUserProfile();
			}
		});

		// The check boxes live in the layout, not in the form model, so their values are always
		// read and written directly on these views.
		productAlerts = (CheckBox) findViewById(R.id.product_alerts1);
		salesNotify = (CheckBox) findViewById(R.id.sales_notify1);

		// Keeps the keyboard hidden on entry and resizes the window when it opens, so the form
		// stays reachable above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setTitle(getString(R.string.example));

		// Must run after the check boxes are found: when offline, getUserDetails fills the form at
		// once through loadSavedUserInfo, which calls setChecked on them.
		setupForm();

		// Tablets keep free rotation; phones are locked to portrait.
		if (getResources().getBoolean(R.bool.isTablet)) {
			;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}  
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the single personal section, gives the views to the form container, sizes and hides
	 * the error rows, loads the user's data and then replaces the action bar title with a centred
	 * custom view.
	 */
	protected void setupForm() {

		formController = new FormController(this);
		section = new FormSectionController(this, getString(R.string.personal));
		// Stretches the section header to full width so the centre gravity centres its text across
		// the screen.
		final TextView sectionText = (TextView) section.getView().findViewById(R.id.list_item_section_text);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sectionText.setLayoutParams(params);
		sectionText.setGravity(Gravity.CENTER_HORIZONTAL);


		// The primary email is shown from the key store but cannot be edited, and
		// updateUserProfile does not upload it.
		email = new CustomEditTextController(this, "email", getString(R.string.email_small));
		email.setEnabled(false);
		section.addElement(email);

		emailAlternative = new CustomEditTextController(this, "emailAlternative", getString(R.string.email_small_alternative));
		emailAlternative.setEnabled(true);
		section.addElement(emailAlternative);

		// Error rows have no label; each is a separate element added right after the field it
		// reports on.
		emailError = new CustomTextViewController(this,"emailError",null);
		section.addElement(emailError);

		firstName = new CustomEditTextController(this, "firstName", getString(R.string.first_name));
		firstName.setEnabled(true);
		section.addElement(firstName);

		firstNameError = new CustomTextViewController(this,"firstNameError",null);
		section.addElement(firstNameError);

		lastName = new CustomEditTextController(this, "lastName", getString(R.string.last_name));
		lastName.setEnabled(true);
		section.addElement(lastName);

		lastNameError = new CustomTextViewController(this,"lastNameError",null);
		section.addElement(lastNameError);

		companyName = new CustomEditTextController(this, "company", getString(R.string.company));
		companyName.setEnabled(true);
		section.addElement(companyName);

		companyNameError = new CustomTextViewController(this,"companyNameError",null);
		section.addElement(companyNameError);

		title = new CustomEditTextController(this, "title", getString(R.string.title));
		title.setEnabled(true);
		section.addElement(title);

		phone = new CustomEditTextController(this, "phone", getString(R.string.phone));
		phone.setEnabled(true);
		section.addElement(phone);

		alternativePhone = new CustomEditTextController(this, "alternativePhone", getString(R.string.phone_alternative));
		alternativePhone.setEnabled(true);
		section.addElement(alternativePhone);

		// Element views exist only after recreateViews, so the adjustHeight and getView calls
		// below must follow it.
		formController.addSection(section);

		ViewGroup formViewGroup = (ViewGroup) findViewById(R.id.form_elements_container);
		formController.recreateViews(formViewGroup);

		// set height of error/hint text
		float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
				getResources().getDisplayMetrics());
		// The 22 dp height is converted to pixels for the screen; on a density of 2.0 that gives
		// 44 pixels.
		emailError.adjustHeight(height);
		firstNameError.adjustHeight(height);
		lastNameError.adjustHeight(height);
		companyNameError.adjustHeight(height);

		// GONE rather than INVISIBLE, so hidden rows take no space until validation shows them.
		emailError.getView().setVisibility(View.GONE);
		firstNameError.getView().setVisibility(View.GONE);
		lastNameError.getView().setVisibility(View.GONE);
		companyNameError.getView().setVisibility(View.GONE);

		section.getElements();

		// Fills the form; on the offline path this happens synchronously, before the action bar is
		// set up.
		getUserDetails();

		LayoutInflater inflator = getLayoutInflater();
		// The custom title view is centred in the bar and uses a font loaded from the app's
		// assets; the default title is hidden in its favour.
		View cview = inflator.inflate(R.layout.actionbar_titletext_layout, null);
		ActionBar.LayoutParams lp;
		lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER);

		ActionBar actionBar1 = getSupportActionBar();
		actionBar1.setTitle(getString(R.string.title_activity_user_info));
		actionBar1.setCustomView(cview, lp);

		TextView actionbartext = (TextView) cview.findViewById(R.id.actionbar_textview);
		actionbartext.setText(getString(R.string.title_activity_user_info));
		Typeface myCustomFont0 = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");
		actionbartext.setTypeface(myCustomFont0);

		actionBar1.setDisplayShowCustomEnabled(true);
		actionBar1.setDisplayShowTitleEnabled(false);
		// The up arrow arrives in onOptionsItemSelected as android.R.id.home, where unsaved
		// changes are checked.
		actionBar1.setDisplayHomeAsUpEnabled(true);
		actionBar1.setHomeButtonEnabled(true);
		getWindow().setExitTransition(new Explode());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		mymenu = menu;
		getMenuInflater().inflate(R.menu.menu_after_drawer, mymenu);
		// The shared menu resource is inflated and then these four actions are hidden, so none of
		// them shows on this screen.
		MenuItem item0 = menu.findItem(R.id.action_login);
		MenuItem item1 = menu.findItem(R.id.action_refresh);
		MenuItem item2 = menu.findItem(R.id.action_diagnostics);
		MenuItem item3 = menu.findItem(R.id.action_export);
		item0.setVisible(false);
		item1.setVisible(false);
		item2.setVisible(false);
		item3.setVisible(false);
		return true;
	}

	@Override
	public void displaySerialInfo(String src) {
	}

	@Override
	public void displayRpdResponse(String src) {
	}

	@Override
	public void displaycurve(Bitmap bitmap){

	}


	/**
	 * Fetches the profile when the active network reports a connection. A data reply fills the
	 * form and caches it; an error whose text equals the server-communication string falls back to
	 * the cache; any other error leaves the form unfilled. With no connection it warns and loads
	 * the cache at once.
	 */
	public void getUserDetails() {

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			ITTiAlertGetiAlertData.getUserInformation(new OnUserInfoCompletionHandler() {
				@Override
				public void onResponse(String errorMessage, Object info) {
					// The instanceof test also rejects a null info, so only a real data object
					// reaches displayrefresh.
					if (errorMessage == null && info instanceof GetUserInfoResponse.Data) {
						GetUserInfoResponse.Data data = (GetUserInfoResponse.Data) info;
						displayrefresh(data);
						// Only this path attaches the text and focus listeners, through
						// displayrefresh; when the form is filled from the cache they are not
						// attached.
						saveUserInfo(data);
					} else if (errorMessage != null && errorMessage.equals(
							UserInfoActivity.this.getResources().getString(R.string.server_com_error))) {
						// load saved user info
						loadSavedUserInfo();
					}
				}

				@Override
				public void onCompletion(String errorMessage, JSONObject response) {

				}
			});
		} else {
			Toast.makeText(this,getString(R.string.no_connection), Toast.LENGTH_LONG).show();
			loadSavedUserInfo();
		}
	}

	@Override
	public void displayUserInfo(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * Caches the fetched profile under key-store keys that loadSavedUserInfo reads back; note
	 * "firstname" and "lastname" are lower case, unlike the form keys. The primary email is not
	 * written here.
	 */
	private void saveUserInfo(GetUserInfoResponse.Data data) {
		KeyStoreController.getKeyStore().setPreference("emailAlternative", data.emailAlternative);
		KeyStoreController.getKeyStore().setPreference("firstname", data.firstName);
		KeyStoreController.getKeyStore().setPreference("lastname", data.lastName);
		KeyStoreController.getKeyStore().setPreference("title", data.title);
		KeyStoreController.getKeyStore().setPreference("company", data.companyName);
		KeyStoreController.getKeyStore().setPreference("phone", data.phone);
		KeyStoreController.getKeyStore().setPreference("alternativePhone", data.phoneAlternative);
		KeyStoreController.getKeyStore().setPreference("productAlerts",
				data.subscriptions.get("productAlerts"));
		KeyStoreController.getKeyStore().setPreference("veryLimitedNotificationsOfSales",
				data.subscriptions.get("veryLimitedNotificationsOfSales"));
		// Kept in the store only; the form does not show it.
		KeyStoreController.getKeyStore().setPreference("failedLoginAttempts",
				data.failedLoginAttempts);
	}

	/**
	 * Rebuilds a profile from the cache, using "" for missing strings and false for missing
	 * subscriptions, and reuses fillFormWithData to show it.
	 */
	private void loadSavedUserInfo() {
		// email
		String email = KeyStoreController.getKeyStore().getString("email", "");
		// Set on its own because the Data constructor takes no email.
		formController.getModel().setValue("email", email);

		String emailAlternative = KeyStoreController.getKeyStore().getString("emailAlternative", "");
		String firstName = KeyStoreController.getKeyStore().getString("firstname", "");
		String lastName = KeyStoreController.getKeyStore().getString("lastname", "");
		String title = KeyStoreController.getKeyStore().getString("title", "");
		String company = KeyStoreController.getKeyStore().getString("company", "");
		String phone = KeyStoreController.getKeyStore().getString("phone", "");
		String phoneAlternative = KeyStoreController.getKeyStore().getString("alternativePhone", "");
		// Both keys are always put with a non-null default, so fillFormWithData can unbox them
		// without failing.
		final HashMap<String, Boolean> subscriptions = new HashMap<String, Boolean>();
		subscriptions.put("productAlerts",
				KeyStoreController.getKeyStore().getBoolean("productAlerts", false));
		subscriptions.put("veryLimitedNotificationsOfSales",
				KeyStoreController.getKeyStore().getBoolean("veryLimitedNotificationsOfSales", false));

		// The constructor is positional: emailAlternative, firstName, lastName, title, phone,
		// phoneAlternative, company, subscriptions; updateUserProfile uses the same order.
		fillFormWithData(new UpdateUserInfoResponse.Data(emailAlternative, firstName, lastName, title, phone,
				phoneAlternative, company, subscriptions));
	}

	/**
	 * Writes fetched values into the model, sets the check boxes, recolours plain text fields and
	 * then attaches the edit listeners.
	 */
	public void displayrefresh(GetUserInfoResponse.Data dataobject) {
		String email = KeyStoreController.getKeyStore().getString("email", "");
		formController.getModel().setValue("email", email);
		formController.getModel().setValue("emailAlternative", dataobject.emailAlternative);
		formController.getModel().setValue("firstName", dataobject.firstName);
		formController.getModel().setValue("lastName", dataobject.lastName);
		formController.getModel().setValue("title", dataobject.title);
		formController.getModel().setValue("company", dataobject.companyName);
		formController.getModel().setValue("phone", dataobject.phone);
		formController.getModel().setValue("alternativePhone", dataobject.phoneAlternative);
		// setChecked unboxes the Boolean, so the subscriptions map must hold both keys.
		productAlerts.setChecked(dataobject.subscriptions.get("productAlerts"));
		salesNotify.setChecked(dataobject.subscriptions.get("veryLimitedNotificationsOfSales"));
		// change text color of plain edit texts to black
		for (FormElementController control : section.getElements()) {
			// The exact-class test skips subclasses, so only elements whose class is
			// EditTextController itself are turned black.
			if(control.getClass() == EditTextController.class) {
				EditText editText = ((EditTextController) control).getEditText();
				editText.setTextColor(Color.BLACK);
			}
		}
		// Attached after the values are set, so filling the form does not fire the watchers and
		// mark it unsaved.
		setupOnFocusAndTextChangeListeners();

	}

	private void setupOnFocusAndTextChangeListeners() {
		// email
		email.getEditText().setEnabled(false);
		// Each watcher carries its controller so afterTextChanged can pick a validator by element
		// name.
		emailAlternative.getEditText().addTextChangedListener(new MyTextWatcher(emailAlternative));
		firstName.getEditText().addTextChangedListener(new MyTextWatcher(firstName));
		lastName.getEditText().addTextChangedListener(new MyTextWatcher(lastName));
		companyName.getEditText().addTextChangedListener(new MyTextWatcher(companyName));
		title.getEditText().addTextChangedListener(new MyTextWatcher(title));
		phone.getEditText().addTextChangedListener(new MyTextWatcher(phone));
		alternativePhone.getEditText().addTextChangedListener(new MyTextWatcher(alternativePhone));

		// Focus listeners only show an error when an empty field loses focus; hiding it again is
		// left to the validators the watcher runs.
		firstName.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String inputString = firstName.getEditText().getText().toString().trim();
				if (!hasFocus && inputString.equals("")) {
					firstNameError.getView().setVisibility(View.VISIBLE);
					firstNameError.getTextView()
							.setText(UserInfoActivity.this.getResources().getString(R.string.reg_first_name_error));

				}
			}
		});

		lastName.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				String inputString = lastName.getEditText().getText().toString().trim();
				if (!hasFocus && inputString.equals("")) {
					lastNameError.getView().setVisibility(View.VISIBLE);
					lastNameError.getTextView()
							.setText(UserInfoActivity.this.getResources().getString(R.string.reg_last_name_error));

				}
			}
		});

		companyName.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				String inputString = companyName.getEditText().getText().toString().trim();
				if (!hasFocus && inputString.equals("")) {
					companyNameError.getView().setVisibility(View.VISIBLE);
					companyNameError.getTextView()
							.setText(UserInfoActivity.this.getResources().getString(R.string.reg_company_name_error));

				}
			}
		});

		// A toggle only marks the form unsaved; the checked state is read at save time.
		productAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				serverSubmitted = false;
			}
		});

		salesNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				serverSubmitted = false;
			}
		});

	}

	/**
	 * Runs on every edit: marks the form unsaved, then validates and stores the four checked
	 * fields; title, phone and alternativePhone are copied straight into the model by the default
	 * branch.
	 */
	private class MyTextWatcher implements TextWatcher {
		private CustomEditTextController controller;

		private MyTextWatcher(CustomEditTextController controller) {
			this.controller = controller;
		}

		@Override
		public void afterTextChanged(Editable s) {

			serverSubmitted = false;

			// The cases must match the controller names, hence "company" rather than
			// "companyName".
			switch (controller.getName()) {
				case "emailAlternative": {
					validateEmail(controller.getEditText());
					break;
				}
				case "firstName": {
					validateFirstName(controller.getEditText());
					break;
				}
				case "lastName": {
					validateLastName(controller.getEditText());
					break;
				}
				case "company": {
					validateCompanyName(controller.getEditText());
					break;
				}
				default:
					formController.getModel().setValue(controller.getName(), controller.getEditText().getText().toString());
					break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}

	/**
	 *
	 * @return true if validated else false
	 */
	private boolean validateEmail(EditText editText) {
		boolean isValid = true;
		String input = editText.getText().toString();
		String inputString = editText.getText().toString().trim();
		if (!inputString.isEmpty() && !inputString.matches("^[a-zA-Z0-9.!#$%&'+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+){1,3}$")) {
			emailError.getView().setVisibility(View.VISIBLE);
			emailError.getTextView().setText(getResources().getString(R.string.email_validation));
			isValid = false;
		} else if (!inputString.isEmpty()) {
			emailError.getView().setVisibility(View.GONE);
		} else {
			emailError.getView().setVisibility(View.GONE);
		}

		// Stores the untrimmed text, so surrounding spaces reach the upload even though the check
		// ignores them.
		formController.getModel().setValue("emailAlternative", input);
		return isValid;
	}

	/**
	 *
	 * @return true if validated else false
	 */
	private boolean validateFirstName(EditText editText) {
		// Required field: text that is empty or all whitespace fails, shows the error and moves
		// focus onto the now-focusable error row. Either way the untrimmed text is written to the
		// "firstName" key.
		boolean isValid = true;
		String input = editText.getText().toString();

		String inputString = input.trim();
		if (inputString.equals("")) {
			firstNameError.getView().setVisibility(View.VISIBLE);
			firstNameError.getTextView().setText(getResources().getString(R.string.reg_first_name_error));
			firstNameError.getTextView().setFocusable(true);
			firstNameError.getTextView().setFocusableInTouchMode(true);
			firstNameError.getTextView().requestFocus();
			isValid = false;
		} else {
			firstNameError.getView().setVisibility(View.GONE);
		}

		formController.getModel().setValue("firstName", input);
		return isValid;
	}

	/**
	 *
	 * @return true if validated else false
	 */
	private boolean validateLastName(EditText editText) {
		// Same rule as validateFirstName, for the "lastName" key and its error row.
		boolean isValid = true;
		String input = editText.getText().toString();

		String inputString = input.trim();
		if (inputString.equals("")) {
			lastNameError.getView().setVisibility(View.VISIBLE);
			lastNameError.getTextView().setText(getResources().getString(R.string.reg_last_name_error));
			lastNameError.getTextView().setFocusable(true);
			lastNameError.getTextView().setFocusableInTouchMode(true);
			lastNameError.getTextView().requestFocus();
			isValid = false;
		} else {
			lastNameError.getView().setVisibility(View.GONE);
		}

		formController.getModel().setValue("lastName", input);
		return isValid;
	}

	/**
	 *
	 * @return true if validated else false
	 */
	private boolean validateCompanyName(EditText editText) {
		// Same rule as validateFirstName, for the "company" key and its error row.
		boolean isValid = true;
		String input = editText.getText().toString();

		String inputString = input.trim();
		if (inputString.equals("")) {
			companyNameError.getView().setVisibility(View.VISIBLE);
			companyNameError.getTextView().setText(getResources().getString(R.string.reg_company_name_error));
			companyNameError.getTextView().setFocusable(true);
			companyNameError.getTextView().setFocusableInTouchMode(true);
			companyNameError.getTextView().requestFocus();
			isValid = false;
		} else {
			companyNameError.getView().setVisibility(View.GONE);
		}

		formController.getModel().setValue("company", input);
		return isValid;
	}

	/**
	 * Every validator runs so each error row is refreshed and each model value updated. The call
	 * is placed before && so short-circuiting never skips it. If several fail, companyName's error
	 * row takes focus last.
	 */
	private boolean validateRegisterForm() {
		boolean isEmailValid = validateEmail(emailAlternative.getEditText());
		boolean isBasicValid = validateFirstName(firstName.getEditText());
		isBasicValid = validateLastName(lastName.getEditText()) && isBasicValid;
		isBasicValid = validateCompanyName(companyName.getEditText()) && isBasicValid;
		return isEmailValid && isBasicValid;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up leaves at once when nothing is unsaved; otherwise a dialog asks first, where OK
		// discards the edits and finishes and Cancel stays. Either way the item counts as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				if (serverSubmitted) {
					finish();
				} else {
					android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this)
							.setMessage(getString(R.string.user_profile));
					dialogBuilder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.cancel();
							finish();
						}
					});
					dialogBuilder.setNegativeButton(getString(R.string.cancel_caps), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.cancel();
						}
					});
					android.app.AlertDialog alert = dialogBuilder.create();
					alert.show();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Uploads the profile only when a network is connected and validation passes. Values come from
	 * the form model, so a field never set there is sent as "", and the subscriptions come from
	 * the check boxes. A modal progress dialog stays up until the reply arrives.
	 */
	public void updateUserProfile() {

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			if (!validateRegisterForm()) {
				return;
			}

			String emailAlternative = formController.getModel().getValue("emailAlternative") == null? "": formController.getModel().getValue("emailAlternative").toString();
			String firstName = formController.getModel().getValue("firstName") == null? "": formController.getModel().getValue("firstName").toString();
			String lastName = formController.getModel().getValue("lastName") == null ? "": formController.getModel().getValue("lastName").toString();
			String title = formController.getModel().getValue("title") == null ? "": formController.getModel().getValue("title").toString();
			String phone = formController.getModel().getValue("phone") == null? "": formController.getModel().getValue("phone").toString();
			String alternativePhone = formController.getModel().getValue("alternativePhone") == null ? "": formController.getModel().getValue("alternativePhone").toString();
			String companyName = formController.getModel().getValue("company") == null? "": formController.getModel().getValue("company").toString();

			Boolean productAlertsValue = productAlerts.isChecked();
			Boolean salesNotifyValue = salesNotify.isChecked();
			HashMap<String,Boolean> toUpload = new HashMap<String,Boolean>();
			toUpload.put("productAlerts", productAlertsValue);
			toUpload.put("veryLimitedNotificationsOfSales", salesNotifyValue);

			final UpdateUserInfoResponse.Data objectToUpload = new UpdateUserInfoResponse.Data(emailAlternative,
					firstName,
					lastName,
					title,
					phone,
					alternativePhone,
					companyName,
					toUpload);

			// Cannot be dismissed while the request runs; updateProgressDialog makes it
			// dismissible and shows the reply.
			progressdialog = ProgressDialog.show(UserInfoActivity.this,
					getString(R.string.saving_info),
					getString(R.string.wait_saving_info));
			progressdialog.setIndeterminate(true);
			ProgressBar pb = (ProgressBar) progressdialog.findViewById(android.R.id.progress);
			pb.setAlpha(1.0f);
			progressdialog.setCancelable(false);

			ITTiAlertGetiAlertData.updateUserInformation(new OnUserInfoCompletionHandler() {
				@Override
				public void onResponse(String errorMessage, Object info) {
					// Only a full UpdateUserInfoResponse counts as success; the form is then
					// refilled from the data the server returns and that data is cached.
					if (errorMessage == null && info instanceof UpdateUserInfoResponse) {
						UpdateUserInfoResponse response = (UpdateUserInfoResponse) info;
						updateProgressDialog(response.message);
						UpdateUserInfoResponse.Data data = response.data;
						fillFormWithData(data);

						//save to store
						KeyStoreController.getKeyStore().setPreference("emailAlternative", data.emailAlternative);
						KeyStoreController.getKeyStore().setPreference("firstname", data.firstName);
						KeyStoreController.getKeyStore().setPreference("lastname", data.lastName);
						KeyStoreController.getKeyStore().setPreference("title", data.title);
						KeyStoreController.getKeyStore().setPreference("company", data.companyName);
						KeyStoreController.getKeyStore().setPreference("phone", data.phone);
						KeyStoreController.getKeyStore().setPreference("alternativePhone", data.phoneAlternative);
						KeyStoreController.getKeyStore().setPreference("productAlerts",
								data.subscriptions.get("productAlerts"));
						KeyStoreController.getKeyStore().setPreference("veryLimitedNotificationsOfSales",
								data.subscriptions.get("veryLimitedNotificationsOfSales"));
					} else {
						updateProgressDialog(errorMessage);
					}
					// Set after any reply, success or error, so the up button then leaves without
					// asking. It comes after fillFormWithData so that check box listeners fired by
					// refilling cannot leave the form marked unsaved.
					serverSubmitted = true;
				}

				@Override
				public void onCompletion(String errorMessage, JSONObject response) {

				}
			}, objectToUpload);
		} else {
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns the spinner dialog into a message box: hides the progress bar, lets the user dismiss
	 * it, and shows the given text. Does nothing if no dialog was ever shown.
	 */
	private void updateProgressDialog(String messageText) {
		if (progressdialog != null) {
			final ProgressBar pb = (ProgressBar) progressdialog.findViewById(android.R.id.progress);
			pb.setVisibility(View.GONE);
			pb.setAlpha(0.0f);
			progressdialog.setCancelable(true);
			progressdialog.setCanceledOnTouchOutside(true);
			progressdialog.setMessage(messageText);
		}
	}

	/**
	 * Writes every editable field into the model and sets both check boxes; the map must hold both
	 * subscription keys because setChecked unboxes them.
	 */
	private void fillFormWithData(UpdateUserInfoResponse.Data data) {
		formController.getModel().setValue("emailAlternative", data.emailAlternative);
		formController.getModel().setValue("firstName", data.firstName);
		formController.getModel().setValue("lastName", data.lastName);
		formController.getModel().setValue("title", data.title);
		formController.getModel().setValue("company", data.companyName);
		formController.getModel().setValue("phone", data.phone);
		formController.getModel().setValue("alternativePhone", data.phoneAlternative);
		productAlerts.setChecked(data.subscriptions.get("productAlerts"));
		salesNotify.setChecked(data.subscriptions.get("veryLimitedNotificationsOfSales"));
	}

	@Override
	public void exceptionRaised(String exceptionMessage){
	}

	/**
	 * Sends a wider registration record over SOAP in a background task. The record is a JSON
	 * object built from the model, the two spinners and the stored user id. The reply should be a
	 * JSON array whose first element is a boolean. On success the first name, last name and email
	 * are cached under the GlobalDefaults keys.
	 */
	public void saveinfo() {
		Log.w("SAVE USER INFO", "CLICKED");
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {

			new AsyncTask<String, Void, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressdialog = ProgressDialog.show(UserInfoActivity.this,
							getString(R.string.saving_info),
							getString(R.string.wait_saving_info));
					progressdialog.setIndeterminate(true);
					progressdialog.setCancelable(false);
				}

				@Override
				protected String doInBackground(String... params) {

					JSONObject user = new JSONObject();
					try {
						user.put("PHONE_NO", formController.getModel().getValue("phone"));

						// Spinner position 0 is treated as no choice: minus one gives -1, which
						// sends an empty country or market.
						int pos1 = countrySpinner.getSpinner().getSelectedItemPosition() - 1;
						int pos2 = marketSpinner.getSpinner().getSelectedItemPosition() - 1;
						user.put("COUNTRY_DESCR", pos1 == -1 ? "" : countrylist.get(pos1));
						user.put("CITY", formController.getModel().getValue("city").toString());
						user.put("LAST_NAME", formController.getModel().getValue("lastName").toString());
						user.put("FIRST_NAME", formController.getModel().getValue("firstName").toString());
						user.put("EMAIL", formController.getModel().getValue("email").toString());
						user.put("POSTAL_CODE",formController.getModel().getValue("postalcode").toString());
						user.put("COMPANY", formController.getModel().getValue("company").toString());

						String marketc = "";
						String marketn = "";
						if (pos2 != -1) {
							marketn = marketlist.get(pos2).toString();
							marketc = marketcode.get(marketn);
						}
						user.put("MARKET", marketn);
						user.put("MARKET_CODE", marketc);
						user.put("PASSWORD_REMINDER_ANSWER",formController.getModel().getValue("securityanswer"));
						user.put("USERID", KeyStoreController.getKeyStore().getString("userid", "jdoe"));

						String countryname = (countrylist.get(pos1)).toString();
						user.put("COUNTRY_CODE",countycode.get(countryname));

						Log.w("COUNTRYCODE", String.valueOf(countycode));
						user.put("PASSWORD_REMINDER_QUEST",formController.getModel().getValue("securityquestion"));
						user.put("LOCATION",formController.getModel().getValue("location"));
						user.put("POSTAL_CODE",formController.getModel().getValue("postalcode"));

						String password = (String) formController.getModel().getValue("password");
						String verifypassword = (String) formController.getModel().getValue("verifypassword");

						// the password is only sent when both entries match
						if (password != null && password.trim().length() > 0) {
							if (password.equals(verifypassword)) {
								user.put("PASSWORD",formController.getModel().getValue("password"));
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					SoapObject request = null;
					SoapSerializationEnvelope envelope = null;
					HttpTransportSE androidHttpTransport = null;
					envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					request = new SoapObject("http://server.vendor.example/", "editUserRegData");
					request.addProperty("arg0", user.toString());
					envelope.bodyOut = request;
					// The 10000 passed here is the transport timeout in milliseconds.
					androidHttpTransport = new HttpTransportSE("https://api.vendor.example/lite2/eprismws?wsdl", 10000);

					SoapPrimitive resultsRequestSOAP = null;
					try {
						// An IOException ends the task with its text; an XmlPullParserException is
						// reported but still falls through to reading the response.
						androidHttpTransport.call("http://server.vendor.example//editUserRegData", envelope);
					} catch (IOException e) {
						e.printStackTrace();
						checkstatus(e);

						return e.toString();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						checkstatus(e);

					}
					try {
						resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();

					} catch (SoapFault e) {

						e.printStackTrace();
						checkstatus(e);
						return e.toString();

					} catch (Exception e) {

						e.printStackTrace();
						checkstatus(e);
						return e.toString();
					}
					if (resultsRequestSOAP != null) {

						System.out.println("SOAP RESPONSE Í" + resultsRequestSOAP.toString());
					}

					// A null response gives "", which then fails to parse as JSON in
					// onPostExecute.
					return resultsRequestSOAP == null ? "" : resultsRequestSOAP.toString();
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					JSONArray jsonarray = null;

					try {
						// A reply of "[true]" sets js to true, shows the saved message and caches
						// the names and email; "[false]" shows the server-communication message.
						jsonarray = new JSONArray(result);
					} catch (JSONException e1) {
						checkstatus(e1);
						e1.printStackTrace();

					}

					if (jsonarray != null) {
						try {
							js = (Boolean) jsonarray.get(0);
						} catch (JSONException e) {
							e.printStackTrace();
							checkstatus(e);
						}
					}
					// The dialog is kept but made dismissible, with its progress bar faded out, so
					// it can show the result.
					final ProgressBar pb = (ProgressBar) progressdialog.findViewById(android.R.id.progress);
					pb.setAlpha(0.0f);
					progressdialog.setCancelable(true);
					progressdialog.setCanceledOnTouchOutside(true);
					if (!js) {
						progressdialog.setMessage(getString(R.string.server_com_error));
					} else {
						progressdialog.setMessage(getString(R.string.saved_info));
						// Update info in Keystore

						KeyStoreController.getKeyStore().setPreference(GlobalDefaults.firstname,
								formController.getModel().getValue("firstName"));
						KeyStoreController.getKeyStore().setPreference(GlobalDefaults.lastname,
								formController.getModel().getValue("lastName"));
						KeyStoreController.getKeyStore().setPreference(GlobalDefaults.email,
								formController.getModel().getValue("email"));

					}

				}

			}.execute("");
		} else {

			// Offline, the toast appends the stored user id, or "NULL" when none is stored.
			Toast.makeText(UserInfoActivity.this, getString(R.string.no_connection) + KeyStoreController.getKeyStore().getString("userid", "NULL"), Toast.LENGTH_LONG).show();

			if (KeyStoreController.getKeyStore().getString("userid", "NULL").equals("NULL")) {
			} else {

			}
		}

	}

	/**
	 * Called from the background task, so the dialog update is posted to the UI thread.
	 */
	public void checkstatus(Exception e) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressdialog.setMessage(getString(R.string.server_com_error));
				if (KeyStoreController.getKeyStore().getString("userid", "NULL").equals("NULL")) {
				} else {

				}
			}
		});

	}



	/**
	 * Parses the cached country and market strings as JSON arrays of [code, name] pairs, adding
	 * each name to its list and mapping name to code. For [["GR","Greece"]], countrylist gets
	 * "Greece" and countycode maps "Greece" to "GR". A repeated name appears twice in the list,
	 * but the map keeps only the last code.
	 */
	private void setupRegData() {

		String countrycode = KeyStoreController.getKeyStore().getString(GlobalDefaults.countrycode, "");
		String marketcode1 = KeyStoreController.getKeyStore().getString(GlobalDefaults.marketcode, "");

		JSONArray countrarray, marketarray;
		countrarray = marketarray = null;
		// If either string fails to parse, the array that did not parse stays null and nothing is
		// loaded.
		try {
			countrarray = new JSONArray(countrycode);
			marketarray = new JSONArray(marketcode1);
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		if (countrarray != null && marketarray != null) {
			for (int index = 0; index < countrarray.length(); index++) {
				try {
					JSONArray temparr = (JSONArray) countrarray.get(index);
					String c = (String) temparr.get(1);
					countrylist.add(c);
					// A malformed entry throws here and is skipped, and the loop moves on to the
					// next pair.
					countycode.put((String) temparr.get(1), (String) temparr.get(0));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.w("COUNTRYCODE", countycode.toString());
			}

			for (int index = 0; index < marketarray.length(); index++) {
				try {
					JSONArray temparr = (JSONArray) marketarray.get(index);
					String c = (String) temparr.get(1);
					marketlist.add(c);

					marketcode.put((String) temparr.get(1), (String) temparr.get(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

	}
}
