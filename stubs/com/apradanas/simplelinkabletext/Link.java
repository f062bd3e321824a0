// Stand-in for a linkable-text library's link (not served here): the pattern a LinkableEditText
// marks and how the matched text looks. The links it finds in a text carry the matched text.
package com.apradanas.simplelinkabletext;

import android.graphics.Typeface;

import java.util.regex.Pattern;

public class Link {

    public enum TextStyle {
        NORMAL(Typeface.NORMAL),
        ITALIC(Typeface.ITALIC);

        final int typefaceStyle;

        TextStyle(int typefaceStyle) {
            this.typefaceStyle = typefaceStyle;
        }
    }

    final Pattern pattern;
    boolean underlined;
    TextStyle textStyle = TextStyle.NORMAL;
    Integer textColor;
    private String text;

    public Link(Pattern pattern) {
        this.pattern = pattern;
    }

    /** A link found in a text: the same look, and the text matched. */
    Link(Link link, String text) {
        this(link.pattern);
        underlined = link.underlined;
        textStyle = link.textStyle;
        textColor = link.textColor;
        this.text = text;
    }

    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public Link setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        return this;
    }

    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** The text matched, for a link found by LinkableEditText.getFoundLinks(). */
    public String getText() {
        return text;
    }
}
