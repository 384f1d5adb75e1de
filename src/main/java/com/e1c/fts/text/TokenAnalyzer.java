/*
 * Classifies one token into TokenFlags in a single pass that counts kinds of characters
 * (wildcards, letters, capitals, inner dashes and apostrophes, digits, dots, other symbols), then
 * picks the flags from those counts. An empty token, one longer than 512 characters, or one with
 * any whitespace yields None.
 */
package com.e1c.fts.text;

import com.e1c.fts.api.text.ITokenAnalyzer;
import com.e1c.fts.api.text.TokenFlags;

public class TokenAnalyzer implements ITokenAnalyzer {

    public TokenAnalyzer() {
    }

    @Override
    public TokenFlags analyseToken(String token) {
        int wildcards = 0; //*
        int questions = 0; //?
        int upCase = 0;
        int startUpCase = 0;
        int letters = 0; //letters
        int wordDash = 0; //- char inside word
        int wordQuote = 0; //apostrophe inside word
        int digits = 0;
        boolean dotStart = false; // .1
        int dotsMid = 0; // xxx.1
        int otherSymbols = 0; //others
        final int len = token.length();
        if (len == 0 || len > 512)
            return TokenFlags.None;

        for (int i = 0; i < len; i++) {
            char ch = token.charAt(i);
            if (ch == '*') {
                wildcards++;
            } else if (ch == '?') {
                questions++;
            } else if(Character.isLetter(ch)) {
                letters++;
                if (Character.isUpperCase(ch)) {
                    if (i == 0) {
                        ++startUpCase;
                    } else if (isApos(token.charAt(i - 1))) {
                        ++startUpCase;
                    }
                    ++upCase;
                }
            } else if (ch == '-') {
                // A dash counts as inside the word only when it is neither the first nor the last
                // character, so "-ab" and "ab-" count it as another symbol.
                if (i > 0 && i < (len - 1)) {
                    ++wordDash;
                } else {
                    ++otherSymbols;
                }
            } else if (isApos(ch)) {
                if (i > 0) {
                    ++wordQuote;
                } else {
                    ++otherSymbols;
                }
            } else if (ch >= '0' && ch <= '9') {
                ++digits;
            }else if (ch == '.') {
                // A leading dot sets dotStart, and a dot between the ends counts as a middle dot;
                // a trailing dot is counted nowhere.
                if (i == 0) {
                    dotStart = true;
                } else if (i < (len - 1)){
                    ++dotsMid;
                }
            } else if (Character.isWhitespace(ch)) {
                return TokenFlags.None;
            } else {
                ++otherSymbols;
            }
        }

        var flags = TokenFlags.Term;
        // Exactly one '*', at the end, with no '?' means a prefix search, e.g. "run*" gives
        // Prefix; a lone "*" stays Term.
        if (questions == 0 && wildcards == 1 && token.charAt(len - 1) == '*') {
            flags = token.length() > 1 ? TokenFlags.Prefix : TokenFlags.Term;
            if (wordDash > 0) flags = flags.or(TokenFlags.Complex);
            return flags;
        } else if ((questions > 0 || wildcards > 0) && (letters > 0 || digits > 0)) {
            flags = TokenFlags.Wildcard;
            if (wordDash > 0) flags = flags.or(TokenFlags.Complex);
            if (digits > 0) flags = flags.or(TokenFlags.Digits);
            return flags;
        } else {
            // A word is built only from letters, inner dashes and inner apostrophes: "rock-n-roll"
            // has 11 characters, 2 dashes and 9 letters, so it gives Word|Complex.
            var maybeWord = (len - wordDash - wordQuote - letters) == 0;
            if (maybeWord) {
                flags = TokenFlags.Word;
            }
            // All letters with two or more capitals returns Abbr alone, e.g. "NATO"; "Nato" has
            // one capital and stays Word.
            if (letters == len && upCase > 1) {
                return TokenFlags.Abbr;
            }
            if (wordDash > 0) {
                flags = flags.or(TokenFlags.Complex);
            }

            if (digits > 0) {
                // Digits plus middle dots filling the whole token make a Number: "3.14" has length
                // 4, 1 middle dot and 3 digits; ".5" passes the dotStart test; "abc1" becomes
                // Term|Digits.
                final int nd = len - dotsMid;
                if (digits == nd) {
                    return TokenFlags.Number;
                } else if (dotStart && digits == (len - 1)) {
                    return TokenFlags.Number;
                }
                flags = flags.or(TokenFlags.Digits);
            }
            return flags;
        }
    }

    /**
     * Accepts the ASCII apostrophe and the right and left single quotation marks.
     */
    public static boolean isApos(char ch) {
        return ch == '\'' || ch == '\u2019' || ch == '\u2018';
    }

}
