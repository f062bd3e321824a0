/*
 * Static helper that asks the given registration activity whether a permission rationale should be
 * shown, returning that answer unchanged.
 */
package com.melvenia.itt.ialert.equipfragment;

import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;

public final class EquipFragment$$ExternalSyntheticApiModelOutline0 {
  public static /* synthetic */ boolean m(SensorRegistrationActivity activity, java.lang.String permission) {
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
