/*
 * Drives the field editor form the way a user would. It fills private components by name, presses
 * the update button, then checks the message shown and the resulting field definitions, cards and
 * table. Tests cover adding each field type with its own attributes, renaming and retyping an
 * existing field, dropping stored pictures once that is confirmed, and each validation error.
 * Every test starts from the example database, whose fields and cards the assertions rely on. edit
 * builds a new panel on the event thread before each use of the form.
 */
package nrs.jcards.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nrs.jcards.DBDef;
import nrs.jcards.Dialogs;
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

import org.junit.Before;
import org.junit.Test;

public class EditFieldPanelTest {
    private JCards jcards;
    private EditFieldPanel panel;
    /**
     * The shared singleton definition that the panel changes.
     */
    private DBDef def = DBDef.getInstance();

    @Before
    public void createExample() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            jcards = new JCards();
            jcards.createExampleDB();
        });
    }

    private void edit(int index) throws Exception {
        // Index -1 opens an empty form for a new field; any other index edits the field at that
        // position.
        SwingUtilities.invokeAndWait(() -> panel = new EditFieldPanel(new JDialog(), index, jcards.getCards()));
    }

    private void set(String field, Object value) throws Exception {
        // The component is read before switching to the event thread because Dialogs.get throws
        // checked exceptions that the Runnable cannot.
        Object component = Dialogs.get(panel, field);
        SwingUtilities.invokeAndWait(() -> {
            // Text fields take a String and check boxes a Boolean; anything else is treated as a
            // combo box and selected by item.
            if (component instanceof JTextField) {
                ((JTextField) component).setText((String) value);
            } else if (component instanceof JCheckBox) {
                ((JCheckBox) component).setSelected((Boolean) value);
            } else {
                ((JComboBox<?>) component).setSelectedItem(value);
            }
        });
    }

    /** Adds a field through a new form and returns the message shown. */
    private String add(String name, String type, String defaultValue) throws Exception {
        edit(-1);
        set("fieldNameTF", name);
        set("fieldType", type);
        set("defaultValueTF", defaultValue);
        return update();
    }

    private String update() throws Exception {
        JButton button = Dialogs.get(panel, "updateButton");
        // The click runs on the event thread inside messageOf, and the text of the message box it
        // shows is returned.
        return Dialogs.messageOf(button::doClick);
    }

    /** Adds the image field Scan, which stores its pictures, and a card with one. */
    private void addScan() {
        ImageFieldDef scan = (ImageFieldDef) FieldDef.createFieldDef("Scan", FieldType.IMAGE);
        scan.setStoreInDB(true);
        def.addFieldDef(scan);
        // Ten empty cells for the example's fields, then the stored picture's name in the
        // eleventh, Scan's column.
        List<String> card = new ArrayList<String>(Arrays.asList(new String[10]));
        card.add("pic:scan.png");
        jcards.getCards().addCard(card);
    }

    @Test
    public void eachTypeIsAddedWithItsAttributes() throws Exception {
        String saved = JCards.getMessage("field.updated");
        assertEquals(saved, add("Flag", "Boolean", "true"));
        // A calculated field's formula goes in the default value box.
        assertEquals(saved, add("Double price", "Calculated", "'Price' 2 *"));
        assertEquals(saved, add("Kind", "Category", "Science"));
        edit(-1);
        set("fieldNameTF", "Shelf");
        set("fieldType", "List");
        set("catName", "Genre");
        assertEquals(saved, update());
        edit(-1);
        set("fieldNameTF", "Copy");
        set("fieldType", "Counter");
        set("numType", JCards.getLabelString("integer"));
        assertEquals(saved, update());
        edit(-1);
        set("fieldNameTF", "Lent");
        set("fieldType", "Date");
        set("dateFormat", "dd.MM.yyyy");
        set("todayCB", true);
        assertEquals(saved, update());
        edit(-1);
        set("fieldNameTF", "Cover");
        set("fieldType", "Image");
        set("imageCopyCB", true);
        set("resizeWidthTF", "40");
        set("resizeHeightTF", "60");
        assertEquals(saved, update());
        edit(-1);
        set("fieldNameTF", "Review");
        set("fieldType", "Memo");
        set("displayHTMLCB", true);
        assertEquals(saved, update());
        edit(-1);
        set("fieldNameTF", "Weight");
        set("fieldType", "Number");
        set("numType", JCards.getLabelString("percentage"));
        set("localeCB", "de_DE");
        assertEquals(saved, update());
        assertEquals(saved, add("Publisher", "String", "Penguin"));

        assertEquals(FieldType.BOOLEAN, def.getFieldDef("Flag").getType());
        assertEquals("true", def.getFieldDef("Flag").getDefaultValue());
        assertEquals("'Price' 2 *", ((CalculatedFieldDef) def.getFieldDef("Double price")).getCalculation());
        assertEquals("Science", def.getFieldDef("Kind").getDefaultValue());
        assertEquals("Genre", ((CategoryFieldDef) def.getFieldDef("Shelf")).getCategory());
        assertEquals("Book number", ((CounterFieldDef) def.getFieldDef("Copy")).getCounter());
        assertEquals(0, ((CounterFieldDef) def.getFieldDef("Copy")).getDecimalPlaces());
        assertEquals("dd.MM.yyyy", ((DateFieldDef) def.getFieldDef("Lent")).getDateFormat());
        assertTrue(((DateFieldDef) def.getFieldDef("Lent")).isDatePrepopulated());
        assertEquals(new Dimension(40, 60), ((ImageFieldDef) def.getFieldDef("Cover")).getResizeDimension());
        assertTrue(((MemoFieldDef) def.getFieldDef("Review")).isDisplayAsHTML());
        NumberFieldDef weight = (NumberFieldDef) def.getFieldDef("Weight");
        assertEquals(NumberFieldDef.NUMBER_TYPE.PERCENTAGE, weight.getNumType());
        assertEquals("de_DE", weight.getLocale().toString());

        // the table shows the new columns, the calculated one worked out for each card
        int column = def.getFieldNames().indexOf("Double price");
        // Refreshing with null sort and widths rebuilds the columns, and one width per field shows
        // that every new column exists.
        jcards.getFrame().refresh(null, null);
        assertEquals(def.getNumberOfFields(), jcards.getFrame().getColumnWidths().getChildren().size());
        // The first card's Price is 7.99, so 'Price' 2 * gives 15.98.
        assertEquals(15.98, (Double) jcards.getCards().getValueAt(0, column), 1e-9);
    }

    @Test
    public void existingFieldIsRenamedAndRetyped() throws Exception {
        edit(def.getFieldNames().indexOf("Author"));
        JComboBox<?> types = Dialogs.get(panel, "fieldType");
        // Only two types are offered for Author, and Memo is one of them.
        assertEquals(2, types.getItemCount());
        set("fieldNameTF", "Writer");
        set("fieldType", "Memo");
        assertEquals(JCards.getMessage("field.updated"), update());
        assertNull(def.getFieldDef("Author"));
        assertEquals(FieldType.MEMO, def.getFieldDef(1).getType());
        assertEquals("Writer", def.getFieldDef(1).getName());
        // Retyping keeps the values: the first card's author carries over to the renamed column.
        assertEquals("H. G. Wells", jcards.getCards().getValueAt(0, 1));

        int price = def.getFieldNames().indexOf("Price");
        edit(price);
        // The example's Price field uses en_GB. Changing only the locale keeps the currency type.
        assertEquals("en_GB", ((JComboBox<?>) Dialogs.get(panel, "localeCB")).getSelectedItem());
        set("localeCB", "fr_FR");
        assertEquals(JCards.getMessage("field.updated"), update());
        assertEquals("fr_FR", ((NumberFieldDef) def.getFieldDef(price)).getLocale().toString());
        assertEquals(NumberFieldDef.NUMBER_TYPE.CURRENCY, ((NumberFieldDef) def.getFieldDef(price)).getNumType());
    }

    @Test
    public void picturesAreNoLongerStoredOnceConfirmedAndSaved() throws Exception {
        addScan();
        // Index 10 is Scan, the field that addScan appended.
        edit(10);
        JCheckBox store = Dialogs.get(panel, "imageCopyCB");
        JDialog dialog = Dialogs.get(panel, "parent");
        SwingUtilities.invokeAndWait(() -> {
            // The form is shown in its dialog so that the check box can take the focus.
            dialog.setContentPane(panel);
            dialog.pack();
            dialog.setVisible(true);
        });
        // Focus is requested again every 50 ms, for up to five seconds, until the box owns it.
        for (int wait = 0; wait < 100 && !store.isFocusOwner(); wait++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(store::requestFocusInWindow);
        }
        // the question, once it has the focus, is answered; the box stays unticked
        SwingUtilities.invokeLater(store::doClick);
        Window question = null;
        // The question is taken as any focused dialog other than the form, polled for up to ten
        // seconds.
        for (int wait = 0; wait < 200 && question == null; wait++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                question = w instanceof JDialog && w != dialog && w.isFocused() ? w : question;
            }
        }
        SwingUtilities.invokeAndWait(question::dispose);
        assertFalse(store.isSelected());
        // Saving the form is what turns off storing and clears Scan's cell on the card.
        assertEquals(JCards.getMessage("field.updated"), update());
        assertFalse(((ImageFieldDef) def.getFieldDef("Scan")).isStoreInDB());
        assertNull(jcards.getCards().getValue(3, 10));
    }

    @Test
    public void eachErrorShowsItsMessage() throws Exception {
        // Each failed add is checked for its own message, starting with an empty name.
        assertEquals(JCards.getMessage("field.name.null"), add("", "String", ""));
        assertEquals(JCards.getMessage("field.already.exists"), add("Title", "String", ""));
        // a failed add keeps the stored pictures of the field of that name
        addScan();
        // Adding a second Scan fails on the name and must leave the existing field's stored
        // picture untouched.
        assertEquals(JCards.getMessage("field.already.exists"), add("Scan", "Image", ""));
        assertEquals("pic:scan.png", jcards.getCards().getValue(3, 10));
        assertEquals(JCards.getMessage("enter.calc"), add("Calc", "Calculated", ""));
        // The formula errors in order: Cost is not a field, Title is not numeric, plus is an
        // unknown token, and an unclosed quote runs to the end of the formula.
        assertEquals(JCards.getFormattedMessage("field.no.exist", "Cost"), add("Calc", "Calculated", "'Cost' 2 *"));
        assertEquals(JCards.getFormattedMessage("field.no.num", "Title"), add("Calc", "Calculated", "'Title' 2 *"));
        assertEquals(JCards.getFormattedMessage("field.unknown", "plus"), add("Calc", "Calculated", "'Price' 2 plus"));
        assertEquals(JCards.getMessage("field.end"), add("Calc", "Calculated", "'Price per page 2 *"));
        assertEquals(JCards.getMessage("default.type.mismatch"), add("Count", "Number", "many"));
        // Poetry in the next add is not an item of the category, while Science, added earlier,
        // was.
        assertEquals(JCards.getMessage("default.type.mismatch"), add("Done", "Boolean", "yes"));
        assertEquals(JCards.getMessage("default.type.mismatch"), add("Kind", "Category", "Poetry"));
        edit(-1);
        set("fieldNameTF", "Due");
        set("fieldType", "Date");
        set("dateFormat", "yyyy-qq");
        // The same form is reused, so after a rejected format the update can be retried with
        // corrected values.
        assertEquals(JCards.getMessage("invalid.date.format"), update());
        set("dateFormat", "yyyy-MM-dd");
        set("defaultValueTF", "12/31/2020");
        // 12/31/2020 does not fit the yyyy-MM-dd format.
        assertEquals(JCards.getMessage("default.type.mismatch"), update());
        edit(-1);
        set("fieldNameTF", "Cover");
        set("fieldType", "Image");
        set("resizeWidthTF", "wide");
        set("resizeHeightTF", "60");
        // A resize width that is not a number fails the dimension check.
        assertEquals(JCards.getMessage("check.dim"), update());
        // None of the failed adds left a field behind.
        assertNull(def.getFieldDef("Cover"));
        assertNull(def.getFieldDef("Calc"));
        assertNull(def.getFieldDef("Due"));
    }
}
