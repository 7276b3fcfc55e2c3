/*
 * Shows a modal OK/Cancel dialog that either creates a new tab or edits an existing one, with a
 * name field above a filter panel. All of the work happens in the constructor. It builds the form
 * and blocks while the dialog is open. On OK it adds or renames a ZephyrPanel, then copies every
 * filter from the filter panel's list into that panel.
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

public class EditTabDialog {

    private JTextField nameField;

    private JOptionPane optionPane;

    JDialog dialog;

    /**
     * Set only when an existing panel is being edited; it stays null when a tab is added.
     */
    ZephyrPanel existingPanel = null;

    public EditTabDialog(Component parent, JTabbedPane tabbed, ServerConnection connection) {
        this(parent, tabbed, connection, null);
    }

    public EditTabDialog(Component parent, JTabbedPane tabbed, ServerConnection connection,
        ZephyrPanel existingPanel) {
        String dialogText;
        FilterPanel filterPanel;

        // Editing pre-fills the form with the panel's current filters and name.
        if (existingPanel != null) {
            this.existingPanel = existingPanel;
            filterPanel = new FilterPanel(existingPanel.getIncomingFilters());
            nameField = new JTextField(existingPanel.getName());
            dialogText = "Edit Tab";
        } else {
            filterPanel = new FilterPanel();
            nameField = new JTextField();
            dialogText = "Add New Tab";
        }

        JPanel container = new JPanel(new BorderLayout());
        JPanel namePanel = new JPanel(new GridLayout(0, 2));
        namePanel.add(new JLabel("Name:"));
        namePanel.add(nameField);
        container.add(namePanel, BorderLayout.NORTH);
        container.add(filterPanel, BorderLayout.CENTER);

        optionPane = new JOptionPane(container, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        dialog = optionPane.createDialog(parent, dialogText);
        filterPanel.setParent(dialog);
        // The dialog from createDialog is modal, so this call returns only after the user closes
        // it.
        dialog.show();
        dialog.dispose();

        // the value is null when the dialog is closed without pressing a button
        Object value = optionPane.getValue();
        // Cancel or closing the window leaves the tabs untouched.
        if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION) {
            String name = nameField.getText();

            if (existingPanel == null) {
                // The new panel's index equals the current tab count, which is where add appends
                // it; for example, with three tabs it gets index 3.
                existingPanel = new ZephyrPanel(tabbed, tabbed.getTabCount(), connection, name);
                tabbed.add(existingPanel);
            } else {
                // The old filters are cleared so the dialog's list replaces them rather than
                // adding to them.
                existingPanel.clearIncomingFilters();
                existingPanel.setName(name);
                tabbed.setTitleAt(existingPanel.getTabIndex(), name);
            }

            DefaultListModel filterList = (DefaultListModel) filterPanel.getFilterList().getModel();

            for (int i = 0; i < filterList.size(); i++) {
                INoticeFilter filter = (INoticeFilter) filterList.elementAt(i);
                existingPanel.addFilter(filter);
            }
        }
    }
}
