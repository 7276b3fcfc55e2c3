/*
 * Runs the main Swing window of a Zephyr messaging client. The constructor builds a tabbed pane of
 * ZephyrPanel tabs above a To field and a message area. It then rebuilds the tabs and their
 * filters from Java Preferences, logs in through a ServerConnection, sends ClearSubs and restores
 * or creates subscriptions. Nested AbstractAction classes carry out the menu and button commands
 * and share the client's fields: the server, tabbed pane, subscription manager and the instance
 * and sender cursors. ExitAction writes tabs, filters and subscriptions back in the same node
 * layout the constructor reads, so both sides must change together.
 */
package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.filter.INoticeFilter;
import com.cyvemex.zephyr.client.filter.RegexpFilter;
import com.cyvemex.zephyr.client.instanceList.InstanceList;
import com.cyvemex.zephyr.client.instanceList.InstanceListElement;
import com.cyvemex.zephyr.client.notices.ClearSubs;
import com.cyvemex.zephyr.client.notices.Message;

import electric.registry.RegistryException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The constructor stores itself in the static theClient, so getClient returns the most recently
 * constructed window.
 */
public class Client extends JFrame
{
	final static String program = "JZephyr";
	/**
	 * Appended to the window title by the constructor.
	 */
	final static String version = "0.10";
	private JTabbedPane tabbed;
	private JTextArea input;
	private JTextArea to;
	/**
	 * Created before any tab is built because every ZephyrPanel and the SubscriptionManager
	 * receive it; it is connected only later, by authenticate.
	 */
	private ServerConnection		server = null;
	private JButton sendButton;
	private static Client			theClient;

	/**
	 * Starts as a single space, and setStatus swaps empty text for a space, so the label never
	 * holds empty text and keeps a line of height in the status bar.
	 */
	protected JLabel status = new JLabel(" ");

	// variables for notice list management
	protected static int instanceListMax = 100;	
	/**
	 * Both lists share the same capacity, instanceListMax; the two cursors below start null and
	 * are moved by the Go actions.
	 */
	protected InstanceList			instanceList = new InstanceList(instanceListMax);
	protected InstanceListElement	currentInstance = null;
	protected InstanceList			senderList = new InstanceList(instanceListMax);
	protected InstanceListElement	currentSender = null;

	protected short returnAddressPort = 0;
	protected byte[] returnAddressHost = null;


	/**
	 * Read from the jzephyr.sig system property and passed into every Message that SendAction
	 * builds.
	 */
	protected String sig;
	JPanel panel;
	private static final String PREFS_NODE_PREFIX = "com/cyvemex/zephyr/client/";
	/**
	 * Layout under the user root: tabs/<n>/panel holds one panel's XML save info, and
	 * tabs/<n>/filter<k> holds a filter's class name under "class" and its XML save info under
	 * "info". subscriptions/<n> holds one subscription's XML.
	 */
	private static final String TABS_PREF_NODE_PATH = PREFS_NODE_PREFIX + "tabs";
	private static final String SUBS_PREF_NODE_PATH = PREFS_NODE_PREFIX + "subscriptions";
	private static final String TABS_PANEL_KEY = "panel";
	private static final String TABS_FILTER_NODE = "filter";
	private static final String TABS_FILTER_KEY = "class";
	private static final String TABS_FILTER_INFO_KEY = "info";


	private String realm;
	
	private SubscriptionManager subManager;

