package com.e1c.fts.text;

import com.e1c.base.text.TextSegment;
import com.e1c.core.text.Str;
import com.e1c.fts.api.text.ITextSentenceFragment;
import com.e1c.meta.Stateless;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks a snippet from a segment, preferring to start at a sentence or clause start and to end at
 * a sentence or word end. The patterns are static and read through getters, so subclasses can
 * supply their own.
 */
@Stateless
public class TextSentenceFragment implements ITextSentenceFragment {

    public TextSentenceFragment() {
    }

    /**
     * Covers the text from start to its end, so start must lie within the text.
     */
    public TextSegment findFragment(CharSequence text, int start, int maxSize) {
        return findFragment(TextSegment.of(start, text.length() - start, text), maxSize);
    }

    /**
     * Returns a segment inside the given one of at most maxSize chars, aiming for at least about
     * two thirds of maxSize. Throws on maxSize below 1. An empty input segment yields an empty
     * segment at its start.
     */
    @Override
    public TextSegment findFragment(TextSegment segment, int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("The argument 'maxSize' must be greater than 0.");
        }

        var start = segment.start;
        var end = segment.intEnd();
        var text = segment.source;

        // Two thirds are taken from the requested size before it is clamped: maxSize 10 gives 10 -
        // 3 = 7. With maxSize 300 and a 100-char segment, optimalLen is 200 and is then capped to
        // 100.
        int optimalLen = maxSize - (maxSize / 3); //operation order is important
        maxSize = Math.max(0, Math.min(segment.length, maxSize));
        if (optimalLen > maxSize) {
            optimalLen = maxSize;
        }
        if (optimalLen <= 0 || maxSize == 0) {
            return new TextSegment(start, 0, text);
        }

        int startSentence = -1;
        //start from beginning of new Sentence
        if (start == 0) {
            startSentence = start;
        } else {
            // A sentence start too near the segment end is dropped: less than a third of
            // optimalLen left is too little text.
            startSentence = startOfMatch(getStartSentenceRegex(), start, end, text);
            if (startSentence > 0) {
                var rest = end - startSentence;
                if (rest < (optimalLen / 3)) {
                    startSentence = -1; //not enough necessary size
                }
            }
        }

        //start from beginning of Sentence middle
        if (startSentence < start) {
            // Also reached when no sentence start was found (-1). Takes the position after a
            // closing bracket or ",:;!?" and its spaces, and needs half of optimalLen left after
            // it.
            startSentence = endOfMatch(getMiddleSentenceRegex(), start, end, text);
            if (startSentence > 0) {
                //check inside of MiddleBeginSentence
                var rest = end - startSentence;
                if (rest < (optimalLen / 2)) {
                    startSentence = -1; //not enough necessary size
                }
            }
        }

        //No start of Sentences. Start from beginning of new Word.
        if (startSentence < start) {
            // Last resort is the first word start; without one, the text from start is
            // hard-trimmed.
            startSentence = startOfMatch(getStartWordRegex(), start, end, text);
            if (startSentence < start) {
                //No start sentence and no start word. Return all data, bounded by maxSize. Trim end to word bound.
                var newEnd = Math.min(end, start + maxSize + 1); //include space after last word
                // The extra char lets a separator just after the maxSize-th char keep the last
                // word whole.
                return trimSentenceRightBound(text, start, newEnd, maxSize);
            }
        }

        //Find longest segment by end of Sentence, if segment size within necessary range [optimalLen; maxSize] then return.
        var size = 0;
        // Sentence ends are added one at a time and size is always measured from startSentence. So
        // size grows until it lands in [optimalLen, maxSize] or overshoots.
        Pattern endBound = getEndSentenceRegex();
        for (var nextStart = startSentence;; ) {
            var endSentence = endOfMatch(endBound, nextStart, end, text);
            //no sentence at end - fallback to words end
            if (endSentence < 0) {
                var endWordRegex = getEndWordRegex();
                // Switches to word ends only once; after that the loop keeps using word ends.
                if (endBound != endWordRegex) {
                    endBound = endWordRegex;
                    endSentence  = endOfMatch(endBound, nextStart, end, text);
                }
            }
            if (endSentence < 0) {
                break;
            }
            size = endSentence - startSentence;
            if (size >= optimalLen && size <= maxSize) {
                //long range of the Sentence.
                return new TextSegment(startSentence, size, text);
            }
            if (size > maxSize) {
                //Sentence too long. Return of Sentence, end trimmed to last Word Bound within maxSize
                return trimSentenceRightBound(text, startSentence, endSentence, maxSize);
            }
            //continue with short range
            nextStart = endSentence;
        }

