package com.cyvemex.zephyr.client.notices;

import java.nio.ByteBuffer;

/**
 * Packed representation of the OSF Zephyr @ref Notice format. The notice is
 * stored in a single buffer, with internal pointers to each field of the
 * notice.
 * 
 */
public class PackedNotice
{
	/**
	 * Number of bytes used to store the version in a packed notice
	 */
	protected static final int VERSION_SIZE = 8;

	/**
	 * Number of bytes used to store the numfields value in a packed notice
	 */
	protected static final int NUMFIELDS_SIZE = 11;

	/**
	 * Number of bytes used to store the kind value in a packed notice
	 */
	protected static final int KIND_SIZE = 11;

	/**
	 * Number of bytes used to store the uid in a packed notice
	 */
	protected static final int UID_SIZE = 33;

	/**
	 * Number of bytes used to store the port number in a packed notice
	 */
	protected static final int PORT_SIZE = 7;

	/**
	 * Number of bytes used to store the authstatus value in a packed notice
	 */
	protected static final int AUTHSTATUS_SIZE = 11;

	/**
	 * Number of bytes used to store the authenticator length value in a
	 * packed notice
	 */
	protected static final int AUTHLEN_SIZE = 11;

	/**
	 * Number of bytes used to store the checksum value in a packed notice
	 */
	protected static final int CHECKSUM_SIZE = 11;

	protected ByteBuffer versionBytes;

	protected ByteBuffer numFieldsBytes;

	protected ByteBuffer kindBytes;

	protected ByteBuffer uidBytes;

	protected ByteBuffer portBytes;

	protected ByteBuffer authStatusBytes;

	protected ByteBuffer authLenBytes; // just an integer

	protected ByteBuffer authBytes;

	protected ByteBuffer classBytes;

	protected ByteBuffer instanceBytes;

	protected ByteBuffer opcodeBytes;

	protected ByteBuffer senderBytes;

	protected ByteBuffer recipientBytes;

	protected ByteBuffer defaultFormatBytes;

	protected ByteBuffer checksumBytes;

	protected ByteBuffer multipartBytes;

	protected ByteBuffer multiUidBytes;

	protected ByteBuffer messageBytes;

	protected ByteBuffer noticeBytes;

	/**
	 * @brief total size of the notice header
	 */
	protected int headerSize;

	/**
	 * @brief index of the checksum field
	 */
	private int checksumStart;

	/**
	 * Creates an empty packed notice ready to be populated.
	 * 
	 * @param authLen
	 *            length reserved for the authenticator
	 */
	public PackedNotice(int authLen, int classLen, int instanceLen, int opcodeLen, int senderLen, int recipientLen, int defaultFormatLen, int multipartLen,
			int messageLen)
	{
		this.noticeBytes = ByteBuffer.allocate(VERSION_SIZE + NUMFIELDS_SIZE + KIND_SIZE + UID_SIZE + PORT_SIZE + AUTHSTATUS_SIZE + AUTHLEN_SIZE + authLen + classLen + instanceLen + opcodeLen
				+ senderLen + recipientLen + defaultFormatLen + multipartLen + UID_SIZE + CHECKSUM_SIZE + 17 + messageLen);

		ByteBuffer tempBytes = noticeBytes.duplicate(); // independent position
														// and limit
		int pos = 0;
		int limit = VERSION_SIZE;
		tempBytes.limit(limit);
		this.versionBytes = tempBytes.slice();

		pos = limit;
		limit += NUMFIELDS_SIZE;
		this.numFieldsBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += KIND_SIZE;
		this.kindBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += UID_SIZE;
		this.uidBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += PORT_SIZE;
		this.portBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += AUTHSTATUS_SIZE;
		this.authStatusBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += AUTHLEN_SIZE;
		this.authLenBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += authLen;
		this.authBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += classLen;
		this.classBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += instanceLen;
		this.instanceBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += opcodeLen;
		this.opcodeBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += senderLen;
		this.senderBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += recipientLen;
		this.recipientBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += defaultFormatLen;
		this.defaultFormatBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		checksumStart = limit;
		limit += CHECKSUM_SIZE;
		this.checksumBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += multipartLen;
		this.multipartBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += UID_SIZE;
		this.multiUidBytes = getSlice(tempBytes, pos, limit);

		pos = headerSize = limit;
		limit += messageLen;
		this.messageBytes = getSlice(tempBytes, pos, limit);
	}

