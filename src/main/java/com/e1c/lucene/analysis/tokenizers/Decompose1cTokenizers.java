/*
 * Splits text into typed tokens and then splits some of those tokens into smaller parts, as input
 * for Lucene tokenizers. The main scanner walks a range of the text. At each position it first
 * skips separator characters, then tries parsers in a fixed order: URL-encoded byte, word, number,
 * GUID, long hex, code. The first parser that returns a positive length yields a token tagged with
 * that parser's kind number (0 to 5); if none matches, the scanner steps one character and
 * retries. The part parsers further down are plugged in through the NestedScanners arrays, whose
 * six slots line up with those kind numbers. Every parser takes a start and end offset and returns
 * a length, and most of them also look at characters just outside the range to check word
 * boundaries.
 */
package com.e1c.lucene.analysis.tokenizers;

import static com.e1c.core.text.Regexes.isChar_pLl;
import static com.e1c.core.text.Regexes.isChar_pLu;
import static com.e1c.core.text.Str.charAt;
import static com.e1c.core.text.Str.countWhile;
import static com.e1c.core.text.Str.countWhileDigit;
import static com.e1c.core.text.Str.countWhileHex;
import static com.e1c.core.text.Str.countWhileLetter;
import static com.e1c.core.text.Str.isHex;

import com.e1c.core.text.CountWhile;
import com.e1c.core.text.Regexes;
import com.e1c.core.text.Str;
import com.e1c.core.text.parsers.ISimpleParser;

import org.apache.lucene.analysis.Tokenizer;

public class Decompose1cTokenizers {
    
    /**
     * Indexing tokenizer: the same top-level scanner as the query tokenizer, plus the full set of
     * nested part scanners.
     */
    public static Tokenizer createIndexingTokenizer() {
        return new SuffixTokenizer(getTokenScannerFactory(), NestedScanners_Indexing);
    }

    /**
     * Query tokenizer: nested splitting applies only to GUID tokens, so other query tokens stay
     * whole.
     */
    public static Tokenizer createQueryTokenizer() {
        return new SuffixTokenizer(getTokenScannerFactory(), NestedScanners_Query);
    }
    
    public static ITokenScannerFactory getTokenScannerFactory() {
        // Adapts the static getTokenScanner so a tokenizer can create a fresh scanner for any
        // sub-range.
        return (CharSequence text, int start, int end) -> getTokenScanner(text, start, end);
    }
    
    public static ITokenScanner getTokenScanner(CharSequence text) {
        return getTokenScanner(text, 0, text.length());
    }

    /**
     * One slot per kind number that the top-level scanner passes to FoundToken: 0 URL-encoded, 1
     * word, 2 number, 3 GUID, 4 long hex, 5 code. A null slot supplies no nested scanner for that
     * kind.
     */
    public static TokenNestedScanner[] NestedScanners_Indexing = new TokenNestedScanner[] {
        null,
        new TokenNestedScanner(wordPartScannerFactory(), 512),
        new TokenNestedScanner(numberPartScannerFactory(), 256, 500),
        new TokenNestedScanner(guidPartScannerFactory(), 36, true),
        null,
        new TokenNestedScanner(codePartScannerFactory(), 80, 500)
    };    
    
    public static TokenNestedScanner[] NestedScanners_Query = new TokenNestedScanner[] {
        null,
        null,
        null,
        new TokenNestedScanner(guidPartScannerFactory(), 36, true),
        null,
        null
    };        
    
    /**
     * Each call to nextToken resumes from where the previous call stopped, so one scanner instance
     * must be used by a single consumer and in order.
     */
    public static ITokenScanner getTokenScanner(CharSequence text, int startOffs, int endOffs) {
        return new ITokenScanner() {
            // next is the position the next search starts from; prev holds the start of the token
            // just found.
            int next = startOffs;
            int prev = startOffs;
            @Override
            public FoundToken nextToken() {
                while (true) {
                    // Separators are consumed first, so every parser below starts at a
                    // non-separator or at a separator that parseOverChars deliberately left in
                    // place.
                    int n = parseOverChars(text, next, endOffs);
                    if (n > 0) {
                        prev = next;
                        next += n;
                    }
                    // At the end of the range this returns null, and any later call returns null
                    // again because parseOverChars then consumes nothing.
                    if (next >= endOffs)
                        return null;
                    // The order matters: a two-digit hex pair right after '%' must be taken before
                    // the word or number parsers see it, and GUIDs are tried before long hex so
                    // that dashed GUIDs keep kind 3.
                    n = parseUrlEncoded(text, next, endOffs);
                    if (n > 0) {
                        prev = next;
                        next += n;
                        return new FoundToken(prev, next, 0, 1);
                    }
                    n = parseWord(text, next, endOffs);
                    if (n > 0) {
                        prev = next;
                        next += n;
                        return new FoundToken(prev, next, 1, 1);
                    }
                    n = parseNumber(text, next, endOffs);
                    if (n > 0) {
                        prev = next;
                        next += n;
                        return new FoundToken(prev, next, 2, 1);
                    }
                    n = parseGuid(text, next, endOffs);
                    if (n > 0) {
                        prev = next;
                        next += n;
                        return new FoundToken(prev, next, 3, 1);
                    }
                    n = parseLongHex(text, next, endOffs);
                    if (n > 0) {
                        prev = next;
                        next += n;
                        return new FoundToken(prev, next, 4, 1);
                    }
                    n = parseCode(text, next, endOffs);
                    if (n > 0) {
                        prev = next;
                        next += n;
                        return new FoundToken(prev, next, 5, 1);
                    }
                    // No parser matched here, so skip one character and try again. This guarantees
                    // progress on any input.
                    ++next;
                }
            }
        };
    }

