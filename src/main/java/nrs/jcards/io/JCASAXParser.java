/*
 * Streams the elements of a card file through SAX callbacks and rebuilds the shared database
 * definition, the cards, and the table's sort and column widths from them. startElement clears the
 * text buffer and handles the elements whose data sits in attributes. characters gathers an
 * element's text, and endElement stores that text in whichever category, card or width list the
 * last start tag opened. The category, card and field members carry state from a start tag to the
 * matching end tags, so Item must come inside Category and Value inside Card. Field definitions
 * must come before cards, since each card is sized, and its values placed, by the field list at
 * that moment.
 */
package nrs.jcards.io;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nrs.jcards.DBDef;
import nrs.jcards.JCards;
import nrs.jcards.fields.CalculatedFieldDef;
import nrs.jcards.fields.CategoryFieldDef;
import nrs.jcards.fields.CounterFieldDef;
import nrs.jcards.fields.DateFieldDef;
import nrs.jcards.fields.FieldDef;
import nrs.jcards.fields.FieldType;
import nrs.jcards.fields.ImageFieldDef;
import nrs.jcards.fields.MemoFieldDef;
import nrs.jcards.fields.NumberFieldDef;
import nrs.jcards.gui.SortDirective;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the card data of a card file, as DBDefXML, Cards and the frame's column widths wrote
 * it, into the database definition and the cards.
 */
public class JCASAXParser extends DefaultHandler {
    private JCards jcards;
    /**
     * The singleton definition is filled in place; the parser never clears it.
     */
    private DBDef def = DBDef.getInstance();
    private SortDirective sortedColumn;
    private List<Integer> colWidths = new ArrayList<Integer>();
    /**
     * Holds the text of the current element. characters may deliver it in several chunks, so the
     * chunks are appended here and the buffer is reset at every start tag.
     */
    private StringBuilder text = new StringBuilder();
    private List<String> category;
    private List<String> card;
    /**
     * Index of the field named by the current Value element, or -1 when no field has that name.
     */
    private int field;

    /**
     * @param jcards the program whose cards are read
     */
    public JCASAXParser(JCards jcards) {
        this.jcards = jcards;
    }

    /**
     * @return the sort read, or null
     */
    public SortDirective getSortedColumn() {
        return sortedColumn;
    }

    /**
     * @return the column widths read
     */
    public List<Integer> getColWidths() {
        return colWidths;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Resetting at every start means an end tag sees only the text that followed the most
        // recent start tag.
        text.setLength(0);
        if (localName.equals("DBDef")) {
            // Calculations are turned off only for files marked 5.1; any other version, or a
            // missing attribute, allows them.
            def.setCalculationsAllowed(!"5.1".equals(atts.getValue("version")));
        } else if (localName.equals("Category")) {
            category = new ArrayList<String>();
            // The list is put into the map before its items are read, so the Item end tags fill
            // the map's entry directly.
            def.getCategories().put(atts.getValue("name"), category);
        } else if (localName.equals("Counter")) {
            def.getCounters().put(atts.getValue("name"), Integer.valueOf(atts.getValue("value")));
        } else if (localName.equals("Field")) {
            def.addFieldDef(readField(atts));
        } else if (localName.equals("Sort")) {
            sortedColumn = new SortDirective(atts.getValue("field"),
                    Boolean.parseBoolean(atts.getValue("ascending")));
        } else if (localName.equals("Card")) {
            // Each card starts as one null per field, so fields without a Value element stay null;
            // with 10 fields, a card holding two Values keeps eight nulls.
            card = new ArrayList<String>(Collections.nCopies(def.getNumberOfFields(), null));
        } else if (localName.equals("Value")) {
            // indexOf gives -1 for an unknown field name, and the end tag then drops that value.
            field = def.getFieldNames().indexOf(atts.getValue("field"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equals("Item")) {
            // Adds to the list opened by the most recent Category start tag.
            category.add(text.toString());
        } else if (localName.equals("Value") && field >= 0) {
            card.set(field, text.toString());
        } else if (localName.equals("Card")) {
            // The list is handed over as it is; the next Card start tag makes a new list rather
            // than reusing this one.
            jcards.getCards().addCard(card);
        } else if (localName.equals("Width")) {
            // trim allows whitespace around the number; non-numeric text throws
            // NumberFormatException.
            colWidths.add(Integer.valueOf(text.toString().trim()));
        }
    }

    /**
     * Builds a field definition of the type named in the type attribute, then reads the attributes
     * its class uses. The instanceof checks are independent rather than else-if, so a definition
     * that is an instance of several of these classes gets every matching block.
     */
    private FieldDef readField(Attributes atts) {
        FieldDef fd = FieldDef.createFieldDef(atts.getValue("name"),
                FieldType.valueOf(atts.getValue("type")));
        fd.setMandatory(Boolean.parseBoolean(atts.getValue("mandatory")));
        if (fd instanceof CategoryFieldDef) {
            ((CategoryFieldDef) fd).setCategory(atts.getValue("category"));
        }
        if (fd instanceof NumberFieldDef) {
            NumberFieldDef nfd = (NumberFieldDef) fd;
            // A locale written as language_COUNTRY, such as de_DE, becomes the tag de-DE that
            // forLanguageTag expects.
            nfd.setNumType(NumberFieldDef.NUMBER_TYPE.valueOf(atts.getValue("numType")),
                    Locale.forLanguageTag(atts.getValue("locale").replace('_', '-')));
            nfd.setDecimalPlaces(Integer.parseInt(atts.getValue("decimalPlaces")));
        }
        if (fd instanceof CounterFieldDef) {
            ((CounterFieldDef) fd).setCounter(atts.getValue("counter"));
        }
        if (fd instanceof DateFieldDef) {
            ((DateFieldDef) fd).setDateFormat(atts.getValue("dateFormat"));
            ((DateFieldDef) fd).setDatePrepopulated(Boolean.parseBoolean(atts.getValue("today")));
        }
        if (fd instanceof MemoFieldDef) {
            MemoFieldDef mfd = (MemoFieldDef) fd;
            mfd.setMemoLines(Integer.parseInt(atts.getValue("memoLines")));
            mfd.setDisplayAsHTML(Boolean.parseBoolean(atts.getValue("html")));
            mfd.setAutoFold(Boolean.parseBoolean(atts.getValue("autoFold")));
        }
        if (fd instanceof ImageFieldDef) {
            ImageFieldDef ifd = (ImageFieldDef) fd;
            ifd.setAutoFold(Boolean.parseBoolean(atts.getValue("autoFold")));
            ifd.setStoreInDB(Boolean.parseBoolean(atts.getValue("storeInDB")));
            ifd.setMaintainAspectRatio(Boolean.parseBoolean(atts.getValue("aspectRatio")));
            // resize is optional; its value is width x height, so "40x60" splits into 40 and 60.
            if (atts.getValue("resize") != null) {
                String[] size = atts.getValue("resize").split("x");
                ifd.setResizeDimension(new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
            }
        }
        String defaultValue = atts.getValue("default");
        // A calculated field always takes its formula from the default attribute, even when that
        // attribute is null; other fields are given a default only when the attribute is present.
        if (fd instanceof CalculatedFieldDef) {
            ((CalculatedFieldDef) fd).setCalculation(defaultValue);
        } else if (defaultValue != null) {
            fd.setDefaultValue(defaultValue);
        }
        return fd;
    }
}
