/*
 * Implements Swing's Element tree without storing offsets. An element starts where its left
 * sibling ends, or where its parent starts if it has no left sibling, and the root starts at 0.
 * End offsets add the length that the subclass supplies, so each lookup recomputes offsets from
 * the tree's structure. Siblings are found by searching the parent's children vector.
 */
package com.cyvemex.zephyr.client.zephyrdocument;

import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;

public abstract class AbstractElement implements Element {
	
	protected Document document;
	protected AbstractElement parent;
	protected String name;
	protected AttributeSet attributeSet;
	
	protected Vector children = new Vector();
	
	public AbstractElement(Document document, AbstractElement parent, String name, AttributeSet attributeSet) {
		this.document = document;
		this.parent = parent;
		this.name = name;
		this.attributeSet = attributeSet;
	}
	
	@Override public Document getDocument() {
		return document;
	}
	
	@Override public Element getParentElement() {
		return parent;
	}
	
	@Override public String getName() {
		return name;
	}
	
	@Override public AttributeSet getAttributes() {
		return attributeSet;
	}
	
	/**
	 * Recurses through left siblings and up through parents. For example, the third child of the
	 * root, with earlier siblings of lengths 3 and 4, starts at 0+3+4 = 7.
	 */
	@Override public int getStartOffset() {
		if(parent == null) {
			return 0;
		} else {
			AbstractElement left = getOneLeft();
			if(left == null) {
				return parent.getStartOffset();
			} else {
				return left.getEndOffset();
			}
		}
	}
	
	@Override public int getEndOffset() {
		return getStartOffset() + getLength();
	}
	
	/**
	 * Subclasses supply the character count that getEndOffset adds to the start offset.
	 */
	abstract int getLength();
		
	@Override public int getElementCount() {
		return children.size();
	}
	
	@Override public Element getElement(int index) {
		return (Element) children.elementAt(index);
	}
	
	/**
	 * Vector.firstElement throws NoSuchElementException when there are no children, as lastElement
	 * does below.
	 */
	public AbstractElement getFirstChild() {
		return (AbstractElement) children.firstElement();
	}
	
	public AbstractElement getLastChild() {
		return (AbstractElement) children.lastElement();
	}

	/**
	 * Requires a non-null parent. Returns null for the first child.
	 */
	public AbstractElement getOneLeft() {
		Vector v = parent.children;
		int targetIndex = v.indexOf(this) - 1;
		if(targetIndex < 0) {
			return null;
		} else {
			return (AbstractElement) v.elementAt(targetIndex);
		}
	}
	
	/**
	 * Requires a non-null parent. Returns null for the last child.
	 */
	public AbstractElement getOneRight() {
		Vector v = parent.children;
		int targetIndex = v.indexOf(this) + 1;
		if(targetIndex == v.size()) {
			return null;
		} else {
			return (AbstractElement) v.elementAt(targetIndex);
		}
	}
}
