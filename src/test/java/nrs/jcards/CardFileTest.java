/*
 * Tests saving and reopening card files end to end. The cases are: a round trip that must bring
 * back every field attribute, card, sort and column width; password encryption; the older 5.1
 * format; pictures stored inside the file; and refusal of files that are not card files. Each test
 * starts from the example database built on the event thread. Definitions and cards are compared
 * by serializing them to XML before and after. Opening goes through Dialogs.messageOf, so any
 * message box is caught and closed, and a null result means none was shown.
 */
package nrs.jcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import nrs.jcards.fields.CategoryFieldDef;
import nrs.jcards.fields.DateFieldDef;
import nrs.jcards.fields.FieldDef;
import nrs.jcards.fields.FieldType;
import nrs.jcards.fields.ImageFieldDef;
import nrs.jcards.fields.MemoFieldDef;
import nrs.jcards.fields.NumberFieldDef;
import nrs.jcards.gui.SortDirective;
import nrs.jcards.io.DBDefXML;
import nrs.jcards.io.JCAException;
import nrs.jcards.io.JCAReader;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CardFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JCards jcards;
    /**
     * The definition is a singleton shared with the program under test, so it reflects whatever
     * was opened or created last.
     */
    private DBDef def = DBDef.getInstance();

    @Before
    public void createExample() throws Exception {
        // Swing components are built on the event thread; invokeAndWait blocks until the example
        // is ready.
        SwingUtilities.invokeAndWait(() -> {
            jcards = new JCards();
            jcards.createExampleDB();
        });
    }

    /**
     * Serializes the definition and all cards into one string, so two snapshots are equal only if
     * every field attribute and value matches.
     */
    private String snapshot() throws Exception {
        StringWriter writer = new StringWriter();
        XMLOutputter out = new XMLOutputter();
        out.output(DBDefXML.getXML(def, null, false), writer);
        jcards.getCards().writeCardsToWriter(out, writer, false, false);
        return writer.toString();
    }

    /**
     * Collects the column widths as text from the frame's width elements, in column order.
     */
    private List<String> widths() {
        List<String> widths = new ArrayList<String>();
        for (Object width : jcards.getFrame().getColumnWidths().getChildren()) {
            widths.add(((Element) width).getText());
        }
        return widths;
    }

    private void open(File file) throws Exception {
        // The open must show no message box, since any error message makes the result non-null.
        assertNull(Dialogs.messageOf(() -> jcards.openFile(file.getPath())));
    }

    @Test
    public void savedDatabaseOpensWithItsFieldsCardsSortAndWidths() throws Exception {
        DateFieldDef bought = (DateFieldDef) def.getFieldDef("Bought");
        bought.setDateFormat("dd/MM/yyyy");
        assertTrue(bought.setDefaultValue("01/02/2020"));
        bought.setDatePrepopulated(true);
        MemoFieldDef notes = (MemoFieldDef) def.getFieldDef("Notes");
        notes.setMemoLines(5);
        notes.setDisplayAsHTML(true);
        notes.setAutoFold(true);
        ImageFieldDef cover = (ImageFieldDef) FieldDef.createFieldDef("Cover", FieldType.IMAGE);
        cover.setAutoFold(true);
        cover.setMaintainAspectRatio(true);
        cover.setResizeDimension(new Dimension(40, 60));
        def.addFieldDef(cover);
        CategoryFieldDef shelf = (CategoryFieldDef) FieldDef.createFieldDef("Shelf", FieldType.LIST);
        shelf.setCategory("Genre");
        assertTrue(shelf.setDefaultValue("History"));
        shelf.setMandatory(true);
        def.addFieldDef(shelf);
        NumberFieldDef rating = (NumberFieldDef) FieldDef.createFieldDef("Rating", FieldType.NUMBER);
        rating.setNumType(NumberFieldDef.NUMBER_TYPE.PERCENTAGE, Locale.GERMANY);
        rating.setDecimalPlaces(1);
        def.addFieldDef(rating);
        // A descending sort on Price and 13 widths: the example's ten columns plus the three
        // fields added above.
        jcards.getFrame().refresh(new SortDirective("Price", false),
                Arrays.asList(120, 110, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 5));
        String before = snapshot();
        List<String> widths = widths();

        File file = new File(tmp.getRoot(), "books.jca");
        jcards.save(file, null, false);
        // Saving in the current format writes 6.5 into the header, and no password leaves the file
        // unencrypted.
        assertEquals("6.5", JCAReader.readHeader(file).get(JCAReader.VERSION));
        assertFalse(JCAReader.isEncrypted(file));
        // Replacing the database with a fresh example before opening ensures the checks below see
        // what was read back, not what was left over.
        jcards.createExampleDB();
        open(file);

        assertEquals(before, snapshot());
        assertEquals(widths, widths());
        SortDirective sort = jcards.getFrame().getSortedColumn();
        assertEquals("Price", sort.getFieldName());
        assertFalse(sort.isAscending());
        // what DBDefXML wrote, not only what the parser read back
        bought = (DateFieldDef) def.getFieldDef("Bought");
        assertEquals("dd/MM/yyyy", bought.getDateFormat());
        assertEquals("01/02/2020", bought.getDefaultValue());
        assertTrue(bought.isDatePrepopulated());
        notes = (MemoFieldDef) def.getFieldDef("Notes");
        assertEquals(5, notes.getMemoLines());
        assertTrue(notes.isDisplayAsHTML() && notes.isAutoFold());
        cover = (ImageFieldDef) def.getFieldDef("Cover");
        assertEquals(new Dimension(40, 60), cover.getResizeDimension());
        assertTrue(cover.isAutoFold() && cover.isMaintainAspectRatio() && !cover.isStoreInDB());
        rating = (NumberFieldDef) def.getFieldDef("Rating");
        assertEquals(Locale.GERMANY, rating.getLocale());
        assertEquals(NumberFieldDef.NUMBER_TYPE.PERCENTAGE, rating.getNumType());
        assertEquals(1, rating.getDecimalPlaces());
        shelf = (CategoryFieldDef) def.getFieldDef("Shelf");
        assertEquals(FieldType.LIST, shelf.getType());
        assertEquals("Genre", shelf.getCategory());
        assertTrue(shelf.isMandatory());
        // The formula of the calculated field comes back as its default value.
        assertEquals("'Price' 'Pages' /", def.getFieldDef("Price per page").getDefaultValue());
        // The counter's value survives the round trip.
        assertEquals(Integer.valueOf(4), def.getCounters().get("Book number"));
        // A 6.5 file keeps calculations allowed.
        assertTrue(def.areCalculationsAllowed());
    }

    @Test
    public void passwordEncryptsTheFile() throws Exception {
        File file = new File(tmp.getRoot(), "secret.jca");
        // the password is not logged
        final List<Object> logged = new ArrayList<Object>();
        // Only the parameters of each record are captured, not the formatted messages, and these
        // are what the password check searches.
        Handler handler = new StreamHandler() {
            public void publish(LogRecord record) {
                logged.addAll(Arrays.asList(record.getParameters() == null ? new Object[0] : record.getParameters()));
            }
        };
        Logger logger = Logger.getLogger(JCAReader.class.getName());
        // Level ALL lets every record reach the handler. The finally block removes the handler and
        // restores the inherited level so that later tests are unaffected.
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        try {
            jcards.save(file, "secret", false);
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
        assertFalse(logged.contains("secret"));
        assertTrue(JCAReader.isEncrypted(file));
        assertTrue(JCAReader.checkPassword(file, "secret"));
        assertFalse(JCAReader.checkPassword(file, "Secret"));
        // ISO-8859-1 maps each byte to one char, so a title stored as plain text would show up;
        // its absence means the cards are not stored in the clear.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Time Machine"));
        try {
            // A null password on an encrypted file must throw rather than open the cards.
            new JCAReader(jcards).openFile(file, null);
            fail("opened without its password");
        } catch (JCAException ex) {
            assertEquals(JCards.getMessage("missing.password"), ex.getMessage());
        }

        // a plain save keeps the file and its password
        assertNull(Dialogs.messageOf(() -> jcards.saveFile(false)));
        // Clearing both before opening proves that the three cards come from the re-saved
        // encrypted file, read with its password.
        def.clear();
        jcards.getCards().clear();
        new JCAReader(jcards).openFile(file, "secret");
        assertEquals(3, jcards.getCards().getRowCount());
        assertEquals("The Time Machine", jcards.getCards().getValue(0, 0));
    }

    @Test
    public void version5FileHasNoCalculatedFields() throws Exception {
        File file = new File(tmp.getRoot(), "books.jc5");
        // The true flag saves in the 5.1 format, which leaves out the calculated field.
        jcards.save(file, null, true);
        assertEquals("5.1", JCAReader.readHeader(file).get(JCAReader.VERSION));
        open(file);
        assertNull(def.getFieldDef("Price per page"));
        // Without the calculated field, Price sits at index 5 and its first value reads back as
        // the number 7.99.
        assertEquals("Price", def.getFieldDef(5).getName());
        assertEquals(7.99, jcards.getCards().getValueAt(0, 5));
        assertFalse(def.areCalculationsAllowed());

        // a plain save keeps the version
        assertNull(Dialogs.messageOf(() -> jcards.saveFile(false)));
        assertEquals("5.1", JCAReader.readHeader(file).get(JCAReader.VERSION));
        // Building a new example turns calculations back on, so the 5.1 setting does not carry
        // into the next database.
        jcards.createExampleDB();
        assertTrue(def.areCalculationsAllowed());
    }

    @Test
    public void picturesAreStoredInTheFile() throws Exception {
        // A 4 by 6 picture, so a width and a height read back can be told apart.
        File picture = tmp.newFile("cover.png");
        ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        ImageFieldDef cover = (ImageFieldDef) FieldDef.createFieldDef("Cover", FieldType.IMAGE);
        cover.setStoreInDB(true);
        def.addFieldDef(cover);
        // Ten empty cells for the example's fields, then the picture path as the eleventh, at
        // index 10 where Cover was added.
        List<String> card = new ArrayList<String>(Arrays.asList(new String[10]));
        card.set(0, "Pictured");
        card.add(picture.getPath());
        jcards.getCards().addCard(card);

        File file = new File(tmp.getRoot(), "pictures.jca");
        jcards.save(file, null, false);
        // Saving replaces the path in the card with a pic: name that the reader uses to find the
        // copy inside the file.
        String name = jcards.getCards().getValue(3, 10);
        assertTrue(name, name.startsWith("pic:"));
        assertEquals(4, ImageIO.read(JCAReader.getImageInputStream(file, name)).getWidth());

        // Deleting the source and saving again shows that the stored copy is carried over from the
        // card file itself.
        assertTrue(picture.delete());
        jcards.save(file, null, false);
        open(file);
        assertEquals(name, jcards.getCards().getValue(3, 10));
        assertEquals(6, ImageIO.read(JCAReader.getImageInputStream(file, name)).getHeight());
        assertTrue(jcards.getCards().getValueAt(3, 10) instanceof Icon);

        // a stored picture that cannot be copied from the card file stops the save
        File copy = new File(tmp.getRoot(), "copy.jca");
        // Overwriting the card file loses the stored picture, so saving to another file must throw
        // and must not create that file.
        Files.write(file.toPath(), "not a card file".getBytes("UTF-8"));
        try {
            jcards.save(copy, null, false);
            fail("saved without the stored picture");
        } catch (IOException ex) {
            assertFalse(copy.exists());
        }

        // unticking "store in DB" drops the stored pictures
        jcards.getCards().removeImageDBFileRefs("Cover");
        // The cell is left null rather than keeping the old pic: name.
        assertNull(jcards.getCards().getValue(3, 10));
    }

    @Test
    public void filesThatAreNotCardFilesAreRefused() throws Exception {
        File text = tmp.newFile("notes.jca");
        Files.write(text.toPath(), "not a card file".getBytes("UTF-8"));
        // Plain text is not taken as a card file, and readHeader returns an empty map for it
        // instead of throwing.
        assertFalse(JCAReader.isJCAFile(text));
        assertTrue(JCAReader.readHeader(text).isEmpty());
        assertEquals(JCards.getMessage("not.jcards.file"), Dialogs.messageOf(() -> jcards.openFile(text.getPath())));
        // The failed open leaves the example's three cards in place.
        assertEquals(3, jcards.getCards().getRowCount());
    }
}
