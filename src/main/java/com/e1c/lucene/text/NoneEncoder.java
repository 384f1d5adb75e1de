package com.e1c.lucene.text;

/**
 * Кодировщик, который никаким образом не изменяет исходные тексты фрагментов.
 */
public class NoneEncoder extends LightHtmlEncoder {
	@Override
	public String encodeText(String originalText) {
		return originalText;
	}
}
