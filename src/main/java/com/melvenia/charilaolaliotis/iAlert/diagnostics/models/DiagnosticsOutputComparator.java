/*
 * Sorts reports newest first by parsed date; setDate must have run on both reports.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import java.util.Comparator;

public class DiagnosticsOutputComparator implements Comparator<DiagnosticsOutput> {

    @Override
    public int compare(DiagnosticsOutput o1, DiagnosticsOutput o2) {
        return o2.getDate().compareTo(o1.getDate());
    }
}
