/*
 * Turns a database definition into a JDOM element for a card file. getXML builds the root with a
 * version attribute, then adds categories with their items, counters, fields and an optional sort,
 * in that order. getFieldXML adds whichever attributes apply to each field's classes. set writes
 * every attribute, so a setting with no value leaves no attribute at all. The class holds no
 * state.
 */
package nrs.jcards.io;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import nrs.jcards.DBDef;
import nrs.jcards.fields.CategoryFieldDef;
import nrs.jcards.fields.CounterFieldDef;
import nrs.jcards.fields.DateFieldDef;
import nrs.jcards.fields.FieldDef;
import nrs.jcards.fields.FieldType;
import nrs.jcards.fields.ImageFieldDef;
import nrs.jcards.fields.MemoFieldDef;
import nrs.jcards.fields.NumberFieldDef;
import nrs.jcards.gui.SortDirective;

import org.jdom.Element;

/**
 * Writes the database definition as XML for a card file; JCASAXParser reads it back.
 */
public class DBDefXML {
    private static final Logger log = Logger.getLogger(DBDefXML.class.getName());

    /**
     * Holds only static methods, so no instances are made.
     */
    private DBDefXML() {
    }

    /**
     * @param def the database definition
     * @param sort the sort of the cards, or null
     * @param version5 true for a 5.1 file, which has no calculated fields
     * @return the definition's element: categories, counters, fields and sort
     */
    public static Element getXML(DBDef def, SortDirective sort, boolean version5) {
        log.entering("DBDefXML", "getXML", version5);
        Element root = new Element("DBDef");
        set(root, "version", version5 ? "5.1" : "6.5");
        for (Map.Entry<String, List<String>> category : def.getCategories().entrySet()) {
            Element c = set(new Element("Category"), "name", category.getKey());
            for (String value : category.getValue()) {
                c.addContent(new Element("Item").setText(value));
            }
            root.addContent(c);
        }
        for (Map.Entry<String, Integer> counter : def.getCounters().entrySet()) {
            Element c = set(new Element("Counter"), "name", counter.getKey());
            root.addContent(set(c, "value", counter.getValue()));
        }
        for (int i = 0; i < def.getNumberOfFields(); i++) {
            FieldDef fd = def.getFieldDef(i);
            // For a 5.1 file, a definition of three fields with one calculated gives two Field
            // elements.
            if (!version5 || fd.getType() != FieldType.CALCULATED) {
                root.addContent(getFieldXML(fd));
            }
        }
        // A null sort adds no Sort element, so the cards are read back unsorted.
        if (sort != null) {
            Element s = set(new Element("Sort"), "field", sort.getFieldName());
            root.addContent(set(s, "ascending", sort.isAscending()));
        }
        log.exiting("DBDefXML", "getXML");
        return root;
    }

    private static Element getFieldXML(FieldDef fd) {
        Element f = set(new Element("Field"), "name", fd.getName());
        set(f, "type", fd.getType());
        set(f, "mandatory", fd.isMandatory());
        // a calculated field's default value is its calculation
        set(f, "default", fd.getDefaultValue());
        if (fd instanceof CategoryFieldDef) {
            set(f, "category", ((CategoryFieldDef) fd).getCategory());
        }
        // These checks are separate ifs rather than a chain because the classes overlap. A counter
        // or calculated field is also a NumberFieldDef, so a counter gets numType, locale,
        // decimalPlaces and counter.
        if (fd instanceof NumberFieldDef) {
            NumberFieldDef nfd = (NumberFieldDef) fd;
            set(f, "numType", nfd.getNumType());
            set(f, "locale", nfd.getLocale());
            set(f, "decimalPlaces", nfd.getDecimalPlaces());
        }
        if (fd instanceof CounterFieldDef) {
            set(f, "counter", ((CounterFieldDef) fd).getCounter());
        }
        if (fd instanceof DateFieldDef) {
            set(f, "dateFormat", ((DateFieldDef) fd).getDateFormat());
            set(f, "today", ((DateFieldDef) fd).isDatePrepopulated());
        }
        if (fd instanceof MemoFieldDef) {
            MemoFieldDef mfd = (MemoFieldDef) fd;
            set(f, "memoLines", mfd.getMemoLines());
            set(f, "html", mfd.isDisplayAsHTML());
            set(f, "autoFold", mfd.isAutoFold());
        }
        if (fd instanceof ImageFieldDef) {
            ImageFieldDef ifd = (ImageFieldDef) fd;
            set(f, "autoFold", ifd.isAutoFold());
            set(f, "storeInDB", ifd.isStoreInDB());
            set(f, "aspectRatio", ifd.isMaintainAspectRatio());
            Dimension size = ifd.getResizeDimension();
            // A resize of 120 by 90 is written as "120x90"; with no resize the attribute is left
            // out.
            if (size != null) {
                set(f, "resize", size.width + "x" + size.height);
            }
        }
        return f;
    }

    /**
     * Sets an attribute unless its value is null.
     */
    private static Element set(Element element, String name, Object value) {
        // toString gives the text. Enums give their constant name, such as "NUMBER", and booleans
        // give "true" or "false". Returning the element lets calls chain, as in set(new
        // Element(...), ...).
        if (value != null) {
            element.setAttribute(name, value.toString());
        }
        return element;
    }
}
