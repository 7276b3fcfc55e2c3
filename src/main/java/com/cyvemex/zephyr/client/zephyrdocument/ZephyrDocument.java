/*
 * Both element lookups return null, whatever position is passed.
 */
package com.cyvemex.zephyr.client.zephyrdocument;

import javax.swing.text.Element;

public class ZephyrDocument {
	public Element getDefaultRootElement() {
		return null;
	}
	
	public Element getParagraphElement(int pos) {
		return null;
	}
}
