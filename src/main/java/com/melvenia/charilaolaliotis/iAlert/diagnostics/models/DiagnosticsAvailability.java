/*
 * Holds whether diagnostics is available, as flags filled from JSON, and turns them into the text
 * shown to the user. Gson skips transient fields by default, so the two window dates are not
 * filled with the other fields. They must be read separately from the same JsonObject through
 * setDiagnosticsAvailabilityDates. whatToDisplay then checks the flags and dates against the
 * current time. It returns the server message when there is one, otherwise a built list of
 * reasons, or null when there is nothing to show.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DiagnosticsAvailability {

    /**
     * Start of the availability window; when it is null, the not-started check is skipped.
     */
    private transient Date diagnosticsFrom;
    private transient Date diagnosticsTo;
    public boolean diagnostics;
    public String message;
    public boolean diagnosticsFreeTrial;
    public Long trialForCountOfDays;
    public boolean diagnosticsRegardlessPeriod;
    public boolean diagnosticsForSensorDisabled;
    public boolean diagnosticsForAccountDisabled;
    public boolean sensorInactive;
    public boolean missingSensorMountingOption;
    public String sensorId;

    /**
     * Accepts either a date string, parsed by DiagnosticsOutput.getDateFromString, or a number
     * taken as epoch milliseconds, so 86400000 gives one day after the epoch. A missing element,
     * JSON null, an object or an array all give null.
     */
    @Nullable
    private static Date getDateFromJsonElement(JsonElement jsonElement) {
        Date date = null;
        if (jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonPrimitive()) {
            if (jsonElement.getAsJsonPrimitive().isString()) {
                date = DiagnosticsOutput.getDateFromString(jsonElement.getAsString());
            } else if (jsonElement.getAsJsonPrimitive().isNumber()) {
                long dateNumber = jsonElement.getAsNumber().longValue();
                date = new Date(dateNumber);
            }
        }
        return date;
    }

    /**
     * Call this with the raw JSON after the object is built; otherwise the transient dates stay
     * null and whatToDisplay skips the not-started and expired checks.
     */
    public void setDiagnosticsAvailabilityDates(@NonNull JsonObject obj) {
        diagnosticsFrom = getDateFromJsonElement(obj.get("diagnosticsFrom"));
        diagnosticsTo = getDateFromJsonElement(obj.get("diagnosticsTo"));
    }

    /**
     * Depends only on the diagnostics flag; the other reason flags change the displayed text, not
     * this result.
     */
    public boolean isDisabledForAnyReason() {
        return !diagnostics;
    }

    /**
     * A non-empty message is shown as it is and overrides every other reason. Otherwise, unless
     * diagnosticsRegardlessPeriod is set, reason lines are appended in a fixed order: not started,
     * expired, disabled for sensor, disabled for account, sensor inactive, free trial. The
     * secondary line is added once at the end when the expired or free-trial branch set it. With
     * no reasons, or with diagnosticsRegardlessPeriod set, the result is null.
     */
    @Nullable
    public CharSequence whatToDisplay(Context context) {
        SpannableStringBuilder spannableStringBuilder = null;
        if (message != null && !message.isEmpty()) {
            spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(message);
        } else {
            if (!diagnosticsRegardlessPeriod) {
                final Date dateNow = new Date();
                // check for not started yet or expired
                List<CharSequence> charSequenceList = new ArrayList<>();
                Spanned spanned;
                CharSequence secondaryLineSpanned = null;
                // Not started while now is at or before diagnosticsFrom, because Date.after is
                // false for an equal time.
                if (diagnosticsFrom != null && !dateNow.after(diagnosticsFrom)) {
                    final String notStartedYet = context.getString(R.string.diagnostics_screen_availability_notStartedYetReason);
                    spanned = HtmlCompat.fromHtml(notStartedYet, 0);
                    charSequenceList.add(spanned);
                }
                // Expired once now reaches diagnosticsTo, an equal time included.
                if (diagnosticsTo != null && !dateNow.before(diagnosticsTo)) {
                    final String expired = context.getString(R.string.diagnostics_screen_availability_expiredReason);
                    spanned = HtmlCompat.fromHtml(expired, 0);
                    secondaryLineSpanned = getSecondaryLine(context);
                    charSequenceList.add(spanned);
                }
                if (diagnosticsForSensorDisabled) {
                    final String disabledForSensor = context.getString(R.string.diagnostics_screen_availability_disabledForSensor);
                    spanned = HtmlCompat.fromHtml(disabledForSensor, 0);
                    charSequenceList.add(spanned);
                }
                if (diagnosticsForAccountDisabled) {
                    final String disabledForAccount = context.getString(R.string.diagnostics_screen_availability_disabledForAccount);
                    spanned = HtmlCompat.fromHtml(disabledForAccount, 0);
                    charSequenceList.add(spanned);
                }
                if (sensorInactive) {
                    final String disabledForInactiveSensor = context.getString(R.string.diagnostics_screen_availability_disabledForInactiveSensor);
                    spanned = HtmlCompat.fromHtml(disabledForInactiveSensor, 0);
                    charSequenceList.add(spanned);
                }
                CharSequence freeTrialLineSpanned = null;
                // A null or negative trial count shows the expired text instead of a day count; in
                // both cases the secondary line is queued.
                if (diagnosticsFreeTrial) {
                    // calculate free trial days left
                    if (trialForCountOfDays != null && trialForCountOfDays >= 0) {
                        String freeTrialExpiring = context.getString(R.string.diagnostics_screen_availability_freeTrialExpiring);
                        Long timeInterval = null;
                        // When the window end is known, the days left come from it rather than
                        // from trialForCountOfDays.
                        if (diagnosticsTo != null) {
                            timeInterval = Math.abs(CalendarUtils.timeIntervalSinceNow(diagnosticsTo));
                        }
                        // The absolute interval is divided by the milliseconds in a day and
                        // truncated to whole days, so 216000000 (two and a half days) gives 2.
                        // Without diagnosticsTo, the trial count is shown unchanged.
                        long daysLeft = timeInterval != null ? timeInterval / 86400000 : trialForCountOfDays;
                        // Produces the localized label, a space, the number, a space and a line
                        // break, so the following line starts on a new line.
                        CharSequence freeTrialExpiringString = String.format(Locale.getDefault(), "%s %d \n", freeTrialExpiring, daysLeft);
                        freeTrialLineSpanned = freeTrialExpiringString;
                    } else {
                        final String expired = context.getString(R.string.diagnostics_screen_availability_expiredReason);
                        spanned = HtmlCompat.fromHtml(expired, 0);
                        freeTrialLineSpanned = spanned;
                    }
                    secondaryLineSpanned = getSecondaryLine(context);
                    charSequenceList.add(freeTrialLineSpanned);
                }
                // The secondary line goes last, and only when at least one reason line exists.
                if (!charSequenceList.isEmpty() && secondaryLineSpanned != null) {
                    charSequenceList.add(secondaryLineSpanned);
                }
                if (!charSequenceList.isEmpty()) {
                    spannableStringBuilder = new SpannableStringBuilder();
                    for (CharSequence cs : charSequenceList) {
                        spannableStringBuilder.append(cs);
                    }
                }
            }
        }
        return spannableStringBuilder;
    }

    private CharSequence getSecondaryLine(Context context) {
        final String secondaryLine = context.getString(R.string.diagnostics_screen_availability_secondaryLine1);
        final Spanned secondaryLineSpanned = HtmlCompat.fromHtml(secondaryLine, 0);
        return secondaryLineSpanned;
    }
}
