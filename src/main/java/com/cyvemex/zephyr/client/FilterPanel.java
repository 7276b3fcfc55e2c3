/*
 * Lets the user build a list of INoticeFilter objects. The Add button creates a filter of the type
 * picked in the combo box and shows the filter's own settings panel in an OK/Cancel dialog. The
 * filter is kept on OK and discarded otherwise. Remove deletes the selected entries, and it is
 * enabled only while something is selected. Callers read the result through the DefaultListModel
 * behind getFilterList().
 */
package com.cyvemex.zephyr.client;

import com.cyvemex.zephyr.client.filter.INoticeFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A panel that allows user to add and remove INoticeFilters to a table.
 * You can embed this wherever you need to get filter configurations.
 */
public class FilterPanel extends JPanel {
	protected JList filterList;
	protected JButton addButton;
	protected JButton removeButton;
	protected JComboBox typeCombo;
	/**
	 * Owner of the filter configuration dialog; it stays null until setParent is called.
	 */
	protected Component parent;

	public FilterPanel() {
		super();
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Filters"));

		filterList = new JList(new DefaultListModel());
		add(new JScrollPane(filterList), BorderLayout.CENTER);

		addButton = new JButton("Add");
		removeButton = new JButton("Remove");
		removeButton.setEnabled(false);
		// The combo entries must match ZephyrPanel.inputFilterConstructors() position for
		// position, because the Add handler uses the selected index to pick a constructor.
		typeCombo = new JComboBox(ZephyrPanel.shortInputFilterNames());

		Box addFilterBox = Box.createHorizontalBox();
		addFilterBox.add(Box.createHorizontalStrut(10));
		addFilterBox.add(typeCombo);
		addFilterBox.add(addButton);
		addFilterBox.add(Box.createHorizontalStrut(10));
		addFilterBox.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		Box filterBox = Box.createHorizontalBox();
		add(filterBox, BorderLayout.SOUTH);
		filterBox.add(addFilterBox);
		filterBox.add(Box.createHorizontalStrut(10));
		filterBox.add(removeButton);

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					int index = typeCombo.getSelectedIndex();
					// Passing null as the argument array calls the constructor with no arguments.
					INoticeFilter filter = (INoticeFilter)ZephyrPanel.inputFilterConstructors()[index].newInstance(null);
					JPanel configPanel = new JPanel();
					// The filter fills the empty panel with its own controls, which become the
					// dialog's message.
					filter.configure(configPanel);
					int result = JOptionPane.showConfirmDialog(parent, configPanel, "Configure Filter", JOptionPane.OK_CANCEL_OPTION);
					if (result == JOptionPane.OK_OPTION) {
						// configureFinished runs only on OK, before the filter joins the list;
						// cancelling or closing the dialog calls discard instead.
						filter.configureFinished();
						DefaultListModel listModel = (DefaultListModel)filterList.getModel();
						listModel.addElement(filter);
					} else {
						filter.discard();
					}
				} catch (InstantiationException e1) {
				} catch (IllegalAccessException e1) {
				} catch (IllegalArgumentException e1) {
				} catch (InvocationTargetException e1) {
				}
			}
		});

		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] selected = filterList.getSelectedIndices();
				// Rows are removed from the highest index down so the indices still to be removed
				// do not shift. With {1, 3} selected, row 3 goes first, then row 1; removing 1
				// first would move the old row 3 to index 2.
				for (int i = selected.length - 1; i >= 0; i--) {
					DefaultListModel listModel = (DefaultListModel)filterList.getModel();
					listModel.remove(selected[i]);
				}
			}
		});

		filterList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// getSelectedIndex returns -1 when nothing is selected.
				boolean enabled = filterList.getSelectedIndex() != -1;
				removeButton.setEnabled(enabled);
			}
		});
	}

	/**
	 * A panel whose list starts with the given filters.
	 */
	public FilterPanel(List filters) {
		// this() builds the widgets and the empty DefaultListModel that the cast below relies on.
		this();
		DefaultListModel listModel = (DefaultListModel)filterList.getModel();
		for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
			// Elements are added without a type check, but code reading the model casts each one
			// to INoticeFilter.
			listModel.addElement(iterator.next());
		}
	}

	public void setParent(Component parent) {
		this.parent = parent;
	}

	/**
	 * The model behind this list is always a DefaultListModel holding the configured filters.
	 */
	public JList getFilterList() {
		return filterList;
	}
}
