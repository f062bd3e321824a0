/*
 * Callbacks that deliver to the screen a server response, an error message, a curve bitmap, and
 * the user and serial details.
 */
package com.melvenia.iAlert.equipactivities;

import android.graphics.Bitmap;

/**
 * The screen that ITTiAlertGetiAlertData reports its results to.
 */
public interface EquipInterface {

    void displayRpdResponse(String response);

    void exceptionRaised(String message);

    void displaycurve(Bitmap curve);

    void displayUserInfo(String userInfo);

    void displaySerialInfo(String serialInfo);
}
