/*
 * Defines a form field whose input area is inflated from the custom_element layout, which holds a
 * spinner and a text box. Callers reach those two widgets through the getters to fill or read them
 * once the field's view exists.
 */
package com.melvenia.iAlert.usersetactivities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;
import com.norreria.iAlert.R;

public class CustomElement extends LabeledFieldController
{
	private Context mcontext;
	private String[] arraySpinner;

	public CustomElement(Context context, String label, String hint)
	{
		super(context, label, hint, false);
		this.mcontext = context;
	}

	@Override
	protected View createFieldView()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View root = layoutInflater.inflate(R.layout.custom_element, null);
		Spinner spinner = (Spinner) root.findViewById(R.id.customelement_spinner);
		View v = layoutInflater.inflate(R.layout.custom_element, null);
		return v;
	}

	@Override
	public void refresh()
	{

	}

	/**
	 * Looks the spinner up by id in the view from getView() on every call instead of keeping a
	 * reference, so it returns null if that view has no such id.
	 */
	public Spinner getCustomSpinner()
	{
		return (Spinner) getView().findViewById(R.id.customelement_spinner);
	}
	
	
	
	public EditText getCustomText()
	{
		return (EditText) getView().findViewById(R.id.customelementext);
	}
}
