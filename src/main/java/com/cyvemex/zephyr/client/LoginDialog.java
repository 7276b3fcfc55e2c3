/*
 * Modal dialog that asks for a user name and a password. Both buttons hide the dialog, which ends
 * the caller's blocking show() call. Only OK sets canceled to false, so the caller checks canceled
 * and then reads the public userName and password fields.
 */
package com.cyvemex.zephyr.client;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
	public JTextField userName;
	public JPasswordField password;
	/**
	 * Starts true, so Cancel and closing the window both leave it true.
	 */
	boolean canceled = true;

	public LoginDialog() {
		super((Frame)null, "Authenticate", true);
		setSize(200, 100);
		Container container = getContentPane();
		container.setLayout(new GridLayout(3, 2));
		container.add(new JLabel("User:"));
		userName = new JTextField();
		container.add(userName);
		container.add(new JLabel("Password:"));
		password = new JPasswordField();
		container.add(password);
		JButton okButton = new JButton("Ok");
		JButton cancelButton = new JButton("Cancel");
		container.add(okButton);
		container.add(cancelButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canceled = false;
				hide();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hide();
			}
		});

		// Pressing Enter in either field triggers OK.
		getRootPane().setDefaultButton(okButton);
	}
}
