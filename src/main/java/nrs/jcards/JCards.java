package nrs.jcards;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileNameExtensionFilter;

import nrs.jcards.fields.CalculatedFieldDef;
import nrs.jcards.fields.CategoryFieldDef;
import nrs.jcards.fields.CounterFieldDef;
import nrs.jcards.fields.FieldDef;
import nrs.jcards.fields.FieldType;
import nrs.jcards.fields.NumberFieldDef;
import nrs.jcards.gui.JCAPreviewPanel;
import nrs.jcards.gui.JCardsFrame;
import nrs.jcards.gui.action.ActionEnum;
import nrs.jcards.io.JCAException;
import nrs.jcards.io.JCAReader;

/**
 * The card database program: the open database's cards and card file, and the program's
 * strings and settings.
 */
public class JCards {
    private static final ResourceBundle labels = ResourceBundle.getBundle("nrs.jcards.props.labels");
    private static final ResourceBundle buttons = ResourceBundle.getBundle("nrs.jcards.props.buttons");
    private static final ResourceBundle messages = ResourceBundle.getBundle("nrs.jcards.props.messages");
    private static final UserSettings userSettings = new UserSettings();
    private static final Logger log = Logger.getLogger(JCards.class.getName());

    private Cards cards = new Cards(this);
    private JCardsFrame frame;
    private File cardFile;
    private String password;
    /**
     * A new database is created and last saved at the same moment.
     */
    private long creationDate = System.currentTimeMillis();
    private long modifiedDate = creationDate;

    /**
     * Creates the program with an empty database and its main window.
     */
    public JCards() {
        frame = new JCardsFrame(this);
    }