        //The Sentence end was not found or it is too short.
        if (size > 0) {
            //return last found beginning of Sentence segment, shorter than necessary.
            return new TextSegment(startSentence, size, text);
        }
        //The Sentence from the start beginning of Sentence (or Words) too long.
        //Return of Sentence, end trimmed to last Word Bound within maxSize
        var iEnd = Math.min(end, startSentence + maxSize + 1); //include space at end
        return trimSentenceRightBound(text, startSentence, iEnd, maxSize);
    }

    /**
     * If segment.start splits a word, moves the start to the next word start and keeps the end. If
     * no word starts inside the segment, returns an empty segment at its end.
     */
    @Override
    public TextSegment trimLeftToWordBound(TextSegment segment) {
        if (segment.start == 0) {
            return segment;
        }

        var skip = segment.start > 0 && isSplitWord(segment.source, segment.start);
        if (!skip) return segment;

        var m = getStartWordRegex().matcher(segment.source);
        if (!m.find(segment.start)) {
            return new TextSegment(segment.start + segment.length, 0, segment.source);
        }

        var mStart = m.start();
        var sEnd = segment.intEnd();
        if (mStart > sEnd) {
            return new TextSegment(segment.start + segment.length, 0, segment.source);
        }

        return new TextSegment(mStart, sEnd - mStart, segment.source);
    }

    /**
     * Drops a word cut by the segment end; a word running to the end of the whole text is dropped
     * too. With no earlier word end inside the segment, the result is empty at segment.start.
     */
    @Override
    public TextSegment trimRightToWordBound(TextSegment segment) {
        var text = segment.source;
        var newEnd = segment.intEnd();
        final int textLen = text.length();
        if (textLen == 0) return segment;

        var trim = false;
        if (newEnd == textLen && isWordChar(text.charAt(newEnd - 1))) {
            trim = true;
        }
        if (newEnd > 0 && newEnd < textLen && isWordChar(text.charAt(newEnd - 1)) && isWordChar(text.charAt(newEnd))) {
            trim = true;
        }
        if (!trim) return segment;

        var nextBound = nextRightBound(text, segment.start, newEnd);
        if (nextBound > segment.start) {
            return new TextSegment(segment.start, nextBound - segment.start, text);
        }

        return new TextSegment(segment.start, 0, text);
    }

    /**
     * find(start) searches the whole text, so lookbehinds see chars before start. A match at or
     * past end counts as none (-1).
     */
    protected int startOfMatch(Pattern regex, int start, int end, CharSequence text) {
        Matcher m = regex.matcher(text);
        if (m.find(start)) {
            if (m.start() >= end) {
                return -1;
            }
            return m.start(); //start of the found segment
        }
        return -1;
    }

    /**
     * A zero-width match at start gives -1, so the caller's loop always advances; a match ending
     * past end also gives -1.
     */
    protected int endOfMatch(Pattern regex, int start, int end, CharSequence text) {
        var m = regex.matcher(text);
        if (m.find(start)) {
            var newPos = m.end();
            if (newPos > end) {
                return -1;
            }
            if (newPos == start) {
                return -1;
            }
            return newPos; //end of the found segment
        }
        return -1;
    }

    /** Check if <b>start</b> is position in middle of a word.
     * @param text : CharSequence
     * @param start : int Position that may be inside a word.
     * @return boolean true if the characters on both sides of <b>start</b> are letters or digits
     */
    protected boolean isSplitWord(CharSequence text, int start) {
        if (start == 0) return false;
        
        if (!Character.isLetterOrDigit(text.charAt(start - 1))) return false;
        if (Character.isLetterOrDigit(text.charAt(start))) return true;

        return false;
    }

    /**
     * Steps back one word end at a time until the length is at most maxSize. With no word end
     * left, cuts at exactly start + maxSize, possibly inside a word. Example: "one two three",
     * 0..13, maxSize 8 gives "one two".
     */
    public TextSegment trimSentenceRightBound(CharSequence text, int start, int end, int maxSize) {
        int newEnd = end; //position to the right of last character
        for (int size = end - start;;) {
            if (size <= maxSize) break;

            var nextBound = nextRightBound(text, start, newEnd); //position to the right of last character
            if (nextBound == -1) {
                newEnd = start + maxSize; //cut within maxSize
                break; //no more bounds
            }

            newEnd = nextBound;
            var newSize = newEnd - start;
            if (newSize == size) {
                break;
            }
            size = newSize;
        }
        return new TextSegment(start, newEnd - start, text);
    }

    /**
     * For "one two three" with end 13, the separator found is at 7 and the result is 7.
     */
    public static int nextRightBound(CharSequence text, int start, int end) {
        //it returns position to the right of last character or -1

        //search nearest separator character before end
        var e = Str.lastIndexOf(text, end - 1, TextSentenceFragment::isWordSeparator);
        if (e == -1) return -1;
        if (e < start) return -1;
        
        //search nearest word character before the separator
        e = Str.lastIndexOf(text, e, TextSentenceFragment::isWordChar);
        if (e == -1) return -1;
        if (e < start) return -1;
        
        return e + 1;
    }

    protected static boolean isWordChar(char c) {
        // isAlphabetic also admits letter numbers such as Roman numeral signs, which
        // isLetterOrDigit rejects.
        return Character.isLetterOrDigit(c) || Character.isAlphabetic(c);
    }
    
    /**
     * Only ASCII chars count as separators. So '.', ',', '-', the apostrophe and every non-ASCII
     * char, non-breaking space included, stay inside words.
     */
    protected static boolean isWordSeparator(char c) {
      // --- space and control characters:
      if (c <= ' ') { return true; }
      // --- below ':' only ( / ( ) " ! ) ---
      if (c < ':') { return (c == '/' || c == '(' || c == ')' || c == '"' || c == '!'); }
      // --- ( :;<=>? ) ---
      if (c <= '?') { return true; }
      // --- ( {|} ) and ( [\] ) ---
      if (c <= '}') {
        if (c >= '{') { return true; }
        if (c >= '[' && c <= ']') { return true; }
        return false;
      }
      return false;
    }

    public Pattern getStartWordRegex() {
        return startWordRegex;
    }

    public Pattern getEndWordRegex() {
        return endWordRegex;
    }

    public Pattern getStartSentenceRegex() {
        return startSentenceRegex;
    }

    public Pattern getMiddleSentenceRegex() {
        return middleSentenceRegex;
    }

    public Pattern getEndSentenceRegex() {
        return endSentenceRegex;
    }

    /**
     * Matches a word char at line start or after whitespace, optionally after one opening char
     * such as ( [ { " < | / \.
     */
    protected static Pattern startWordRegex = Pattern.compile(
            "(?<=^|\\s[({\"\\[<|/\\\\]?)(\\w)"
            , Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS
    );

    /**
     * Only the last word char is matched, so end() is one past the word. The word must be followed
     * by whitespace, or by only non-word chars up to the line end.
     */
    protected static Pattern endWordRegex = Pattern.compile(
            "(\\w)(?=\\s+|\\W+$)"
            , Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS
    );

    /**
     * Matches a capitalised word at line start or after whitespace, followed by a non-word char or
     * the line end.
     */
    protected static Pattern startSentenceRegex = Pattern.compile(
            "(?<=^|\\s)(\\p{Lu}\\p{Ll}*)(?=[ ]\\p{Ll}|\\W|$)"
            , Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS
            );

    /**
     * endOfMatch uses the match end, which is the first word char after the punctuation and its
     * whitespace.
     */
    protected static Pattern middleSentenceRegex = Pattern.compile(
            "([\\],:;!?)}]\\s+)(?=\\w)"
            , Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS
            );

    /**
     * UNICODE_CHARACTER_CLASS makes \s and \w Unicode-aware; MULTILINE lets $ match at each line
     * end.
     */
    protected static Pattern endSentenceRegex = Pattern.compile(
            "[;.\"'!?](?=\\s|$)",
            Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS
    );
    
}
