/*
 * Wraps the text of outgoing notices to a set column width, keeping everything up to and including
 * the first null character unchanged and breaking the rest at newlines or spaces. The width
 * defaults to 80 and is saved and restored through the nested save-info holder.
 */
package com.cyvemex.zephyr.client.filter;

import com.cyvemex.zephyr.client.notices.Notice;

import java.awt.Container;

public class WrapFilter implements INoticeFilter {

	protected int length;
	
	
	public WrapFilter() {
		this(80);
	}
	
	public WrapFilter(int len) {
		length = len;
	}
	
	public int filterTimes() {
		return INoticeFilter.OUTGOING;
	}
	
	/**
	 * Always returns true; a message with no null character is left untouched.
	 */
	public boolean filter(Notice notice, int filterTime) {
		String msg = notice.getMessage();
		if(!msg.endsWith("\0")) {
			System.out.println("msg doesn't end with null!");
		}
		int msgLen = msg.length();
		StringBuffer newMsg = new StringBuffer(msgLen);
		int msgStart = msg.indexOf(0);
		if(msgStart == -1) // no separating null yet, so the message is left alone
			return true;
		msgStart += 1; // advance to next chunk of text
		newMsg.append(msg.substring(0, msgStart)); // write the sig and null to the new buffer
		String line = null;
		boolean more = true;
		// Each pass takes a window of length characters from msgStart and breaks at its first
		// newline, else its last space, else the next space past the window; e.g. with length 80
		// and the last space at offset 72, 72 characters are copied and scanning resumes at offset
		// 73, dropping the break character.
		while(more) {
			int breakIndex;
			try {
				line = msg.substring(msgStart, msgStart + length);
				int newlineIndex = line.indexOf('\n');
				if(newlineIndex != -1) {
					breakIndex = newlineIndex;
				}
				else {
					breakIndex = line.lastIndexOf(' ');
					if(breakIndex == -1) {
						breakIndex = msg.indexOf(' ', msgStart + length); // skip to next whitespace; if none, just take the rest of it
						if(breakIndex != -1)
							breakIndex -= msgStart; // relative to the line, as the other breaks
					}
				}
			}
			catch(IndexOutOfBoundsException exc) {
				// Fewer than length characters remain, so the tail is copied whole.
				breakIndex = -1;
			}
			if(breakIndex == -1) {
				newMsg.append(msg.substring(msgStart));
				more = false;
			}
			else {
				int lineEnd = msgStart + breakIndex;
				newMsg.append(msg.substring(msgStart, lineEnd));
				if(lineEnd < msgLen - 1)
					newMsg.append('\n');
				msgStart = lineEnd + 1;
			}
		}
		
		msg = newMsg.toString();
		if(!msg.endsWith("\0")) {
			System.out.println("Doesn't end with null!");
		}
		notice.setMessage(newMsg.toString());
		return true;
	}

	public void configure(Container container) {
	}

	public void configureFinished() {
	}

	public void discard() {
	}

	public Object getSaveInfo() {
		return new WrapFilterSaveInfo(length);
	}

	/**
	 * Expects the object built by getSaveInfo; any other type fails the cast.
	 */
	public void setFromSaveInfo(Object o) {
		length = ((WrapFilterSaveInfo)o).getLength();
	}

	static class WrapFilterSaveInfo {
		protected int length;

		public WrapFilterSaveInfo() {
		}

		public WrapFilterSaveInfo(int length) {
			this.length = length;
		}

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}

	}
}
