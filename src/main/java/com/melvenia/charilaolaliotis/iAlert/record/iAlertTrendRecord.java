/*
 * Minimal trend contract: discontinuity limit, derived timestamp date, and raw timestamp.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import java.util.Date;

public interface iAlertTrendRecord {
    int discontinuousLimit();
    Date getTimestampDate();
    Long getTimestamp();
}
