/*
 * Builds an expandable list in which each group row is a question and its only child is the
 * matching answer. The two string arrays are read from resources and turned into single-entry maps
 * under one key. SimpleExpandableListAdapter binds them to the platform's one-line list layouts.
 * newInstance keeps the usual fragment pattern of passing values in an arguments Bundle.
 */
package com.melvenia.iAlert.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Help screen of the side menu: the frequently asked questions, each opening to its answer. The
 * questions and answers are the string arrays faq_questions and faq_answers, paired by index.
 */
public class FAQFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The single key of every group and child map, and the only name in the from arrays given to
     * the adapter.
     */
    private static final String KEY_TEXT = "text";

    /**
     * The framework re-creates fragments through this no-argument constructor, so values must
     * travel in the arguments Bundle.
     */
    public FAQFragment() {
        // Required empty public constructor
    }

    public static FAQFragment newInstance(String param1, String param2) {
        FAQFragment fragment = new FAQFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);

        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        // Loops over the questions only. answers must have at least as many entries, or answers[i]
        // throws ArrayIndexOutOfBoundsException. Extra answers are ignored.
        for (int i = 0; i < questions.length; i++) {
            groups.add(Collections.singletonMap(KEY_TEXT, questions[i]));
            // Each answer is wrapped in a one-element list, so every question opens to exactly one
            // row.
            children.add(Collections.singletonList(Collections.singletonMap(KEY_TEXT, answers[i])));
        }

        ExpandableListView list = view.findViewById(R.id.faq_list);
        list.setAdapter(new SimpleExpandableListAdapter(getActivity(),
                groups, android.R.layout.simple_expandable_list_item_1, new String[]{KEY_TEXT}, new int[]{android.R.id.text1},
                children, android.R.layout.simple_list_item_1, new String[]{KEY_TEXT}, new int[]{android.R.id.text1}));
        return view;
    }
}