	/**
	 * The steps run in order: build the widgets, create the server object, restore or create tabs,
	 * add menus and the subscription manager, show the window, authenticate, clear subscriptions,
	 * subscribe. Any exception along the way is shown in a dialog and ends the program with status
	 * -1. A null serverhost, which main passes when no argument is given, goes straight to
	 * ServerConnection.
	 */
	Client(String serverhost) {
		super("JZephyr "+version);
		theClient = this;
		realm = System.getProperty("kerberos.realm", "ZEPHYR.EXAMPLE");

		try {
			sig = System.getProperty("jzephyr.sig", "From JZephyr");

			// window
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			int defWidth = 600;
			int defHeight = 600;
			setSize(defWidth, defHeight);
			panel = new JPanel(new BorderLayout());
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(panel, BorderLayout.CENTER);

			// tabbed pane (only created by hand if no tabbed pane preferences
			// exist)
			tabbed = new JTabbedPane();

			// input area
			JPanel inputArea = new JPanel(new BorderLayout());
			Box toRow = Box.createHorizontalBox();
			Box inputRow = Box.createHorizontalBox();
			inputArea.add(toRow, BorderLayout.NORTH);
			inputArea.add(inputRow, BorderLayout.CENTER);

			// status bar
			JPanel statusBar = new JPanel();
			statusBar.setBorder(BorderFactory.createEtchedBorder());
			statusBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			status.setHorizontalAlignment(SwingConstants.LEFT);
			statusBar.add(status);
			inputArea.add(statusBar, BorderLayout.SOUTH);

			// "to" area
			toRow.add(new JLabel("To:"));
			to = new JTextArea();
			toRow.add(to);
			// A JTextArea normally inserts a tab character on Tab; giving both text areas explicit
			// traversal sets makes Tab and Shift+Tab move focus instead.
			Set focusKeys = new HashSet();
			focusKeys.add(KeyStroke.getKeyStroke("TAB"));
			Set backFocusKeys = new HashSet();
			backFocusKeys.add(KeyStroke.getKeyStroke("shift TAB"));
			to.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
					focusKeys);
			to.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
					backFocusKeys);

