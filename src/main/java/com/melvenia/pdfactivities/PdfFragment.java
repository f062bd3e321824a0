/*
 * Empty subclass of MyFragment that declares no members of its own.
 */
package com.melvenia.pdfactivities;

import com.melvenia.android.myapplication.shichartfragment.MyFragment;

public class PdfFragment extends MyFragment {



}
