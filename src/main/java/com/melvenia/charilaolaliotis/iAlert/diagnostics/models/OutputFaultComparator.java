/*
 * Sorts faults by severity rank, highest first, and at equal rank puts the lower severityScore
 * first. Both faults need setOtherProperties run and a non-null score.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import java.util.Comparator;

public class OutputFaultComparator implements Comparator<OutputFault> {

    @Override
    public int compare(OutputFault a, OutputFault b) {
        if (a.getSeverityValue().ordinal() == b.getSeverityValue().ordinal())
            return a.getSeverityScore().compareTo(b.getSeverityScore());
        else if (a.getSeverityValue().ordinal() > b.getSeverityValue().ordinal())
            return -1;
        else
            return 1;
    }
}
