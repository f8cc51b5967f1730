package nrs.jcards.fields;

/**
 * A field of several lines of text.
 */
public class MemoFieldDef extends FieldDef {
    /**
     * Two lines until set. The setter takes any int as given, and the card file writer stores it
     * as memoLines.
     */
    private int memoLines = 2;
    private boolean displayAsHTML;
    /**
     * Shares the autoFold attribute name with image fields in the card file.
     */
    private boolean autoFold;

    /**
     * @param name the field name
     */
    public MemoFieldDef(String name) {
        super(name, FieldType.MEMO);
    }

    /**
     * @return the number of lines shown
     */
    public int getMemoLines() {
        return memoLines;
    }

    /**
     * @param memoLines the number of lines shown
     */
    public void setMemoLines(int memoLines) {
        this.memoLines = memoLines;
    }

    /**
     * @return true if the text is shown as HTML
     */
    public boolean isDisplayAsHTML() {
        return displayAsHTML;
    }

    /**
     * @param displayAsHTML true if the text is shown as HTML
     */
    public void setDisplayAsHTML(boolean displayAsHTML) {
        this.displayAsHTML = displayAsHTML;
    }

    /**
     * @return true if the field folds away when not in use
     */
    public boolean isAutoFold() {
        return autoFold;
    }

    /**
     * @param autoFold true if the field folds away when not in use
     */
    public void setAutoFold(boolean autoFold) {
        this.autoFold = autoFold;
    }
}
