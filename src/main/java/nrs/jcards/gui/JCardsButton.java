package nrs.jcards.gui;

import javax.swing.Icon;
import javax.swing.JButton;

import nrs.jcards.JCards;

/**
 * A button whose text is a button string of the program.
 */
public class JCardsButton extends JButton {

    /**
     * @param key the button string's key
     * @param icon the button's icon
     */
    public JCardsButton(String key, Icon icon) {
        // The key is looked up when the button is built; a null icon gives a text-only button.
        super(JCards.getButtonString(key), icon);
    }
}
