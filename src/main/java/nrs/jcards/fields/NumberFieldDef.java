package nrs.jcards.fields;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A numeric field, shown with its number type, locale and decimal places.
 */
public class NumberFieldDef extends FieldDef {

    /**
     * The number types, in the order of the field editor's number type box.
     */
    public enum NUMBER_TYPE { NUMBER, INTEGER, CURRENCY, PERCENTAGE }

    /**
     * Plain number and the JVM's default locale when the definition is created.
     */
    private NUMBER_TYPE numType = NUMBER_TYPE.NUMBER;
    private Locale locale = Locale.getDefault();
    private int decimalPlaces = 2;

    /**
     * @param name the field name
     * @param type NUMBER, COUNTER or CALCULATED
     */
    public NumberFieldDef(String name, FieldType type) {
        super(name, type);
    }

    /**
     * @param numType the number type
     * @param locale the locale the number is shown in
     */
    public void setNumType(NUMBER_TYPE numType, Locale locale) {
        // Set together because the currency and percent formats depend on the locale.
        this.numType = numType;
        this.locale = locale;
    }

    /**
     * @return the number type
     */
    public NUMBER_TYPE getNumType() {
        return numType;
    }

    /**
     * @return the locale the number is shown in
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the most decimal places shown
     */
    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * @param decimalPlaces the most decimal places shown
     */
    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * The format of the field's values, as the field editor's example shows it.
     *
     * @return a new number format
     */
    public NumberFormat getNumberFormat() {
        NumberFormat nf;
        // Each call builds a new format, so a caller may change it without touching the field.
        switch (numType) {
            case INTEGER:
                nf = NumberFormat.getIntegerInstance(locale);
                break;
            case CURRENCY:
                nf = NumberFormat.getCurrencyInstance(locale);
                break;
            case PERCENTAGE:
                nf = NumberFormat.getPercentInstance(locale);
                break;
            default:
                nf = NumberFormat.getNumberInstance(locale);
        }
        // This only caps the digits. With 2 places a plain number in an English locale shows
        // 3.14159 as 3.14 and 3.1 as 3.1.
        nf.setMaximumFractionDigits(decimalPlaces);
        return nf;
    }

    /**
     * A value fits when it is a number.
     */
    @Override
    protected boolean fits(String value) {
        try {
            // Takes Java's number syntax, so "1e3", "NaN" and " 12 " fit but a grouped "1,000"
            // does not. A null value throws NullPointerException, which is not caught here.
            Double.valueOf(value);
            return true;
        } catch (NumberFormatException nfex) {
            return false;
        }
    }
}
