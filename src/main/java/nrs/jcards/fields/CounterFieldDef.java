package nrs.jcards.fields;

/**
 * A numeric field whose values come from one of the database's counters.
 */
public class CounterFieldDef extends NumberFieldDef {
    /**
     * The name of a database counter; the card file writer leaves out the counter attribute while
     * this is null.
     */
    private String counter;

    /**
     * @param name the field name
     */
    public CounterFieldDef(String name) {
        super(name, FieldType.COUNTER);
    }

    /**
     * @return the name of the counter
     */
    public String getCounter() {
        return counter;
    }

    /**
     * @param counter the name of the counter
     */
    public void setCounter(String counter) {
        this.counter = counter;
    }
}
