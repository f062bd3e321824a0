// Stand-in for a linkable-text library's edit text (not served here): an EditText that marks,
// as it is typed, each piece of its text matching one of its links' patterns (colour, underline,
// style), and lists the pieces found.
package com.apradanas.simplelinkabletext;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class LinkableEditText extends EditText {

    private final List<Link> links = new ArrayList<>();
    private final List<Object> marks = new ArrayList<>();

    public LinkableEditText(Context context) {
        super(context);
        watch();
    }

    public LinkableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        watch();
    }

    public LinkableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        watch();
    }

    private void watch() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mark(s);
            }
        });
    }

    public void addLinks(List<Link> newLinks) {
        links.addAll(newLinks);
        mark(getText());
    }

    /** Each piece of the current text that a link's pattern matches, in link then text order. */
    public List<Link> getFoundLinks() {
        List<Link> found = new ArrayList<>();
        CharSequence text = getText();
        for (Link link : links) {
            Matcher matcher = link.pattern.matcher(text);
            while (matcher.find()) {
                found.add(new Link(link, matcher.group()));
            }
        }
        return found;
    }

    private void mark(Spannable text) {
        if (text == null) {
            return;
        }
        for (Object mark : marks) {
            text.removeSpan(mark);
        }
        marks.clear();
        for (Link link : links) {
            Matcher matcher = link.pattern.matcher(text);
            while (matcher.find()) {
                if (link.textColor != null) {
                    setMark(text, new ForegroundColorSpan(link.textColor), matcher);
                }
                if (link.underlined) {
                    setMark(text, new UnderlineSpan(), matcher);
                }
                if (link.textStyle != Link.TextStyle.NORMAL) {
                    setMark(text, new StyleSpan(link.textStyle.typefaceStyle), matcher);
                }
            }
        }
    }

    private void setMark(Spannable text, Object span, Matcher matcher) {
        text.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        marks.add(span);
    }
}
