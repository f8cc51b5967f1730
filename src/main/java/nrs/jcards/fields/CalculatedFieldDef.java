package nrs.jcards.fields;

/**
 * A numeric field worked out from a postfix calculation over the card's numeric fields. The
 * field editor shows the calculation in the default value box, so it is the default value too.
 */
public class CalculatedFieldDef extends NumberFieldDef {
    /**
     * Null until set; getDefaultValue then returns null too, and the card file writer leaves out
     * the default attribute.
     */
    private String calculation;

    /**
     * @param name the field name
     */
    public CalculatedFieldDef(String name) {
        super(name, FieldType.CALCULATED);
    }

    /**
     * @return the postfix calculation, e.g. "'Price' 'Pages' /"
     */
    public String getCalculation() {
        return calculation;
    }

    /**
     * @param calculation the postfix calculation
     */
    public void setCalculation(String calculation) {
        this.calculation = calculation;
    }

    /**
     * @return the calculation
     */
    @Override
    public String getDefaultValue() {
        // Returns the calculation and ignores the inherited default, which is what the card file
        // writer stores as the field's default.
        return calculation;
    }
}
