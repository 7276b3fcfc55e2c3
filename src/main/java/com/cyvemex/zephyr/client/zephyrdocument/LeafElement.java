/*
 * Holds a leaf's characters, and its length is that array's length. Replacing the text through
 * setText shifts the computed offsets of every element to its right.
 */
package com.cyvemex.zephyr.client.zephyrdocument;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;

public class LeafElement extends AbstractElement {
	
	protected char[] text;

	public LeafElement(Document document, AbstractElement parent, String name, AttributeSet attributeSet, char[] text) {
		super(document, parent, name, attributeSet);
		this.text = text;
	}

	/**
	 * A leaf has no children, so no offset maps to a child index.
	 */
	public int getElementIndex(int offset) {
		return -1;
	}

	public boolean isLeaf() {
		return true;
	}
	
	int getLength() {
		return text.length;
	}
	
	public char[] getText() {
		return text;
	}
	
	public void setText(char[] text) {
		this.text = text;
	}
}