    /**
     * Returns how many leading characters are separators. A '_', '#', '.', ',' or '№' is left
     * unconsumed when it directly precedes a letter or digit, so that parsers such as parseWord
     * and parseCode can start on it. For example, in ", x" both the comma and the space are
     * skipped (result 2), while in "#abc" nothing is skipped.
     */
    public static int parseOverChars(CharSequence text, int startOffs, int endOffs) {
        int cur = startOffs;
        while (cur < endOffs) {
            char c = text.charAt(cur);
            if (Character.isLetterOrDigit(c))
                break;
            // These characters are decided by the character after them, not skipped blindly.
            if ((c == '_') || (c == '#') || (c == '.') || (c == ',') || (c == '№')) {
                // The special character is the last one in the range, so stop on it instead of
                // swallowing it.
                if (++cur >= endOffs) {
                    --cur;
                    break;
                }
                c = text.charAt(cur);
                // A separator followed by whitespace is skipped together with that whitespace.
                if (Character.isWhitespace(c))
                    ++cur;
                else if (Character.isLetterOrDigit(c)) {
                    // The special character starts the next token, so step back onto it.
                    --cur;
                    break;
                } else if (c == '.') {
                } else if (c == ',') {
                } else if ((c == '_') || (c == '#')) {
                    // When '_' or '#' follows, stop on the first character so the pair is handed
                    // to the parsers.
                    --cur;
                    break;
                } else {
                    ++cur;
                }
            } else
                ++cur;
        }
        return cur - startOffs;
    }
    
    /**
     * Matches the two hex digits of a "%XX" escape. It needs a preceding '%', which the separator
     * skipper has already passed over, and exactly two hex digits: the count is capped at three,
     * so "%2FA" is rejected.
     */
    public static int parseUrlEncoded(CharSequence text, int startOffs, int endOffs) {
        if (startOffs == 0) return 0;
        if (endOffs - startOffs < 2) return 0;
        char p = text.charAt(startOffs - 1);
        if (p != '%') return 0;
        int n = countWhileHex(text, startOffs, 3);
        if (n != 2) return 0;
        return n;
    }
    
    /**
     * Matches a run of at least 32 hex characters and extends it by up to 3000 more. All of the
     * first 32 offsets are checked, in a scattered order, so any non-hex character in them rejects
     * the run. No boundary check is made on the character before the start.
     */
    public static int parseLongHex(CharSequence text, int startOffs, int endOffs) {
        int len = endOffs - startOffs;
        if (len < 32) return 0;
        if (!isHex(text.charAt(startOffs))) return 0;
        if (!isHex(text.charAt(startOffs + 1))) return 0;
        if (!isHex(text.charAt(startOffs + 2))) return 0;
        if (!isHex(text.charAt(startOffs + 3))) return 0;
        if (!isHex(text.charAt(startOffs + 20))) return 0;
        if (!isHex(text.charAt(startOffs + 21))) return 0;
        if (!isHex(text.charAt(startOffs + 22))) return 0;
        if (!isHex(text.charAt(startOffs + 23))) return 0;
        if (!isHex(text.charAt(startOffs + 4))) return 0;
        if (!isHex(text.charAt(startOffs + 5))) return 0;
        if (!isHex(text.charAt(startOffs + 6))) return 0;
        if (!isHex(text.charAt(startOffs + 7))) return 0;
        if (!isHex(text.charAt(startOffs + 16))) return 0;
        if (!isHex(text.charAt(startOffs + 17))) return 0;
        if (!isHex(text.charAt(startOffs + 18))) return 0;
        if (!isHex(text.charAt(startOffs + 19))) return 0;
        if (!isHex(text.charAt(startOffs + 12))) return 0;
        if (!isHex(text.charAt(startOffs + 13))) return 0;
        if (!isHex(text.charAt(startOffs + 14))) return 0;
        if (!isHex(text.charAt(startOffs + 15))) return 0;
        if (!isHex(text.charAt(startOffs + 8))) return 0;
        if (!isHex(text.charAt(startOffs + 9))) return 0;
        if (!isHex(text.charAt(startOffs + 10))) return 0;
        if (!isHex(text.charAt(startOffs + 11))) return 0;
        if (!isHex(text.charAt(startOffs + 28))) return 0;
        if (!isHex(text.charAt(startOffs + 29))) return 0;
        if (!isHex(text.charAt(startOffs + 30))) return 0;
        if (!isHex(text.charAt(startOffs + 31))) return 0;
        if (!isHex(text.charAt(startOffs + 24))) return 0;
        if (!isHex(text.charAt(startOffs + 25))) return 0;
        if (!isHex(text.charAt(startOffs + 26))) return 0;
        if (!isHex(text.charAt(startOffs + 27))) return 0;
        startOffs += 32;
        return 32 + countWhileHex(text, startOffs, Math.min(len - 32, 3000));
    }
    
