/*
 * Feeds a list view of ImpactingScore rows mixed with two header rows. Position 0 and the
 * separator position use the header layout, and every other position uses the score item layout.
 * Header text comes from static ImpactingRangeManager getters, while item rows show a score's
 * title, its text, and its literal in the score color. Both fonts are loaded from assets once per
 * adapter.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge.models;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norreria.iAlert.R;

import java.util.List;

public class ImpactingRangeAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Position of the second header row; the list must also hold an entry at both header
     * positions, because getCount and item lookups count every entry.
     */
    private int separator;
    private List<ImpactingScore> totalScores;

    private Typeface mTypeFaceNormal;
    private Typeface mTypeFaceBold;
    
    public ImpactingRangeAdapter(Context context, List<ImpactingScore> totalScores, int separator){
        super(context,R.layout.scores_list_item,totalScores);
        this.context = context;
        this.totalScores = totalScores;
        this.separator = separator;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTypeFaceNormal = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
        mTypeFaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        int listViewItemType = getItemViewType(position);
        // The list hands back only views of the same type, as declared by getViewTypeCount and
        // getItemViewType, so an existing convertView already has the matching layout.
        if(convertView==null){ //Create list elements. If not created previously.
            if (listViewItemType == 0) {
                convertView = inflater.inflate(R.layout.scores_list_header, parent, false);
            }
            else {
                convertView = inflater.inflate(R.layout.scores_list_item, parent, false);
            }
        }
        if (listViewItemType == 0) {
            TextView header_txt1 = (TextView) convertView.findViewById(R.id.impacting_range_text1);
            TextView header_txt3 = (TextView) convertView.findViewById(R.id.impacting_range_text3);
            // The first header shows the count summary and the separator header shows the
            // description title and text on two lines. Both text views' visibility is set each
            // time, since a recycled header may have shown the other one.
            if (position == 0) {
                header_txt1.setVisibility(View.VISIBLE);
                header_txt3.setVisibility(View.GONE);
                header_txt1.setText(calculateHeaderLabel());
            }
            else {
                header_txt1.setVisibility(View.GONE);
                header_txt3.setVisibility(View.VISIBLE);
                header_txt3.setText(ImpactingRangeManager.getScoresDescriptionTitle() + "\n" + ImpactingRangeManager.getScoresDescriptionText());
            }
        }
        if (listViewItemType == 1) {
            ImpactingScore score = totalScores.get(position);
            //Set title
            TextView txt1 = (TextView) convertView.findViewById(R.id.impacting_range_factor_text1);
            txt1.setTypeface(mTypeFaceBold);
            //Set text
            TextView txt2 = (TextView) convertView.findViewById(R.id.impacting_range_factor_text2);
            
            //Set explanation text based on score.
            TextView txt3 = (TextView) convertView.findViewById(R.id.impacting_range_factor_text3);
            
            txt1.setText(score.getLocalizedTitle());
            txt2.setText(score.getLocalizedText());
            txt3.setTextColor(score.getScoreColor());
            txt3.setText(score.getLocalizedLiteral());
        }
        return convertView;
    }

    private String calculateHeaderLabel() {
        String header_txt1 = ImpactingRangeManager.getScoresExplanationText();
        if (header_txt1 == null || header_txt1.isEmpty()) {
            // Subtracts the two header entries to count scores; for example, four entries give 2
            // and the plural string, while three give 1 and the singular string. A non-empty
            // explanation from ImpactingRangeManager skips both.
            if (this.totalScores.size() - 2 == 1) {
                header_txt1 = context.getString(R.string.impacting_range_text_one, ImpactingRangeManager.getScoresDateTime());
            }
            else {
                header_txt1 = context.getString(R.string.impacting_range_text_many, (this.totalScores.size() - 2), ImpactingRangeManager.getScoresDateTime());
            }
        }
        return header_txt1;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With separator 3, positions 0 and 3 are headers (type 0) and 1, 2, 4 and so on are
        // scores (type 1); returned types must stay below getViewTypeCount.
        return (position == 0 || position == separator) ? 0 : 1;
    }

    @Override
    public int getCount() {
        return totalScores.size();
    }

    @Override
    public Object getItem(int position) {
        return totalScores.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the score itself.
        return position;
    }
}
