package com.e1c.fts.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.base.text.TextSegment;

import org.junit.Test;

public class TextSentenceFragmentTest {

	/**
	 * Sentences start at 0, 24 and 62; the text is 78 chars long.
	 */
	private static final String TEXT = "The cat sat on the mat. It was warm there, so it slept a lot. Then it woke up.";

	private final TextSentenceFragment tsf = new TextSentenceFragment();

	/**
	 * Checks the start and the length as well as the text, since equal text can occur at several
	 * places.
	 */
	private static void assertSegment(int start, String text, TextSegment seg) {
		assertEquals(text, seg.toString());
		assertEquals(start, seg.start);
		assertEquals(text.length(), seg.length);
	}

	@Test
	public void fragmentStartsAtSentenceThenSentenceMiddleThenWord() {
		// the text start is a sentence start
		assertSegment(0, "The cat sat on the mat.", tsf.findFragment(TEXT, 0, 30));
		// from inside a sentence: the next sentence
		assertSegment(24, "It was warm there, so it slept a lot.", tsf.findFragment(TEXT, 5, 40));
		// a sentence start too near the end (rest < optimal / 3): after ", " in the middle of a sentence
		String middle = "alpha beta gamma, delta epsilon zeta eta theta iota Kappa.";
		// "alpha beta gamma, " is 18 chars, so the fragment begins right after the comma and its
		// space.
		assertSegment(18, "delta epsilon zeta eta theta iota Kappa.", tsf.findFragment(middle, 1, 60));
		// a sentence middle too near the end (rest < optimal / 2): the next word
		String word = "alpha beta gamma delta epsilon zeta eta, theta iota kappa.";
		// "alpha " is 6 chars, so the next word after 1 starts at 6.
		assertSegment(6, "beta gamma delta epsilon zeta eta, theta iota kappa.", tsf.findFragment(word, 1, 60));
		// neither a sentence nor a word starts after start: the text from start
		TextSegment noWord = tsf.findFragment("abc-def-ghi-jkl", 5, 20);
		// Start 5 is inside "def"; dashes start no words here, so the fragment keeps start 5.
		assertSegment(5, "ef-ghi-jkl", noWord);
	}

	@Test
	public void fragmentEndsAtSentenceOrWordEndWithinMaxSize() {
		// short sentences are joined until the fragment is long enough
		assertSegment(24, "It was warm there, so it slept a lot. Then it woke up.", tsf.findFragment(TEXT, 24, 60));
		// a too long sentence is cut at the last word end within maxSize
		assertSegment(0, "The cat sat on the mat. It was warm", tsf.findFragment(TEXT, 0, 40));
		// the last sentence is returned though shorter than wanted
		assertSegment(62, "Then it woke up.", tsf.findFragment(TEXT, 45, 30));
		// no sentence end: word ends
		assertSegment(28, "consectetur adipiscing elit",
				tsf.findFragment("lorem ipsum dolor sit amet, consectetur adipiscing elit sed do", 3, 40));
		// the segment bounds the fragment
		assertSegment(24, "It was", tsf.findFragment(TextSegment.of(4, 30, TEXT), 100));
		// An empty segment gives an empty fragment at its own start.
		assertSegment(3, "", tsf.findFragment(TextSegment.of(3, 0, "abc def"), 10));
		try {
			// A limit of 0 is rejected, not answered with an empty fragment.
			tsf.findFragment(TEXT, 0, 0);
			fail("maxSize < 1 must throw");
		}
		catch (IllegalArgumentException e) {
			// expected
		}
		// without any word bound the fragment still stays within maxSize
		TextSegment unbroken = tsf.findFragment("abcdefghijklmnop", 0, 5);
		// With no bound to cut at, only the length limit is checked, not where the cut falls.
		assertTrue("'" + unbroken + "' is longer than 5", unbroken.length <= 5);
		// From 5 inside "def", with dashes and no spaces, the limit of 8 must still hold.
		TextSegment dashed = tsf.findFragment("abc-def-ghi-jkl", 5, 8);
		assertTrue("'" + dashed + "' is longer than 8", dashed.length <= 8);
	}

	@Test
	public void segmentsAreTrimmedToWordBounds() {
		// TextSegment.of takes start, length and text: of(2, 9) is "llo big w", trimmed on the
		// left to "big w" at 6.
		String text = "Hello big world.";
		// left: from inside a word to the next word; a start at a bound or at 0 stays
		assertSegment(6, "big w", tsf.trimLeftToWordBound(TextSegment.of(2, 9, text)));
		assertSegment(6, "big world", tsf.trimLeftToWordBound(TextSegment.of(6, 9, text)));
		assertSegment(0, "Hel", tsf.trimLeftToWordBound(TextSegment.of(0, 3, text)));
		// no next word, or the next word after the segment: empty at the segment end
		assertSegment(5, "", tsf.trimLeftToWordBound(TextSegment.of(2, 3, "Hello")));
		// The next word starts at 12, past the segment end 5, so the result is empty at 5.
		assertSegment(5, "", tsf.trimLeftToWordBound(TextSegment.of(2, 3, "Hello...... world")));
		// right: from inside a word back to the previous word end; an end at a bound stays
		assertSegment(0, "Hello big", tsf.trimRightToWordBound(TextSegment.of(0, 12, text)));
		assertSegment(0, "Hello big", tsf.trimRightToWordBound(TextSegment.of(0, 9, text)));
		// "Hel" holds no word end, so nothing is left.
		assertSegment(0, "", tsf.trimRightToWordBound(TextSegment.of(0, 3, "Hello there")));
		assertSegment(0, "", tsf.trimRightToWordBound(TextSegment.of(0, 0, text)));
		// trimSentenceRightBound: cut at word ends until within maxSize
		String words = "one two three four five";
		// "one two three" is 13 chars, one over 12, so the cut falls back to the end of "two" at
		// 7.
		assertSegment(0, "one two", tsf.trimSentenceRightBound(words, 0, 23, 12));
		// All 23 chars fit in 30, so nothing is cut.
		assertSegment(0, words, tsf.trimSentenceRightBound(words, 0, 23, 30));
		// nextRightBound: the end of the last word char before the last separator before end, not before start
		assertEquals(7, TextSentenceFragment.nextRightBound("one two, three", 0, 14));
		// No separator lies in [4, 7); the space at 3 is before the start.
		assertEquals(-1, TextSentenceFragment.nextRightBound("one two, three", 4, 7));
		// "one" holds no separator.
		assertEquals(-1, TextSentenceFragment.nextRightBound("one two, three", 0, 3));
	}
}
