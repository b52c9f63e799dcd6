/*
 * Modal progress dialog, owned by CDcreator.mainWin, showing the file currently being put onto an
 * image, a progress bar, and two "do not ask again" checkboxes whose package-visible fields other
 * code reads. The caller updates it through setMessage, setRange and setProgress. Both the Cancel
 * button and the window close box go to handleButton(), which records the press for
 * wasButtonPressed() and hides the dialog. The pack() override recenters the dialog over its owner
 * every time it is packed.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * dialog shown while files are put onto an image
 */
class PutDialog extends JDialog {

	/**
	 * label containing the name of the file currently put onto the image
	 */
	JLabel label;

	/**
	 * progress bar
	 */
	JProgressBar bar;
	
	/**
	 * set to true when the button on the progress dialog was pressed
	 */
	boolean buttonPressed = false;

	/**
	 * check box "do-not-ask-again" for files not readable
	 */
	JCheckBox ignoreAllUnreadableBox;

	/**
	 * check box "do-not-ask-again" for long names
	 */
	JCheckBox shortenAllBox;

	/**
	 * constructs the dialog
	 */
	PutDialog() {
		// Modal, so a setVisible(true) call blocks until handleButton() hides the dialog.
		super(CDcreator.mainWin, "PutDialog", true);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window is handled exactly like pressing Cancel.
				handleButton();
			}
		});

		// main panel
		JPanel mainPanel = new JPanel() {
			/**
			 * draw a border around
			 */
			protected void paintBorder(Graphics g) {
				// Fills a 10-pixel strip along each edge with the background colour instead of
				// drawing a border line.
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), 10);
				g.fillRect(0, getHeight() - 10, getWidth(), 10);
				g.fillRect(0, 0, 10, getHeight());
				g.fillRect(getWidth() - 10, 0, 10, getHeight());
			}
		};
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		// label
		JPanel dummyPanel = new JPanel();
		dummyPanel.setLayout(new BoxLayout(dummyPanel, BoxLayout.X_AXIS));
		dummyPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(CDcreator.i18n("file")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// Placeholder text until the first setMessage() call.
		label = new JLabel("init");
		dummyPanel.add(label);
		dummyPanel.add(Box.createHorizontalGlue());
		mainPanel.add(dummyPanel);
		
		// space
		mainPanel.add(Box.createRigidArea(new Dimension(500, 20)));
		
		// progress bar
		bar = new JProgressBar();
		// Lets the bar draw its completion text over itself.
		bar.setStringPainted(true);
		mainPanel.add(bar);
		
		// space
		mainPanel.add(Box.createVerticalStrut(20));
		
		// Options box
		dummyPanel = new JPanel();
		dummyPanel.setLayout(new BoxLayout(dummyPanel, BoxLayout.X_AXIS));
		dummyPanel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(CDcreator.i18n("PutDialog.options")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));		
		// "do not ask again" check box for unreadable files
		ignoreAllUnreadableBox = new JCheckBox(CDcreator.i18n("PutDialog.ignoreAllUnreadable"), false);
		dummyPanel.add(ignoreAllUnreadableBox);
		dummyPanel.add(Box.createHorizontalStrut(20));
		// "do not ask again" check box for long names
		shortenAllBox = new JCheckBox(CDcreator.i18n("PutDialog.shortenAll"), false);
		dummyPanel.add(shortenAllBox);
		dummyPanel.add(Box.createHorizontalGlue());
		mainPanel.add(dummyPanel);
		
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// cancel button
		mainPanel = new JPanel() {
			/**
			 * draw a border
			 */
			protected void paintBorder(Graphics g) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), 10);
				g.fillRect(0, 0, 10, getHeight());
				g.fillRect(0, getHeight() - 10, getWidth(), 10);
				g.fillRect(getWidth() - 10, 0, 10, getHeight());
			}
		};
		mainPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton button = new JButton(CDcreator.i18n("cancel"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleButton();
			}
		});
		mainPanel.add(button);
		
		getContentPane().add(mainPanel, BorderLayout.SOUTH);

		// Calls the overridden pack(), so the dialog is also centered over its owner right after
		// construction.
		pack();
		
	}
	
	public void handleButton() {
		// Sets the flag read by wasButtonPressed() and hides the dialog, which releases a caller
		// blocked in setVisible(true).
		buttonPressed = true;
		setVisible(false);
	}
	
	
	/**
	 * centers the window on top of the main window
	 */
	public void pack() {
		super.pack();
		Rectangle parentRect = getParent().getBounds();
		Rectangle dialogRect = getBounds();
		// Centers on the owner. For example, an owner at x=100 and 800 wide with a 500-wide dialog
		// gives x = 100 + (800 - 500) / 2 = 250; y is computed the same way.
		setLocation(parentRect.x + (parentRect.width - dialogRect.width) / 2,
					parentRect.y + (parentRect.height - dialogRect.height) / 2);
	}
	
	
	/**
	 * sets the label's text
	 */
	public void setMessage(String text) {
		final int maxLength = 70;
			
		// Maximum length reached? If yes, shorten message
		if(text.length() > maxLength) {
			// Long paths keep their last "/" segment and lose part of the middle. For example,
			// with 100 characters and the last slash at index 80, the tail is 20 characters, keep
			// = 67 - 20 = 47, and the result is the first 47 characters, "...", then the tail.
			int lastSlashPos = text.lastIndexOf("/");
			if(lastSlashPos >= 0) {
				// length of the leading part that is kept
				int keep = (maxLength - 3) - (text.length() - lastSlashPos);
				// With no slash, or a tail too long to leave any leading part (keep below 0), the
				// text is shown unshortened.
				if(keep >= 0) {
					text = text.substring(0, keep)
						+ "..." + text.substring(lastSlashPos);
				}
			}
		}
		
		label.setText(text);
	}

	/**
	 * sets the range of the progress bar
	 */
	public void setRange(int min, int max) {
		// Progress values passed to setProgress() are measured against this minimum and maximum.
		bar.setMinimum(min);
		bar.setMaximum(max);
	}

	/**
	 * sets the progress
	 */
	public void setProgress(int val) {
		bar.setValue(val);
	}
	
	public boolean wasButtonPressed() {
		return buttonPressed;
	}
}