    /**
     * Matches a code-like token: an optional '#' or '№', then word characters (at most 300), then
     * up to 100 tails, each made of '.' or ',' plus more word characters. For example, "#A1.2,3"
     * gives 7. In "x1.y" the tail is refused, because a letter after a digit-ended part breaks the
     * rule below, so the result is 2.
     */
    public static int parseCode(CharSequence text, int startOffs, int endOffs) {
        int cur = startOffs;
        if (cur >= endOffs) return 0;
        char c = text.charAt(cur);
        if ((c == '#') || (c == '№'))
            ++cur;
        int n = countWhile(text, cur, 300, Regexes::isChar_w);
        if (n == 0)
            return 0;
        cur += n;
        int nTails = 0;
        while ((cur < endOffs) && (nTails < 100)) {
            c = text.charAt(cur);
            if ((c == ',') || (c == '.')) {
                // pc is the last character of the accepted text; nc is the character right after
                // the separator.
                char pc = text.charAt(cur - 1);
                if (++cur >= endOffs) {
                    --cur;
                    break;
                }
                char nc = charAt(text, cur);
                boolean ok = false;
                // A separator joins digit to digit-or-underscore and letter to
                // letter-or-underscore, but never letter to digit or digit to letter. Any other
                // following character refuses the tail.
                if (Character.isDigit(nc))
                    ok = !Character.isLetter(pc);
                else if (Character.isLetter(nc))
                    ok = !Character.isDigit(pc);
                if (!ok) {
                    // A refused or trailing separator is left out of the token.
                    --cur;
                    break;
                }
                // Step past nc; it already passed the letter or digit test above.
                ++cur;
                n = countWhile(text, cur, 100, Regexes::isChar_w);
                cur += n;
                ++nTails;
            } else
                break;
        }
        return cur - startOffs;
    }
    
    /**
     * Matches a plain or decimal number with an optional signed exponent. It rejects the number
     * when it is glued to a preceding letter, digit, '_' or '.'. For example, "1,5" gives 3 and
     * "1.5e+10" gives 7, while "1e5", "1.2.3" and "12.x" all give 0.
     */
    public static int parseNumber(CharSequence text, int startOffs, int endOffs) {
        int cur = startOffs;
        char c = charAt(text, startOffs-1);
        if (Character.isLetterOrDigit(c) || (c == '_') || (c == '.'))
            return 0;
        // States: 0 start, 1 integer digits, 2 after the integer, 3 fraction digits required, 4
        // optional exponent, after which parsing ends.
        int state = 0;
        int n = 0;
        while (cur < endOffs) {
            c = text.charAt(cur);
            if (state == 0) {
                if ((c == ',') || (c == '.')) {
                    ++cur;
                    state = 3;
                } else {
                    state = 1;
                }
            } else if (state == 1) {
                n = countWhileDigit(text, cur, 500);
                if (n == 0)
                    return 0;
                cur += n;
                state = 2;
            } else if (state == 2) {
                if ((c == ',') || (c == '.')) {
                    ++cur;
                    state = 3;
                    // A separator at the very end of the range is not part of the number.
                    if (cur >= endOffs) {
                        --cur;
                        break;
                    }
                } else {
                    state = 4;
                }
            } else if (state == 3) {
                n = countWhileDigit(text, cur, 500);
                if (n != 0) {
                    cur += n;
                    state = 4;
                } else {
                    // A separator with no digits after it is given back, so "12, 5" yields just
                    // "12".
                    --cur;
                    break;
                }
            } else if (state == 4) {
                // An exponent needs an explicit sign, e.g. "e+10". It is kept only if nothing
                // word-like or '-' follows its digits; otherwise the number ends before the 'e',
                // and the check below then rejects it.
                if ((c == 'E') || (c == 'e')) {
                    c = charAt(text, cur + 1);
                    if ((c == '+') || (c == '-')) {
                        n = countWhileDigit(text, cur + 2, 50);
                        if (n > 0) {
                            c = charAt(text, cur + 2 + n);
                            if (!Character.isLetterOrDigit(c) && (c != '_') && (c != '-')) {
                                cur += 2 + n;
                            }
                        }
                    }
                }                
                break;
            }
        }
        // The next character must not continue a word. After '@', '.' or ',' the character beyond
        // it is checked instead, so "3@x" and "1.2.3" are rejected.
        if (cur < endOffs) {
            c = text.charAt(cur);
            if ((c == '@') || (c == '.') || (c == ',')) {
                c = charAt(text, cur + 1);
            }
            if (Character.isLetterOrDigit(c) || (c == '_'))
                return 0;
        }
        return cur - startOffs;
    }
    
