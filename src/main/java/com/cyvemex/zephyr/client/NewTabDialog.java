/*
 * Collects a tab name and a list of filters in one modal OK/Cancel dialog. The constructor does
 * all the work, and it returns only after the dialog closes. On OK it creates a ZephyrPanel with
 * the typed name, adds each configured filter in list order, and appends the panel to the tabbed
 * pane. Any other outcome leaves the tabbed pane unchanged.
 */
package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.filter.INoticeFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class NewTabDialog {
	private JTextField nameField;
	private JOptionPane optionPane;
	JDialog dialog;
	
	public NewTabDialog(Component parent, JTabbedPane tabbed, ServerConnection connection) {
		JPanel container = new JPanel(new BorderLayout());
		
		JPanel namePanel = new JPanel(new GridLayout(0, 2));
		namePanel.add(new JLabel("Name:"));
		namePanel.add(nameField = new JTextField());
		container.add(namePanel, BorderLayout.NORTH);
		
		FilterPanel filterPanel = new FilterPanel();
		container.add(filterPanel, BorderLayout.CENTER);

		optionPane = new JOptionPane(container, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		dialog = optionPane.createDialog(parent, "Add New Tab");
		// Filter configuration dialogs then open over this dialog.
		filterPanel.setParent(dialog);

		// Blocks here because the dialog from createDialog is modal.
		dialog.show();
		
		// Only OK creates the tab; the value is null when the dialog is closed without a button.
		Object value = optionPane.getValue();
		if (value instanceof Integer && ((Integer)value).intValue() == JOptionPane.OK_OPTION) {
			String name = nameField.getText();
			// The tab count before adding is the index the new panel will take; with 2 tabs it
			// gets index 2.
			ZephyrPanel panel = new ZephyrPanel(tabbed, tabbed.getTabCount(), connection, name);
			DefaultListModel filterList = (DefaultListModel)filterPanel.getFilterList().getModel();
			// Filters are added in the order they appear in the list.
			for (int i = 0; i < filterList.size(); i++) {
				INoticeFilter filter = (INoticeFilter)filterList.elementAt(i);
				panel.addFilter(filter);
			}
			tabbed.add(panel);
		}
	}
}
