package nrs.jcards.gui;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * The program's panel for dialogs, on a white background.
 */
public class JCardsPanel extends JPanel {

    /**
     * Creates a white panel.
     */
    public JCardsPanel() {
        // A JPanel is opaque by default, so the white shows behind its children.
        setBackground(Color.WHITE);
    }
}
