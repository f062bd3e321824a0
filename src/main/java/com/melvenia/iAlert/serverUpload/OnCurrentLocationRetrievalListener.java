/*
 * Abstract callback delivering an error or a retrieved location for an iAlert.
 */
package com.melvenia.iAlert.serverUpload;

import android.location.Location;

public abstract class OnCurrentLocationRetrievalListener {
    public abstract void onCurrentLocationRetrieved(String err, Location location, String iAlertName);
}
