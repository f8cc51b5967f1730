package nrs.jcards;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import nrs.jcards.fields.CalculatedFieldDef;
import nrs.jcards.fields.FieldDef;
import nrs.jcards.fields.ImageFieldDef;
import nrs.jcards.io.JCAReader;
import nrs.util.PostfixCalculator;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The cards of the open database, a column a field. Each card holds its values as text in
 * field order; calculated values are worked out when shown and never stored.
 */
public class Cards extends AbstractTableModel {
    /** Height that a picture is shown at when its field sets no size. */
    public static final int IMAGE_HEIGHT = 32;
    /**
     * A value starting with this names a picture stored in the card file; any other non-empty
     * value is a local file path.
     */
    private static final String PIC = "pic:";
    private static final Logger log = Logger.getLogger(Cards.class.getName());

    private JCards jcards;
    /**
     * A card's list can be shorter than the field count; positions past its end read as null.
     */
    private List<List<String>> cards = new ArrayList<List<String>>();
    /**
     * Keyed by field name and value; a picture that cannot be shown is cached as null so it is not
     * read again.
     */
    private Map<String, Icon> icons = new HashMap<String, Icon>();

    /**
     * @param jcards the program, whose card file holds the stored pictures
     */
    public Cards(JCards jcards) {
        this.jcards = jcards;
    }

    /**
     * Removes every card.
     */
    public void clear() {
        cards.clear();
        fireTableStructureChanged();
    }

    /**
     * Adds a card.
     *
     * @param values the values in field order; missing ones are empty
     */
    public void addCard(List<String> values) {
        // Copied so that setValue can grow the list even when the caller passes a fixed-size one
        // such as Arrays.asList.
        cards.add(new ArrayList<String>(values));
        fireTableRowsInserted(cards.size() - 1, cards.size() - 1);
    }

    /**
     * @param card the card's position
     * @param field the field's position
     * @return the stored value, or null
     */
    public String getValue(int card, int field) {
        List<String> values = cards.get(card);
        // field must not be negative; a position past the card's values gives null.
        return field < values.size() ? values.get(field) : null;
    }

    private void setValue(int card, int field, String value) {
        List<String> values = cards.get(card);
        // Pads with nulls so that a field added after the card was made can be set.
        while (values.size() <= field) {
            values.add(null);
        }
        values.set(field, value);
    }

    /**
     * Also forgets the pictures shown, as their fields may have changed.
     */
    @Override
    public void fireTableStructureChanged() {
        icons.clear();
        super.fireTableStructureChanged();
    }

    public int getRowCount() {
        return cards.size();
    }

    public int getColumnCount() {
        // Columns come from the definition, not from the card lists, which may be shorter or
        // longer.
        return DBDef.getInstance().getNumberOfFields();
    }

