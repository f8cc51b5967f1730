package nrs.jcards.fields;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import nrs.jcards.UserSettings;

/**
 * A date field with its display format.
 */
public class DateFieldDef extends FieldDef {
    /**
     * Starts with the first of the user settings' formats, so a new field always has a pattern to
     * parse with.
     */
    private String dateFormat = UserSettings.DATE_FORMATS[0];
    private boolean datePrepopulated;

    /**
     * @param name the field name
     */
    public DateFieldDef(String name) {
        super(name, FieldType.DATE);
    }

    /**
     * @return the SimpleDateFormat pattern of the field
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * @param dateFormat a SimpleDateFormat pattern
     * @return false if SimpleDateFormat rejects the pattern
     */
    public boolean setDateFormat(String dateFormat) {
        try {
            // Built only to test the pattern. A bad or null pattern throws a runtime exception, so
            // the old format stays and false is returned.
            new SimpleDateFormat(dateFormat);
        } catch (RuntimeException ex) {
            return false;
        }
        this.dateFormat = dateFormat;
        return true;
    }

    /**
     * @return true if a new card starts with today's date
     */
    public boolean isDatePrepopulated() {
        return datePrepopulated;
    }

    /**
     * @param datePrepopulated true if a new card starts with today's date
     */
    public void setDatePrepopulated(boolean datePrepopulated) {
        this.datePrepopulated = datePrepopulated;
    }

    /**
     * A value fits when it is a date in the field's format.
     */
    @Override
    protected boolean fits(String value) {
        // A new format on each call, as SimpleDateFormat keeps state while parsing.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // Strict parsing rejects a date like the 31st of February instead of rolling it over into
        // March.
        sdf.setLenient(false);
        try {
            sdf.parse(value);
            return true;
        } catch (ParseException pex) {
            return false;
        }
    }
}
