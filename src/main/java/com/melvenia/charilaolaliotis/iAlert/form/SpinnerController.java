/*
 * Builds a form field around a Spinner whose first row is a blank placeholder, and keeps the form
 * model's value for this field in step with the spinner's selection. Spinner position 0 means
 * nothing is chosen and stores null. Any position p from 1 up maps to values.get(p - 1), or to p
 * itself when values is null. The item-edit methods copy the list, reload the adapter, shift the
 * selection and the tracked peripheral index, and then write the model. They need createFieldView
 * to have run first, since that is where spinnerAdapter is set. The selection listener also
 * updates ittField's option, notifies a delegate, and can refuse a switch away from a gearbox
 * option by reselecting it and showing a dialog.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.util.ArrayList;
import java.util.List;

/**
 * Form spinner controller
 */
public class SpinnerController extends FieldController {

	/**
	 * Generated once and shared by every instance; getSpinner looks the id up only inside this
	 * controller's own view.
	 */
	private static final int SPINNER_ID = View.generateViewId();
	private final String prompt;
	/**
	 * Model values parallel to items, offset by the placeholder row; each item edit makes it the
	 * same list as items.
	 */
	private List<?> values;
    /**
     * Replaced by a fresh ArrayList on every edit, so the list given to the constructor is only
     * read there.
     */
    private List<String> items;
    private ArrayAdapter<String> spinnerAdapter;
    private Spinner spinner;
	/**
	 * An index into items that addItem and removeItem shift so it keeps pointing at the same
	 * entry.
	 */
	private int peripheralAssetPosition;

	public SpinnerController(final Context context, final String name,
			final String label, final boolean required, final String prompt,
			List<String> items, boolean valuesFromItems) {
		// With valuesFromItems the labels themselves become model values; otherwise values stays
		// null and the model stores the raw spinner position.
		this(context, name, label, required, prompt, items, valuesFromItems ? items : null);
	}

    public SpinnerController(final Context context, final String name,
							 final String label, final boolean required, final String prompt,
							 final List<String> items, final List<?> values) {
		super(context, name, label, required);
		this.prompt = prompt;
		this.items = items;
		this.values = values;
	}

	/**
	 * Cached on first call; until createFieldView's view is attached under getView() the lookup
	 * has nothing to find.
	 */
	public Spinner getSpinner() {
	    if (spinner == null) {
            spinner = getView().findViewById(SPINNER_ID);
        }
	    return spinner;
    }

	public int getPeripheralAssetPosition() {
		return peripheralAssetPosition;
	}

	public void setPeripheralAssetPosition(int peripheralAssetPosition) {
		this.peripheralAssetPosition = peripheralAssetPosition;
	}

	public void updateItem(int position, String item) {
		items = new ArrayList<>(items);
		items.set(position, item);
		values = items;
		spinnerAdapter.clear();
		spinnerAdapter.addAll(items);

		// Only the model is rewritten here; the spinner's position is left as it was, so an edited
		// selected label is stored at once. Example: position 3 stores values.get(2).
		int selectedPosition = getSpinner().getSelectedItemPosition();
		Object value = selectedPosition == 0 ? null : values.get(selectedPosition - 1);
		getModel().setValue(getName(), value);
	}

	public void addItem(int position, String item) {
		items = new ArrayList<>(items);
		items.add(position, item);
		values = items;
		spinnerAdapter.clear();
		spinnerAdapter.addAll(items);

		// Example: a tracked index of 2 becomes 3 for an insert at 1 or 2, and stays 2 for an
		// insert at 3.
		peripheralAssetPosition = peripheralAssetPosition >= position ? peripheralAssetPosition + 1 : peripheralAssetPosition;

		int selectedPosition = getSpinner().getSelectedItemPosition();
		// With no selection (-1), the placeholder is assumed.
		selectedPosition = selectedPosition == -1 ? 0 : selectedPosition;
		// Spinner position p shows item p - 1, so it moves down one when that item sits at or
		// after the insert point. Example: selected 3, insert at 2 gives 4; insert at 3 keeps 3.
		selectedPosition = selectedPosition - 1 >= position ? selectedPosition + 1 : selectedPosition;

		// The first entry added to an empty list is selected automatically.
		if (values.size() == 1) {
			selectedPosition = 1;
		}

		Object value = selectedPosition == 0 ? null : values.get(selectedPosition - 1);
		getModel().setValue(getName(), value);
		getSpinner().setSelection(selectedPosition);
	}

