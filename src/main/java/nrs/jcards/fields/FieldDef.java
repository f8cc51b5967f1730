package nrs.jcards.fields;

/**
 * The definition of one field of the cards: its name, type, whether it is mandatory and the
 * default value of a new card.
 */
public class FieldDef {
    private String name;
    private FieldType type;
    private boolean mandatory;
    /**
     * Null until set, and it keeps its old value when setDefaultValue rejects one.
     */
    private String defaultValue;

    /**
     * @param name the field name
     * @param type the field type
     */
    protected FieldDef(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Creates the definition class that suits the type.
     *
     * @param name the field name
     * @param type the field type
     * @return a new field definition
     */
    public static FieldDef createFieldDef(String name, FieldType type) {
        // BOOLEAN and STRING have no settings of their own and fall to the plain definition. A
        // type with settings needs a case here to get its subclass.
        switch (type) {
            case CATEGORY:
            case LIST:
                return new CategoryFieldDef(name, type);
            case NUMBER:
                return new NumberFieldDef(name, type);
            case COUNTER:
                return new CounterFieldDef(name);
            case CALCULATED:
                return new CalculatedFieldDef(name);
            case DATE:
                return new DateFieldDef(name);
            case MEMO:
                return new MemoFieldDef(name);
            case IMAGE:
                return new ImageFieldDef(name);
            default:
                return new FieldDef(name, type);
        }
    }

    /**
     * @return the field name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the field type
     */
    public FieldType getType() {
        return type;
    }

    /**
     * @return the name of the field type as shown to the user
     */
    public String getTypeName() {
        return type.getName();
    }

    /**
     * @return true if a card must have a value in this field
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * @param mandatory true if a card must have a value in this field
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * @return the value a new card starts with, or null
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the default value if it fits the type.
     *
     * @param defaultValue the value a new card starts with
     * @return false if the value does not fit the field type
     */
    public boolean setDefaultValue(String defaultValue) {
        // A rejected value leaves the old default in place.
        if (!fits(defaultValue)) {
            return false;
        }
        this.defaultValue = defaultValue;
        return true;
    }

    /**
     * Checks that a value fits the field type. A boolean takes true or false; the other plain
     * types take any text.
     *
     * @param value the value to check
     * @return true if it fits
     */
    protected boolean fits(String value) {
        // Every type but BOOLEAN fits here, null included. A boolean matches in any case, so
        // "TRUE" fits, and a null value for a boolean throws NullPointerException.
        return type != FieldType.BOOLEAN || value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("false");
    }
}
