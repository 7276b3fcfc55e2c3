/*
 * Builds received notices by packing an outgoing Message and parsing its first packet back, then
 * checks how RegexpFilter and WrapFilter answer. The regexp checks show that a pattern must match
 * the whole field and ignores case, and that exclude inverts the answer. They also fill the
 * filter's configuration panel and round-trip its save info, so they depend on the component order
 * that configure lays out. The wrap checks show how outgoing bodies are rewrapped.
 */
package com.cyvemex.zephyr.client.filter;

import static org.junit.Assert.*;

import com.cyvemex.zephyr.client.notices.Message;
import com.cyvemex.zephyr.client.notices.Notice;
import com.cyvemex.zephyr.client.notices.ReceivedNotice;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

public class FilterTest {

	static Notice received(String zclass, String instance, String recipient) throws Exception {
		Message m = new Message(zclass, instance, recipient, "sig", "body", false);
		ByteBuffer packed = (ByteBuffer) m.pack(new InetSocketAddress(InetAddress.getLocalHost(), 1),
				"joe", "", "REALM", "REALM", null).get(0);
		return new ReceivedNotice(packed);
	}

	@Test
	public void regexpFilterIncludesAndExcludesOnEachTarget() throws Exception {
		Notice n = received("help", "printer", "ann");
		assertTrue(new RegexpFilter(RegexpFilter.CLASS, "HELP").filter(n, INoticeFilter.INCOMING));
		assertFalse(new RegexpFilter(RegexpFilter.CLASS, "HELP", true).filter(n, INoticeFilter.INCOMING));
		assertTrue(new RegexpFilter(RegexpFilter.INSTANCE, "print.*").filter(n, INoticeFilter.INCOMING));
		// "print" fails against "printer" while "print.*" passes, so a pattern has to cover the
		// whole instance, not just a part of it.
		assertFalse(new RegexpFilter(RegexpFilter.INSTANCE, "print").filter(n, INoticeFilter.INCOMING));
		assertTrue(new RegexpFilter(RegexpFilter.SENDER, "joe@REALM").filter(n, INoticeFilter.INCOMING));
		// With exclude set, a miss lets the notice through: the recipient is "ann@REALM", so
		// "bob@.*" does not match, while "ann@.*" does and blocks it.
		assertTrue(new RegexpFilter(RegexpFilter.RECIPIENT, "bob@.*", true).filter(n, INoticeFilter.INCOMING));
		assertFalse(new RegexpFilter(RegexpFilter.RECIPIENT, "ann@.*", true).filter(n, INoticeFilter.INCOMING));

		// one made in its dialog ignores case as well
		RegexpFilter configured = new RegexpFilter();
		JPanel dialog = new JPanel();
		configured.configure(dialog);
		((JTextField) dialog.getComponent(3)).setText("HELP");
		configured.configureFinished();
		assertTrue(configured.filter(n, INoticeFilter.INCOMING));

		// what Exit saves gives the same filter back
		RegexpFilter restored = new RegexpFilter();
		restored.setFromSaveInfo(new RegexpFilter(RegexpFilter.SENDER, "x", true).getSaveInfo());
		// The restored filter prints its mode, target and pattern in this shape, so getSaveInfo
		// keeps all three.
		assertEquals("exclude if SENDER matches \"x\"", restored.toString());
	}

	@Test
	public void wrapFilterWrapsTheBodyAfterTheSignature() {
		Message m = new Message("MESSAGE", "PERSONAL", "ann", "a long signature here",
				"aaaa bbbb cccc dddd\nee", false);
		assertEquals(INoticeFilter.OUTGOING, new WrapFilter().filterTimes());
		assertTrue(new WrapFilter(10).filter(m, INoticeFilter.OUTGOING));
		// Signature and body are each ended by a NUL, and only the body is wrapped. At width 10,
		// "aaaa bbbb cccc dddd" breaks into "aaaa bbbb" and "cccc dddd", and the newline already
		// before "ee" is kept.
		assertEquals("a long signature here\0aaaa bbbb\ncccc dddd\nee\0", m.getMessage());

		// a word longer than the line breaks at the space after it
		m = new Message("MESSAGE", "PERSONAL", "ann", "s", "aaaaaaaa bb cc", false);
		new WrapFilter(5).filter(m, INoticeFilter.OUTGOING);
		// At width 5, the eight-character "aaaaaaaa" takes a line to itself. "bb cc" is exactly
		// five characters and still splits, so a line stays shorter than the width.
		assertEquals("s\0aaaaaaaa\nbb\ncc\0", m.getMessage());
	}
}
