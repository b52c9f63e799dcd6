/*
 * Base for modal step-by-step dialogs owned by the main window: an integer state counts the steps,
 * and a control bar of Help, Cancel, Back, Continue and OK buttons moves between them. Subclasses
 * supply apply() and may override hasMore(), hasHelp(), enterState() and enterHelpState(). After
 * each move the base class updates which buttons show and then calls the matching enter method.
 * Cancel or closing the window marks the dialog cancelled and hides it, OK hides it only when
 * apply() succeeds, and callers read wasCanceled() afterwards.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public abstract class SequenceDialog extends JDialog {
    /**
     * a panel with the control buttons to switch between states
     */
    protected JPanel controlPanel;
    /**
     * Index of the current step, starting at 0; backPressed() never takes it below 0, and
     * nextPressed() only raises it while hasMore() is true.
     */
    protected int state;
    /**
     * Is the help state currently active
     */
    protected boolean helpState = false;

    /**
     * Was the dialog cancelled.
     */
    private boolean canceled = false;

    protected JButton helpBackButton;
    protected JButton helpButton;
    protected JButton cancelButton;
    protected JButton backButton;
    protected JButton nextButton;
    protected JButton OKButton;

    /**
     * initControlPanel() runs during construction, so the hasMore() it calls is a subclass
     * override that runs before that subclass's field initializers; its answer there must not rely
     * on them.
     */
    public SequenceDialog(String titleName) {
        super(CDcreator.mainWin, i18n(titleName), true);
        initControlPanel();
        getContentPane().add(controlPanel, BorderLayout.SOUTH);
        addWindowListener( new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelPressed();
            }});
    }

    /**
     * If necessary, verify and apply the changes for the current panel.
     * @return false on error, true on no error
     */
    protected abstract boolean apply();

    /**
     * go back one state if feasible.
     * @return always false.
     */
    protected boolean backPressed() {
        // At state 0 the step stays the same, but the buttons and display are still refreshed.
        if (state > 0)
            state--;
        updateButtons();
        enterState(state);
        return false;
    }

    /**
     * Mark the dialog as cancelled and hide it.
     */
    public void cancelPressed() {
        // Hiding ends the modal setVisible(true) in the caller, which can then check
        // wasCanceled().
        canceled=true;
        setVisible(false);
    }

    /**
     * Is run whenever the state changes. Do any necessary updates of the display as Swing is not doing this automatically.
     */
    protected void enterState(int state) {}

    /**
     * Is run whenever the help state is entered. Do any necessary updates of the display as Swing is not doing this automatically.
     */
    protected void enterHelpState(int state) {}

    /**
     * If there is a help text for the specified state.
     */
    protected boolean hasHelp(int state) {
        return false;
    }

    /**
     * If there are additional states after this one.
     */
    protected boolean hasMore() {
        return false;
    }

    /**
     * Translate the specified key.
     */
    protected static String i18n(String key) {
        return CDcreator.i18n(key);
    }

    /**
     * Create all control buttons and put them into controlPanel.
     */
    private void initControlPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // In help mode this button replaces Help and Cancel; leaving help returns to the same step
        // through enterState().
        helpBackButton= new JButton(i18n("MainWin.back"));
        helpBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpState = false;
                updateButtons();
                enterState(state);
            }
        });
        helpBackButton.setVisible(false);
        panel.add(helpBackButton);
        helpButton= new JButton(i18n("help"));
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpState = true;
                updateButtons();
                enterHelpState(state);
            }
        });
        panel.add(helpButton);
        cancelButton= new JButton(i18n("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelPressed();
            }
        });
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(10));
        backButton= new JButton(i18n("MainWin.back"));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backPressed();
            }
        });
        backButton.setVisible(false);
        panel.add(backButton);
        nextButton= new JButton(i18n("MainWin.continue"));
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nextPressed();
            }
        });
        // The starting visibility matches state 0; after that, updateButtons() keeps it in step
        // with each move.
        nextButton.setVisible(hasMore());
        panel.add(nextButton);
        OKButton= new JButton(i18n("OK")) {
        	// keep the OK button as wide as the cancel button
        	public Dimension getMaximumSize() {
                    // In a BoxLayout a button may grow up to its maximum size, so capping the
                    // width at the preferred width of Cancel keeps OK from stretching.
                    Dimension r = super.getMaximumSize();
                    r.width = cancelButton.getPreferredSize().width;
                    return r;
        	}
        };
        OKButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OKPressed();
            }
        });
        OKButton.setVisible(!hasMore());
        panel.add(OKButton);

        JPanel outerPanel = new JPanel();
        outerPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
        outerPanel.add(panel);
        controlPanel = outerPanel;
    }

    /**
     * update the visibility of the buttons according to the current state.
     */
    private void updateButtons() {
        // In help mode only the help-back button shows; otherwise Back needs state > 0, and
        // exactly one of Continue and OK shows, chosen by hasMore().
        helpBackButton.setVisible(helpState);
        helpButton.setEnabled(hasHelp(state));
        helpButton.setVisible(!helpState);
        cancelButton.setVisible(!helpState);
        backButton.setVisible(!helpState && state>0);
        nextButton.setVisible(!helpState && hasMore());
        OKButton.setVisible(!helpState && !hasMore());
    }

    /**
     * go to the next state if feasible, otherwise do nothing.
     * @return always false.
     */
    protected boolean nextPressed() {
        if (!hasMore()) return false;
        state++;
        updateButtons();
        enterState(state);
        return false;
    }

    /**
     * apply() the values in the current panel.
     */
    protected void OKPressed() {
        // A failed apply() leaves the dialog open on the same step so that the user can correct
        // the input.
        if (apply())
            setVisible(false);
    }

    /**
     * Another version of pack() which makes the dialog at least as wide as it would be if also the "back" button were visible.
     */
    public void pack() {
        // The back button is shown only while the size is computed, then its visibility is
        // restored, so the width does not change when Back appears on later steps.
        boolean backVisible = backButton.isVisible();
        backButton.setVisible(true);
        super.pack();
        backButton.setVisible(backVisible);
    }

    /**
     * Was the dialog cancelled.
     * @return true: the dialog was cancelled, false: it was not
     */
    protected boolean wasCanceled() {
        return canceled;
    }
}