    /**
     * Matches exactly a 36-character 8-4-4-4-12 hex GUID that stands alone, meaning no letter,
     * digit or '_' directly before or after it.
     */
    public static int parseGuid(CharSequence text, int startOffs, int endOffs) {
        int cur = startOffs;
        int len = endOffs - startOffs;
        if (len < 36)
            return 0;
        // '\0' is neither a letter nor a digit, so a GUID at offset 0 passes the boundary test.
        char c = '\0';
        if (startOffs > 0)
            c = text.charAt(startOffs - 1);
        if (Character.isLetterOrDigit(c) || (c == '_'))
            return 0;
        // A cheap look at three of the four dash positions rejects most text before any hex
        // counting.
        c = text.charAt(startOffs + 8);
        if (c != '-') return 0;
        c = text.charAt(startOffs + 23);
        if (c != '-') return 0;
        c = text.charAt(startOffs + 13);
        if (c != '-') return 0;
        int nh = countWhileHex(text, cur, 8);
        if (nh != 8) return 0;
        cur += 8;
        if (cur >= endOffs) return 0;
        c = charAt(text, cur);
        if (c != '-') return 0;
        ++cur;
        nh = countWhileHex(text, cur, 4);
        if (nh != 4) return 0;
        cur += 4;
        if (cur >= endOffs) return 0;
        c = charAt(text, cur);
        if (c != '-') return 0;
        ++cur;
        nh = countWhileHex(text, cur, 4);
        if (nh != 4) return 0;
        cur += 4;
        if (cur >= endOffs) return 0;
        c = charAt(text, cur);
        if (c != '-') return 0;
        ++cur;
        nh = countWhileHex(text, cur, 4);
        if (nh != 4) return 0;
        cur += 4;
        if (cur >= endOffs) return 0;
        c = charAt(text, cur);
        if (c != '-') return 0;
        ++cur;
        nh = countWhileHex(text, cur, 12);
        if (nh != 12) return 0;
        cur += 12;
        // The range was at least 36 characters long, so the character checked here lies right
        // after the GUID.
        c = charAt(text, cur);
        if (Character.isLetterOrDigit(c) || (c == '_'))
            return 0;
        return cur - startOffs;
    }
    
