package com.cyvemex.zephyr.client.notices;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;

import krb4.lib.Krb4Creds;
import krb4.lib.Krb4Exception;

public class ClientAck extends Notice
{
	private String multiLine;
	private PackedNotice packed;
	
	public ClientAck(PackedNotice notice)
	{
		packed = new PackedNotice(notice, "");
		
		writeString(packed.getKindBytes(), zephyrize(CLIENTACK));
	}
	
	public short getReturnAddressPort()
	{
		return (short)port;
	}
	
	/**
	 * Overridden to return the existing UID instead of
	 * generating a new one.
	 * @see com.cyvemex.zephyr.client.notices.Notice#generateUid()
	 */
	String generateUid()
	{
		return uid;
	}
	
	/**
	 * Overridden to return the stored multi-line field instead
	 * of generating one.
	 * @see com.cyvemex.zephyr.client.notices.Notice#generateMultiLine(int, int)
	 */
	String generateMultiLine(
		int offset,
		int len)
	{
		return multiLine;
	}

	/** 
	 * Returns the send buffer of the packed acknowledgement;
	 * the arguments are not used.
	 */
	public List pack(
		InetSocketAddress jzserverAddress,
		String senderName,
		String senderInstance,
		String senderRealm,
		String serverRealm,
		Krb4Creds creds)
		throws IOException, Krb4Exception
	{
		List l = new LinkedList();
		l.add(packed.getSendBuffer());
		return l;
	}

}
