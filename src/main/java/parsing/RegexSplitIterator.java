/*
 * Walks a character sequence with a regex and yields each match in order. When keepText is set, it
 * also yields the text before each match and the text after the last one. hasNext does the
 * searching and buffers up to two pieces; next only hands out what was buffered, text before
 * match.
 */
package parsing;

import java.util.function.Consumer;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexSplitIterator implements Iterator<String> {

    private final CharSequence input;
    private final boolean keepText;

    private Matcher matcher;

    /**
     * Index just past the last consumed match, where the next unyielded text starts.
     */
    private int position = 0;

    private String currentMatch;
    private String pendingText;

    public RegexSplitIterator(CharSequence input, Pattern pattern, boolean keepText) {
        this.input = input;
        this.keepText = keepText;
        this.matcher = pattern.matcher(input);
    }

    @Override
    public String next() {
        if (!hasNext()) throw new NoSuchElementException();
        String text = null;

        if (pendingText != null) {
            text = pendingText;
            pendingText = null;
        } else if (currentMatch != null) {
            text = currentMatch;
            currentMatch = null;
        }
        return text;
    }

    @Override
    public boolean hasNext() {
        // return early if we don't have a matcher
        if (matcher == null) return false;

        // Search only when both buffers are empty, so repeated hasNext calls skip no match. With
        // keepText, "a,b" split on "," buffers "a" and "," first, then the failed find buffers the
        // tail "b".
        if (pendingText == null && currentMatch == null) {
            if (matcher.find()) {
                if (keepText) {
                    pendingText = input.subSequence(position, matcher.start()).toString();
                }
                currentMatch = matcher.group();
                position = matcher.end();
            } else if (keepText && position < input.length()) {
                pendingText = input.subSequence(position, input.length()).toString();

                // the remaining text has been consumed
                position = input.length();

                // match is over
                matcher = null;
            }
            return pendingText != null || currentMatch != null;
        }

        return true;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forEachRemaining(Consumer<? super String> action) {
        Iterator.super.forEachRemaining(action);
    }
}
