package com.cyvemex.zephyr.client.instanceList;

/**
 * Stores an instance name and next/prev pointers.
 */
public class InstanceListElement
{
    /**
     * The name of the instance.
     */
    protected String instance;

    /**
     * The next element in the list, closer to list tail.
     */
    protected InstanceListElement next = null;

    /**
     * The previous element in the list, closer to list head.
     */
    protected InstanceListElement prev = null;

    /**
     * Creates a new instance list element.
     * <br>
     * <br><b>Thread Group:</b> calling
     * @param instance the instance name
     */
    public InstanceListElement(String instance)
    {
        this.instance = instance;
    }
    
    /**
     * Equality between elements.
     * <br>
     * <br><b>Thread Group:</b> any
     * @param obj the object to test for equality
     * @return true if obj is an element for the same instance
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof InstanceListElement)
        {
            InstanceListElement o = (InstanceListElement)obj;
            return instance.equals(o.instance);
        }
        return false;
    }
    
    /**
     * Returns the instance name.
     * <br>
     * <br><b>Thread Group:</b> any
     * @return the instance name.
     */
    public String getInstance()
    {
        return instance;
    }
}
