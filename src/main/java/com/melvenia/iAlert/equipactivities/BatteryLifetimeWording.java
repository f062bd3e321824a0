/*
 * Turns an estimated battery life in years into two wording parts and fills both into one string
 * resource, with the 75% part as the first argument and the full lifetime as the second. Each part
 * splits the years by truncation into whole years and whole months, then picks one of three
 * resources depending on which of the two is non-zero.
 */
package com.melvenia.iAlert.equipactivities;

import android.content.Context;

import com.norreria.iAlert.R;

/**
 * Battery wording shared by the minute based rate data sources: the estimated lifetime and 75% of
 * it, each split into whole years and months, as the iAlert3 data sources word it.
 */
final class BatteryLifetimeWording {

    private BatteryLifetimeWording() {
    }

    /**
     * 3.5 years gives "3 years 6 months" as the lifetime and 2.625, "2 years 7 months", as the 75%
     * one. A part that is 0 years and 0 months stays empty.
     */
    static String forEstimatedYears(Context context, float estimatedYears) {
        float estimated75PercentYears = 0.75f * estimatedYears;
        return context.getString(R.string.acquisition_rate_text24_ialert3,
                lifetime(context, estimated75PercentYears), lifetime(context, estimatedYears));
    }

    private static String lifetime(Context context, float estimatedYears) {
        int years = (int) estimatedYears;
        // Months are truncated, not rounded: 0.99 years gives 0 years and 11 months, so only the
        // months wording is used.
        int months = (int) ((estimatedYears - years) * 12);

        if (years != 0 && months != 0) {
            return context.getString(R.string.acquisition_rate_text23_ialert3, years, months);
        } else if (years != 0) {
            return context.getString(R.string.acquisition_rate_text21_ialert3, years);
        } else if (months != 0) {
            return context.getString(R.string.acquisition_rate_text22_ialert3, months);
        }
        return "";
    }
}
