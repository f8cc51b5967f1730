package nrs.jcards.fields;

import java.util.List;

import nrs.jcards.DBDef;

/**
 * A field whose values come from one of the database's categories (category and list fields).
 */
public class CategoryFieldDef extends FieldDef {
    private String category;

    /**
     * @param name the field name
     * @param type CATEGORY or LIST
     */
    public CategoryFieldDef(String name, FieldType type) {
        super(name, type);
    }

    /**
     * @return the name of the category holding the values
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category the name of the category holding the values
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * A value fits when it is one of the category's values.
     */
    @Override
    protected boolean fits(String value) {
        // Looked up on each check, so values added to the category later fit at once. A category
        // with no list makes every value fail.
        List<String> values = DBDef.getInstance().getCategories().get(category);
        return values != null && values.contains(value);
    }
}
