package nrs.jcards.gui.dialog;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The base of the program's dialogs.
 */
public class BaseDialog extends JDialog {

    /**
     * @param owner the window the dialog belongs to
     * @param title the dialog title
     * @param modal true if the dialog blocks its owner
     */
    public BaseDialog(Frame owner, String title, boolean modal) {
        // The owner decides which window a modal dialog blocks. Its setVisible(true) waits until
        // the dialog closes, and the field editor relies on that.
        super(owner, title, modal);
    }

    /**
     * @param owner the window the dialog belongs to
     * @param modal true if the dialog blocks its owner
     */
    public BaseDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }
}