    /**
     * Matches a word: an optional '#', a required first letter, then letter runs joined by '.',
     * apostrophes or '_'. One trailing '_' is allowed. The word must not touch a letter, digit or
     * '_' on either side. For example, "#Tag_name" gives 9 and "abc_ " gives 4, while "abc1",
     * "abc.1" and "user@x" give 0.
     */
    public static int parseWord(CharSequence text, int startOffs, int endOffs) {
        int cur = startOffs;
        if (cur >= endOffs)
            return 0;
        char c = text.charAt(cur);
        if (c == '#') {
            ++cur;
            if (cur == endOffs)
                return 0;
            c = text.charAt(cur);
        }
        if (!Character.isLetter(c))
            return 0; // first letter required
        ++cur;
        // The check uses the character before startOffs, so with a leading '#' it is the character
        // before the '#'.
        if (startOffs > 0) {
            c = text.charAt(startOffs - 1);
            if (Character.isLetterOrDigit(c) || (c == '_'))
                return 0; // previous char belongs to a word
        }
        // The count is capped at 300 letters, so a longer run ends the token early, and the
        // boundary test below then rejects it.
        cur += countWhileLetter(text, cur, 300);
        int state = 0; // state: 0-pre separator, 1-separator, 2-post separator
        while (cur < endOffs) {
            c = text.charAt(cur);
            if (state == 0) {
                // A joiner at the very end of the range is left out.
                if ((c == '.') || (c == '\'') || (c == '‘') || (c == '’') || (c == '_')) {
                    ++cur;
                    state = 1;
                    if (cur < endOffs) {
                    } else {
                        --cur;
                        break;
                    }
                } else {
                    break;
                }
            } else if (state == 1) {
                // After a joiner, a letter run continues the word; anything else steps back onto
                // the joiner and lets state 2 decide.
                if (Character.isLetter(c)) {
                    cur += 1 + countWhileLetter(text, cur + 1, 300);
                    state = 0;
                } else {
                    state = 2;
                    --cur;
                }
            } else if (state == 2) {
                // Only '_' may end a word; a trailing '.' or apostrophe is dropped.
                if (c == '_') {
                    ++cur;
                    break;
                } else {
                    break;
                }
            }
        }
        if (cur >= endOffs) {
            return cur - startOffs;
        }
        c = text.charAt(cur);
        if (Character.isLetterOrDigit(c) || (c == '_'))
            return 0;
        // A '.', '@' or '#' followed by a word character means the text continues, as in
        // "name@host", so the whole word is rejected.
        if ((c == '.') || (c == '@') || (c == '#')) {
            c = charAt(text, cur + 1);
            if (Character.isLetterOrDigit(c) || (c == '_'))
                return 0;
        }
        return cur - startOffs;
    }
    
    /**
     * Splits a word token into parts. A positive result is the length of a part. The leading
     * separators '.', '_' and '#' give -1. A lone final letter gives 0. Splitting happens first at
     * '_' or '.', then at case changes: "XMLParser" yields "XML" then "Parser", and
     * "DocumentObject" yields "Document" then "Object". A word that starts in lower case, such as
     * "abcDef", is not split by case.
     */
    public static int parseWordPart(CharSequence text, int startOffs, int endOffs) {
        if (startOffs >= endOffs)
            return 0;
        char c;
        char fc = charAt(text, startOffs);
        if ((fc == '.') || (fc == '_') || (fc == '#')) {
            return -1; // it is not a part
        }
        int n;
        c = charAt(text, startOffs - 1);
        int nSimplePart = -1;
        // Right after a joiner the simple letter part is taken directly, so parts between '_' and
        // '.' are never split by case.
        if ((c == '_') || (c == '.')) {
            nSimplePart = parseWordSimplePart(text, startOffs, endOffs);
            if (nSimplePart > 0) {
                if ((nSimplePart == 1) && (endOffs - startOffs == 1))
                    return 0; // it is one letter
                return nSimplePart;
            }
        }
        if (nSimplePart < 0)
            nSimplePart = parseWordSimplePart(text, startOffs, endOffs);
        // A part directly followed by '_' or '.' ends there.
        if (nSimplePart > 0) {
            c = charAt(text, startOffs + nSimplePart);
            if ((c == '_') || (c == '.'))
                return nSimplePart;
        }
        
        // check part as sequence of big letters (UPPER CASE)
        if (isChar_pLu(fc)) {
            n = countWhile(text, startOffs + 1, endOffs - startOffs - 1, Regexes::isChar_pLu);
            if (n > 0) {
                // This looks at the character after the uppercase run; if it is lowercase, the run
                // is returned without its last capital, which then starts the next part.
                c = charAt(text, startOffs+n+1);
                if (isChar_pLl(c)) {
                    return n;
                }
            }
        }

        // check part as capital letter followed by lower case letters
        if (isChar_pLu(fc)) {
            // A capital followed by lowercase letters forms one part, e.g. "Parser" gives 6.
            n = countWhile(text, startOffs + 1, endOffs - startOffs - 1, Regexes::isChar_pLl);
            if (n > 0) {
                int cur = startOffs + 1 + n;
                while (cur < endOffs) {
                    c = text.charAt(cur);
                    if ((c == '\'') || (c == '‘') || (c == '’')) {
                        ++cur;
                        n = countWhile(text, cur, endOffs - cur, Regexes::isChar_pLl);
                        if (n > 0) {
                        } else {
                            --cur;
                            break;
                        }
                    } else
                        break;
                }
                return cur - startOffs;
            }
        }
        
        if (nSimplePart > 0) {
            int cur = startOffs + nSimplePart;
            if (cur < endOffs) {
                c = charAt(text, cur);
                if (c == '.')
                    ++nSimplePart;
            }
            // A single letter that reaches the end of the range is reported as 0 rather than as a
            // part.
            if ((nSimplePart == 1) && (endOffs - cur == 0))
                return 0; // it is one letter
            return nSimplePart;
        }
        return 0;
    }
    