	public void setItem(int position, String item) {
		// Captured before the adapter is reloaded and applied again afterwards, so the same row
		// stays chosen with its new label.
		int selectedPosition = getSpinner().getSelectedItemPosition();
		items = new ArrayList<>(items);
		items.set(position, item);
		values = items;
		spinnerAdapter.clear();
		spinnerAdapter.addAll(items);

		Object value = selectedPosition == 0 ? null : values.get(selectedPosition - 1);
		getModel().setValue(getName(), value);
		getSpinner().setSelection(selectedPosition);
	}

	public void removeItem(int position) {
		items = new ArrayList<>(items);
		items.remove(position);
		values = items;
		spinnerAdapter.clear();
		spinnerAdapter.addAll(items);

		// An entry at or after the removed index moves up one, including the removed entry itself.
		// Example: 3 becomes 2 for a removal at 1.
		peripheralAssetPosition = peripheralAssetPosition >= position ? peripheralAssetPosition - 1 : peripheralAssetPosition;

		int selectedPosition = getSpinner().getSelectedItemPosition();
		// The selected item itself was removed: the item that moved into its slot is picked, or
		// the new last one if it was last. Example: [a,b,c] with c selected (3), remove 2 gives 2
		// (b); an empty list falls back to the placeholder.
		if (selectedPosition - 1 == position) {
			if (items.size() > 0) {
				selectedPosition = position == items.size() ? items.size() : position + 1;
			} else {
				selectedPosition = 0;
			}
		} else if (selectedPosition - 1 >= position) {
			selectedPosition -= 1;
		}

		Object value = selectedPosition == 0 ? null : values.get(selectedPosition - 1);
		getModel().setValue(getName(), value);
		getSpinner().setSelection(selectedPosition);
	}

	public int getSelectedItemPosition() {
		return getSpinner().getSelectedItemPosition();
	}

	public void setSelection (int pos) {
		// The model is written before the spinner moves, and with values null the position itself
		// is stored.
		Object value = values == null ? pos : pos == 0 ? null : values.get(pos - 1);
		getModel().setValue(getName(), value);
		getSpinner().setSelection(pos);
	};