	/**
	 * Creates a PackedNotice from an array of bytes
	 * 
	 * @param bytes
	 *            the array of bytes
	 */
	public PackedNotice(byte[] bytes)
	{
		this(bytes, 0, bytes.length);
	}

	/**
	 * Creates a PackedNotice from an array of bytes
	 * 
	 * @param bytes
	 *            the array of bytes
	 * @param offset
	 *            the offset of the bytes in the array to use
	 * @param length
	 *            the maximum number of bytes to use
	 */
	public PackedNotice(byte[] bytes, int offset, int length)
	{
		// the slice starts at offset and ends after length bytes
		this.noticeBytes = ByteBuffer.wrap(bytes, offset, length).slice();
		ByteBuffer tempBytes = noticeBytes.duplicate();

		int pos = setupHeaderBuffers();

		int limit = tempBytes.capacity();
		if (pos < limit)
		{
			this.messageBytes = getSlice(tempBytes, pos, limit);
		} else
		{
			this.messageBytes = ByteBuffer.allocate(0);
		}
	}

	/**
	 * Creates a PackedNotice from an existing PackedNotice with a different
	 * message portion.
	 * 
	 * @param packed
	 *            a PackedNotice
	 * @param message
	 *            the new message text
	 */
	public PackedNotice(PackedNotice packed, String message)
	{
		byte[] messageData = message.getBytes();
		noticeBytes = ByteBuffer.allocate(packed.getHeaderSize() + messageData.length);
		ByteBuffer tempBytes = noticeBytes.duplicate();

		tempBytes.put(packed.noticeBytes.array(), packed.noticeBytes.arrayOffset(), packed.getHeaderSize());
		messageBytes = tempBytes.slice();

		tempBytes.put(messageData);
		tempBytes.rewind();

		// Ensure slices are updated correctly
		setupHeaderBuffers();
	}

	/**
	 * Creates a PackedNotice from a ByteBuffer of bytes
	 * 
	 * @param buffer
	 *            the buffer with bytes to convert
	 */
	public PackedNotice(ByteBuffer buffer)
	{
		buffer.rewind();
		if (!buffer.hasArray() || buffer.arrayOffset() != 0)
		{
			byte[] bytes = new byte[buffer.limit()];
			buffer.get(bytes);

			buffer = ByteBuffer.wrap(bytes);
		}

		initFromBuffer(buffer);
	}

	private void initFromBuffer(ByteBuffer buffer)
	{
		noticeBytes = buffer.duplicate();

		setupHeaderBuffers();

		ByteBuffer tempBytes = noticeBytes.duplicate();
		tempBytes.position(headerSize);
		this.messageBytes = tempBytes.slice();
	}