    /**
     * Wraps parseWordPart as a scanner over one word token's range; a new scanner is made per
     * call.
     */
    public static ITokenScannerFactory wordPartScannerFactory() {
        return new ITokenScannerFactory() {
            @Override
            public ITokenScanner createTokenScanner(CharSequence input, int startOffs, int endOffs) {
                return new SimpleParserAsTokenScanner(Decompose1cTokenizers::parseWordPart, input, startOffs, endOffs);
            }
        };
    }

    /**
     * Counts a run of letters; it returns 0 if the range does not start with a letter.
     */
    public static int parseWordSimplePart(CharSequence text, int startOffs, int endOffs) {
        int n = countWhileLetter(text, startOffs, endOffs - startOffs);
        if (n == 0)
            return 0;
        int cur = startOffs + n;
        while (cur < endOffs) {
            char c = text.charAt(cur);
            if ((c == '\'') || (c == '‘') || (c == '’')) {
                ++cur;
                n = countWhileLetter(text, cur, endOffs - cur);
                if (n > 0) {
                } else {
                    --cur;
                    break;
                }
            } else
                break;
        }
        return cur - startOffs;
    }
    
    /**
     * Splits a code token into parts. A run of '_', '.', '#', ',' or '№' gives minus its length.
     * Otherwise a part is chosen by these rules in turn: short remainders, "0x" prefixes and hex
     * values, dotted runs after '_', runs next to '.' or ',', case changes, digit runs and letter
     * runs. For example, "0x1FA0" yields "0x" then "1FA0".
     */
    public static int parseCodePart(CharSequence text, int startOffs, int endOffs) {
        if (startOffs >= endOffs)
            return 0;
        char fc = text.charAt(startOffs);
        if ((fc == '_') || (fc == '.') || (fc == '#') || (fc == ',') || (fc == '№')) {
            int n = 1;
            while ((++startOffs < endOffs)) {
                fc = text.charAt(startOffs);
                if ((fc == '_') || (fc == '.') || (fc == '#') || (fc == ',') || (fc == '№'))
                    ++n;
                else
                    break;
            }
            return -n;
        }
        int len = endOffs - startOffs;
        // A remainder of two characters or fewer is always returned as one part.
        if (len <= 2)
            return len;
        char p1 = fc;
        char p2 = '\0';
        if (len > 2) {
            p2 = text.charAt(startOffs + 1);
            // The "0x" prefix becomes its own part when a hex digit follows it.
            if ((p1 == '0') && (p2 == 'x')) {
                char h = Str.charAt(text, startOffs + 2);
                if (Str.isHex(h))
                    return 2;
            }
        }
        p1 = p2 = '\0';
        int nHex = -1;
        if (startOffs > 0) {
            p1 = text.charAt(startOffs - 1);
            if (startOffs > 1) {
                p2 = text.charAt(startOffs - 2);
                // Directly after "0x" the whole hex run is one part.
                if ((p2 == '0') && (p1 == 'x')) {
                    nHex = CountWhile.isHex(text, startOffs, endOffs);
                    if (nHex > 0)
                        return nHex;
                }
            }
        }
        InformativeHex iHex = null;
        if (nHex < 0) {
            // InformativeHex counters start at zero, so a fresh instance is needed for each parse.
            if (Str.isHex(fc)) {
                iHex = new InformativeHex();
                nHex = iHex.parse(text, startOffs, endOffs);
            } else
                nHex = 0;
        }
        // This branch is taken only when the whole remainder is hex. With a single letter case,
        // letters-then-digits splits at the change: "abc12" gives 3, and "12abc" gives 2. Mixed
        // order such as "a1b2" stays whole.
        if (nHex == len) { 
            if ((iHex.lowerCase && !iHex.upperCase) || (iHex.upperCase && !iHex.lowerCase)) {
                if ((iHex.nFirstLetters == iHex.nLetters) && (iHex.nLetters > 0)
                        && (iHex.nDigits > 1)) {
                    return iHex.nFirstLetters; // hex digits and letters are not mixed
                }
                if ((iHex.nFirstDigits == iHex.nDigits) && (iHex.nDigits > 0)
                        && (iHex.nLetters > 1)) {
                    return iHex.nFirstDigits; // hex digits and letters are not mixed
                }
                return nHex;
            } else {
                // An all-digit remainder starting with '0' yields only its leading zeros, so "007"
                // gives "00" and then "7".
                if (iHex.nLetters == 0) { // it is all digits
                    if (fc == '0') { 
                        return CountWhile.isEqualsToChar(text, startOffs + 1, endOffs, '0') + 1;
                    }
                    return nHex;
                }
            }
        }
        
        int n = 0;
        int cur = startOffs;
        int nLd = 0;
        // nLd is the letter-or-digit run length; cur then extends through any '.'-joined runs.
        if (Character.isLetterOrDigit(fc)) {
            ++cur;
            n = countWhile(text, cur, endOffs - cur, Character::isLetterOrDigit);
            nLd = n + 1;
            cur += n;
            while ((cur < endOffs) && (text.charAt(cur) == '.')) {
                ++cur;
                n = countWhile(text, cur, endOffs - cur, Character::isLetterOrDigit);
                cur += n;
            }
            // After '_' the dotted run is one part, except that a single final character gives 0.
            if (p1 == '_') {
                n = cur - startOffs;
                if ((n == 1) && (cur == endOffs))
                    return 0; // single char after '_'
                return n;
            }
            // A run directly followed by '_' is returned together with its dotted continuation.
            if ((cur < endOffs) && (text.charAt(cur) == '_')) {
                return cur - startOffs;
            }
            
        }
        if (nLd > 0) {
            cur = startOffs + nLd;
            // After '.' or ',' only the plain run counts; a single final character gives 0.
            if ((p1 == '.') || (p1 == ',')) {
                if ((nLd == 1) && (cur == endOffs))
                    return 0; // single char after '.' or ','
                return nLd;
            }
            if (cur < endOffs) {
                char p = text.charAt(cur);
                if ((p == '.') || (p == ',')) {
                    return nLd;
                }
            }
        }
        
        // check part as capital letter followed by lower case letters (UpperCase)
        if (isChar_pLu(fc)) {
            // A capital followed by lowercase letters forms one part.
            n = countWhile(text, startOffs + 1, len - 1, Regexes::isChar_pLl);
            if (n > 0) {
                return n + 1;
            }
        }
        // check part as capital letters followed by lower case letters (UPPERCase)
        if (isChar_pLu(fc)) {
            // An uppercase run is returned when at least two lowercase letters follow within the
            // next three characters.
            n = countWhile(text, startOffs + 1, len - 1, Regexes::isChar_pLu);
            if (n > 0) {
                ++n;
                int l = Math.min(len - n, 3);
                if (l >= 2) {
                    int k = countWhile(text, startOffs + n, l, Regexes::isChar_pLl);
                    if (k >= 2)
                        return n;
                }
            }
        }
        
        // check part as lower case letters followed by capital letters (lowerCASE)
        if (isChar_pLl(fc)) {
            // A lowercase run followed by at least two capitals is one part, e.g. "abcDEF" gives
            // "abc".
            n = countWhile(text, startOffs + 1, len - 1, Regexes::isChar_pLl);
            if (n > 0) {
                ++n;
                int l = Math.min(len - n, 3);
                if (l >= 2) {
                    int k = countWhile(text, startOffs + n, l, Regexes::isChar_pLu);
                    if (k >= 2)
                        return n;
                }
            }
        }

        // check part as sequence of digits 
        if ((fc >= '0') && (fc <= '9')) {
            // Otherwise a digit run or a letter run from the first character forms the part.
            n = 1 + countWhileDigit(text, startOffs + 1, len - 1);
            if ((n == 1) && (len == 1))
                return 0; // it is one digit
            return n;
        }
        // check part as sequence of letters
        if (Character.isLetter(fc)) {
            n = 1 + countWhileLetter(text, startOffs + 1, len - 1);
            if ((n == 1) && (len == 1))
                return 0; // it is one letter
            return n;
        }

        return 0;
    }
    
