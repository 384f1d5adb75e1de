package com.e1c.lucene.text;

/**
 * Декодирует экранированный HTML текст. Распознаются только сущности &amp;quot; &amp;amp; &amp;lt; &amp;gt;
 * &amp;apos; &amp;#x27; &amp;#x2F;, всё остальное остаётся как есть.
 */
public class LightHtmlDecoder {
	public String decodeText(final String originalText) {
		if (originalText == null) return "";

		final int len = originalText.length();
		if (len == 0) return "";

		final StringBuilder result = new StringBuilder(len);

		for (int index = 0; index < len; index++) {
			final char ch = originalText.charAt(index);
			if (ch != '&') {
				result.append(ch);
				continue;
			}
			if (++index == len) {
				result.append(ch);
				break;
			}
			// the loop increment moves past the last character of the entity
			if (originalText.startsWith("quot;", index)) {
				result.append('"');
				index += "quot;".length() - 1;
			}
			else if (originalText.startsWith("amp;", index)) {
				result.append('&');
				index += "amp;".length() - 1;
			}
			else if (originalText.startsWith("lt;", index)) {
				result.append('<');
				index += "lt;".length() - 1;
			}
			else if (originalText.startsWith("gt;", index)) {
				result.append('>');
				index += "gt;".length() - 1;
			}
			else if (originalText.startsWith("apos;", index)) {
				result.append('\'');
				index += "apos;".length() - 1;
			}
			else if (originalText.startsWith("#x27;", index)) {
				result.append('\'');
				index += "#x27;".length() - 1;
			}
			else if (originalText.startsWith("#x2F;", index)) {
				result.append('/');
				index += "#x2F;".length() - 1;
			}
			else {
				result.append(ch);
				index--;
			}
		}
		return result.toString();
	}
}
