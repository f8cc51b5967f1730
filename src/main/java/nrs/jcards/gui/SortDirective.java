package nrs.jcards.gui;

/**
 * The field that the cards are sorted by, and the direction.
 */
public class SortDirective {
    /**
     * Named by field rather than column index, so the sort survives fields being added or
     * reordered. There are no setters, so a directive never changes.
     */
    private String fieldName;
    private boolean ascending;

    /**
     * @param fieldName the field the cards are sorted by
     * @param ascending true for ascending order
     */
    public SortDirective(String fieldName, boolean ascending) {
        this.fieldName = fieldName;
        this.ascending = ascending;
    }

    /**
     * @return the field the cards are sorted by
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return true for ascending order
     */
    public boolean isAscending() {
        return ascending;
    }
}
