/*
 * Runs SearchExample.main over the examples/texts folder with console output captured, and checks
 * the printed report. A report is a numbered list of hits with the matched word forms wrapped in
 * <b> tags, followed by a final "Found: N" line, or a single fixed line when nothing matches.
 */
package com.e1c.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SearchExampleTest {

	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and restored in finally, so an exception from
		// main cannot leave later tests printing into the buffer. Decoding with the same charset
		// keeps the Cyrillic output intact.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SearchExample.main(args);
		} finally {
			System.setOut(out);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void printsRankedHitsWithHighlightedFragments() throws Exception {
		String ru = run("examples/texts", "поиск", "ru");
		assertTrue(ru, ru.startsWith("1. [") && ru.contains("\n2. ["));
		// One query word has to highlight two inflected forms, "поиск" and "поиска", so matching
		// goes through stemming rather than exact text.
		assertTrue(ru, ru.contains("<b>поиск</b>") && ru.contains("<b>поиска</b>"));
		assertTrue(ru, ru.endsWith("Found: 2\n"));

		String en = run("examples/texts", "full-text search", "en");
		assertTrue(en, en.startsWith("1. [") && en.contains("] Full-text search"));
		assertTrue(en, en.contains("<b>Searching</b>"));
		assertTrue(en, en.endsWith("Found: 1\n"));

		assertEquals("No documents found.\n", run("examples/texts", "nothingatall"));
	}
}
