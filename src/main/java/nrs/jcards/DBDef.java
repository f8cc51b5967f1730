package nrs.jcards;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nrs.jcards.fields.FieldDef;
import nrs.jcards.fields.ImageFieldDef;

/**
 * The definition of the open database: its fields in order, its categories and its counters.
 * There is one database open at a time.
 */
public class DBDef {
    /**
     * The one shared definition; clear empties it rather than making a new one, so references held
     * elsewhere stay current.
     */
    private static final DBDef instance = new DBDef();

    private List<FieldDef> fieldDefs = new ArrayList<FieldDef>();
    /**
     * Linked maps keep categories and counters in the order they were added.
     */
    private Map<String, List<String>> categories = new LinkedHashMap<String, List<String>>();
    private Map<String, Integer> counters = new LinkedHashMap<String, Integer>();
    private boolean calculationsAllowed = true;

    private DBDef() {
    }

    /**
     * @return the definition of the open database
     */
    public static DBDef getInstance() {
        return instance;
    }

    /**
     * Empties the definition for a new database.
     */
    public void clear() {
        fieldDefs.clear();
        categories.clear();
        counters.clear();
        // Back to the default for a new database.
        calculationsAllowed = true;
    }

    /**
     * @param index the field's position
     * @return the field definition
     */
    public FieldDef getFieldDef(int index) {
        return fieldDefs.get(index);
    }

    /**
     * @param name the field name
     * @return the field definition, or null if there is no such field
     */
    public FieldDef getFieldDef(String name) {
        // A linear search by name; names are unique because addFieldDef keeps them so.
        int index = getFieldNames().indexOf(name);
        return index < 0 ? null : fieldDefs.get(index);
    }

    /**
     * @return the number of fields
     */
    public int getNumberOfFields() {
        return fieldDefs.size();
    }

    /**
     * @return the field names in field order
     */
    public List<String> getFieldNames() {
        List<String> names = new ArrayList<String>(fieldDefs.size());
        for (FieldDef fd : fieldDefs) {
            names.add(fd.getName());
        }
        return names;
    }

    /**
     * Adds a field after the others.
     *
     * @param fieldDef the new field
     * @return false if a field of that name exists already
     */
    public boolean addFieldDef(FieldDef fieldDef) {
        // Field names are unique; a duplicate leaves the list unchanged.
        if (getFieldDef(fieldDef.getName()) != null) {
            return false;
        }
        // List.add always returns true here.
        return fieldDefs.add(fieldDef);
    }

    /**
     * Replaces a field's definition. The cards hold their values by position, so they keep
     * them under the new definition.
     *
     * @param index the field's position
     * @param fieldDef the new definition
     */
    public void replaceFieldDef(int index, FieldDef fieldDef) {
        // The cards hold values by position, so the old text is now read under the new type.
        fieldDefs.set(index, fieldDef);
    }

    /**
     * @return the categories: each name with its values
     */
    public Map<String, List<String>> getCategories() {
        // The live map: changes made through it change the definition.
        return categories;
    }

    /**
     * @return the counters: each name with the next value it gives
     */
    public Map<String, Integer> getCounters() {
        // The live map: changes made through it change the definition, as createExampleDB does.
        return counters;
    }

    /**
     * @return true if there is a category
     */
    public boolean hasCategories() {
        return !categories.isEmpty();
    }

    /**
     * @return true if there is a counter
     */
    public boolean hasCounters() {
        return !counters.isEmpty();
    }

    /**
     * @return false for a database read from a 5.1 file, which has no calculated fields
     */
    public boolean areCalculationsAllowed() {
        return calculationsAllowed;
    }

    /**
     * @param calculationsAllowed false for a database read from a 5.1 file
     */
    public void setCalculationsAllowed(boolean calculationsAllowed) {
        this.calculationsAllowed = calculationsAllowed;
    }

    /**
     * @return the image field definitions
     */
    public Set<ImageFieldDef> getImages() {
        // A set, so field order is lost.
        Set<ImageFieldDef> images = new HashSet<ImageFieldDef>();
        for (FieldDef fd : fieldDefs) {
            if (fd instanceof ImageFieldDef) {
                images.add((ImageFieldDef) fd);
            }
        }
        return images;
    }
}