	@Override
	protected View createFieldView() {
        final Spinner spinner = new Spinner(getContext());
		spinner.setId(SPINNER_ID);
		spinner.setPrompt(prompt);
		// ArrayAdapter keeps this very list, and its clear() empties it, which is why each edit
		// copies items before calling clear() and then addAll(items).
		spinnerAdapter = new ArrayAdapter<>(getContext(),
					R.layout.simple_spinner_autosize_item, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Wrapping shifts every spinner position one above its item index, which the offset
		// arithmetic throughout relies on.
		spinner.setAdapter(
				new NothingSelectedSpinnerAdapter(
						spinnerAdapter,
						R.layout.spinner_nothing_selected,
						getContext()));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Same position-to-value mapping as setSelection; position 0 gives null.
				Object value = values == null ? position : position == 0 ? null : values.get(position - 1);

				// The guard applies only to an intermediate asset in an asset train on an
				// equipment-type field, and only when moving from a gearbox option to a
				// non-gearbox one.
				if (ittField != null && assetTrain != null && asset != null && asset.isIntermediate() && ittField.isEquipmentType()) {
					ITTOption selectedOption = ittField.getSelectedOption();
					ITTOption option = ittField.getOptionFromDropDownSelection((String) value);

					if (selectedOption != null && selectedOption.isGearboxOption() && option != null && !option.isGearboxOption()) {
						ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection = assetTrain.getDrivenConnection();
						ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection = assetTrain.getDriverConnection();

						// The asset's own peripherals are limited to the iAlert3OHS sensor type;
						// those of the driven and driver connections are taken regardless of type.
						List<ITTPeripheral> assetPeripherals = ScanScreenHelper.getAllPeripheralsOfAsset(asset.id, ITTPeripheral.SensorType.iAlert3OHS);
						int assetPeripheralsSize = assetPeripherals.size();

						List<ITTPeripheral> connectionPeripherals = new ArrayList<>();
						if (drivenConnection != null) {
							connectionPeripherals.addAll(ScanScreenHelper.getAllPeripheralsOfAsset(drivenConnection.id));
						}

						if (driverConnection != null) {
							connectionPeripherals.addAll(ScanScreenHelper.getAllPeripheralsOfAsset(driverConnection.id));
						}

						int connectionPeripheralsSize = connectionPeripherals.size();

						// Joined as a comma-separated list, connection tags first, then the
						// asset's own.
						StringBuilder allTags = new StringBuilder();
						for (int i = 0; i < connectionPeripheralsSize; i++) {
							allTags.append(connectionPeripherals.get(i).getTag().trim());
							if (i < connectionPeripheralsSize - 1) {
								allTags.append(", ");
							}
						}

						if (assetPeripheralsSize > 0) {
							if (connectionPeripheralsSize > 0) {
								allTags.append(", ");
							}
							for (int i = 0; i < assetPeripheralsSize; i++) {
								allTags.append(assetPeripherals.get(i).getTag().trim());
								if (i < assetPeripheralsSize - 1) {
									allTags.append(", ");
								}
							}
						}

						// With any peripherals found, the old gearbox entry is reselected; indexOf
						// + 1 turns a values index into a spinner position, and a missing entry
						// gives 0. The return skips the model and ittField updates for this call.
						if (assetPeripheralsSize > 0 || connectionPeripheralsSize > 0) {
							String gearboxOption = ittField.getDropDownSelectionFromSelectedOption(selectedOption);
							int pos = values.indexOf(gearboxOption) + 1;
							getSpinner().setSelection(pos);

							// Only the second message part takes the tag list; the other parts are
							// used as they are.
							gearbox_option_message2 = mContext.getString(R.string.asset_components_section_gearbox_option_message2, allTags.toString());
							StringBuilder message = new StringBuilder().append(gearbox_option_message1).append("\n\n").append(gearbox_option_message2).append("\n\n").append(gearbox_option_message3).append("\n\n").append(gearbox_option_message4).append("\n\n").append(gearbox_option_message5);

							new AlertDialog.Builder(mContext)
									.setTitle(gearbox_option_title)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, null)
									.show();
							return;
						}
					}
				}

				if (ittField != null) {
					ITTOption selectedOption = ittField.getSelectedOption();
					ITTOption option;

					// Change-asset fields map by row (position - 1 into the options); the rest map
					// by label text.
					if (ittField.isChangeAsset()) {
						if (value == null) {
							option = null;
						} else {
							option = ittField.getOptionFromPosition(position - 1);
						}
					} else {
						option = ittField.getOptionFromDropDownSelection((String) value);
					}

					ittField.setSelectedOption(option);
					if (ittFieldSelectedOptionDelegate != null) {
						// The delegate hears only real changes, from none to some option or from
						// one option to a different one or to none, and never when forAssetTrain
						// is set.
						if (!forAssetTrain && (selectedOption == null && option != null || (selectedOption != null && !selectedOption.equals(option)))) {
							ittFieldSelectedOptionDelegate.onITTFieldOptionSelected(asset, SpinnerController.this, position, ittField, selectedOption, option);
						}
					}
				}

				getModel().setValue(getName(), value);
				setBackgroundColor(position);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {

			}

		});

        spinner.setBackground(null);

		refresh(spinner);

		spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				int position = spinner.getSelectedItemPosition();
			}
		});

		return spinner;
	}

	/**
	 * Derives the spinner position from state: a change-asset field uses its option's position
	 * plus one, a values list is searched for an equal entry, and otherwise an Integer model value
	 * is taken as the position. Example: values [x,y,z] with model y gives 2; no match gives 0.
	 */
	private void refresh(final Spinner spinner) {
		final Object value = getModel().getValue(getName());
		int selectedIndex;

		if (ittField != null && ittField.isChangeAsset()) {
			ITTOption selectedOption = ittField.getSelectedOption();
			if (selectedOption == null) {
				selectedIndex = 0;
			} else {
				int position = ittField.getPositionFromOption(selectedOption);
				selectedIndex = position + 1;
			}
		} else if (values != null) {
			selectedIndex = 0;
			final int size = values.size();
			for (int idx = 0; idx < size; idx += 1) {
				if (values.get(idx).equals(value)) {
					selectedIndex = idx + 1;
					break;
				}
			}
		} else {
			if (value instanceof Integer) {
				selectedIndex = (int) value;
			} else {
				selectedIndex = 0;
			}
		}

		// Colour is set only when a divider exists, since setBackgroundColor writes to it
		// unchecked.
		if (getDivider() != null) {
			setBackgroundColor(selectedIndex);
		}

		spinner.setSelection(selectedIndex);
	}

	/**
	 * The placeholder shows red when required, yellow for diagnostics, otherwise the plain colour;
	 * any real choice shows the intense colour.
	 */
	private void setBackgroundColor(int selectedIndex) {
		if (selectedIndex == 0) {
			if (isRequired()) {
				getDivider().setBackgroundColor(divider_red_color);
			} else {
				if (isDiagnostics()) {
					getDivider().setBackgroundColor(divider_yellow_color);
				} else {
					getDivider().setBackgroundColor(divider_color);
				}
			}
		} else {
			getDivider().setBackgroundColor(divider_intense_color);
		}
	}

	@Override
	public void refresh() {
		refresh(getSpinner());
	}

	/**
	 * Adapter decorator for Spinner that adds an empty first entry, shown
	 * when nothing is selected.
	 */
	public static class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {
		/**
		 * The single placeholder row; a wrapped position is the outer position minus this.
		 */
		protected static final int EXTRA = 1;

		protected SpinnerAdapter adapter;
		protected Context context;
		protected int nothingSelectedLayout;
		protected int nothingSelectedDropdownLayout;
		protected LayoutInflater layoutInflater;

		/**
		 * Use this constructor to have no nothing-selected dropdown layout;
		 * an empty view is shown in the dropdown instead.
		 *
		 * @param spinnerAdapter             the adapter used when an item is selected
		 * @param nothingSelectedLayout      layout for the non-existing 'Select One...' item
		 * @param context                    an android.content.Context
		 */
		public NothingSelectedSpinnerAdapter(
				final SpinnerAdapter spinnerAdapter,
				final int nothingSelectedLayout,
				final Context context) {
			this(spinnerAdapter, nothingSelectedLayout, -1, context);
		}

		/**
		 * Use this constructor to define a 'Select One...' layout for the
		 * dropdown.
		 *
		 * @param spinnerAdapter                the adapter used when an item is selected
		 * @param nothingSelectedLayout         layout for the non-existing 'Select One...' item
		 * @param nothingSelectedDropdownLayout layout for the non-existing 'Select One...' item in the dropdown
		 * @param context                       an android.content.Context
		 */
		public NothingSelectedSpinnerAdapter(
				final SpinnerAdapter spinnerAdapter,
				final int nothingSelectedLayout,
				final int nothingSelectedDropdownLayout,
				final Context context) {

			this.adapter = spinnerAdapter;
			this.context = context;
			this.nothingSelectedLayout = nothingSelectedLayout;
			this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
			layoutInflater = LayoutInflater.from(context);
		}

		/**
		 * Row 0 is the placeholder; other rows come from the wrapped adapter with convertView
		 * discarded, so a new view is built each time, and text rows are restyled.
		 */
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			// This provides the View for the Selected Item in the Spinner, not
			// the dropdown (unless dropdownView is not set).
			if (position == 0) {
				return getNothingSelectedView(parent);
			}
			View view = adapter.getView(position - EXTRA, null, parent); // Could re-use the convertView if possible, use setTag...
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTypeface(fontRegular);
                textView.setTextColor(form_row_color);
            }
			return view;
		}

		/**
		 * Returns the first item's view with its text cleared, shown when
		 * nothing is selected.
		 *
		 * @param parent enclosing ViewGroup, usually Spinner
		 * @return view with empty text
		 */
		protected View getNothingSelectedView(final ViewGroup parent) {
			// Reuses the wrapped adapter's first row with its text blanked rather than inflating
			// nothingSelectedLayout; getCount returning 0 for an empty adapter keeps row 0 from
			// being asked for then.
			View view = adapter.getView(0, null, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTypeface(fontRegular);
                textView.setTextColor(form_row_color);
				textView.setText("");
            }
			return view;
		}

		// This is provided by the SpinnerAdapter interface
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			// The dropdown placeholder is a bare empty View when no dropdown layout was given
			// (-1).
			if (position == 0) {
				return nothingSelectedDropdownLayout == -1 ?
						new View(context) : getNothingSelectedDropdownView(parent);
			}
			return adapter.getDropDownView(position - EXTRA, null, parent);
		}

		// Could re-use the convertView if possible.
		protected View getNothingSelectedDropdownView(final ViewGroup parent) {
			return layoutInflater.inflate(nothingSelectedDropdownLayout, parent,
					false);
		}

		public int getCount() {
			int count = adapter.getCount();
			// An empty wrapped adapter yields no rows at all rather than a lone placeholder.
			// Example: 3 items give 4 rows.
			return count == 0 ? 0 : count + EXTRA;
		}

		public Object getItem(final int position) {
			return position == 0 ? null : adapter.getItem(position - EXTRA);
		}

		public boolean isEnabled(final int position) {
			return position != 0;
		}

		public long getItemId(final int position) {
			// The placeholder's id comes out as -1.
			return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
		}

		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		public boolean isEmpty() {
			return (adapter.isEmpty());
		}

		/**
		 * Observers go to the wrapped adapter, so its clear() and addAll() refresh the spinner.
		 */
		public void registerDataSetObserver(final DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(final DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		/**
		 * False because row 0 is disabled by isEnabled.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public int getItemViewType(final int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

	}
}
