/*
 * Decodes a PackedNotice into the inherited Notice fields. Each fixed header slice is read with
 * bufToString or bufToInt, the multipart field is split at its slash, and the message bytes are
 * copied into a String. The byte[] and ByteBuffer constructors first parse their input into a
 * PackedNotice and then delegate here.
 */
package com.cyvemex.zephyr.client.notices;

import java.nio.ByteBuffer;

public class ReceivedNotice extends Notice
{
	public ReceivedNotice(PackedNotice notice)
	{
		super();

		this.version = bufToString(notice.getVersionBytes());
		this.numfields = bufToInt(notice.getNumFieldsBytes());
		this.kind = bufToInt(notice.getKindBytes());
		this.uid = bufToString(notice.getUidBytes());
		this.port = bufToInt(notice.getPortBytes());
		this.authstatus = bufToInt(notice.getAuthStatusBytes());
		this.authlen = bufToInt(notice.getAuthLenBytes());
		this.authenticator = bufToString(notice.getAuthBytes());
		this.zclass = bufToString(notice.getClassBytes());
		this.instance = bufToString(notice.getInstanceBytes());
		this.opcode = bufToString(notice.getOpcodeBytes());
		this.sender = bufToString(notice.getSenderBytes());
		this.recipient = bufToString(notice.getRecipientBytes());
		this.defaultFormat = bufToString(notice.getDefaultFormatBytes());
		this.checksum = bufToString(notice.getChecksumBytes());

		String lenStr = bufToString(notice.getMultipartBytes());

		// Multipart text such as "3/10" gives multipartOffset 3 and len 10; with no slash both are
		// 0, and a non-numeric part makes Integer.parseInt throw.
		int slash = lenStr.indexOf("/");
		if (slash != -1)
		{
			multipartOffset = Integer.parseInt(lenStr.substring(0, slash));
			len = Integer.parseInt(lenStr.substring(slash + 1));
		} else
		{
			len = 0;
			multipartOffset = 0;
		}

		this.multipartUid = bufToString(notice.getMultiUidBytes());

		ByteBuffer messageBuffer = notice.getMessageBytes();
		// The message buffer may be a slice, so the copy starts at its arrayOffset and takes
		// capacity bytes.
		this.message = new String(messageBuffer.array(), messageBuffer.arrayOffset(), messageBuffer.capacity());
	}

	public ReceivedNotice(byte[] serialized)
	{
		this(new PackedNotice(serialized));
	}

	public ReceivedNotice(ByteBuffer buffer)
	{
		this(new PackedNotice(buffer));
	}
}
