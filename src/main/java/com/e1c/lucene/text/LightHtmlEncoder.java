package com.e1c.lucene.text;

import com.e1c.meta.Immutable;

import java.util.Objects;

import org.apache.lucene.search.highlight.SimpleHTMLEncoder;

/**
 * Кодирует текст для HTML: экранирует специальные символы, серии пробельных символов
 * заменяет одним пробелом, переводы строк заменяет строкой {@link #newLine},
 * управляющие символы заменяет пробелом.
 */
@Immutable
public class LightHtmlEncoder extends SimpleHTMLEncoder {
	/**
	 * Строка соответствующая переводу строки.
	 */
	protected final String newLine;

	/**
	 * Кодировщик с переводом строки &lt;br/&gt;.
	 */
	public LightHtmlEncoder() {
		this("<br/>");
	}

	/**
	 * Кодировщик с указанным переводом строки.
	 * @param newLine  перевод строки, по умолчанию "&lt;br/&gt;".
	 */
	public LightHtmlEncoder(final String newLine) {
		this.newLine = Objects.requireNonNull(newLine);
	}

	/**
	 * Кодирует текст для HTML.
	 * @param plainText  исходный текст.
	 * @return закодированный текст для отображения в HTML UI.
	 * @see SimpleHTMLEncoder#encodeText(String)
	 */
	@Override
	public String encodeText(final String plainText) {
		if (plainText == null || plainText.length() == 0) return "";

		final StringBuilder out = new StringBuilder(plainText.length());
		final StringBuilder spaces = new StringBuilder(4);
		char ch;
		final int len = plainText.length();
		for (int i = 0; i < len; i++) {
			ch = plainText.charAt(i);
			switch (ch) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				case '\'':
					out.append("&#x27;");
					break;
				case '/':
					out.append("&#x2F;");
					break;
				case '\r':  // CR
				case '\n':  // LF
				case '\t':  // TAB
					spaces.setLength(0);
					i = encodeWhitespaces(out, plainText, i, ch, spaces);
					break;
				case ' ':
					if (i + 1 == len) appendOneSpace(out, ch);
					else if (!Character.isWhitespace(plainText.charAt(i + 1))) appendOneSpace(out, ch);
					else {
						spaces.setLength(0);
						i = encodeWhitespaces(out, plainText, i, ch, spaces);
					}
					break;
				case 0x007F:  // DEL (невидимый)
					appendInvalidChar(out, ch);
					break;
				default:
					if (ch < ' ') {
						appendInvalidChar(out, ch);
					}
					else {
						out.append(ch);
					}
			}
		}
		return out.toString();
	}

	/**
	 * Кодирует серию любых пробельных символов: пробелы, TAB, CR, LF.
	 * @param out  выходная строка.
	 * @param plainText  входная строка.
	 * @param i  индекс первого пробельного символа серии.
	 * @param firstSpace  первый пробельный символ серии.
	 * @param spaces  буфер, в который собираются пробельные символы серии.
	 * @return индекс последнего пробельного символа серии.
	 */
	protected int encodeWhitespaces(final StringBuilder out, final String plainText, int i, final char firstSpace, final StringBuilder spaces) {
		final int len = plainText.length();
		char ch;
		int r = firstSpace == '\r' ? spaces.length() : -1;
		int n = firstSpace == '\n' ? spaces.length() : -1;
		spaces.append(firstSpace);
		while (++i < len) {
			ch = plainText.charAt(i);
			if (ch == '\n') {
				n = spaces.length();
				spaces.append(ch);
			}
			else
			if (ch == '\r') {
				r = spaces.length();
				spaces.append(ch);
			}
			else
			if (ch == ' ' || ch == '\t') {
				spaces.append(ch);
			}
			else
			if (Character.isWhitespace(ch)) {
				spaces.append(ch);
			}
			else {
				break;
			}
		}
		if (n >= 0) {
			if (r >= 0) {
				appendNewLine(out, spaces, r, n);
			}
			else {
				appendNewLineN(out, spaces, n);
			}
		}
		else
		if (r >= 0) {
			appendNewLineR(out, spaces, r);
		}
		else
		if (spaces.length() == 1) {
			appendOneSpace(out, firstSpace);
		}
		else {
			appendWhitespaces(out, spaces);
		}
		i--;
		return i;
	}


	/**
	 * Добавляет в выходную последовательность символов один пробел.
	 * @param out  выходная строка.
	 * @param space  исходный пробел.
	 */
	public void appendOneSpace(final StringBuilder out, final char space) {
		out.append(' ');
	}

	/**
	 * Добавляет в выходную последовательность символов серию пробелов/TAB.
	 * @param out  выходная строка.
	 * @param spaces  исходная строка из пробелов/TAB.
	 */
	public void appendWhitespaces(final StringBuilder out, final StringBuilder spaces) {
		out.append(' ');
	}

	/**
	 * Добавляет в выходную последовательность символов перевод строки (CR LF).
	 * @param out  выходная строка.
	 * @param spaces  исходная строка из пробельных символов с сохранёнными позициями внутри.
	 * @param returnCarr  позиция CR.
	 * @param lineFeed  позиция LF.
	 */
	public void appendNewLine(final StringBuilder out, final StringBuilder spaces, final int returnCarr, final int lineFeed) {
		out.append(newLine);
	}

	/**
	 * Добавляет в выходную последовательность символов перевод строки (CR).
	 * @param out  выходная строка.
	 * @param spaces  исходная строка из пробельных символов с сохранёнными позициями внутри.
	 * @param returnCarr  позиция CR.
	 */
	public void appendNewLineR(final StringBuilder out, final StringBuilder spaces, final int returnCarr) {
		out.append(newLine);
	}

	/**
	 * Добавляет в выходную последовательность символов перевод строки (LF).
	 * @param out  выходная строка.
	 * @param spaces  исходная строка из пробельных символов с сохранёнными позициями внутри.
	 * @param lineFeed  позиция LF.
	 */
	public void appendNewLineN(final StringBuilder out, final StringBuilder spaces, final int lineFeed) {
		out.append(newLine);
	}

	/**
	 * Добавляет в выходную последовательность замену недопустимого (управляющего) символа, по умолчанию пробел.
	 * В конкретной реализации можно интерпретировать ошибку в тексте подходящим образом.
	 * @param out  выходная строка.
	 * @param ch  исходный недопустимый символ.
	 */
	public void appendInvalidChar(final StringBuilder out, final char ch) {
		out.append(' ');
	}
}
