package com.cyvemex.zephyr.client.notices;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FragmentedNotice
{
	protected String uid;
	protected int len;
	protected int totalReceived;
	protected Map fragments = new TreeMap();
	
	/*
	 * Get a fragmented notice object out of the list, or create a new one.
	 */
	protected static HashMap notices = new HashMap();
	public static FragmentedNotice getFragmentedNotice(Notice n)
	{
		String multipartUid = n.getMultipartUid();
		FragmentedNotice notice = (FragmentedNotice)notices.get(multipartUid);
		if(notice == null)
		{
			notice = new FragmentedNotice(n);
			notices.put(multipartUid, notice);
		}
		return notice;
	}
	
	/*
	 * Protected constructor which sets relevant info.
	 */
	protected FragmentedNotice(Notice n)
	{
		uid = n.getMultipartUid();
		len = n.getLen();
		totalReceived = 0;
	}
	
	/*
	 * Determine if this fragmented notice is completed.
	 */
	public boolean isCompleted()
	{
		return len == totalReceived;
	}
	
	/*
	 * Destroy self to remove memory.
	 */
	public void destroy()
	{
		notices.remove(uid);
	}
	
	/*
	 * Add a new fragment.  Fragments are stored in offset order so that
	 * the assembly is easier later on.
	 */
	public boolean addFragment(Notice n)
	{
		Notice fragment = (Notice)fragments.get(new Integer(n.getMultipartOffset()));
		
		//
		// Short-circuit to prevent duplicates from overwriting and being counted
		// towards the length of the notice.
		//
		if(fragment == null)
		{
			totalReceived += n.getMessage().length();
			fragments.put(new Integer(n.getMultipartOffset()), n);
		}
		
		return isCompleted();
	}
	
	/*
	 * Assembles all fragments of this notice.
	 */
	public Notice assembleFragments()
	{
		if(!isCompleted()) return null;
		
		Collection values = fragments.values();
		Iterator iterator = values.iterator();
		Notice complete = (Notice)iterator.next();
		StringBuffer message = new StringBuffer(complete.getMessage());
		
		if(!iterator.hasNext())
		{
			return complete;
		}

		while(iterator.hasNext())
		{
			Notice n = (Notice)iterator.next();
			message.append(n.getMessage());
		}
		
		complete.setMessage(message.toString());
		return complete;
	}
}
