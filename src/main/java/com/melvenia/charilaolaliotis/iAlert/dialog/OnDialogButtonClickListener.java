/*
 * Callback for a dialog's button; ConnectionDialog also fires it on the back key.
 */
package com.melvenia.charilaolaliotis.iAlert.dialog;

public interface OnDialogButtonClickListener {

    void onButtonClick();
}
