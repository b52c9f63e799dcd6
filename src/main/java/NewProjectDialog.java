/*
 * Builds a multi-step Swing dialog for starting a new disc project: step 0 picks a mode (data,
 * image, audio, copy or blank), step 1 picks the medium or the blanking settings, and step 2 shows
 * closing text. Every radio button is built once up front by the three init methods and shares one
 * listener, which sets the DVD size and, while on step 1, revalidates which choices are allowed.
 * Each enterState call swaps a fresh panel into the centre of the content pane, holding one of the
 * prebuilt boxes. apply then copies the final selections into the static Mode and Options settings
 * and, for copy or blank, hides the dialog and starts that job at once.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

public class NewProjectDialog extends SequenceDialog {
    /**
     * The step panel currently shown in the centre of the content pane; it is replaced, not
     * reused, on each step change.
     */
    protected JPanel panel;
    /**
     * Attached to every radio button made by createButton, so any click can keep the step 1
     * choices consistent.
     */
    protected ActionListener eventHandler;

    /**
     * JPanel whose BoxLayout is bound to the panel itself, so callers only pick the axis.
     */
    private static class MyBox extends JPanel {
        private final NewProjectDialog owner;

        MyBox(NewProjectDialog dialog, int orientation) {
            owner = dialog;
            setLayout(new BoxLayout(this, orientation));
        }
    }

    protected JComponent modesBox;
    protected JRadioButton dataButton;
    protected JRadioButton imageButton;
    protected JRadioButton audioButton;
    protected JRadioButton copyButton;
    protected JRadioButton blankButton;

    protected JComponent mediumBox;
    protected JRadioButton CDRButton;
    protected JRadioButton CDRWButton;
    protected JRadioButton DVDPlusRWButton;
    protected JRadioButton MB650Button;
    protected JRadioButton MB700Button;
    protected JRadioButton MB800Button;
    protected JRadioButton MB4482Button;
    protected JRadioButton warnButton, overwriteButton, hideButton, addButton;

    protected JComponent blankBox;
    protected JRadioButton CDRWBlankButton;
    protected JRadioButton DVDPlusRWBlankButton;
    protected JRadioButton blankFastButton, blankAllButton;
    protected JComboBox speedBox;

    public NewProjectDialog(boolean closable) {
        super("NewProjectDialog.title");
        if (!closable)
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Picking DVD+RW forces the 4482 MB size, the only size validateMediumBox leaves enabled
        // for it; other clicks only revalidate, and only while on step 1.
        eventHandler = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == DVDPlusRWButton) {
                        MB4482Button.setSelected(true);
                    }
                    if (state == 1) {
                        validateMediumBox();
                    }
                }
            };

        // All three boxes must exist before validateMediumBox can run, since it reads buttons from
        // each of them, including the speed box and CD-RW blank button built last.
        initModesBox();
        initMediumBox();
        initBlankBox();

        // The event's source is the dialog itself, so the DVD+RW branch is skipped and only the
        // revalidation can act.
        eventHandler.actionPerformed(new ActionEvent(this, 0, ""));
        enterState(0);
    }

    /**
     * Copy and blank leave Mode.type unchanged; data sets type DATA with makeImage true, image
     * sets type DATA with makeImage false, and audio sets type AUDIO.
     */
    protected boolean apply() {
        if (dataButton.isSelected()) {
            Mode.type = Mode.DATA;
            Mode.makeImage = true;
        } else if (imageButton.isSelected()) {
            Mode.type = Mode.DATA;
            Mode.makeImage = false;
        } else if (audioButton.isSelected()) {
            Mode.type = Mode.AUDIO;
        }

        // A CD size is written only when a CD type is chosen; if no size button is selected, the
        // medium is left as it was.
        if (CDRButton.isSelected() || CDRWButton.isSelected()) {
            if (MB650Button.isSelected())
                Mode.setMedium("CD-R/RW 74");
            else if (MB700Button.isSelected())
                Mode.setMedium("CD-R/RW 80");
            else if (MB800Button.isSelected())
                Mode.setMedium("CD-R 90");
        }

        // This check is separate from the CD branch, so the DVD size wins whenever it is selected.
        if (MB4482Button.isSelected())
            Mode.setMedium("DVD+RW");

        // Reset first so that every other option returns to its default; choosing "add" leaves all
        // three flags false, since it has no flag of its own.
        Options.reset();
        Options.warnIfNotEmpty = warnButton.isSelected();
        Options.blankTOC = overwriteButton.isSelected();
        Options.hideContents = hideButton.isSelected();

        if (copyButton.isSelected()) {
            setVisible(false);
            CDcreator.mainWin.burnCopy();

        } else if (blankButton.isSelected()) {
            setVisible(false);
            if (CDRWBlankButton.isSelected())
                Mode.setMedium("CD-R/RW 74");
            else if (DVDPlusRWBlankButton.isSelected())
                Mode.setMedium("DVD+RW");
            // Speed items must start with digits followed by 'x': for "8x", indexOf gives 1 and
            // substring(0, 1) parses to 8.
            String s = (String)speedBox.getSelectedItem();
            Options.speed = Integer.parseInt(s.substring(0, s.indexOf('x')));
            Blank blank = new Blank(blankAllButton.isSelected());
            try {
                // Blanks the whole disc when "all" is chosen and otherwise uses the fast mode; a
                // refusal shows the server's reply in an error window.
                blank.exec();
            } catch (CommandError e) {
                blank.showLastResult();
            }
        }

        return true;
    }


    /**
     * Keys beginning with "." are short forms, so ".storeFiles" becomes
     * "NewProjectDialog.storeFiles" before lookup. The button goes into both the layout panel and
     * its exclusive group, and gets the shared listener.
     */
    private JRadioButton createButton
        (JComponent panel, ButtonGroup group, String key)
    {
        if (key.startsWith("."))
            key = "NewProjectDialog" + key;
        JRadioButton button = new JRadioButton(i18n(key));
        button.addActionListener(eventHandler);
        panel.add(button);
        group.add(button);
        return button;
    }

    /**
     * Builds a section heading: the label, a 5 pixel gap, then a separator filling the rest of the
     * row, with the same "." key expansion as createButton.
     */
    protected JComponent createHeader(String key) {
        if (key.startsWith("."))
            key = "NewProjectDialog" + key;
        JComponent box = new MyBox(this, BoxLayout.X_AXIS);
        box.setAlignmentX(LEFT_ALIGNMENT);
        JComponent label = new JLabel(i18n(key));
        label.setAlignmentY(CENTER_ALIGNMENT);
        box.add(label);
        box.add(Box.createHorizontalStrut(5));
        JComponent sep = new JSeparator();
        sep.setAlignmentY(TOP_ALIGNMENT);
        box.add(sep);
        return box;
    }

    /**
     * Splits the translated text at each "<br>" into stacked labels between vertical glue, which
     * centres the block. For "a<br><br>b" the loop adds "a", then a " " label for the empty
     * segment so the blank line keeps its height, then "b".
     */
    protected JComponent createText(String key) {
        if (key.startsWith("."))
            key = "NewProjectDialog" + key;
        String text = i18n(key);
        MyBox box = new MyBox(this, BoxLayout.Y_AXIS);
        box.setAlignmentX(LEFT_ALIGNMENT);
        box.add(Box.createVerticalGlue());
        while (true) {
            int br = text.indexOf("<br>");
            if (br < 0) {
                box.add(new JLabel(text));
                break;
            }
            if (br == 0) {
                box.add(new JLabel(" "));
            } else {
                box.add(new JLabel(text.substring(0, br)));
            }
            // Skips past the four characters of "<br>" to the next segment.
            text = text.substring(br + 4);
        }
        box.add(Box.createVerticalGlue());
        return box;
    }

    /**
     * Shows the help page for step 0 or 1 in place of the step panel; any other step gets an empty
     * panel.
     */
    protected void enterHelpState(int state) {
        if (panel != null)
            getContentPane().remove(panel);
        validate();
        repaint();
        panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        if (state == 0)
            panel.add(NewProjectDialog.getHelp("NewProjectModes"));
        else if (state == 1)
            panel.add(NewProjectDialog.getHelp("NewProjectMedium"));
        getContentPane().add(panel, BorderLayout.CENTER);
        validate();
        repaint();
    }

    /**
     * Enters a new state, corresponding to a specific step in the
     * sequence of dialogs.
     */
    protected void enterState(int state) {
        if (panel != null)
            getContentPane().remove(panel);
        // Overridden so that pack gives each step a minimum size, read from the dialog's state
        // field at layout time rather than from the parameter. On step 1 a preferred size of 250
        // by 150 becomes 300 by 200.
        panel = new JPanel() {
                // keeps a minimum size so that packing gives a usable dialog
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    if (NewProjectDialog.this.state == 0) {
                        if (d.width < 400)
                            d = new Dimension(400, d.height);
                    } else if (NewProjectDialog.this.state == 1) {
                        if (d.width < 300)
                            d = new Dimension(300, d.height);
                        if (d.height < 200)
                            d = new Dimension(d.width, 200);
                    }
                    return d;
                }
            };

        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        if (state == 0) {
            panel.add(modesBox);
        } else if (state == 1) {
            // DVD+RW is offered only with platform support, and never for audio or copy projects.
            DVDPlusRWButton.setEnabled
                (CDcreator.DVDplusRWSupport
                 && !audioButton.isSelected()
                 && !copyButton.isSelected());

            // Data projects default to adding to existing contents; other modes cannot add.
            if (dataButton.isSelected()) {
                addButton.setEnabled(true);
                addButton.setSelected(true);
            } else {
                addButton.setEnabled(false);
            }

            // Runs before the box is shown, so a choice that has just become disabled is replaced
            // by an allowed one.
            validateMediumBox();

            if (blankButton.isSelected()) {
                DVDPlusRWBlankButton.setEnabled(CDcreator.DVDplusRWSupport);
                panel.add(blankBox);
            } else {
                panel.add(mediumBox);
            }

        } else if (state == 2) {
            if (copyButton.isSelected())
                panel.add(createText("NewProjectDialog.pressOK"));
            else if (blankButton.isSelected()) {
                panel.add(createText("NewProjectDialog.blankWarning"));
            } else {
                panel.add(createText("NewProjectDialog.instructions"));
            }
        } else {
            // Steps beyond 2 only show a label naming the step number.
            panel.add(new JLabel("state " + state));
        }
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
    }

    /**
     * Tries the page for the current locale's language first, such as
     * "help/NewProjectModes_de.html", then the page without a language suffix, and falls back to a
     * plain label if neither can be loaded.
     */
    static JComponent getHelp(String base) {
        JTextComponent viewer = null;
        try {
            URL url = CDcreator.getURL("help/" + base + "_" 
                                      + CDcreator.locale.getLanguage()
                                      + ".html");
            viewer = new JEditorPane(url);
        } catch (IOException e) {
            URL url = CDcreator.getURL("help/" + base + ".html");
            try {
                viewer = new JEditorPane(url);
            } catch (IOException e2) {
                return new JLabel("no help available");
            }
        }

        // The page is shown read-only inside a scroll pane.
        viewer.setEditable(false);
        JScrollPane scroller = new JScrollPane();
        scroller.getViewport().add(viewer);
        return scroller;
    }

    /**
     * Only the mode step reports help.
     */
    protected boolean hasHelp(int state) {
        return (state == 0);
    }

    /**
     * Steps 0 and 1 have a next step; step 2 is the last.
     */
    protected boolean hasMore() {
        return state < 2;
    }

    protected void initBlankBox() {
        MyBox box = new MyBox(this, BoxLayout.Y_AXIS);
        box.add(createHeader(".typeLabel"));

        JComponent typeBox = new MyBox(this, BoxLayout.X_AXIS);
        typeBox.setAlignmentX(LEFT_ALIGNMENT);
        ButtonGroup typeGroup = new ButtonGroup();
        CDRWBlankButton = createButton(typeBox, typeGroup, "CD-RW");
        // CD-RW is the default; when the current medium is already DVD+RW, selecting DVD+RW below
        // replaces it within the shared group.
        CDRWBlankButton.setSelected(true);
        DVDPlusRWBlankButton = createButton(typeBox, typeGroup, "DVD+RW");
        DVDPlusRWBlankButton.setSelected(Mode.isMedium("DVD+RW"));
        box.add(typeBox);
        box.add(Box.createVerticalStrut(10));

        box.add(createHeader(".blankModeLabel"));
        ButtonGroup blankModeGroup = new ButtonGroup();
        blankFastButton = createButton(box, blankModeGroup, i18n("ODfast"));
        blankFastButton.setSelected(true);
        blankAllButton = createButton(box, blankModeGroup, i18n("ODall"));
        box.add(Box.createVerticalStrut(10));

        box.add(createHeader(i18n("speed")));
        // Its items feed the speed parsing in apply.
        speedBox = OptionsDialog.createSpeedBox();
        speedBox.setAlignmentX(LEFT_ALIGNMENT);
        box.add(speedBox);
        box.add(Box.createVerticalGlue());
        blankBox = box;
    }

    protected void initMediumBox() {
        MyBox box = new MyBox(this, BoxLayout.Y_AXIS);
        box.add(createHeader(".typeLabel"));

        JComponent typeBox = new MyBox(this, BoxLayout.X_AXIS);
        typeBox.setAlignmentX(LEFT_ALIGNMENT);
        ButtonGroup typeGroup = new ButtonGroup();
        CDRButton = createButton(typeBox, typeGroup, "CD-R");
        // Type and size are preselected from the current Mode. CD-RW is never preselected, and a
        // mediumSize matching none of 650, 700, 800 or 4482 leaves no size selected.
        CDRButton.setSelected(Mode.isMedium("CD-R"));
        CDRWButton = createButton(typeBox, typeGroup, "CD-RW");
        DVDPlusRWButton = createButton(typeBox, typeGroup, "DVD+RW");
        DVDPlusRWButton.setSelected(Mode.isMedium("DVD+RW"));
        box.add(typeBox);
        box.add(Box.createVerticalStrut(10));

        box.add(createHeader(".mediumSize"));
        JComponent mediumSizeBox = new MyBox(this, BoxLayout.X_AXIS);
        mediumSizeBox.setAlignmentX(LEFT_ALIGNMENT);
        ButtonGroup mediumSizeGroup = new ButtonGroup();
        MB650Button = createButton(mediumSizeBox, mediumSizeGroup, "74/650 MB");
        MB650Button.setSelected(Mode.mediumSize == 650);
        MB700Button = createButton(mediumSizeBox, mediumSizeGroup, "80/700 MB");
        MB700Button.setSelected(Mode.mediumSize == 700);
        MB800Button = createButton(mediumSizeBox, mediumSizeGroup, "90/800 MB");
        MB800Button.setSelected(Mode.mediumSize == 800);
        MB4482Button = createButton(mediumSizeBox, mediumSizeGroup, "4482 MB");
        MB4482Button.setSelected(Mode.mediumSize == 4482);
        box.add(mediumSizeBox);
        box.add(Box.createVerticalStrut(10));

        box.add(createHeader(".ifNotEmpty"));
        JComponent warningBox = new MyBox(this, BoxLayout.Y_AXIS);
        warningBox.setAlignmentX(LEFT_ALIGNMENT);
        ButtonGroup warnGroup = new ButtonGroup();
        // Exactly one of warn or add starts selected, depending on Options.warnIfNotEmpty.
        warnButton = createButton(warningBox, warnGroup, ".warnIfNotEmpty");
        warnButton.setSelected(Options.warnIfNotEmpty);
        overwriteButton = createButton(warningBox, warnGroup, ".overwrite");
        hideButton = createButton(warningBox, warnGroup, ".hide");
        addButton = createButton(warningBox, warnGroup, ".add");
        addButton.setSelected(!Options.warnIfNotEmpty);
        box.add(warningBox);

        box.add(Box.createVerticalGlue());
        mediumBox = box;
    }

    protected void initModesBox() {
        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        ButtonGroup group = new ButtonGroup();

        box.add(createHeader("NewProjectDialog.selectMode"));
        dataButton = createButton(box, group, ".storeFiles");
        dataButton.setSelected(true);
        imageButton = createButton(box, group, ".imageCD");
        audioButton = createButton(box, group, ".audioCD");
        // Audio and copy are greyed out without platform support; data is the default mode.
        audioButton.setEnabled(CDcreator.audioCDSupport);
        copyButton = createButton(box, group, ".copyCD");
        copyButton.setEnabled(CDcreator.copySupport);
        blankButton = createButton(box, group, ".blank");

        box.add(Box.createVerticalGlue());
        modesBox = box;
    }

    /**
     * Enables the step 1 choices from the current selections, then moves any selection that has
     * become disabled to a default.
     */
    protected void validateMediumBox() {
        // Three passes let the corrections settle. If DVD+RW and 4482 MB are selected while DVD+RW
        // is disabled, pass one switches to CD-R while 4482 MB is still enabled, and only pass two
        // sees it disabled and selects 650 MB.
        for (int i = 0; i < 3; i++) {
            MB650Button.setEnabled(!DVDPlusRWButton.isSelected());
            MB700Button.setEnabled(!DVDPlusRWButton.isSelected());
            MB800Button.setEnabled
                (CDcreator.overburnSupport
                 && !DVDPlusRWButton.isSelected());
            MB4482Button.setEnabled(DVDPlusRWButton.isSelected());
            overwriteButton.setEnabled(!CDRButton.isSelected());
            hideButton.setEnabled
                (dataButton.isSelected()
                 && !DVDPlusRWButton.isSelected());
            addButton.setEnabled(dataButton.isSelected());
            // Speed applies only when blanking CD-RW.
            speedBox.setEnabled(CDRWBlankButton.isSelected());

            if (DVDPlusRWButton.isSelected() && !DVDPlusRWButton.isEnabled())
                CDRButton.setSelected(true);
            
            if (MB4482Button.isSelected() && !MB4482Button.isEnabled())
                MB650Button.setSelected(true);

            if (addButton.isSelected() && !addButton.isEnabled())
                warnButton.setSelected(true);
        }
    }
}