			// main input
			input = new JTextArea();
			input.setWrapStyleWord(true);
			input.setLineWrap(true);
			input.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
					focusKeys);
			input.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
					backFocusKeys);
			// Eighty columns sets the preferred width, and capping the maximum at it stops the
			// horizontal box from stretching the area; the glue after it takes the spare width.
			input.setColumns(80);
			input.setMaximumSize(input.getPreferredSize());
			inputRow.add(new JScrollPane(input));
			inputRow.add(Box.createHorizontalGlue());

			// split pane to separate tabs and send area
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabbed, inputArea);
			// A weight of 1.0 gives all extra height to the tabs when the window grows, so the
			// input area keeps its size.
			split.setResizeWeight(1.0);
			panel.add(split, BorderLayout.CENTER);

			// send button
			SendAction sendAction = new SendAction(this);
			sendButton = new JButton(sendAction);
			inputRow.add(sendButton);


			server = new ServerConnection(serverhost);


			// read tabs from the preferences and create the panels accordingly
			Preferences prefRoot = Preferences.userRoot();
			// Tab nodes are read as "0", "1", "2" and so on, stopping at the first missing index.
			// With nodes 0, 1 and 3 saved, only two tabs load. doCreateTabs becomes false as soon
			// as node 0 exists, even if that node holds no panel data.
			int j = 0;
			boolean done = false;
			boolean doCreateTabs = true;
			Preferences tabsPrefNode = prefRoot.node(TABS_PREF_NODE_PATH);
			for (j = 0; !done; j++) {
				if (!tabsPrefNode.nodeExists("" + j)) {
					done = true;
					break;
				}
				doCreateTabs = false;

				Preferences onePrefNode = tabsPrefNode.node("" + j);
				byte[] info = onePrefNode.getByteArray(TABS_PANEL_KEY, null);
				if (info != null) {
					XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(info));
					// The panel gets its tab index j before its saved state is applied.
					ZephyrPanel zp = new ZephyrPanel(tabbed, j, server);
					Object zpInfo = d.readObject();
					zp.setFromSaveInfo(zpInfo);

					// Filters are read from filter0, filter1 and so on until the first missing
					// node. Each filter is built by name through the class loader and its public
					// no-argument constructor. A missing class, or one that is not an
					// INoticeFilter, throws to the outer catch, and the program exits.
					for (int k = 0; onePrefNode.nodeExists(TABS_FILTER_NODE + k); k++) {
						Preferences filterPrefNode = onePrefNode
								.node(TABS_FILTER_NODE + k);
						String filterClassString = filterPrefNode.get(TABS_FILTER_KEY,
								null);
						if (filterClassString != null) {
							Class filterClass = getClass().getClassLoader().loadClass(
									filterClassString);
							// A null argument list here selects the no-argument constructor.
							Constructor filterConstructor = filterClass.getConstructor(null);
							INoticeFilter filter = (INoticeFilter) filterConstructor.newInstance(null);
							info = filterPrefNode.getByteArray(TABS_FILTER_INFO_KEY,
									null);
							if (info != null) {
								d = new XMLDecoder(new ByteArrayInputStream(info));
								Object filterInfo = d.readObject();
								filter.setFromSaveInfo(filterInfo);
							}
							zp.addFilter(filter);
						}
					}
					tabbed.add(zp);
				} // making one tab
			} // loop through tab instances

			// no saved tabs: create the default non-personal and personal tabs
			if (doCreateTabs) {
				ZephyrPanel nonpersonal = new ZephyrPanel(tabbed, 0, server);
				nonpersonal.addFilters(new RegexpFilter[] {
						new RegexpFilter(0, "MESSAGE"),
						new RegexpFilter(1, "PERSONAL", true) });
				nonpersonal.setName("Non-personal");
				tabbed.add(nonpersonal);
				ZephyrPanel personal = new ZephyrPanel(tabbed, 1, server);
				personal.addFilters(new RegexpFilter[] {
						new RegexpFilter(0, "MESSAGE"),
						new RegexpFilter(1, "PERSONAL") });
				personal.setName("Personal");
				tabbed.add(personal);
			}

			// restore the tab colours when a highlighted tab is selected
			tabbed.addChangeListener(new ChangeListener() {
				// Fires on every selection change, including the one caused when RemoveTab removes
				// the selected tab.
				public void stateChanged(ChangeEvent e) {
					// Every tab component must be a ZephyrPanel, or this cast fails.
					// With the last tab removed, nothing is selected.
					ZephyrPanel zpanel = (ZephyrPanel) tabbed.getSelectedComponent();
					if (zpanel != null && zpanel.isInversed())
						zpanel.invertTabColors();
				}
			});

			// The menu actions read client.subManager only when they run, so creating it after the
			// menus is enough.
			createMenus(sendAction);
			subManager = new SubscriptionManager(server);

			// The window is shown before authenticate so the login dialog has a visible parent.
			setVisible(true);

			// Cancelling or closing the login dialog ends the program with status 0.
			if (!authenticate())
				System.exit(0);

			// Sent after login and before any subscribe call, so the server session starts from an
			// empty subscription set.
			ClearSubs cs = new ClearSubs();
			server.send(cs);

			// initial subscriptions
			boolean subscribeMessages = true;
			// Subscription keys "0", "1" and so on are read until the first missing one. Any entry
			// found turns off the default subscription. If the node exists but holds no keys, the
			// MESSAGE, "*", "" subscription is still made.
			if (prefRoot.nodeExists(SUBS_PREF_NODE_PATH)) {
				Preferences subsPrefNode = prefRoot.node(SUBS_PREF_NODE_PATH);
				HashSet subs = new HashSet();
				for (j = 0; ; j++) {
					byte[] buffer = subsPrefNode.getByteArray("" + j, null);
					if (buffer == null)
						break;
					subscribeMessages = false;
					ByteArrayInputStream in = new ByteArrayInputStream(buffer);
					XMLDecoder decoder = new XMLDecoder(in);
					Object info = decoder.readObject();
					subs.add(info);
				}
				subManager.setFromSaveInfo(subs);
			}

			if (subscribeMessages)
				subManager.subscribe("MESSAGE", "*", "");
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error connecting",	JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
	}

	/**
	 * Set only after a successful connect; later calls of authenticate, such as Reconnect, try
	 * these first.
	 */
	private String password = null;
	private String user = null;

	/**
	 * Loops until a connection succeeds or the dialog is cancelled or closed, showing each
	 * connection error in turn. After one success, the stored user and password are tried first
	 * without prompting; when they fail, the dialog asks again.
	 */
	private boolean authenticate() {
		JTextField userNameField = new JTextField();
		if (user != null)
			userNameField.setText(user);
		JPasswordField passwordField = new JPasswordField();

		String localPassword = null;
		String localUser = null;
		for (;;) {
			try {
				// localPassword is null only on the first pass of each call, so stored credentials
				// are tried at most once per call. Example: on Reconnect, pass one connects with
				// the stored pair. If that throws AuthException, the error is shown and pass two
				// shows the dialog.
				if (user != null && password != null && localPassword == null) {
					localUser = user;
					localPassword = password;
				} else {
					JPanel msgPanel = new JPanel();
					msgPanel.setLayout(new GridLayout(3, 2));
					msgPanel.add(new JLabel("User:"));
					msgPanel.add(userNameField);
					msgPanel.add(new JLabel("Password:"));
					msgPanel.add(passwordField);
					JOptionPane pane = new JOptionPane(msgPanel,
							JOptionPane.PLAIN_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION);
					JDialog dialog = pane.createDialog(this, "Authenticate");
					// When a user name is already known, focus goes to the password field with any
					// text selected, ready to be retyped.
					if (localUser != null || user != null) {
						passwordField.selectAll();
						passwordField.requestFocus();
					}
					// The dialog from createDialog is modal, so this blocks until OK, Cancel or
					// window close.
					dialog.show();
					Object selected = pane.getValue();
					// getValue is null when the window was closed without a choice; that,
					// UNINITIALIZED_VALUE or Cancel all end the login with false.
					if (selected == null || selected == JOptionPane.UNINITIALIZED_VALUE ||
							((Integer) selected).intValue() == JOptionPane.CANCEL_OPTION) {
						return false;
					}

					localUser = userNameField.getText();
					localPassword = new String(passwordField.getPassword());
				}

				// The fields are updated only after connect returns, so a failed attempt keeps the
				// last working credentials. Only the three caught exception types loop back; any
				// other propagates out of authenticate.
				server.connect(localUser, localPassword);
				user = localUser;
				password = localPassword;
				return true;
			} catch (AuthException e) {
				showConnectionErrorMessage(e.getMessage());
			} catch (IOException e) {
				showConnectionErrorMessage(e.getMessage());
			} catch (RegistryException e) {
				showConnectionErrorMessage(e.getMessage());
			}
		}
	}


	/**
	 * Shared by the three catch branches of authenticate; the dialog is modal, so the next prompt
	 * appears only after it is dismissed.
	 */
	protected void showConnectionErrorMessage(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Error connecting",
				JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * The same SendAction instance backs the Send button and the Ctrl+J item, so both run
	 * identical code. The other accelerators are Alt+Right and Alt+Left for tabs, Alt+N and Alt+P
	 * for instances, and Ctrl+Alt+N and Ctrl+Alt+P for senders.
	 */
	private void createMenus(SendAction sendAction) {
		JMenuBar menu = new JMenuBar();
		JMenu itemMenu = new JMenu("File");
		JMenuItem subsItem = new JMenuItem(new ShowSubscriptions(this));
		itemMenu.add(subsItem);
		JMenuItem login = new JMenuItem(new Login(this));
		itemMenu.add(login);
		itemMenu.add(new JSeparator());
		JMenuItem exit = new JMenuItem(new ExitAction(this));
		itemMenu.add(exit);
		menu.add(itemMenu);
		setJMenuBar(menu);

		itemMenu = new JMenu("Tab");
		JMenuItem item1 = new JMenuItem(new NextTab(this));
		JMenuItem item2 = new JMenuItem(new PrevTab(this));
		item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK));
		item2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK));
		itemMenu.add(item1);
		itemMenu.add(item2);
		itemMenu.add(new JSeparator());
		item1 = new JMenuItem(new AddTab(this));
		item2 = new JMenuItem(new EditTab(this));
		JMenuItem item3 = new JMenuItem(new RemoveTab(this));
		itemMenu.add(item1);
		itemMenu.add(item2);
		itemMenu.add(item3);
		menu.add(itemMenu);

		JMenu menu2 = new JMenu("Message");
		AbstractAction a;
		a = new GoNextInstance(this);
		item1 = new JMenuItem(a);
		item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK));
		menu2.add(item1);
		a = new GoPrevInstance(this);
		item1 = new JMenuItem(a);
		item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_MASK));
		menu2.add(item1);
		a = new GoNextSender(this);
		item1 = new JMenuItem(a);
		item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK | InputEvent.CTRL_MASK));
		menu2.add(item1);
		a = new GoPrevSender(this);
		item1 = new JMenuItem(a);
		item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_MASK | InputEvent.CTRL_MASK));
		menu2.add(item1);
		menu2.add(new JSeparator());
		item1 = new JMenuItem(sendAction);
		item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.CTRL_MASK));
		menu2.add(item1);
		menu.add(menu2);
	}


	/**
	 * Replaces the whole To field; the four Go actions use it to put a list entry there for the
	 * next send.
	 */
	public void setInstance(String instance) {
		to.setText(instance);
	}


	SubscriptionManager getSubscriptionManager() {
		return subManager;
	}


	public void setStatus(String newStatus) {
		if ("".equals(newStatus))
			newStatus = " ";
		status.setText(newStatus);
	}


	public static Client getClient() {
		return theClient;
	}


	public String getRealm() {
		return realm;
	}



	/**
	 * Splits the To field into recipient, class and instance. "alice" sends to alice with class
	 * MESSAGE and instance PERSONAL. "alice(help)" gives instance help. "(foo:bar)" gives no
	 * recipient, class foo and instance bar. "()" gives class MESSAGE with an empty instance.
	 */
	static class SendAction extends AbstractAction {
		Pattern instancePattern;
		private final Client client;

		public SendAction(Client client) {
			super("Send");
			this.client = client;
			// Group 1 is text without parentheses; group 2, optional, runs from the first "(" to
			// the end and must end in ")". "a(b" therefore does not match.
			instancePattern = Pattern.compile("([^\\(\\)]*)(\\(.*\\))?");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				String to = "";
				String instance = "";
				Matcher instanceMatch = instancePattern.matcher(client.to.getText());
				// A field that does not match the pattern skips sending and falls through to the
				// beep below.
				if (instanceMatch.matches()) {
					to = instanceMatch.group(1);
					instance = instanceMatch.group(2);
					if (to == null)
						to = "";
					if (instance == null)
						instance = "";
					// An empty To field, or one holding only spaces-free nothing, sends nothing
					// and gives no beep.
					if ("".equals(to) && "".equals(instance))
						return;
					if ("".equals(instance))
						instance = "PERSONAL";
					else
						instance = instance.substring(1, instance.length() - 1);
					String zClass;
					int colonPos = instance.indexOf(':');
					if (colonPos != -1) {
						zClass = instance.substring(0, colonPos);
						if (colonPos < instance.length())
							instance = instance.substring(colonPos + 1);
						else
							instance = "";
					} else {
						zClass = "MESSAGE";
					}
					StringBuffer msg = new StringBuffer();
					// copy the text line by line, making sure every line but the last ends in a newline
					int lines = client.input.getLineCount();
					for (int i = 0; i < lines; ++i) {
						// Offsets index model lines split at newline characters, not wrapped
						// display rows; an offset error goes to the catch and is shown in a
						// dialog.
						int lineStart = client.input.getLineStartOffset(i);
						int lineEnd = client.input.getLineEndOffset(i);
						String line = client.input.getText(lineStart, lineEnd - lineStart);
						msg.append(line);
						if (i < lines - 1 && !line.endsWith("\n"))
							msg.append("\n");
					}
					Message n = new Message(zClass, instance, to, client.sig, msg
							.toString(), true);
					client.server.send(n);
					// Cleared only after send returns normally; on an exception the text stays in
					// the input area.
					client.input.setText(null);
					return;
				}
				Toolkit.getDefaultToolkit().beep();
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(client, e2.getMessage(), "Error sending message", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * More than one argument exits with -1; no argument passes a null host to the constructor.
	 */
	public static void main(String args[]) {
		if (args.length > 1) {
			System.out.println("You must specify the server on the command line.");
			System.exit(-1);
		}
		try {
			new Client(args.length == 1 ? args[0] : null);
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
	}


	// menu action classes
	static class GoNextInstance extends AbstractAction {
		private final Client client;

		public GoNextInstance(Client client) {
			super("Next Instance");
			this.client = client;
		}

		/**
		 * The cursor is replaced even by a null result, and the To field changes only for a
		 * non-null element.
		 */
		public void actionPerformed(ActionEvent e) {
			client.currentInstance = client.instanceList.getNext(client.currentInstance);
			if (client.currentInstance != null)
				client.setInstance(client.currentInstance.getInstance());
		}
	}

	static class GoPrevInstance extends AbstractAction {
		private final Client client;

		public GoPrevInstance(Client client) {
			super("Prev Instance");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			client.currentInstance = client.instanceList.getPrev(client.currentInstance);
			if (client.currentInstance != null)
				client.setInstance(client.currentInstance.getInstance());
		}
	}

	static class GoNextSender extends AbstractAction {
		private final Client client;

		public GoNextSender(Client client) {
			super("Next Sender");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			// Uses its own cursor over senderList, independent of the instance cursor; the
			// element's getInstance value fills the To field.
			client.currentSender = client.senderList.getNext(client.currentSender);
			if (client.currentSender != null)
				client.setInstance(client.currentSender.getInstance());
		}
	}

	static class GoPrevSender extends AbstractAction {
		private final Client client;

		public GoPrevSender(Client client) {
			super("Prev Sender");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			client.currentSender = client.senderList.getPrev(client.currentSender);
			if (client.currentSender != null)
				client.setInstance(client.currentSender.getInstance());
		}
	}

	static class NextTab extends AbstractAction {
		private final Client client;

		public NextTab(Client client) {
			super("Select Next Tab");
			this.client = client;
		}

		/**
		 * Wraps at the end: with 3 tabs and index 2 selected, index becomes 3, equals the count
		 * and resets to 0. With no selection and no tabs it stays -1, which clears the selection.
		 */
		public void actionPerformed(ActionEvent e) {
			int index = client.tabbed.getSelectedIndex();
			int tabCount = client.tabbed.getTabCount();
			if (index == -1) {
				if (tabCount > 0)
					index = 0;
			} else {
				++index;
				if (index == tabCount)
					index = 0;
			}
			client.tabbed.setSelectedIndex(index);
		}
	}


	static class PrevTab extends AbstractAction {
		private final Client client;

		public PrevTab(Client client) {
			super("Select Previous Tab");
			this.client = client;
		}

		/**
		 * Wraps at the start: index 0 becomes -1 and resets to tabCount - 1. With no selection it
		 * jumps to the last tab.
		 */
		public void actionPerformed(ActionEvent e) {
			int index = client.tabbed.getSelectedIndex();
			int tabCount = client.tabbed.getTabCount();
			if (index == -1) {
				if (tabCount > 0)
					index = tabCount - 1;
			} else {
				--index;
				if (index == -1)
					index = tabCount - 1;
			}
			client.tabbed.setSelectedIndex(index);
		}
	}


	static public class ExitAction extends AbstractAction {
		private final Client client;

		public ExitAction(Client client) {
			super("Exit");
			this.client = client;
		}

		/**
		 * The old tabs node is removed first, so stale nodes are not reloaded. For example, after
		 * saving 5 tabs and later keeping 3, nodes 3 and 4 would otherwise come back as extra
		 * tabs. Nodes are written densely from 0 to match the constructor's stop-at-first-gap
		 * read.
		 */
		public void actionPerformed(ActionEvent e) {
			// save prefs before leaving
			try {
				Preferences prefRoot = Preferences.userRoot();
				// clean out tab prefs so there's no old stuff left
				if (prefRoot.nodeExists(TABS_PREF_NODE_PATH)) {
					prefRoot.node(TABS_PREF_NODE_PATH).removeNode();
				}
				Preferences tabsPrefNode = prefRoot.node(TABS_PREF_NODE_PATH);

				// for each tab
				int numTabs = client.tabbed.getTabCount();
				for (int i = 0; i < numTabs; ++i) {
					// create pref node
					Preferences onePrefNode = tabsPrefNode.node("" + i);

					// save off the panel
					ZephyrPanel zp = (ZephyrPanel) client.tabbed.getComponentAt(i);
					ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
					XMLEncoder encoder = new XMLEncoder(out);
					Object info = zp.getSaveInfo();
					encoder.writeObject(info);
					// close flushes the XML into out before toByteArray reads it.
					encoder.close();
					byte[] buffer = out.toByteArray();
					onePrefNode.putByteArray(TABS_PANEL_KEY, buffer);

					// write filters
					LinkedList filters = zp.incomingFilters;
					int j = 0;
					for (Iterator iterator = filters.iterator(); iterator.hasNext(); j++) {
						Preferences fpn = onePrefNode.node(TABS_FILTER_NODE + j);
						INoticeFilter filter = (INoticeFilter) iterator.next();
						// The stream is reset before each filter, so each byte array holds exactly
						// one encoded object.
						out.reset();
						encoder = new XMLEncoder(out);
						info = filter.getSaveInfo();
						encoder.writeObject(info);
						encoder.close();
						buffer = out.toByteArray();
						// The class name is stored so the constructor can rebuild the filter by
						// reflection, which needs a public no-argument constructor.
						fpn.put(TABS_FILTER_KEY, filter.getClass().getName());
						fpn.putByteArray(TABS_FILTER_INFO_KEY, buffer);
					}
				}

				// save subscriptions
				if (prefRoot.nodeExists(SUBS_PREF_NODE_PATH)) {
					prefRoot.node(SUBS_PREF_NODE_PATH).removeNode();
				}
				Preferences subsPrefNode = prefRoot.node(SUBS_PREF_NODE_PATH);
				// Each subscription is written under keys "0" to "n-1" in the set's iteration
				// order, matching the constructor's sequential read.
				Set saveSubs = client.subManager.getSaveInfo();
				int i = 0;
				for (Iterator iterator = saveSubs.iterator(); iterator.hasNext(); i++) {
					ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
					XMLEncoder encoder = new XMLEncoder(out);
					Object info = iterator.next();
					encoder.writeObject(info);
					encoder.close();
					subsPrefNode.putByteArray("" + i, out.toByteArray());
				}
			} catch (BackingStoreException e2) {
				// The program still exits after this message, so preferences written before the
				// failure may be partial.
				System.out.println("Error saving preferences. Sorry.");
			}
			System.exit(0);
		}
	}


	static class ShowSubscriptions extends AbstractAction {
		private final Client client;

		public ShowSubscriptions(Client client) {
			super("Edit Subscriptions...");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Any exception thrown while building the dialog is shown as a subscription error.
				new SubscriptionDialog(client.server, client);
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(client, e2.getMessage(), "Error fetching subscriptions", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	static class Login extends AbstractAction {
		private final Client client;

		public Login(Client client) {
			super("Reconnect");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			// The new forwarder session listens on a port of its own, so the subscriptions are
			// sent to it again.
			if (client.authenticate()) {
				// The copy is taken first because the set returned by getSaveInfo is cleared on
				// the next line and then rebuilt by setFromSaveInfo. If authentication is
				// cancelled, nothing changes.
				Set subs = new HashSet(client.subManager.getSaveInfo());
				client.subManager.getSaveInfo().clear();
				try {
					client.subManager.setFromSaveInfo(subs);
				} catch (ClientException e2) {
					JOptionPane.showMessageDialog(client, e2.getMessage(), "Error subscribing", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}


	static class AddTab extends AbstractAction {
		private final Client client;

		public AddTab(Client client) {
			super("Add...");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			// Called without a panel, unlike EditTab, which passes the selected one.
			new EditTabDialog(client, client.tabbed, client.server);
		}
	}


	static class EditTab extends AbstractAction {
		private final Client client;

		public EditTab(Client client) {
			super("Edit...");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			// Does nothing when no tab is selected; otherwise the selected tab must be a
			// ZephyrPanel.
			int index = client.tabbed.getSelectedIndex();
			if (index == -1)
				return;
			ZephyrPanel p = (ZephyrPanel) client.tabbed.getComponentAt(index);
			new EditTabDialog(client, client.tabbed, client.server, p);
		}
	}


	static class RemoveTab extends AbstractAction {
		private final Client client;

		public RemoveTab(Client client) {
			super("Remove");
			this.client = client;
		}

		public void actionPerformed(ActionEvent e) {
			int index = client.tabbed.getSelectedIndex();
			if (index == -1)
				return;
			ZephyrPanel p = (ZephyrPanel) client.tabbed.getComponentAt(index);
			// destroy runs while the panel is still in the pane. Removing it may leave no tab
			// selected, which the change listener handles by its null check.
			p.destroy();
			client.tabbed.remove(index);
		}
	}
}