    @Override
    public String getColumnName(int column) {
        return DBDef.getInstance().getFieldDef(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (DBDef.getInstance().getFieldDef(column).getType()) {
            case NUMBER:
            case COUNTER:
            case CALCULATED:
                return Double.class;
            case BOOLEAN:
                return Boolean.class;
            case IMAGE:
                return Icon.class;
            default:
                return String.class;
        }
    }

    public Object getValueAt(int row, int column) {
        FieldDef fd = DBDef.getInstance().getFieldDef(column);
        String value = getValue(row, column);
        switch (fd.getType()) {
            case NUMBER:
            case COUNTER:
            case CALCULATED:
                // The whole card's numbers are worked out again for each numeric cell; a missing
                // or unparsable value comes back as null.
                return getNumbers(row).get(fd.getName());
            case BOOLEAN:
                // Only "true", in any case, gives true; null and anything else give false.
                return Boolean.valueOf(value);
            case IMAGE:
                // Null or empty shows no picture and caches nothing.
                return value == null || value.length() == 0 ? null : getIcon(value, (ImageFieldDef) fd);
            default:
                return value;
        }
    }

    /**
     * Works out the card's numeric values in field order, so that a calculation sees the
     * number and counter fields and the calculated fields before it.
     */
    private Map<String, Double> getNumbers(int row) {
        DBDef def = DBDef.getInstance();
        Map<String, Double> numbers = new HashMap<String, Double>();
        // Field order matters: a calculation can only use the fields before it, since later ones
        // are not in the map yet.
        for (int field = 0; field < def.getNumberOfFields(); field++) {
            FieldDef fd = def.getFieldDef(field);
            String value = getValue(row, field);
            switch (fd.getType()) {
                case CALCULATED:
                    numbers.put(fd.getName(),
                            PostfixCalculator.calculate(((CalculatedFieldDef) fd).getCalculation(), numbers));
                    break;
                case NUMBER:
                case COUNTER:
                    // Double.valueOf throws NumberFormatException for bad text and
                    // NullPointerException for a missing value; either leaves the field out of the
                    // map.
                    try {
                        numbers.put(fd.getName(), Double.valueOf(value));
                    } catch (RuntimeException ex) {
                        log.finest("Not a number " + value);
                    }
                    break;
                default:
            }
        }
        return numbers;
    }

    private Icon getIcon(String value, ImageFieldDef ifd) {
        // The field name is part of the key because the same picture can be sized differently in
        // two fields.
        String key = ifd.getName() + "\n" + value;
        if (!icons.containsKey(key)) {
            Icon icon = null;
            try {
                InputStream is = value.startsWith(PIC)
                        ? JCAReader.getImageInputStream(jcards.getCardFile(), value)
                        : new FileInputStream(value);
                BufferedImage img = ImageIO.read(is);
                is.close();
                if (img != null) {
                    Dimension size = ifd.getResizeDimension();
                    if (size == null) {
                        // Scaled to IMAGE_HEIGHT keeping its shape: a 200x100 picture shows at
                        // 64x32.
                        size = new Dimension(img.getWidth() * IMAGE_HEIGHT / img.getHeight(), IMAGE_HEIGHT);
                    } else if (ifd.isMaintainAspectRatio()) {
                        // Fits inside the set size keeping its shape: 200x100 in 50x50 gives scale
                        // 0.25 and 50x25.
                        double scale = Math.min((double) size.width / img.getWidth(),
                                (double) size.height / img.getHeight());
                        size = new Dimension((int) (img.getWidth() * scale), (int) (img.getHeight() * scale));
                    }
                    // Rounding can make a side 0, which getScaledInstance rejects, so each side is
                    // at least 1.
                    icon = new ImageIcon(img.getScaledInstance(Math.max(1, size.width),
                            Math.max(1, size.height), Image.SCALE_SMOOTH));
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "Cannot show picture " + value, ex);
            }
            // Stored even when null, so a failing picture is not retried until the structure
            // changes.
            icons.put(key, icon);
        }
        return icons.get(key);
    }

    /**
     * Writes the cards as XML, each value under its field's name.
     *
     * @param xmlOut the outputter
     * @param writer where to write
     * @param selectedOnly unused: false, as for a card file, writes every card
     * @param valuesOnly unused: false, as for a card file, writes the values as stored
     * @throws IOException the writer fails
     */
    public void writeCardsToWriter(XMLOutputter xmlOut, Writer writer, boolean selectedOnly,
                                   boolean valuesOnly) throws IOException {
        log.entering("Cards", "writeCardsToWriter");
        List<String> names = DBDef.getInstance().getFieldNames();
        Element cardsElement = new Element("Cards");
        for (List<String> card : cards) {
            Element cardElement = new Element("Card");
            // Values past the last field are not written, and null values get no element.
            for (int field = 0; field < card.size() && field < names.size(); field++) {
                if (card.get(field) != null) {
                    Element value = new Element("Value").setAttribute("field", names.get(field));
                    cardElement.addContent(value.setText(card.get(field)));
                }
            }
            cardsElement.addContent(cardElement);
        }
        xmlOut.output(cardsElement, writer);
        log.exiting("Cards", "writeCardsToWriter");
    }

    /**
     * Names the pictures of an image field for storing in the card file. A value that is
     * already stored keeps its name; a local picture gets a new one, which the card now holds.
     *
     * @param fieldName the image field
     * @return each stored name with the local path to copy it from, or null to copy it from
     *         the old card file
     */
    public Map<String, String> setDBImageFileNamesBeforeSave(String fieldName) {
        int field = DBDef.getInstance().getFieldNames().indexOf(fieldName);
        Map<String, String> names = new HashMap<String, String>();
        for (int card = 0; card < cards.size(); card++) {
            String value = getValue(card, field);
            if (value == null || value.length() == 0) {
                continue;
            }
            if (value.startsWith(PIC)) {
                // Already stored: null means copy it from the old card file under the same name.
                names.put(value, null);
            } else {
                // The random UUID keeps names apart when two local files share a name, as in
                // "pic:<uuid>-cover.png".
                String name = PIC + UUID.randomUUID() + "-" + new File(value).getName();
                // The card holds the stored name from now on, so the local path is kept only in
                // the returned map.
                setValue(card, field, name);
                names.put(name, value);
            }
        }
        return names;
    }

    /**
     * Clears an image field's values that refer to pictures stored in the card file.
     *
     * @param fieldName the image field
     */
    public void removeImageDBFileRefs(String fieldName) {
        int field = DBDef.getInstance().getFieldNames().indexOf(fieldName);
        // An unknown field name gives -1, and then no card is touched.
        for (int card = 0; field >= 0 && card < cards.size(); card++) {
            String value = getValue(card, field);
            if (value != null && value.startsWith(PIC)) {
                setValue(card, field, null);
            }
        }
    }
}
