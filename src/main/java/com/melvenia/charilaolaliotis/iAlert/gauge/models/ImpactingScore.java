/*
 * Holds one score from the scorecards reply, flagged as ISO and/or summary, with the server's
 * title and text; the gauge manager later fills in its display color and literal.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge.models;

public class ImpactingScore {

    private boolean isIsoScore;
    private boolean isSummary;
    private double score;
    private String localizedTitle;
    private String localizedText;

    /**
     * Not set by the constructor. The manager's range matching fills them, and they stay 0 and
     * null when no range contains the score.
     */
    private int scoreColor;
    private String localizedLiteral;

    /**
     * title and descriptionText are stored unchanged as the localized title and text.
     */
    public ImpactingScore(boolean isIsoScore, boolean isSummary, double score, String title, String descriptionText) {
        this.isIsoScore = isIsoScore;
        this.isSummary = isSummary;
        this.score = score;
        this.localizedTitle = title;
        this.localizedText = descriptionText;
    }

    public boolean isIsoScore() {
        return isIsoScore;
    }

    public boolean isSummary() {
        return isSummary;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public String getLocalizedText() {
        return localizedText;
    }

    public int getScoreColor() {
        return scoreColor;
    }

    public void setScoreColor(int scoreColor) {
        this.scoreColor = scoreColor;
    }

    public String getLocalizedLiteral() {
        return localizedLiteral;
    }

    public void setLocalizedLiteral(String localizedLiteral) {
        this.localizedLiteral = localizedLiteral;
    }
}
