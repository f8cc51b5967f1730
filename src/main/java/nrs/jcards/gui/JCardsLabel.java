package nrs.jcards.gui;

import javax.swing.JLabel;

import nrs.jcards.JCards;

/**
 * A label whose text is a label string of the program.
 */
public class JCardsLabel extends JLabel {

    /**
     * A form label: the text followed by a colon.
     *
     * @param key the label string's key
     */
    public JCardsLabel(String key) {
        this(key, true);
    }

    /**
     * @param key the label string's key
     * @param colon true to follow the text with a colon
     */
    public JCardsLabel(String key, boolean colon) {
        // The colon comes after the looked-up text, so a label string needs no colon of its own
        // for a form.
        super(JCards.getLabelString(key) + (colon ? ":" : ""));
    }
}
