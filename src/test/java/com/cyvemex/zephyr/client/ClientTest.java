/*
 * Runs the client's jobs end to end in one JVM. The class setup starts the servers, clears saved
 * preferences and installs a security manager, so the client's exit becomes a catchable ExitCalled
 * with its status recorded. Each test posts clicks and key events to the Swing window on the event
 * thread, then polls the tab output, the dialogs or the subscription list with short sleeps. Later
 * tests reuse the window, tabs, subscriptions and messages that earlier ones left, and t8 restarts
 * the client from its saved preferences.
 */
package com.cyvemex.zephyr.client;

import static org.junit.Assert.*;

import com.Ostermiller.util.Browser;
import com.cyvemex.zephyr.Hosts;
import com.cyvemex.zephyr.client.notices.Notice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client's jobs, driven through its window, menus and dialogs (under Xvfb) against the
 * forwarder, the KDC stand-in and zephyrd. The tests run in order on one window.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {
	/**
	 * Set by checkExit from the status handed to Runtime.exit; a test that expects an exit resets
	 * it to null first.
	 */
	static volatile Integer exitStatus;
	/**
	 * Holds whatever the client's start thread threw, including ExitCalled when a cancelled login
	 * exits; start clears it.
	 */
	static volatile Throwable clientFailure;
	/** The last exception that no one caught on the event thread. */
	static volatile Throwable uncaught;

	/** What System.exit throws here instead of ending the test JVM. */
	static class ExitCalled extends Error {
	}

	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.start();
		// With no stored node, the first start has no saved tabs or subscriptions, so t2 can
		// expect exactly the default two tabs.
		Preferences.userRoot().node("com/cyvemex/zephyr/client").removeNode();
		// Exceptions from any thread, the event thread included, are kept so tests can assert none
		// happened; ExitCalled is an expected exit and is not kept.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				if (!(e instanceof ExitCalled))
					uncaught = e;
				e.printStackTrace();
			}
		});
		// checkPermission allows everything, so the manager changes nothing but exit.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				// Exit only becomes ExitCalled when Runtime.exit is on the stack; any other exit
				// check returns and is allowed.
				StackTraceElement[] stack = new Throwable().getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					if (stack[i].getClassName().equals("java.lang.Runtime") && stack[i].getMethodName().equals("exit")) {
						exitStatus = Integer.valueOf(status);
						throw new ExitCalled();
					}
				}
			}
		});
	}

	@AfterClass
	public static void restore() {
		// Uninstalled first, so an exit after these tests, such as the runner's, ends the JVM
		// instead of throwing ExitCalled.
		System.setSecurityManager(null);
		if (Client.getClient() != null)
			Client.getClient().dispose();
	}

	// ---- driving the window

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits until the event thread has handled what is queued. */
	static void settle() throws Exception {
		// invokeAndWait on an empty task returns only once every event queued before it has been
		// handled.
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	static void click(final AbstractButton b) throws Exception {
		// invokeLater rather than edt: a click that opens a modal dialog would keep invokeAndWait
		// blocked until the dialog closed. settle still returns because the modal dialog keeps
		// dispatching events.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		settle();
	}

	/**
	 * Depth first, searching inside matches too; results follow component order, which the index
	 * lookups in field, to and input rely on.
	 */
	static List all(Container c, Class type) {
		List found = new ArrayList();
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]))
				found.add(children[i]);
			if (children[i] instanceof Container)
				found.addAll(all((Container) children[i], type));
		}
		return found;
	}

	static JButton button(Container c, String text) {
		List buttons = all(c, JButton.class);
		for (int i = 0; i < buttons.size(); i++)
			if (text.equals(((JButton) buttons.get(i)).getText()))
				return (JButton) buttons.get(i);
		throw new AssertionError("no button " + text);
	}

	static JDialog dialog(String title) throws Exception {
		// Up to 200 polls of 100 ms, about 20 seconds, for a showing JDialog whose title matches
		// exactly.
		for (int tries = 0; tries < 200; tries++) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++)
				if (windows[i] instanceof JDialog && windows[i].isShowing()
						&& title.equals(((JDialog) windows[i]).getTitle())) {
					// an option pane resets its value when its dialog's shown event comes, so a
					// button pressed before that event would be forgotten
					Thread.sleep(200);
					settle();
					return (JDialog) windows[i];
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Closes a dialog with the window's close control. */
	static void close(final JDialog d) throws Exception {
		edt(new Runnable() {
			public void run() {
				// A WINDOW_CLOSING event runs the dialog's close handling as the title-bar control
				// would.
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	static JTextField field(Container c, int index) {
		List fields = all(c, JTextField.class);
		// JPasswordField is a JTextField, so password fields are dropped to count plain text
		// fields only; index 0 of the login dialog is the user name.
		fields.removeAll(all(c, JPasswordField.class));
		return (JTextField) fields.get(index);
	}

	static Client client() {
		return Client.getClient();
	}

	static JTabbedPane tabs() {
		// The first JTabbedPane in the content pane; to and input likewise take the first and
		// second JTextArea in component order.
		return (JTabbedPane) all(client().getContentPane(), JTabbedPane.class).get(0);
	}

	static JTextArea to() {
		return (JTextArea) all(client().getContentPane(), JTextArea.class).get(0);
	}

	static JTextArea input() {
		return (JTextArea) all(client().getContentPane(), JTextArea.class).get(1);
	}

	static ZephyrPanel panel(int i) {
		return (ZephyrPanel) tabs().getComponentAt(i);
	}

	static JMenuItem menu(String text) {
		JMenuBar bar = client().getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
					return m.getItem(j);
		}
		throw new AssertionError("no menu item " + text);
	}

	static void press(final int key, final int modifiers) throws Exception {
		edt(new Runnable() {
			public void run() {
				// Keys go to the recipient field: Ctrl+J sends, Alt+N/P walk messages, and
				// Alt+Left/Right change tabs.
				to().dispatchEvent(new KeyEvent(to(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
						modifiers, key, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	static void send(final String recipient, final String text) throws Exception {
		edt(new Runnable() {
			public void run() {
				to().setText(recipient);
				input().setText(text);
			}
		});
		// Nothing waits for delivery here; callers poll the output with shows.
		press(KeyEvent.VK_J, InputEvent.CTRL_MASK);
	}

	static String text(ZephyrPanel p) {
		return p.output.getText();
	}

	/** Waits for a tab's output to contain the text; false after 15 seconds. */
	static boolean shows(ZephyrPanel p, String text) throws InterruptedException {
		for (int tries = 0; tries < 150; tries++) {
			if (text(p).indexOf(text) != -1)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	static void clickAt(final ZephyrPanel p, final String text) throws Exception {
		edt(new Runnable() {
			public void run() {
				try {
					// One character past the text's start, so the view rectangle lies inside the
					// clicked word; the click lands at its vertical middle.
					Rectangle r = p.output.modelToView(text(p).indexOf(text) + 1);
					p.output.dispatchEvent(new MouseEvent(p.output, MouseEvent.MOUSE_CLICKED,
							System.currentTimeMillis(), 0, r.x, r.y + r.height / 2, 1, false));
				} catch (Exception e) {
					// Wrapped so invokeAndWait rethrows it to the test as an
					// InvocationTargetException.
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Starts the client as its main does, in a thread of its own; it waits at the login. */
	static void start() {
		clientFailure = null;
		// The constructor blocks at the login dialog, so it runs off the test thread, and anything
		// it throws lands in clientFailure.
		new Thread() {
			public void run() {
				try {
					new Client("localhost");
				} catch (Throwable t) {
					clientFailure = t;
				}
			}
		}.start();
	}

	static void login(String user, String password) throws Exception {
		JDialog login = dialog("Authenticate");
		field(login, 0).setText(user);
		((JPasswordField) all(login, JPasswordField.class).get(0)).setText(password);
		click(button(login, "OK"));
	}

	static void startAndLogin() throws Exception {
		start();
		login("testuser", "PASSWORD_PLACEHOLDER");
		// Waits up to 10 seconds for the default subscription to MESSAGE with instance * to
		// appear, as the sign that login has finished.
		for (int tries = 0; tries < 100 && !client().getSubscriptionManager().getSaveInfo().contains(
				new Subscription("MESSAGE", "*", "")); tries++)
			Thread.sleep(100);
	}

	// ---- the jobs

	@Test
	public void t1_wrongPasswordAsksAgainAndCancelEnds() throws Exception {
		exitStatus = null;
		start();
		login("testuser", "wrong");
		// A wrong password shows an error, then the login dialog again.
		click(button(dialog("Error connecting"), "OK"));
		// Cancelling that login exits with status 0, which checkExit turns into ExitCalled thrown
		// out of the start thread.
		click(button(dialog("Authenticate"), "Cancel"));
		for (int tries = 0; tries < 100 && clientFailure == null; tries++)
			Thread.sleep(100);
		assertTrue(clientFailure instanceof ExitCalled);
		assertEquals(Integer.valueOf(0), exitStatus);
		// Drops this start's window before t2 starts a new client.
		client().dispose();
	}

	@Test
	public void t2_sendAndReceive() throws Exception {
		startAndLogin();
		assertEquals("Non-personal", tabs().getTitleAt(0));
		assertEquals("Personal", tabs().getTitleAt(1));
		assertTrue(client().getSubscriptionManager().getSaveInfo().contains(new Subscription("MESSAGE", "*", "")));

		send("testuser", "hello me, see http://example.org/page.");
		// A personal message lands on tab 1 under a header "sender(instance):: [" with the body on
		// its own lines.
		assertTrue(shows(panel(1), "testuser(PERSONAL):: ["));
		assertTrue(text(panel(1)).indexOf("\nhello me, see http://example.org/page.\n") != -1);
		assertEquals("", input().getText());
		assertTrue(client().status.getText().startsWith("Received (PERSONAL) message from testuser@local-realm(From JZephyr)"));
		// Only the tab that received the message is marked.
		assertTrue(panel(1).isInversed());
		assertFalse(panel(0).isInversed());

		// An instance with no recipient is non-personal and shows on tab 0;
		// "testuser(MESSAGE:urgent)" names the class and instance too.
		send("(chat)", "to all");
		assertTrue(shows(panel(0), "testuser(chat):: ["));
		send("testuser(MESSAGE:urgent)", "urgent one");
		assertTrue(shows(panel(0), "testuser(urgent):: ["));

		// Numbered lines past 2500 characters, checked to arrive whole and in order.
		StringBuffer longText = new StringBuffer();
		for (int i = 0; longText.length() < 2500; i++)
			longText.append("long line ").append(i).append('\n');
		send("testuser", longText.toString() + "end");
		assertTrue(shows(panel(1), longText.toString() + "end\n"));

		assertFalse(text(panel(1)).indexOf("chat") != -1 || text(panel(1)).indexOf("urgent") != -1);
		assertFalse(text(panel(0)).indexOf("hello me") != -1);

		// a notice without a signature separator shows as all body
		ServerConnection other = new ServerConnection("localhost");
		other.connect("testuser", "PASSWORD_PLACEHOLDER");
		other.send(new Notice("MESSAGE", "", "PERSONAL", "testuser", "no separator", 2, Notice.defaultDefaultFormat, true));
		assertTrue(shows(panel(1), "\nno separator\n"));
		other.disconnect();

		// nothing to send: the text stays
		send("", "kept");
		// A blank recipient or a malformed one such as "a(b)c" sends nothing and leaves the text
		// in place.
		assertEquals("kept", input().getText());
		send("a(b)c", "kept too");
		assertEquals("kept too", input().getText());
	}

	@Test
	public void t3_clicksFillToFieldAndOpenUrls() throws Exception {
		File browsed = new File("target/browsed");
		// Opening a URL now makes a directory named by it under target/browsed; the File check
		// uses "http:/" because the path's double slash collapses.
		Browser.exec = new String[] { "mkdir -p " + browsed.getAbsolutePath() + "/{0}" };
		// Clicking the sender fills in the sender with the realm; clicking the instance fills in
		// "(PERSONAL)".
		clickAt(panel(1), "testuser(PERSONAL)");
		assertEquals("testuser@local-realm", to().getText());
		clickAt(panel(1), "(PERSONAL)");
		assertEquals("(PERSONAL)", to().getText());
		clickAt(panel(1), "http://example.org/page");
		for (int tries = 0; tries < 50 && !new File(browsed, "http:/example.org/page").isDirectory(); tries++)
			Thread.sleep(100);
		assertTrue(new File(browsed, "http:/example.org/page").isDirectory());
	}

	@Test
	public void t4_messageMenuWalksInstancesAndSenders() throws Exception {
		// received: (PERSONAL), (chat), (urgent), (PERSONAL) again, which moved it to the end
		press(KeyEvent.VK_N, InputEvent.ALT_MASK);
		// Alt+N steps forward through received instances and wraps after the last; Alt+P steps
		// back. With Ctrl they walk senders, and testuser is the only sender, so both give it.
		assertEquals("(chat)", to().getText());
		press(KeyEvent.VK_N, InputEvent.ALT_MASK);
		assertEquals("(urgent)", to().getText());
		press(KeyEvent.VK_N, InputEvent.ALT_MASK);
		assertEquals("(PERSONAL)", to().getText());
		press(KeyEvent.VK_N, InputEvent.ALT_MASK);
		assertEquals("(chat)", to().getText());
		press(KeyEvent.VK_P, InputEvent.ALT_MASK);
		assertEquals("(PERSONAL)", to().getText());
		press(KeyEvent.VK_N, InputEvent.ALT_MASK | InputEvent.CTRL_MASK);
		assertEquals("testuser", to().getText());
		press(KeyEvent.VK_P, InputEvent.ALT_MASK | InputEvent.CTRL_MASK);
		assertEquals("testuser", to().getText());
	}

	@Test
	public void t5_tabMenuAddsEditsRemovesAndSelects() throws Exception {
		// Add New Tab's Add opens Configure Filter; its filter, "test" as a CLASS match, is added
		// before OK creates the tab.
		click(menu("Add..."));
		JDialog add = dialog("Add New Tab");
		field(add, 0).setText("Tests");
		click(button(add, "Add"));
		JDialog configure = dialog("Configure Filter");
		field(configure, 0).setText("test");
		click(button(configure, "OK"));
		click(button(add, "OK"));
		assertEquals(3, tabs().getTabCount());
		assertEquals("Tests", tabs().getTitleAt(2));

		// Tab 0 is selected: Alt+Right gives 1, two more wrap to 0, and Alt+Left from 0 wraps to
		// 2.
		press(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK);
		assertEquals(1, tabs().getSelectedIndex());
		press(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK);
		press(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK);
		assertEquals(0, tabs().getSelectedIndex());
		press(KeyEvent.VK_LEFT, InputEvent.ALT_MASK);
		assertEquals(2, tabs().getSelectedIndex());

		click(menu("Edit..."));
		JDialog edit = dialog("Edit Tab");
		assertEquals("Tests", field(edit, 0).getText());
		JList filters = (JList) all(edit, JList.class).get(0);
		assertEquals(1, filters.getModel().getSize());
		assertEquals("include if CLASS matches \"test\"", filters.getModel().getElementAt(0).toString());
		field(edit, 0).setText("Test class");
		// replace the filter by another
		filters.setSelectedIndex(0);
		click(button(edit, "Remove"));
		click(button(edit, "Add"));
		configure = dialog("Configure Filter");
		field(configure, 0).setText("te.t");
		click(button(configure, "OK"));
		click(button(edit, "OK"));
		assertEquals("Test class", tabs().getTitleAt(2));
		assertEquals(1, panel(2).getIncomingFilters().size());
		assertEquals("include if CLASS matches \"te.t\"", panel(2).getIncomingFilters().get(0).toString());

		// remove the first tab; the others move up and still show and mark their messages
		tabs().setSelectedIndex(0);
		click(menu("Remove"));
		assertEquals(2, tabs().getTabCount());
		tabs().setSelectedIndex(1);
		// With Non-personal gone, Personal is at index 0 and Test class at 1; the personal message
		// must show only on 0.
		send("testuser", "after the removal");
		assertTrue(shows(panel(0), "after the removal"));
		assertTrue(panel(0).isInversed());
		assertFalse(panel(1).isInversed());
		assertEquals(-1, text(panel(1)).indexOf("after the removal"));
	}

	static JTable subscriptionTable(JDialog subs) throws InterruptedException {
		// The table may still be empty when the dialog shows, so it waits up to 10 seconds for
		// rows.
		JTable table = (JTable) all(subs, JTable.class).get(0);
		for (int tries = 0; tries < 100 && table.getRowCount() == 0; tries++)
			Thread.sleep(100);
		return table;
	}

	/**
	 * Matches the class in column 0, ignoring case; -1 when no row has it.
	 */
	static int row(JTable table, String zclass) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (zclass.equalsIgnoreCase((String) table.getValueAt(i, 0)))
				return i;
		return -1;
	}

	@Test
	public void t6_editSubscriptionsAddsAndRemoves() throws Exception {
		click(menu("Edit Subscriptions..."));
		JDialog subs = dialog("Alter Subscriptions");
		JTable table = subscriptionTable(subs);
		assertTrue(row(table, "MESSAGE") != -1);
		click(button(subs, "Add..."));
		JDialog add = dialog("Add Subscription");
		field(add, 0).setText("test");
		field(add, 1).setText("*");
		click(button(add, "OK"));
		// one added and removed again is not subscribed
		click(button(subs, "Add..."));
		add = dialog("Add Subscription");
		field(add, 0).setText("gone");
		click(button(add, "OK"));
		// A final copy for the anonymous class; selection changes run on the event thread.
		final JTable added = table;
		edt(new Runnable() {
			public void run() {
				added.setRowSelectionInterval(row(added, "gone"), row(added, "gone"));
			}
		});
		click(button(subs, "Remove"));
		click(button(subs, "OK"));
		assertTrue(client().getSubscriptionManager().getSaveInfo().contains(new Subscription("test", "*", "")));
		// "gone" was entered with only its class, so it is checked with an empty instance.
		assertFalse(client().getSubscriptionManager().getSaveInfo().contains(new Subscription("gone", "", "")));

		// closing the dialogs with the window's control cancels them
		uncaught = null;
		click(menu("Edit Subscriptions..."));
		subs = dialog("Alter Subscriptions");
		click(button(subs, "Add..."));
		close(dialog("Add Subscription"));
		close(subs);
		settle();
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			assertFalse(windows[i] instanceof JDialog && windows[i].isShowing());
		// No exception may escape the event thread while the dialogs close.
		assertNull(uncaught);

		// Class test, instance one: the subscription to test with instance * lets it in, and CLASS
		// "test" matches "te.t", so it shows on tab 1.
		send("(test:one)", "a test message");
		assertTrue(shows(panel(1), "a test message"));

		click(menu("Edit Subscriptions..."));
		subs = dialog("Alter Subscriptions");
		table = subscriptionTable(subs);
		final JTable rows = table;
		final int test = row(table, "test");
		assertTrue(test != -1);
		edt(new Runnable() {
			public void run() {
				rows.setRowSelectionInterval(test, test);
			}
		});
		click(button(subs, "Remove"));
		click(button(subs, "OK"));
		assertFalse(client().getSubscriptionManager().getSaveInfo().contains(new Subscription("test", "*", "")));
		send("(test:two)", "not subscribed any more");
		// A false result here costs the full 15-second wait.
		assertFalse(shows(panel(1), "not subscribed any more"));
	}

	@Test
	public void t7_reconnectKeepsReceiving() throws Exception {
		// the stored password no longer works: the login asks again
		Field stored = Client.class.getDeclaredField("password");
		stored.setAccessible(true);
		stored.set(client(), "changed");
		click(menu("Reconnect"));
		click(button(dialog("Error connecting"), "OK"));
		assertEquals("testuser", field(dialog("Authenticate"), 0).getText());
		login("testuser", "PASSWORD_PLACEHOLDER");
		// the old session's receive call has ended by then
		Thread.sleep(6000);
		send("testuser", "after reconnecting");
		// Tab 0 is Personal since t5's removal.
		assertTrue(shows(panel(0), "after reconnecting"));
	}

	@Test
	public void t8_exitSavesAndNextStartRestores() throws Exception {
		exitStatus = null;
		// ExitCalled thrown inside the click on the event thread reaches the handler set in hosts,
		// which does not keep it.
		click(menu("Exit"));
		assertEquals(Integer.valueOf(0), exitStatus);
		client().dispose();

		startAndLogin();
		// The saved preferences restore both tabs and the filter; one subscription is left, since
		// t6 removed test.
		assertEquals(2, tabs().getTabCount());
		assertEquals("Personal", tabs().getTitleAt(0));
		assertEquals("Test class", tabs().getTitleAt(1));
		assertEquals("include if CLASS matches \"te.t\"", panel(1).getIncomingFilters().get(0).toString());
		assertEquals(1, client().getSubscriptionManager().getSaveInfo().size());
		send("testuser", "after the restart");
		assertTrue(shows(panel(0), "after the restart"));
	}

	@Test
	public void t9_removingEveryTab() throws Exception {
		uncaught = null;
		// Removes both remaining tabs; removing the last one must throw nothing on the event
		// thread.
		click(menu("Remove"));
		click(menu("Remove"));
		assertEquals(0, tabs().getTabCount());
		assertNull(uncaught);
	}
}
