/*
 * Sorts recommendations by priority rank, highest first. Equal ranks compare as 0, so a stable
 * sort such as Collections.sort keeps their input order.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import java.util.Comparator;

public class OutputRecommendationComparator implements Comparator<OutputRecommendation> {

    @Override
    public int compare(OutputRecommendation a, OutputRecommendation b) {
        if (a.getPriorityValue().ordinal() == b.getPriorityValue().ordinal())
            return 0;
        else if (a.getPriorityValue().ordinal() > b.getPriorityValue().ordinal())
            return -1;
        else
            return 1;
    }
}