    /**
     * Scans a run of ASCII hex characters and records counts that parseCodePart uses to decide
     * where to split. nFirstDigits or nFirstLetters holds the length of the leading same-kind run.
     * For example, "12ab3" gives len 5, nDigits 3, nLetters 2 and nFirstDigits 2.
     */
    public static final class InformativeHex implements ISimpleParser {
        public int len = 0;
        public boolean lowerCase = false;
        public boolean upperCase = false;
        public int nDigits = 0;
        public int nLetters = 0;
        public int nFirstDigits = 0;
        public int nFirstLetters = 0;            
        
        @Override
        public int parse(CharSequence text, int startOffs, int endOffs) {
            int cur = startOffs;
            // Once the kind changes (state 3), the leading-run counters are frozen; only the
            // totals keep growing.
            int state = 0; // 0-first digits or letters, 1-digits, 2-letters, 3-mixed
            while (cur < endOffs) {
                char ch = text.charAt(cur);
                if ((ch >= '0') && (ch <= '9')) {
                    ++nDigits;
                    if (state == 0) {
                        ++nFirstDigits;
                        state = 1;
                    } else if (state == 1) {
                        ++nFirstDigits;
                    } else {
                        state = 3;
                    }
                } else if ((ch >= 'a') && (ch <= 'f')) {
                    lowerCase = true;
                    ++nLetters;
                    if (state == 0) {
                        ++nFirstLetters;
                        state = 2;
                    } else if (state == 2) {
                        ++nFirstLetters;
                    } else {
                        state = 3;
                    }
                } else if ((ch >= 'A') && (ch <= 'F')) {
                    upperCase = true;
                    ++nLetters;
                    if (state == 0) {
                        ++nFirstLetters;
                        state = 2;
                    } else if (state == 2) {
                        ++nFirstLetters;
                    } else {
                        state = 3;
                    }
                } else
                    break;
                ++cur;
            }
            // The result is also stored in len, and the run stops at the first non-hex character.
            len = cur - startOffs;
            return len;
        }
    }
    
