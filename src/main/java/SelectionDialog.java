/*
 * Modal dialog that shows a message above a column of radio buttons in one ButtonGroup, with an OK
 * button below; closing the window or pressing OK just hides it. Each addItem() call appends a
 * button, selects it and packs again, and every pack() re-centres the dialog on its parent.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A modal dialog showing a message and a group of radio buttons to choose from.
 * The dialog is centered on its parent.
 */
public class SelectionDialog extends JDialog {
    private JPanel panel;
    private ButtonGroup group;

    /** Create a SelectionDialog with the specified parent, title and message.
     */
    public SelectionDialog(JFrame parent, String title, String message) {
        super(parent, title, true);
        // Closing only hides the dialog, as OK does, which lets a modal setVisible(true) return to
        // its caller.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });

        panel = new JPanel() {
            public float getAlignmentX() { return 0; } }; //don't shift the panel
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel(message));
        getContentPane().add(panel, BorderLayout.CENTER);
        group = new ButtonGroup();

        JPanel bottomPanel = new JPanel() {
            public float getAlignmentX() { return 0f; } }; //don't shift the sub-panel
        bottomPanel.setLayout(new FlowLayout());
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               setVisible(false);
           }
        });
        bottomPanel.add(okButton);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        pack();
    }

    void addItem(String label) {
        JRadioButton rb= new JRadioButton(label);

        panel.add(rb);
        group.add(rb);
        // The group allows only one selection, so the item added last ends up selected.
        rb.setSelected(true);
        pack();
    }

    public void pack() {
        super.pack();
        Rectangle parentR= getParent().getBounds();
        Rectangle r= getBounds();
        // Example: a parent at x 100 that is 800 wide and a dialog 200 wide give x = 100 + 300 =
        // 400; y is computed the same way.
        setLocation(parentR.x+(parentR.width-r.width)/2, parentR.y+(parentR.height-r.height)/2);
    }
}
