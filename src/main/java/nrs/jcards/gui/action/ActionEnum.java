package nrs.jcards.gui.action;

/**
 * The actions of the main window. Each one's label key is its name in lower case with dots
 * for underscores, e.g. "save.as".
 */
public enum ActionEnum {
    OPEN, SAVE, SAVE_AS, ADD_FIELD, EDIT_FIELD, WELCOME, HELP, TUTORIAL, ABOUT;

    /**
     * @return the key of the action's label string
     */
    public String getKey() {
        // SAVE_AS gives "save.as". The key also names the help and tutorial pages, e.g. help.html.
        return name().toLowerCase().replace('_', '.');
    }
}
