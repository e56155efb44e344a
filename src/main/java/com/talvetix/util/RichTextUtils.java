package com.talvetix.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Helpers that build or rewrite styled text through spans.
 */
public class RichTextUtils {

    /**
     * Turns one span of a text into another.
     */
    public interface SpanConverter<A, B> {
        B convert(A span);
    }

    /**
     * Returns the text in the given color.
     */
    public static CharSequence stringWithColor(String text, int color) {
        final SpannableString result = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE: text later inserted at either end does not take the color.
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Returns a copy of the text in which every span of the given type is replaced by the span the
     * converter makes of it, over the same range and with the same flags.
     */
    public static <A, B> CharSequence replaceAll(Spanned original, Class<A> sourceType, SpanConverter<A, B> converter) {
        // Changes are made on this builder, which holds its own copy of the text and spans, so the
        // original keeps its spans.
        final SpannableStringBuilder result = new SpannableStringBuilder(original);
        // Fetched once up front, so a new span is never revisited, even when its type extends the
        // source type, as CustomUrlSpan extends URLSpan.
        final A[] spans = result.getSpans(0, result.length(), sourceType);
        for (A span : spans) {
            final int start = result.getSpanStart(span);
            final int end = result.getSpanEnd(span);
            final int flags = result.getSpanFlags(span);
            // Start, end and flags are read before removal, since they go with the span.
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }

    /**
     * Replaces URLSpans with CustomUrlSpans that hand their link to a listener.
     */
    public static class CustomUrlSpanConverter implements SpanConverter<URLSpan, CustomUrlSpan> {
        private final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }

        @Override
        public CustomUrlSpan convert(URLSpan span) {
            return new CustomUrlSpan(span.getURL(), _listener);
        }
    }

    /**
     * A link span whose tap goes to a listener instead of opening the link.
     */
    public static class CustomUrlSpan extends URLSpan {
        public interface OnCustomUrlSpanClickListener {
            void onClick(View widget, String url);
        }

        private final OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            super(url);
            _listener = listener;
        }

        @Override
        public void onClick(View widget) {
            // Only the listener sees the tap; the link is not opened.
            _listener.onClick(widget, getURL());
        }
    }
}
