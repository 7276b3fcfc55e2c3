package com.cyvemex.zephyr.client.instanceList;

import java.util.HashMap;

/**
 * The InstanceList class stores a bounded list of instance names.
 */
public class InstanceList
{
    /**
     * The head of the list.
     */
    protected InstanceListElement head = null;

    /**
     * The tail of the list (most recently appended instance).
     */
    protected InstanceListElement tail = null;

    /**
     * The maximum number of instances the list will hold.
     */
    protected int   maxSize;

    /**
     * The current number of instances in the list.
     */
    protected int   currentSize = 0;

    /**
     * The hash mapping instance names to list entries.
     * <br>
     * Invariant: each instance in the list also appears in this hash.
     * Invariant: the instance is the key, and the list entry is the
     *            value associated with that key.
     */
    protected HashMap instances;

    /**
     * Creates a new InstanceList.
     * <br>
     * <br><b>Thread Group:</b> calling
     * @param instanceListSize the maximum number of instances
     *                         the list can store
     */
    public InstanceList(int instanceListSize)
    {
        maxSize = instanceListSize;
        instances = new HashMap(maxSize);
    }

    /**
     * Gets the head of the instance list.
     * <br>
     * <br><b>Thread Group:</b> any
     * @return the head list element
     */
    public synchronized InstanceListElement getHead()
    {
        return head;
    }

    /**
     * Gets the tail of the instance list.
     * <br>
     * <br><b>Thread Group:</b> any
     * @return the tail list element
     */
    public synchronized InstanceListElement getTail()
    {
        return tail;
    }

    /**
     * Returns the number of instances in the list.
     * <br>
     * <br><b>Thread Group:</b> any
     * @return the number of instances in the list
     */
    public int size()
    {
        return currentSize;
    }

    /**
     * Appends a new instance.
     * <br>
     * <br><b>Thread Group:</b> any
     * @param instance the instance to append
     */
    public synchronized void appendInstance(String instance)
    {
        InstanceListElement e;
        boolean isNew = false;

        // if the instance is not yet in the list, create an element for it
        if ((e = (InstanceListElement)instances.get(instance)) == null)
        {
            e = new InstanceListElement(instance);
            instances.put(instance, e);
            isNew = true;
        }

        // if the tail element is the new element, return
        if (tail == e)
            return;

        // move the element to the end and make it the new tail
        move(e, null, tail);
        tail = e;

        // if the list was empty, the element is also the head
        if (head == null)
            head = e;

        // an instance already in the list was only moved, and the size stays
        if (!isNew)
            return;

        if (currentSize == maxSize)
        {
            // remove the head, the oldest instance, from the list and the hash
            InstanceListElement oldest = head;
            remove(oldest);
            instances.remove(oldest.getInstance());
        }
        else
        {
            currentSize++;
        }
    }

    /**
     * Gets the element after the given element.
     * <br>
     * <br><b>Thread Group:</b> any
     * @param e the element before the element you are looking for
     * @return the element after the given element
     */
    public synchronized InstanceListElement getNext(InstanceListElement e)
    {
        if (e == null || e.next == null)
            return head;
        return e.next;
    }

    /**
     * Gets the element before the given element.
     * <br>
     * <br><b>Thread Group:</b> any
     * @param e the element after the element you are looking for
     * @return the element before the given element
     */
    public synchronized InstanceListElement getPrev(InstanceListElement e)
    {
        if (e == null || e.prev == null)
            return tail;
        return e.prev;
    }

    /**
     * Removes an element from the list.
     * <br>
     * <br><b>Thread Group:</b> calling
     * @param e the element to remove
     */
    protected void remove(InstanceListElement e)
    {
        if (e.next != null)
            e.next.prev = e.prev;
        if (e.prev != null)
            e.prev.next = e.next;

        if (head == e)
            head = e.next;
        if (tail == e)
            tail = e.prev;

        e.prev = null;
        e.next = null;
    }

    /**
     * Moves an element in the list.
     * <br>
     * <br><b>Thread Group:</b> calling
     * @param e     the element to move
     * @param newNext the new next element
     * @param newPrev the new prev element
     */
    protected void move(InstanceListElement e, InstanceListElement newNext, InstanceListElement newPrev)
    {
        remove(e);

        e.prev = newPrev;
        e.next = newNext;
        
        if (newNext != null)
            newNext.prev = e;
        if (newPrev != null)
            newPrev.next = e;
    }
}
