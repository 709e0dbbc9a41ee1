/*
 * Converts between mention markup and spans. analyseData replaces each markup run in place with
 * its nick and attaches an AtSpan and a colour span to it. parseData walks the AtSpans in text
 * order to rebuild the markup, so the two are inverse as long as each span still covers its nick.
 */
package com.garmeren.module.eos.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.garmeren.android.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mentions travel in message text as "<@id>@nick</@>"; on screen they are "@nick" under an AtSpan.
 */
public class ChainCommonUtil {
    /**
     * Group 1 is the id (anything up to '>'), and group 2 is the shortest text up to the next
     * closing tag, so two mentions in a row match separately.
     */
    private static final Pattern MENTION = Pattern.compile("<@([^>]*)>(.*?)</@>");

    /**
     * Turns the mention markup of a text into coloured "@nick" mentions.
     */
    public static SpannableStringBuilder analyseData(SpannableStringBuilder text, Context context) {
        Matcher matcher = MENTION.matcher(text.toString());
        // The matcher runs on a snapshot of the original text while replacements shorten the
        // builder; shift counts the characters removed so far. For example, in "hi <@7>@bob</@>!"
        // the match spans 3..15 and becomes "@bob", so shift grows by 12 - 4 = 8 and any later
        // match moves 8 places left.
        int shift = 0;
        while (matcher.find()) {
            int start = matcher.start() - shift;
            String nick = matcher.group(2);
            text.replace(start, matcher.end() - shift, nick);
            text.setSpan(new AtSpan(matcher.group(1), nick), start, start + nick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chat_blue)), start, start + nick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            shift += matcher.end() - matcher.start() - nick.length();
        }
        return text;
    }

    /**
     * Writes the mentions of an edited text back as markup, for sending.
     */
    public static String parseData(Spannable text) {
        AtSpan[] spans = text.getSpans(0, text.length(), AtSpan.class);
        // Spans are sorted by start position so the text between them is copied in order.
        Arrays.sort(spans, new Comparator<AtSpan>() {
            @Override
            public int compare(AtSpan a, AtSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        StringBuilder builder = new StringBuilder();
        int last = 0;
        for (AtSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Copies the plain text since the last mention, then wraps the span's current text,
            // including its '@', in the tags.
            builder.append(text, last, start).append("<@").append(span.id).append('>')
                    .append(text, start, end).append("</@>");
            last = end;
        }
        // Appends the text after the last mention, or the whole text when there are no spans.
        return builder.append(text, last, text.length()).toString();
    }
}
