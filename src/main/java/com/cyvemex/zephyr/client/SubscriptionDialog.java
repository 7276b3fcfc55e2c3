package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.notices.Gimme;
import com.cyvemex.zephyr.client.notices.Notice;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import krb4.lib.Krb4Exception;

/**
 * Dialog box to let users view/edit their subscriptions.
 */
public class SubscriptionDialog {
	protected JDialog dialog;
	protected JPanel container;
	protected JTable subTable;
	protected DefaultTableModel subTableModel;
	protected JOptionPane optionPane;
	protected ServerConnection connection;
	protected JButton addButton;
	protected JButton delButton;
	protected HashSet unsubs = new HashSet();
	protected HashSet subs = new HashSet();

	/**
	 * Create the dialog and insert the given <code>ServerConnection</code>
	 * @param connection The <code>ServerConnection</code> through which we communicate
	 *                   the subscriptions.
	 * @param parent The parent <code>Component</code> that should block.
	 * @throws IOException
	 * @throws RemoteException
	 * @throws Krb4Exception
	 */
	public SubscriptionDialog(ServerConnection connection, Component parent) throws IOException, RemoteException, Krb4Exception {
		// Blocks until the dialog closes. On OK it applies all removals first, then all additions.
		this.connection = connection;
		container = new JPanel(new BorderLayout());
		subTableModel = new DefaultTableModel();
		subTableModel.addColumn("class");
		subTableModel.addColumn("instance");
		subTableModel.addColumn("recipient");
		subTable = new JTable(subTableModel);
		subTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		subTable.setCellSelectionEnabled(false);
		subTable.setColumnSelectionAllowed(false);
		subTable.setRowSelectionAllowed(true);
		container.add(new JScrollPane(subTable));
		Box buttons = Box.createHorizontalBox();
		addButton = new JButton("Add...");
		delButton = new JButton("Remove");
		addButton.setPreferredSize(delButton.getPreferredSize());
		delButton.setEnabled(false);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(addButton);
		buttons.add(Box.createHorizontalStrut(10));
		buttons.add(delButton);
		buttons.add(Box.createHorizontalGlue());
		container.add(buttons, BorderLayout.SOUTH);
		container.setBorder(BorderFactory.createTitledBorder("Subscriptions"));
		optionPane = new JOptionPane(container, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		dialog = optionPane.createDialog(parent, "Alter Subscriptions");
		// watch for user subscription list and put it into the model
		Client.getClient().setStatus("Fetching subscriptions...");
		// The listener is registered before the GIMME request is sent, so the reply cannot arrive
		// before anyone is listening.
		// It is removed again when the dialog closes.
		IZephyrMessageListener gimmeListener = new IZephyrMessageListener() {
			public void messageReceived(ZephyrMessageEvent e) {
				Notice n = e.getNotice();
				// Only replies with opcode GIMME (in any case) and kind ACKED fill the table.
				if ("GIMME".equalsIgnoreCase(n.getOpcode()) && n.getKind() == Notice.ACKED) {
					addSubs(n);
					Client.getClient().setStatus("");
				}
			}
		};
		connection.addMessageListener(gimmeListener);
		Gimme gimme = new Gimme();
		connection.send(gimme);
		subTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (subTable.getSelectedRowCount() > 0) {
					delButton.setEnabled(true);
				} else {
					delButton.setEnabled(false);
				}
			}
		});
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (subTable.getSelectedRowCount() > 0) {
					int[] selectedRows = subTable.getSelectedRows();
					// All selected rows are read before any is removed, because removeRow shifts
					// the rows after it.
					for (int i = 0; i < selectedRows.length; i++) {
						int selectedRow = selectedRows[i];
						String zClass = (String)subTableModel.getValueAt(selectedRow, 0);
						String instance = (String)subTableModel.getValueAt(selectedRow, 1);
						String recipient = (String)subTableModel.getValueAt(selectedRow, 2);
						// One added in this dialog and removed again is not subscribed on OK.
						Subscription subscription = new Subscription(zClass, instance, recipient);
						subs.remove(subscription);
						unsubs.add(subscription);
					}
					// getSelectedRows is ascending, so removal runs from the highest index down.
					// For selection {0, 2}, row 2 goes first, then row 0.
					for (int i = selectedRows.length - 1; i >= 0; i--) {
						subTableModel.removeRow(selectedRows[i]);
					}
				}
			}
		});
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JPanel container = new JPanel(new GridLayout(0, 2));
				container.add(new JLabel("Class:"));
				JTextField zClass;
				container.add(zClass = new JTextField());
				container.add(new JLabel("Instance:"));
				JTextField instance;
				container.add(instance = new JTextField());
				container.add(new JLabel("Recipient:"));
				JTextField recipient;
				container.add(recipient = new JTextField());
				JOptionPane addOptions = new JOptionPane(container, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				// Parented to the subscription dialog, so it blocks that dialog while open.
				JDialog addDialog = addOptions.createDialog(dialog, "Add Subscription");
				addDialog.show();

				// the value is null when the dialog is closed without pressing a button
				Object value = addOptions.getValue();
				if (value instanceof Integer && ((Integer)value).intValue() == JOptionPane.OK_OPTION) {
					String zClassStr = zClass.getText();
					String instanceStr = instance.getText();
					String recipientStr = recipient.getText();
					// Additions are only collected here and go to the manager only when the outer
					// dialog ends with OK.
					subs.add(new Subscription(zClassStr, instanceStr, recipientStr));
					subTableModel.addRow(new Object[] {zClassStr, instanceStr, recipientStr});
				}
			}
		});

		// Blocks until the dialog closes. Nothing is sent to the manager unless the user pressed
		// OK.
		dialog.show();
		connection.removeMessageListener(gimmeListener);
		// the value is null when the dialog is closed without pressing a button
		Object value = optionPane.getValue();
		if (value instanceof Integer && ((Integer)value).intValue() == JOptionPane.OK_OPTION) {
			SubscriptionManager manager = Client.getClient().getSubscriptionManager();
			// A failed unsubscribe shows an error and the loop moves on to the rest. Subscribes
			// still run afterwards.
			for (Iterator iterator = unsubs.iterator(); iterator.hasNext();) {
				Subscription subscription = (Subscription)iterator.next();
				try {
					manager.unsubscribe(subscription);
				} catch (ClientException e1) {
					JOptionPane.showMessageDialog(dialog, e1.getMessage(), "Error unsubscribing", JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
			}
			for (Iterator iterator = subs.iterator(); iterator.hasNext();) {
				Subscription subscription = (Subscription)iterator.next();
				try {
					manager.subscribe(subscription);
				} catch (ClientException e1) {
					JOptionPane.showMessageDialog(dialog, e1.getMessage(), "Error subscribing", JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Process a <code>GIMME</code> response and add the subscriptions to the table.
	 * @param n
	 */
	protected void addSubs(Notice n) {
		String message = n.getMessage();
		// Delimiters are returned as tokens so that an empty field appears as a lone NUL token.
		// Each field is followed by one NUL, so "a\0b\0\0" yields "a", "b" and "".
		StringTokenizer tokens = new StringTokenizer(message, "\0", true);
		String[] sub = new String[3];
		while (tokens.hasMoreTokens()) {
			try {
				sub[0] = getNext(tokens);
				sub[1] = getNext(tokens);
				sub[2] = getNext(tokens);
				// A row is added only after all three fields are read. A trailing partial triple
				// ends the loop through the exception.
				subTableModel.addRow(sub);
			} catch (NoSuchElementException e) {
				// Expect these at the end of the message, so just break out of the loop
				break;
			}
		}
	}

	/**
	 * Get the next token in the message.
	 * @param tokens Stream of tokens.
	 * @return The next token.
	 */
	protected String getNext(StringTokenizer tokens) {
		String next = tokens.nextToken();
		// A token starting with NUL is the delimiter itself, which marks an empty field. Otherwise
		// the field's own terminating NUL is consumed next, and if it is missing nextToken throws
		// NoSuchElementException.
		if (next.charAt(0) == '\0') {
			return "";
		} else {
			tokens.nextToken();
			return next;
		}
	}
}
