/*
 * Wraps a JSpinner on a SpinnerNumberModel built from a start value, bounds and step; reads and
 * writes of the value pass straight through, and getComponent gives the widget to lay out.
 */
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner for whole numbers.
 */
class MySpinner {
    private JSpinner spinner;

    MySpinner(int value, int min, int max, int step) {
        spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
    }

    Object getValue() {
        return spinner.getValue();
    }

    void setValue(Integer value) {
        spinner.setValue(value);
    }

    JComponent getComponent() {
        return spinner;
    }
}