    /**
     * Starts the program.
     *
     * @param args a card file to open, optional
     */
    public static void main(final String[] args) {
        // Swing components must be built and shown on the event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JCards jcards = new JCards();
                jcards.getFrame().setVisible(true);
                // The file opens before the welcome dialog is shown.
                if (args.length > 0) {
                    jcards.openFile(args[0]);
                }
                if (userSettings.isShowWelcome()) {
                    jcards.getFrame().getAction(ActionEnum.WELCOME).actionPerformed(null);
                }
            }
        });
    }

    /**
     * @param key the key of a label string
     * @return the label string
     */
    public static String getLabelString(String key) {
        return labels.getString(key);
    }

    /**
     * @param key the key of a button string
     * @return the button string
     */
    public static String getButtonString(String key) {
        return buttons.getString(key);
    }

    /**
     * @param key the key of a message
     * @return the message
     */
    public static String getMessage(String key) {
        return messages.getString(key);
    }

    /**
     * @param key the key of a message pattern
     * @param args the values for the pattern
     * @return the message
     */
    public static String getFormattedMessage(String key, Object... args) {
        return MessageFormat.format(getMessage(key), args);
    }

    /**
     * @return the user's settings
     */
    public static UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * @return the main window
     */
    public JCardsFrame getFrame() {
        return frame;
    }

    /**
     * @return the cards of the open database
     */
    public Cards getCards() {
        return cards;
    }

    /**
     * @return the card file of the open database, or null if it has never been saved
     */
    public File getCardFile() {
        return cardFile;
    }

    /**
     * @return when the database was created, in milliseconds
     */
    public long getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate when the database was created, in milliseconds
     */
    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return when the database was last saved, in milliseconds
     */
    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * @param modifiedDate when the database was last saved, in milliseconds
     */
    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Empties the database for a new one.
     */
    private void newDB() {
        DBDef.getInstance().clear();
        cards.clear();
        cardFile = null;
        password = null;
        creationDate = System.currentTimeMillis();
        modifiedDate = creationDate;
    }

    /**
     * A chooser of card files that previews the chosen file's header. To save, it offers a
     * filter for 6.5 .jca files and one for 5.1 .jc5 files.
     */
    JFileChooser createChooser(boolean saveMode) {
        // Starts in the card file's folder; null lets the chooser use its default folder.
        JFileChooser chooser = new JFileChooser(cardFile == null ? null : cardFile.getParentFile());
        // before the preview listens, as it leaves no filter chosen
        chooser.setAcceptAllFileFilterUsed(false);
        JCAPreviewPanel preview = new JCAPreviewPanel(saveMode);
        chooser.setAccessory(preview);
        chooser.addPropertyChangeListener(preview);
        if (saveMode) {
            FileNameExtensionFilter jca = new FileNameExtensionFilter(getLabelString("jcards.files"), "jca");
            chooser.addChoosableFileFilter(jca);
            chooser.addChoosableFileFilter(new FileNameExtensionFilter(getLabelString("jcards5.files"), "jc5"));
            // The .jca filter is chosen first.
            chooser.setFileFilter(jca);
        } else {
            chooser.addChoosableFileFilter(new FileNameExtensionFilter(getLabelString("jcards.all.files"), "jca", "jc5"));
        }
        return chooser;
    }

    /**
     * Asks for a password.
     *
     * @return the password, empty for none, or null if the user cancelled
     */
    private String askPassword(String message) {
        JPasswordField field = new JPasswordField(20);
        int option = JOptionPane.showConfirmDialog(frame, new Object[] {message, field},
                getLabelString("password"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel gives null; OK on an empty field gives an empty string, which means no password.
        return option == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
    }

    private void showError(Exception ex) {
        log.log(Level.WARNING, "Card file failure", ex);
        JOptionPane.showMessageDialog(frame, ex.getMessage(), getMessage("error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Opens a card file in place of the open database, asking for its password if it has one.
     *
     * @param fileName the card file, or null to choose it
     */
    public void openFile(String fileName) {
        log.entering("JCards", "openFile", fileName);
        File file;
        if (fileName == null) {
            JFileChooser chooser = createChooser(false);
            if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            file = chooser.getSelectedFile();
        } else {
            file = new File(fileName);
        }
        try {
            String filePassword = null;
            // The password is asked for and checked before the open database is emptied, so a
            // cancel or a wrong password leaves it as it was.
            if (JCAReader.isEncrypted(file)) {
                filePassword = askPassword(getFormattedMessage("enter.password", file.getName()));
                if (filePassword == null) {
                    return;
                }
                if (!JCAReader.checkPassword(file, filePassword)) {
                    throw new JCAException(getMessage("wrong.password"));
                }
            }
            // The reader fills the shared definition and cards, so they are emptied first; a
            // failure from here on leaves an empty or part-read database with no card file.
            newDB();
            JCAReader reader = new JCAReader(this);
            reader.openFile(file, filePassword);
            // Set only after reading succeeds.
            cardFile = file;
            password = filePassword;
            frame.refresh(reader.getSortedColumn(), reader.getColumnWidths());
        } catch (Exception ex) {
            showError(ex);
        }
        log.exiting("JCards", "openFile");
    }

    /**
     * Saves the database: to its card file, keeping its password, or to a file, version and
     * password that the user chooses.
     *
     * @param saveAs true to choose the file
     */
    public void saveFile(boolean saveAs) {
        log.entering("JCards", "saveFile", saveAs);
        File file = cardFile;
        String filePassword = password;
        // Saving in place keeps the file's version, read from its extension.
        boolean version5 = file != null && file.getName().endsWith(".jc5");
        if (saveAs || file == null) {
            JFileChooser chooser = createChooser(true);
            if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // The accept-all filter is off and every filter offered names one extension, so this
            // is "jca" or "jc5".
            String extension = ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0];
            version5 = extension.equals("jc5");
            file = chooser.getSelectedFile();
            // Adds the extension when missing: "books" becomes "books.jca". The match is
            // case-sensitive, so "books.JCA" becomes "books.JCA.jca".
            if (!file.getName().endsWith("." + extension)) {
                file = new File(file.getPath() + "." + extension);
            }
            // Save As always asks for a password anew; cancel drops the save.
            filePassword = askPassword(getMessage("new.password"));
            if (filePassword == null) {
                return;
            }
        }
        try {
            save(file, filePassword, version5);
        } catch (Exception ex) {
            showError(ex);
        }
        log.exiting("JCards", "saveFile");
    }

    /**
     * Saves the database, which then belongs to that file and password.
     */
    void save(File file, String filePassword, boolean version5) throws IOException, JCAException {
        if (cardFile == null) {
            // the pictures already stored are copied from the card file, which is new
            cardFile = file;
        }
        // Set before writing so the file records this save's time.
        modifiedDate = System.currentTimeMillis();
        new JCAReader(this).saveFile(file, filePassword, frame.getColumnWidths(), version5);
        cardFile = file;
        // The password is kept only after the file is written.
        password = filePassword;
        frame.refresh(frame.getSortedColumn(), null);
    }

    /**
     * Replaces the open database with a small example of books.
     */
    public void createExampleDB() {
        log.entering("JCards", "createExampleDB");
        newDB();
        DBDef def = DBDef.getInstance();
        // Copied into an ArrayList, as Arrays.asList gives a list of fixed size.
        def.getCategories().put("Genre", new ArrayList<String>(Arrays.asList("Fiction", "History", "Science")));
        // The next number is 4, as the three example cards take 1 to 3.
        def.getCounters().put("Book number", 4);
        FieldDef title = FieldDef.createFieldDef("Title", FieldType.STRING);
        title.setMandatory(true);
        def.addFieldDef(title);
        def.addFieldDef(FieldDef.createFieldDef("Author", FieldType.STRING));
        CategoryFieldDef genre = (CategoryFieldDef) FieldDef.createFieldDef("Genre", FieldType.CATEGORY);
        genre.setCategory("Genre");
        def.addFieldDef(genre);
        CounterFieldDef number = (CounterFieldDef) FieldDef.createFieldDef("Number", FieldType.COUNTER);
        number.setCounter("Book number");
        number.setNumType(NumberFieldDef.NUMBER_TYPE.INTEGER, Locale.getDefault());
        def.addFieldDef(number);
        NumberFieldDef pages = (NumberFieldDef) FieldDef.createFieldDef("Pages", FieldType.NUMBER);
        pages.setNumType(NumberFieldDef.NUMBER_TYPE.INTEGER, Locale.getDefault());
        def.addFieldDef(pages);
        NumberFieldDef price = (NumberFieldDef) FieldDef.createFieldDef("Price", FieldType.NUMBER);
        // Uses the UK locale for the currency whatever the default locale is.
        price.setNumType(NumberFieldDef.NUMBER_TYPE.CURRENCY, Locale.UK);
        def.addFieldDef(price);
        CalculatedFieldDef perPage = (CalculatedFieldDef) FieldDef.createFieldDef("Price per page", FieldType.CALCULATED);
        // Postfix: Price divided by Pages. For the first card 7.99 / 118 gives 0.068 at three
        // places.
        perPage.setCalculation("'Price' 'Pages' /");
        perPage.setDecimalPlaces(3);
        def.addFieldDef(perPage);
        def.addFieldDef(FieldDef.createFieldDef("Bought", FieldType.DATE));
        def.addFieldDef(FieldDef.createFieldDef("Read", FieldType.BOOLEAN));
        def.addFieldDef(FieldDef.createFieldDef("Notes", FieldType.MEMO));
        // Values in field order; the calculated field's slot is null since its value is never
        // stored.
        cards.addCard(Arrays.asList("The Time Machine", "H. G. Wells", "Fiction", "1", "118", "7.99",
                null, "2021-03-14", "true", "A trip to the year 802,701."));
        cards.addCard(Arrays.asList("The Histories", "Herodotus", "History", "2", "716", "12.50",
                null, "2019-07-02", "false", "Nine books."));
        cards.addCard(Arrays.asList("On the Origin of Species", "Charles Darwin", "Science", "3", "502",
                "9.95", null, "2023-11-20", "true", null));
        frame.refresh(null, null);
        log.exiting("JCards", "createExampleDB");
    }
}