	/**
	 * @brief Set internal slice buffers to correctly point to the buffer
	 *        contents
	 * 
	 * @return position of the start of the message
	 */
	private int setupHeaderBuffers()
	{
		ByteBuffer tempBytes = noticeBytes.duplicate();

		int pos = 0;
		int limit = VERSION_SIZE;
		this.versionBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += NUMFIELDS_SIZE;
		this.numFieldsBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += KIND_SIZE;
		this.kindBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += UID_SIZE;
		this.uidBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += PORT_SIZE;
		this.portBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += AUTHSTATUS_SIZE;
		this.authStatusBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		limit += AUTHLEN_SIZE;
		this.authLenBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		this.authBytes = getSlice(tempBytes, pos);
		pos = tempBytes.limit();
		this.classBytes = getSlice(tempBytes, pos);
		pos = tempBytes.limit();
		this.instanceBytes = getSlice(tempBytes, pos);
		pos = tempBytes.limit();
		this.opcodeBytes = getSlice(tempBytes, pos);
		pos = tempBytes.limit();
		this.senderBytes = getSlice(tempBytes, pos);
		pos = tempBytes.limit();
		this.recipientBytes = getSlice(tempBytes, pos);
		pos = tempBytes.limit();
		this.defaultFormatBytes = getSlice(tempBytes, pos);

		pos = tempBytes.limit();
		checksumStart = pos;
		limit = pos + CHECKSUM_SIZE;
		this.checksumBytes = getSlice(tempBytes, pos, limit);

		pos = limit;
		this.multipartBytes = getSlice(tempBytes, pos);
		pos = tempBytes.limit();
		limit = pos + UID_SIZE;
		this.multiUidBytes = getSlice(tempBytes, pos, limit);

		// fields that newer senders add after the 17 known ones belong to the header too
		for (int i = 17; i < Notice.bufToInt(numFieldsBytes); i++)
			limit += getSlice(tempBytes, limit).capacity();

		headerSize = limit;

		return limit;
	}

	/** getters **/

	public ByteBuffer getSendBuffer()
	{
		return noticeBytes.duplicate();
	}

	public ByteBuffer getVersionBytes()
	{
		return versionBytes;
	}

	public ByteBuffer getNumFieldsBytes()
	{
		return numFieldsBytes;
	}

	public ByteBuffer getKindBytes()
	{
		return kindBytes;
	}

	public ByteBuffer getUidBytes()
	{
		return uidBytes;
	}

	public ByteBuffer getPortBytes()
	{
		return portBytes;
	}

	public ByteBuffer getAuthStatusBytes()
	{
		return authStatusBytes;
	}

	public ByteBuffer getAuthLenBytes()
	{
		return authLenBytes;
	}

	public ByteBuffer getAuthBytes()
	{
		return authBytes;
	}

	public ByteBuffer getClassBytes()
	{
		return classBytes;
	}

	public ByteBuffer getInstanceBytes()
	{
		return instanceBytes;
	}

	public ByteBuffer getOpcodeBytes()
	{
		return opcodeBytes;
	}

	public ByteBuffer getSenderBytes()
	{
		return senderBytes;
	}

	public ByteBuffer getRecipientBytes()
	{
		return recipientBytes;
	}

	public ByteBuffer getDefaultFormatBytes()
	{
		return defaultFormatBytes;
	}

	public ByteBuffer getChecksumBytes()
	{
		return checksumBytes;
	}

	public ByteBuffer getMultipartBytes()
	{
		return multipartBytes;
	}

	public ByteBuffer getMultiUidBytes()
	{
		return multiUidBytes;
	}

	public ByteBuffer getMessageBytes()
	{
		return messageBytes;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public int getChecksumStart()
	{
		return checksumStart;
	}

	/**
	 * Get a slice from a ByteBuffer
	 * 
	 * @param buf
	 *            the parent ByteBuffer
	 * @param pos
	 *            the start position of the slice
	 * @param limit
	 *            the end (limit) position of the slice
	 * @return the slice (child ByteBuffer)
	 */
	private ByteBuffer getSlice(ByteBuffer buf, int pos, int limit)
	{
		buf.limit(limit);
		buf.position(pos);

		return buf.slice();
	}

	/**
	 * Get a slice from a ByteBuffer starting at pos. Slice includes
	 * null-terminated string starting at pos.
	 * 
	 * @param buf
	 *            the parent ByteBuffer
	 * @param pos
	 *            the start position of the slice
	 * @return the slice (child ByteBuffer)
	 */
	private ByteBuffer getSlice(ByteBuffer buf, int pos)
	{
		int limit = pos + 1;
		buf.limit(limit);
		buf.position(pos);

		while (buf.get() != 0)
		{
			buf.limit(++limit);
		}
		buf.position(pos);
		return buf.slice();
	}
}