    /**
     * Wraps parseCodePart as a scanner over one code token's range.
     */
    public static ITokenScannerFactory codePartScannerFactory() {
        return new ITokenScannerFactory() {
            @Override
            public ITokenScanner createTokenScanner(CharSequence input, int startOffs, int endOffs) {
                return new SimpleParserAsTokenScanner(Decompose1cTokenizers::parseCodePart, input, startOffs, endOffs);
            }
        };
    }
    
    /**
     * Splits a number token into parts. Digits after '.' or ',' form a part, a separator is a part
     * of length 1, and a leading zero run is its own part. 'E', 'e', '+' and '-' give -1. For
     * example, "1.5e+10" yields "1", ".", "5", then -1 twice, then "10".
     */
    public static int parseNumberPart(CharSequence text, int startOffs, int endOffs) {
        if (startOffs >= endOffs)
            return 0;
        char c;
        int n;
        c = charAt(text, startOffs - 1);
        // Right after a separator, the fraction digits are taken whole, so they are not split at
        // zeros.
        if ((c == ',') || (c == '.')) {
            // if previous char is separator then return length of rest digits
            n = countWhileDigit(text, startOffs, endOffs - startOffs);
            if (n > 0)
                return n;
            c = text.charAt(startOffs);
            return ((c == ',') || (c == '.')) ? 1 : 0;
        }
        c = text.charAt(startOffs);
        if ((c == ',') || (c == '.'))
            return 1;
        // Only zeros at the start of a part are split off: "007" gives "00" then "7", while "1005"
        // stays whole.
        if (c == '0') {
            int cur = startOffs + 1;
            while (cur < endOffs) {
                c = text.charAt(cur);
                if (c == '0')
                    ++cur;
                else
                    break;
            }
            return cur - startOffs;
        } else if ((c == 'E') || (c == 'e') || (c == '-') || (c == '+'))
            return -1;
        n = countWhileDigit(text, startOffs, endOffs - startOffs);
        if (n > 0)
            return n;
        return 0;
    }
    
    /**
     * Wraps parseNumberPart as a scanner over one number token's range.
     */
    public static ITokenScannerFactory numberPartScannerFactory() {
        return new ITokenScannerFactory() {
            @Override
            public ITokenScanner createTokenScanner(CharSequence input, int startOffs, int endOffs) {
                return new SimpleParserAsTokenScanner(Decompose1cTokenizers::parseNumberPart, input, startOffs, endOffs);
            }
        };
    }
    
    /**
     * Splits a GUID into its hex groups: each dash gives -1, and each hex run gives its length.
     */
    public static int parseGuidPart(CharSequence text, int startOffs, int endOffs) {
        if (startOffs >= endOffs)
            return 0;
        char c = text.charAt(startOffs);
        if (c == '-')
            return -1;
        if (isHex(c)) {
            return countWhileHex(text, startOffs + 1, endOffs - startOffs - 1) + 1;
        }
        return 0;
    }    
    
    /**
     * Wraps parseGuidPart. This is the only nested scanner used by both the indexing and the query
     * tokenizers.
     */
    public static ITokenScannerFactory guidPartScannerFactory() {
        return new ITokenScannerFactory() {
            @Override
            public ITokenScanner createTokenScanner(CharSequence input, int startOffs, int endOffs) {
                return new SimpleParserAsTokenScanner(Decompose1cTokenizers::parseGuidPart, input, startOffs, endOffs);
            }
        };                
    }
}
