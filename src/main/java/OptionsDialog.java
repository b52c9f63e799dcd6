/*
 * Modal dialog, owned by CDcreator.mainWin, that shows the burn and image options currently held
 * in the static Options fields and writes the user's choices back to them. The constructor builds
 * the steps, writing and copies groups, plus a filesystem group in ISO image mode only. Which
 * checkboxes exist depends on Mode, the medium and CDcreator support flags, so several fields can
 * stay null. Continue runs apply() and hides the dialog; Cancel or closing the window only sets
 * the canceled flag and hides it, leaving Options untouched. A caller shows the dialog and
 * afterwards asks wasCanceled().
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StreamTokenizer;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Allows the user to set several options.
 */
public class OptionsDialog extends JDialog{

	/**
	 * true if 'cancel' has been clicked
	 */
	private boolean canceled;
	
	/**
	 * textfield in which to enter the volume ID (ISO image maker)
	 */
	private JTextField volumeIDField;
	
	/**
	 * checkbox to ask the user to create an MD5 checksum file (ISO image mode)
	 */
	private JCheckBox MD5FileBox;
	
	/**
	 * checkbox for the Joliet extensions (ISO image mode)
	 */
	private JCheckBox jolietBox;
	/**
	 * Checkbox for the Rock Ridge extensions (ISO image mode); like the other filesystem fields it
	 * is created only together with the filesystem group, so it is null outside ISO image mode.
	 */
	private JCheckBox rockRidgeBox;
	
	/**
	 * checkbox for the HFS extensions (ISO image mode)
	 */
	private JCheckBox HFSBox;
	
	/**
	 * checkbox for whether the user wants to create a DVD-Video instead of a data DVD
	 */
	private JCheckBox DVDVideoBox;
	
	/**
	 * Combo box built by createSpeedBox(); getSpeed() turns its selected label back into a number.
	 */
	private JComboBox speedBox;
	/**
	 * Spinner for the number of copies; apply() reads its value as an Integer.
	 */
	private MySpinner copiesSpinner;
	
	/**
	 * checkboxes of the burn steps and writing groups
	 */
	private JCheckBox blankTOCBox;
	/**
	 * closeCDBox, formatBox and overburnBox are created only under medium or support conditions
	 * and otherwise stay null. The others are always created, even when they are not added to a
	 * panel.
	 */
	private JCheckBox closeCDBox;
	private JCheckBox DAOBox;
	private JCheckBox simulateBox;
	private JCheckBox verifyBox;
	private JCheckBox overburnBox;
	private JCheckBox formatBox;
	private JCheckBox offlineBox;

