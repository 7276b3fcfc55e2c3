/*
 * Fills an InstanceList of capacity 100 with 101 names and checks that the oldest is dropped.
 * Appending a name already present moves it to the tail without evicting another. getPrev and
 * getNext step through the linked elements.
 */
package com.cyvemex.zephyr.client.instanceList;

import static org.junit.Assert.*;

import org.junit.Test;

public class InstanceListTest {

	@Test
	public void fullListDropsTheOldestAndKeepsTheNewest() {
		InstanceList list = new InstanceList(100);
		for (int i = 0; i <= 100; i++)
			list.appendInstance("i" + i);
		assertEquals(100, list.size());
		assertEquals("i1", list.getHead().getInstance());
		assertEquals("i100", list.getTail().getInstance());
		// getPrev with null gives the tail.
		assertEquals("i100", list.getPrev(null).getInstance());

		// one received again moves to the end without pushing another out
		list.appendInstance("i1");
		assertEquals("i2", list.getHead().getInstance());
		assertEquals("i1", list.getTail().getInstance());
		int count = 0;
		// Counting along the next links proves the moved "i1" was unlinked from the head rather
		// than duplicated.
		for (InstanceListElement e = list.getHead(); e != null; e = e.next)
			count++;
		assertEquals(100, count);
		list.appendInstance("i101");
		assertEquals("i3", list.getHead().getInstance());
		// getNext of the element before the tail returns the tail.
		assertEquals("i101", list.getNext(list.getTail().prev).getInstance());
	}
}
