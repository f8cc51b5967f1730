package nrs.jcards.fields;

/**
 * The types of field a card can hold. The constants are declared in the alphabetical order of
 * their names, which is the order the field editor lists them in.
 */
public enum FieldType {
    /**
     * The constant's name is also the text of the card file's type attribute, so renaming one
     * changes both that and the shown name.
     */
    BOOLEAN, CALCULATED, CATEGORY, COUNTER, DATE, IMAGE, LIST, MEMO, NUMBER, STRING;

    /**
     * The name shown to the user; its upper case is the constant's name.
     *
     * @return the name, e.g. "Number"
     */
    public String getName() {
        // Keeps the first letter and lowers the rest: CALCULATED gives "Calculated".
        return name().charAt(0) + name().substring(1).toLowerCase();
    }

    /**
     * Whether the type is offered for a new field. Every type is.
     *
     * @return true
     */
    public boolean isShowInFieldList() {
        return true;
    }
}