	/**
	 * constructor, producing the dialog
	 */
	public OptionsDialog() {
		// Modal with the main window as owner, so setVisible(true) blocks the caller until
		// Continue, Cancel or the close box hides the dialog.
		super(CDcreator.mainWin, i18n("titleOptions"), true);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing through the window frame counts as cancel, so Options is not changed.
				cancelPressed();
			}
		});
		
		// main panel
		JPanel mainPanel = new JPanel() {
			// give panel some empty borders
			protected void paintBorder(java.awt.Graphics g) {
				// Instead of drawing a border, fills a 10-pixel strip along each of the four edges
				// with the background colour, which gives the panel an empty margin.
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), 10);
				g.fillRect(0, getHeight() - 10, getWidth(), 10);
				g.fillRect(0, 0, 10, getHeight());
				g.fillRect(getWidth() - 10, 0, 10, getHeight());
			}
		};
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		JPanel auxPanel = new JPanel();
		auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.X_AXIS));
		// Steps group on the left; writing and copies groups stacked in a column to its right.
		auxPanel.add(createStepsGroup());
		
		JPanel auxPanel2 = new JPanel();
		auxPanel2.setLayout(new BoxLayout(auxPanel2, BoxLayout.Y_AXIS));
		auxPanel2.add(createWritingGroup());
		auxPanel2.add(createCopiesGroup());
		auxPanel.add(auxPanel2);
		
		mainPanel.add(auxPanel);
		
		// if we're in ISO image maker mode, add another group:
		if(Mode.makeISOImage())
			mainPanel.add(createFilesystemGroup());

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		
		// control panel 
		getContentPane().add(createControlPanel(), BorderLayout.SOUTH);
		
		canceled = false;
	}
	
	/**
	 * Applies the changes to the Options class.
	 */
	public void apply() {
		// Apply changes to Options class
		if (blankTOCBox != null)
			Options.blankTOC = blankTOCBox.isSelected();
		// closeCDBox, formatBox and overburnBox may be null when their option was not offered; the
		// matching Options field then keeps its previous value.
		if (closeCDBox != null)
			Options.closeCD = closeCDBox.isSelected();
		Options.copies = ((Integer) copiesSpinner.getValue()).intValue();
		// DAOBox always exists, so this also runs in non-audio modes where the box is hidden,
		// writing back its unchanged initial value.
		Options.DAO = DAOBox.isSelected();

		if (formatBox != null) 
			Options.format = formatBox.isSelected();
		Options.offline = offlineBox.isSelected();
		if(overburnBox != null)
			Options.overburn = overburnBox.isSelected();
		Options.simulate = simulateBox.isSelected();
		Options.speed = getSpeed();
		Options.verify = verifyBox.isSelected();
		// The filesystem fields exist only if the constructor built the filesystem group under the
		// same Mode.makeISOImage() test, and DVDVideoBox also needs a DVD+RW medium. Outside ISO
		// mode, MD5File is forced to false.
		if (Mode.makeISOImage()) {
			if (DVDVideoBox != null) 
				Options.DVDVideo = DVDVideoBox.isSelected();
			Options.HFS = HFSBox.isSelected();
			Options.joliet = jolietBox.isSelected();
			Options.MD5File = MD5FileBox.isSelected();
			Options.rockRidge = rockRidgeBox.isSelected();
			Options.volumeID = volumeIDField.getText();
		}
		else
			Options.MD5File = false;
	}
	
	/**
	 * called if 'cancel' was clicked
	 */
	public void cancelPressed() {
		// apply() is not called here, so every Options field keeps its value.
		canceled = true;
		setVisible(false);
	}

	/**
	 * builds and returns a panel containing the Continue & Cancel buttons
	 */
	private JPanel createControlPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());

		JButton button = new JButton(i18n("cancel"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelPressed();
			}
		});
		panel.add(button);

		button = new JButton(i18n("continue"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				OKPressed();
			}
		});
		panel.add(button);
		
		return panel;
	}
	
	/**
	 * Creates the copies group.
	 */
	private JPanel createCopiesGroup() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder(
								BorderFactory.createLineBorder(
										Color.black), i18n("OptionsDialog.copiesGroup")),
										BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// The initial value comes from Options.copies, boxed as an Integer because apply() casts
		// getValue() back to Integer.
		copiesSpinner = new MySpinner(1, 1, CDcreator.maxCopies, 1);
		copiesSpinner.setValue(new Integer(Options.copies));

		panel.add(createLabelItemBox(new JLabel(i18n("OptionsDialog.copies")), copiesSpinner.getComponent()));
		// A horizontal strut has an unbounded maximum height, so in this vertical layout it can
		// absorb spare height below the spinner row.
		panel.add(Box.createHorizontalStrut(0));
		return panel;
	}

	/**
	 * creates and returns the file system group
	 */
	private JPanel createFilesystemGroup() {
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder(
								BorderFactory.createLineBorder(
										Color.black), i18n("filesystemGroup")),
										BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// volume ID
		PlainDocument doc = new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				// Keeps the volume ID at most 32 characters and upper case by cutting off text
				// beyond the remaining room. For example, with 30 characters present, inserting
				// "abcdef" leaves room for 2 and inserts "AB". A null string changes nothing.
				int allowed = 32 - getLength();
				if (str == null)
					return;
				if (str.length() > allowed)
					str = str.substring(0, allowed);
				super.insertString(offs, str.toUpperCase(), a);
			}
			
			public void replace(int offset, int length, String text, AttributeSet attrs) 
			throws BadLocationException {
				// In a replace, the removed characters free room first: replacing 5 of 32
				// characters allows 32 - 27 = 5 new ones. A null text passes through, so only the
				// removal happens.
				int allowed = 32 - (getLength() - length);
				if (text != null && text.length() > allowed)
					text = text.substring(0, allowed);
				super.replace(offset, length, text == null ? null : text.toUpperCase(), attrs);
			}
		};
		// Setting the initial Options.volumeID text goes through the document above, so it too is
		// cut and upper-cased. The column count only sets the display width (16 here), not the
		// length limit.
		volumeIDField = new JTextField(doc, Options.volumeID, 32);
		volumeIDField.setColumns(16);

		panel.add(createLabelItemBox(new JLabel(i18n("volumeID")), volumeIDField));
		
		Box auxPanel = Box.createHorizontalBox();
		Box auxPanel2 = Box.createVerticalBox();

		// Joliet option
		jolietBox = new JCheckBox(i18n("jolietOption"), Options.joliet);
		auxPanel2.add(jolietBox);

		// Rock Ridge option
		rockRidgeBox = new JCheckBox(i18n("rockRidgeOption"), Options.rockRidge);
		auxPanel2.add(rockRidgeBox);

		// HFS option
		HFSBox = new JCheckBox(i18n("HFSOption"), Options.HFS);
		auxPanel2.add(HFSBox);
		
		auxPanel.add(auxPanel2);
		auxPanel.add(Box.createHorizontalGlue());
		auxPanel2 = Box.createVerticalBox();
		
		// DVD options		
		if (Mode.isMedium("DVD+RW")) {
			// create DVD Video option
			DVDVideoBox = new JCheckBox("DVD Video", Options.DVDVideo);
			// DVD Video is offered only for DVD+RW media; otherwise DVDVideoBox stays null and
			// apply() skips it.
			auxPanel2.add(DVDVideoBox);
		}
		
		// MD5 file checkbox
		MD5FileBox = new JCheckBox(i18n("OptionsDialog.MD5File"), Options.MD5File);
		MD5FileBox.setToolTipText(i18n("OptionsDialog.MD5FileTip"));
		// On Netscape VMs the MD5 box is disabled and cleared, so apply() stores false for
		// MD5File.
		if(CDcreator.isNetscapeVM()) {
			// not available on Netscape VMs
			MD5FileBox.setEnabled(false);
			MD5FileBox.setSelected(false);
		}
		auxPanel2.add(MD5FileBox);
		
		auxPanel.add(auxPanel2);
		panel.add(auxPanel);
		
		return panel;
	}

	/**
	 * creates a box, consisting of a label & an item horizontally arranged
	 * with only a small distance in between
	 */
	static Box createLabelItemBox(JComponent label, JComponent item) {
		Box box = Box.createHorizontalBox();

		box.add(label);
		// Fixed 10-pixel gap between the label and the item.
		box.add(Box.createHorizontalStrut(10));
		box.add(item);
		
		return box;
	}
	
	/**
	 * creates and returns a speed combobox with values up to CDcreator.maxSpeed,
	 * preselecting Options.speed.
	 * (used in OptionsDialog)
	 */
	static JComboBox createSpeedBox() {
		// Index 0 holds "1x" and index i/2 holds the even speed i. For example, maxSpeed 8 gives 5
		// entries: "1x", "2x", "4x", "6x", "8x".
		String[] speeds = new String[CDcreator.maxSpeed / 2 + 1];
		speeds[0] = "1x";
		for (int i = 2; i <= CDcreator.maxSpeed; i += 2) {
			speeds[i / 2] = i + "x";
		}
		JComboBox box = new JComboBox(speeds);
		// Maps the stored speed back to its entry: speed 4 gives index 2 ("4x"), and speed 1 gives
		// index 0 ("1x").
		box.setSelectedIndex(Options.speed / 2);
		box.setToolTipText(i18n("TTspeedBox"));
		return box;
	}
	
	/**
	 * creates the burn steps group
	 */
	private JPanel createStepsGroup() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.black),
					i18n("stepsGroup")),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)
				)
			);

		// format option
		if (Mode.isMedium("DVD+RW")) {
			// The format option exists only for DVD+RW media; otherwise formatBox stays null.
			formatBox = new JCheckBox(
					i18n("OptionsDialog.format"),
					Options.format);
			formatBox.setToolTipText(i18n("OptionsDialog.formatTip"));
			panel.add(formatBox);
		}
		
		// The 'blank TOC' checkbox
		blankTOCBox = new JCheckBox(i18n("blankTOC"), Options.blankTOC);
		blankTOCBox.setToolTipText(i18n("TTblankTOCBox"));
		panel.add(blankTOCBox);

		// The 'close CD' checkbox
		// not shown in copy CD mode if cdrdao is used
		if (!(Mode.copyCD() && CDcreator.cdrdao)
				// otherwise use only in CD mode:
				&& Mode.isMedium("CD-R")) {
			// Offered only for CD-R media, and not when copying a CD with cdrdao.
			closeCDBox = new JCheckBox(i18n("closeCD"), Options.closeCD);
			closeCDBox.setToolTipText(i18n("TTcloseCDBox"));
			panel.add(closeCDBox);
		}

		// verify option
		verifyBox = new JCheckBox(i18n("verifyOption"), Options.verify);
		verifyBox.setToolTipText(i18n("TTverifyOption"));
		// Greyed out when CDcreator.verifySupport is false. In audio CD mode the box is created
		// but not shown, and apply() still copies its initial value back.
		verifyBox.setEnabled(CDcreator.verifySupport);
		// not shown in audio CD mode
		if(!Mode.audioCD())
			panel.add(verifyBox);

		// burnOffline option 
		offlineBox = new JCheckBox(i18n("burnOffline"), Options.offline);
		offlineBox.setToolTipText(i18n("TTofflineBox"));
		panel.add(offlineBox);
		// Same zero-width strut as in the other groups, taking up spare height below the
		// checkboxes.
		panel.add(Box.createHorizontalStrut(0));
		
		return panel;
	}
		
	/**
	 * creates the burn writing group
	 */
	private JPanel createWritingGroup() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.black),
					i18n("burnGroup")),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)
				)
			);

		// speed box
		speedBox = createSpeedBox();
		panel.add(createLabelItemBox(new JLabel(i18n("speed")), speedBox));

		// The 'simulate' checkbox
		simulateBox = new JCheckBox(i18n("optionSimulate"), Options.simulate);
		simulateBox.setToolTipText(i18n("optionSimulateTip"));
		panel.add(simulateBox);

		// The 'DAO' checkbox
		DAOBox = new JCheckBox(i18n("optionDAO"), Options.DAO);
		DAOBox.setToolTipText(i18n("optionDAOTip"));
		// DAOBox is shown only in audio CD mode, although apply() always reads it.
		if(Mode.audioCD())
			panel.add(DAOBox);

		// overburn option (only if supported and for CD-R)
		if ((CDcreator.overburnSupport) && (Mode.isMedium("CD-R"))) {
			// Overburn is offered only when CDcreator.overburnSupport is set and the medium is
			// CD-R.
			overburnBox = new JCheckBox(i18n("OptionsDialog.overburn"), Options.overburn);
			overburnBox.setToolTipText(i18n("OptionsDialog.overburnTip"));
			panel.add(overburnBox);
		}

		panel.add(Box.createHorizontalStrut(0));
		
		return panel;
	}
	
	/**
	 * Returns the speed selected in speedBox.
	 */
	private int getSpeed() {
		try {
			// StreamTokenizer reads the leading digits of a label such as "8x" as the number 8.0,
			// which is returned as 8. Anything else, including an exception, falls through to
			// speed 1.
			StreamTokenizer token = new StreamTokenizer(
				new StringReader((String) speedBox.getSelectedItem()));
			if (token.nextToken() == StreamTokenizer.TT_NUMBER)
				return (int) token.nval;
		} catch (Exception exc) {}
		return 1;
	}

	/**
	 * calls CDcreator.i18n
	 */
	static String i18n(String key) {
		return CDcreator.i18n(key);
	}
	
	/**
	 * called if 'continue' was clicked; applies all settings to *Options*
	 */
	public void OKPressed() {
		// Applies before hiding, so when the blocked caller resumes, Options already holds the new
		// values.
		apply();
		setVisible(false);
	}
	
	/**
	 * Returns true if the user canceled the dialog
	 */
	public boolean wasCanceled() {
		// Stays false after Continue; it is meaningful once the modal dialog has returned.
		return canceled;
	}
}
