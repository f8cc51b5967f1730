package nrs.jcards.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nrs.jcards.Cards;
import nrs.jcards.DBDef;
import nrs.jcards.JCards;
import nrs.jcards.UserSettings;
import nrs.jcards.fields.CalculatedFieldDef;
import nrs.jcards.fields.CategoryFieldDef;
import nrs.jcards.fields.CounterFieldDef;
import nrs.jcards.fields.DateFieldDef;
import nrs.jcards.fields.FieldDef;
import nrs.jcards.fields.FieldType;
import nrs.jcards.fields.ImageFieldDef;
import nrs.jcards.fields.MemoFieldDef;
import nrs.jcards.fields.NumberFieldDef;
import nrs.util.PostfixCalculator;

/**
 * Panel to allow the editing of the field details.
 * 
 * The following fields are available for editing depending on the field type:
 * <p>
 * <b>GENERAL</b>
 * <p>
 * Name - of field
 * <p>
 * Type - of field
 * <p>
 * 
 * <b>CATEGORY ATTRIBUTES</b>
 * <p>
 * Category name - that holds the values for the category field drop-down list.
 * <p>
 * 
 * <b>DATE ATTRIBUTES</b>
 * <p>
 * Display date format e.g. yyyy-MM-dd
 * <p>
 * Use today's date as default value.
 * <p>
 * 
 * <b>MEMO ATTRIBUTES</b>
 * <p>
 * Number of memo lines that are displayed.
 * <p>
 * Display memo as HTML.
 * 
 * <p>
 * <b>NUMBER ATTRIBUTES</b>
 * <p>
 * Number format: number, integer, currency, percent
 * <p>
 * Decimal places: 0-10
 * 
 * <p>
 * <b>IMAGE ATTRIBUTES</b>
 * <p>
 * Auto-fold
 * <p>
 * Store in database - set this to store the image files in the card database
 * <p>
 * Resize image - resize the image file to the specified width and height.
 * <p>
 * Maintain aspect ratio
 * 
 * <b>COUNTER ATTRIBUTES</b>
 * <p>
 * Counter name - that holds the sequence for the counter field.
 * 
 * <p>
 * <b>CALCULATED FIELD ATTRIBUTES</b>
 * <p>
 * Calculation: postfix expression that results in a number. Field names need to
 * begin and end with ' and math functions are supported.
 * These results in numbers so the display attributes are the same as for numbers.
 * <p>
 * Number format: number, integer, currency, percent - see above.
 * <p>
 * Decimal places: 0-10
 * 
 * <b>ALL FIELD TYPES</b>
 * <p>
 * Mandatory - this ensures that an empty string is not used. Counter or
 * calculated fields cannot be mandatory.
 * <p>
 * Default value - if this is specified, then any new card will automatically
 * have this in the associated field.
 */
public class EditFieldPanel extends JPanel implements ActionListener, ItemListener {

    /**
     * -1 means a new field. After the first successful save it holds the new field's position.
     */
    private int fieldIndex = -1;

    private JDialog parent;

    private Cards cards;

    private JCheckBox manCB, todayCB, displayHTMLCB, autoFoldCB,
            imageCopyCB, maintainAspectRatioCB;

    private JComboBox fieldType, dateFormat, catName, countName, numType, localeCB;

    private JLabel numberExample;

    private JSpinner memoLines, decimalPlaces;

    private JTextField fieldNameTF, defaultValueTF, resizeWidthTF, resizeHeightTF;

    private JPanel imageResizePanel;

    private JButton updateButton;

    /**
     * Maps each input component to its label so that flipComponent can hide or show both together.
     * The image resize row is keyed by its panel, not by its text fields.
     */
    private Map<JComponent, JLabel> labels = new HashMap<JComponent, JLabel>(10);

    private static final Logger log = Logger.getLogger(EditFieldPanel.class.getName());

    /**
     * The value has three fraction digits and a thousands group, so the example shows both
     * rounding to the chosen decimal places and the locale's separators.
     */
    private static final double EXAMPLE_NUMBER = 123456.789;

    private class NumberTypeListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // Every change of number type overwrites the decimal places: 0 for integer, 2 for the
            // other types. Any value the user chose earlier is lost.
            switch (numType.getSelectedIndex()) {
                case 1: // integer
                    decimalPlaces.setValue(0);
                    break;
                default:
                    decimalPlaces.setValue(2);
                    break;
            }
        }
    }

    /**
     * This one listener is registered on the number type, the locale combo box and the decimal
     * places model, so a change to any of them refreshes the example.
     */
    private class ExampleNumberListener implements ChangeListener, ItemListener {

        public void stateChanged(ChangeEvent e) {
            updateExampleNumber();
        }

        public void itemStateChanged(ItemEvent e) {
            updateExampleNumber();
        }
    }

    /**
     * @param parent the parent dialog for the dialogs
     * @param fieldIndex the existing field index or -1 if a new field is to be
     * added
     * @param cards the cards currently in use
     */
    public EditFieldPanel(JDialog parent, int fieldIndex, Cards cards) {
        this.fieldIndex = fieldIndex;
        this.parent = parent;
        this.cards = cards;

        FieldDef fdef = null;
        DBDef dbDef = DBDef.getInstance();
        if (fieldIndex > -1) {
            fdef = dbDef.getFieldDef(fieldIndex);
        }

        Font labelFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD);

        // create a titled border
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                JCards.getLabelString("edit.field"), TitledBorder.CENTER, TitledBorder.ABOVE_TOP));

        // create a bagLayout
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        JLabel l;

        l = new JCardsLabel("name");
        l.setFont(labelFont);
        fieldNameTF = new JTextField(20);
        l.setLabelFor(fieldNameTF);
        addElements(l, fieldNameTF);

        l = new JCardsLabel("type");
        l.setFont(labelFont);
        fieldType = new JComboBox();
        fieldType.setToolTipText(JCards.getButtonString("type.tt"));
        l.setLabelFor(fieldType);
        addElements(l, fieldType);

        boolean addedCategory = false;
        boolean addedCounter = false;
        boolean addedCalculated = false;
        boolean addedDate = false;

        if (fdef != null) {
            // editing existing field so only offer its own type, string and memo
            FieldType dType = fdef.getType();
            for (FieldType fType : FieldType.values()) {
                if (dType.equals(fType) || fType.equals(FieldType.STRING) ||
                        fType.equals(FieldType.MEMO)) {
                    fieldType.addItem(fType.getName());
                }
            }

            // nasty case to add the correct additional field selectors e.g.
            // category, date and counter
            switch (dType) {
                case CATEGORY:
                case LIST:
                    addedCategory = true;
                    break;
                case COUNTER:
                    addedCounter = true;
                    break;
                case CALCULATED:
                    addedCalculated = true;
                    break;
                case DATE:
                    addedDate = true;
            }
        } else {
            for (FieldType fType : FieldType.values()) {
                if (fType.isShowInFieldList()) {
                    fieldType.addItem(fType.getName());
                }
            }

            // A new field starts with every optional selector allowed. The checks below then drop
            // the ones the database cannot support.
            addedDate = true;
            addedCalculated = true;
            addedCounter = true;
            addedCategory = true;
        }

        // remove category and list if there are no definitions
        if (addedCategory && !dbDef.hasCategories()) {
            fieldType.removeItem(FieldType.CATEGORY.getName());
            fieldType.removeItem(FieldType.LIST.getName());
            addedCategory = false;
        }

        // remove counter if there are no definitions
        if (addedCounter && !dbDef.hasCounters()) {
            fieldType.removeItem(FieldType.COUNTER.getName());
            addedCounter = false;
        }

        // remove calculated if they are not allowed in the card type
        if (addedCalculated && !dbDef.areCalculationsAllowed()) {
            fieldType.removeItem(FieldType.CALCULATED.getName());
        }

        // add the listener after the field types have been added so it is not
        // fired while the list is being filled
        fieldType.addItemListener(this);

        if (addedCategory) {
            l = new JCardsLabel("category");
            l.setFont(labelFont);
            catName = new JComboBox();
            Map<String, List<String>> cats = dbDef.getCategories();
            for (String cn : cats.keySet()) {
                catName.addItem(cn);
            }
            catName.setEnabled(false);
            l.setLabelFor(catName);
            addElements(l, catName);
        }

        if (addedCounter) {
            l = new JCardsLabel("counter");
            l.setFont(labelFont);
            countName = new JComboBox();
            Map counts = dbDef.getCounters();
            Iterator it = counts.keySet().iterator();
            while (it.hasNext()) {
                countName.addItem(it.next());
            }
            countName.setEnabled(false);
            l.setLabelFor(countName);
            addElements(l, countName);
        }

        l = new JCardsLabel("default");
        l.setFont(labelFont);
        defaultValueTF = new JTextField(20);
        l.setLabelFor(defaultValueTF);
        addElements(l, defaultValueTF);

        l = new JCardsLabel("mandatory");
        l.setFont(labelFont);
        manCB = new JCheckBox();
        l.setLabelFor(manCB);
        addElements(l, manCB);

        if (addedDate) {
            l = new JCardsLabel("date.format");
            l.setFont(labelFont);
            dateFormat = new JComboBox();
            dateFormat.setEditable(true);
            dateFormat.setEnabled(false);
            dateFormat.setToolTipText(JCards.getLabelString("date.format.tt"));
            for (int i = 0; i < UserSettings.DATE_FORMATS.length; i++) {
                dateFormat.addItem(UserSettings.DATE_FORMATS[i]);
            }
            l.setDisplayedMnemonic(KeyEvent.VK_F);
            l.setLabelFor(dateFormat);
            addElements(l, dateFormat);

            l = new JCardsLabel("use.today");
            l.setFont(labelFont);
            todayCB = new JCheckBox();
            todayCB.setEnabled(false);
            l.setDisplayedMnemonic(KeyEvent.VK_S);
            l.setLabelFor(todayCB);
            addElements(l, todayCB);
        }

        l = new JCardsLabel("memo.lines");
        l.setFont(labelFont);
        // Memo lines run from 2 to 30, starting at 2.
        SpinnerNumberModel memoModel = new SpinnerNumberModel(2, 2, 30, 1);
        memoLines = new JSpinner(memoModel);
        l.setLabelFor(memoLines);
        addElements(l, memoLines);
        flipComponent(false, memoLines);

        l = new JCardsLabel("memo.display.as.html");
        l.setFont(labelFont);
        displayHTMLCB = new JCheckBox();
        displayHTMLCB.setToolTipText(JCards.getLabelString("memo.display.as.html.tt"));
        l.setLabelFor(displayHTMLCB);
        addElements(l, displayHTMLCB);
        flipComponent(false, displayHTMLCB);

        l = new JCardsLabel("num.type");
        l.setFont(labelFont);
        numType = new JComboBox();

        // order is significant
        numType.addItem(JCards.getLabelString("number"));
        numType.addItem(JCards.getLabelString("integer"));
        numType.addItem(JCards.getLabelString("currency"));
        numType.addItem(JCards.getLabelString("percentage"));

        // need state change to update decimal places
        ExampleNumberListener exampleNumberListener = new ExampleNumberListener();
        NumberTypeListener ntl = new NumberTypeListener();
        numType.addItemListener(ntl);
        numType.addItemListener(exampleNumberListener);
        l.setLabelFor(numType);
        addElements(l, numType);
        flipComponents(false, numType);

        // set the locale options (have to remove the language only Locales)
        l = new JCardsLabel("locale");
        l.setFont(labelFont);
        Vector<String> localeList = new Vector<String>();
        for (Locale loc : NumberFormat.getAvailableLocales()) {
            String s = loc.toString();
            // Keeps only language_country codes such as "de_DE". Codes like "de" (2 characters)
            // and "th_TH_TH" (8 characters) are dropped. updateNumber and updateExampleNumber
            // depend on this because they split on "_" and read exactly two parts.
            if (s.length() == 5) {
                localeList.add(s);
            }
        }

        // sort the available locales and default to the user's locale
        Collections.sort(localeList);
        localeCB = new JComboBox(localeList);
        // If the default locale's code is not in the list, this combo box is not editable, so the
        // selection stays on the first sorted entry.
        localeCB.setSelectedItem(Locale.getDefault().toString());
        localeCB.addItemListener(exampleNumberListener);
        l.setLabelFor(localeCB);
        addElements(l, localeCB);
        flipComponents(false, localeCB);

        l = new JCardsLabel("decimal.places");
        l.setFont(labelFont);
        // Decimal places run from 0 to 10. The listener keeps the example label in step with the
        // spinner.
        SpinnerNumberModel dpModel = new SpinnerNumberModel(2, 0, 10, 1);
        dpModel.addChangeListener(exampleNumberListener);
        decimalPlaces = new JSpinner(dpModel);
        l.setLabelFor(decimalPlaces);
        addElements(l, decimalPlaces);
        flipComponents(false, decimalPlaces);

        l = new JCardsLabel("example");
        l.setFont(labelFont);
        // This is the initial text before any number type or locale event. In en_US it reads
        // "123,456.789", because the default format allows three fraction digits.
        numberExample = new JLabel(NumberFormat.getNumberInstance().format(EXAMPLE_NUMBER));
        l.setLabelFor(numberExample);
        addElements(l, numberExample);
        flipComponents(false, numberExample);

        l = new JCardsLabel("auto.fold");
        l.setFont(labelFont);
        autoFoldCB = new JCheckBox();
        autoFoldCB.setToolTipText(JCards.getLabelString("auto.fold.tt"));
        l.setLabelFor(autoFoldCB);
        addElements(l, autoFoldCB);
        flipComponents(false, autoFoldCB);

        l = new JCardsLabel("store.in.db");
        l.setFont(labelFont);
        imageCopyCB = new JCheckBox();
        imageCopyCB.setToolTipText(JCards.getLabelString("store.in.db.tt"));
        imageCopyCB.addItemListener(new ItemListener() {

            public void itemStateChanged(final ItemEvent e) {
                // asked once the click is over, as the question takes the focus from the box,
                // which would tick it again
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        confirmImageStoreDeselection(e);
                    }
                });
            }
        });
        l.setLabelFor(imageCopyCB);
        addElements(l, imageCopyCB);
        flipComponents(false, imageCopyCB);

        l = new JCardsLabel("auto.resize");
        l.setFont(labelFont);
        imageResizePanel = getImageResizePanel();
        l.setLabelFor(resizeWidthTF);
        addElements(l, imageResizePanel);
        flipComponents(false, imageResizePanel);

        l = new JCardsLabel("maintain.aspect.ratio");
        l.setFont(labelFont);
        maintainAspectRatioCB = new JCheckBox();
        l.setLabelFor(maintainAspectRatioCB);
        addElements(l, maintainAspectRatioCB);
        flipComponents(false, maintainAspectRatioCB);

        updateButton = new JCardsButton("update", JCardsFrame.getImage("/pics/save.png"));
        updateButton.addActionListener(this);
        GridBagConstraints gbc = new GridBagConstraints();
        // Weight 1 in both directions lets this cell absorb the spare space, which pins the button
        // to the bottom of the panel.
        gbc.weightx = 1.0f;
        gbc.weighty = 1.0f;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.SOUTH;
        add(updateButton, gbc);

        if (fdef == null) {
            // create string field by default
            fieldType.setSelectedItem(FieldType.STRING.getName());
        } else {
            // set the default values from the field definition
            fieldNameTF.setText(fdef.getName());
            // The item listener only fires if this selection differs from the current one. The
            // switch below therefore flips the type-specific components itself, so the layout is
            // correct either way.
            fieldType.setSelectedItem(fdef.getTypeName());

            switch (fdef.getType()) {
                case CATEGORY:
                case LIST:
                    CategoryFieldDef cfd = (CategoryFieldDef) fdef;
                    catName.setSelectedItem(cfd.getCategory());
                    flipComponents(true, catName);
                    break;

                case COUNTER:
                    // Counters take no default value, so the text box is disabled and emptied.
                    defaultValueTF.setEnabled(false);
                    defaultValueTF.setText(null);
                    CounterFieldDef cofd = (CounterFieldDef) fdef;
                    countName.setSelectedItem(cofd.getCounter());
                    // Setting the index fires NumberTypeListener, which resets the decimal places
                    // to 0 or 2, so the stored decimal places must be applied after this line,
                    // never before. The index is the enum ordinal, so NUMBER_TYPE must keep the
                    // same order as the numType drop-down.
                    numType.setSelectedIndex(cofd.getNumType().ordinal());
                    dpModel.setValue(cofd.getDecimalPlaces());
                    localeCB.setSelectedItem(cofd.getLocale().toString());
                    updateExampleNumber();
                    flipComponents(true, countName, numType, decimalPlaces,
                            localeCB, numberExample);
                    break;

                case CALCULATED:
                    CalculatedFieldDef clfd = (CalculatedFieldDef) fdef;
                    // Same ordering as for counters: the type change resets the decimal places, so
                    // the stored value is set on the next line.
                    numType.setSelectedIndex(clfd.getNumType().ordinal());
                    dpModel.setValue(clfd.getDecimalPlaces());
                    localeCB.setSelectedItem(clfd.getLocale().toString());
                    updateExampleNumber();
                    flipComponents(true, numType, decimalPlaces, localeCB, numberExample);
                    break;

                case DATE:
                    DateFieldDef dfd = (DateFieldDef) fdef;
                    dateFormat.setSelectedItem(dfd.getDateFormat());
                    todayCB.setSelected(dfd.isDatePrepopulated());
                    flipComponents(true, dateFormat, todayCB);
                    break;

                case MEMO:
                    MemoFieldDef mfd = (MemoFieldDef) fdef;
                    memoModel.setValue(mfd.getMemoLines());
                    displayHTMLCB.setSelected(mfd.isDisplayAsHTML());
                    autoFoldCB.setSelected(mfd.isAutoFold());
                    flipComponents(true, memoLines, displayHTMLCB, autoFoldCB);
                    break;

                case NUMBER:
                    NumberFieldDef nfd = (NumberFieldDef) fdef;
                    // Same ordering as for counters: the type change resets the decimal places, so
                    // the stored value is set on the next line.
                    numType.setSelectedIndex(nfd.getNumType().ordinal());
                    dpModel.setValue(nfd.getDecimalPlaces());
                    localeCB.setSelectedItem(nfd.getLocale().toString());
                    updateExampleNumber();
                    flipComponents(true, numType, decimalPlaces, localeCB, numberExample);
                    break;

                case IMAGE:
                    ImageFieldDef ifd = (ImageFieldDef) fdef;
                    autoFoldCB.setSelected(ifd.isAutoFold());
                    imageCopyCB.setSelected(ifd.isStoreInDB());
                    maintainAspectRatioCB.setSelected(ifd.isMaintainAspectRatio());
                    if (ifd.getResizeDimension() != null) {
                        resizeWidthTF.setText(Integer.toString(ifd.getResizeDimension().width));
                        resizeHeightTF.setText(Integer.toString(ifd.getResizeDimension().height));
                    }
                    flipComponents(true, autoFoldCB, imageCopyCB, imageResizePanel, maintainAspectRatioCB);
                    break;

                default:
                // nothing special to do
                }

            // set attributes common to all field types
            manCB.setSelected(fdef.isMandatory());
            String defVal = fdef.getDefaultValue();
            if (defVal != null) {
                defaultValueTF.setText(defVal);
            }
        }

        // set the button to respond to the enter key
        parent.getRootPane().setDefaultButton(updateButton);
    }

    private void confirmImageStoreDeselection(ItemEvent e) {
        // ask the confirmation question when unchecking the storeDB checkbox
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            int conf = JOptionPane.showConfirmDialog(parent,
                    JCards.getMessage("img.store.deselect"),
                    JCards.getMessage("confirm"),
                    JOptionPane.YES_NO_OPTION);
            // Choosing "no" ticks the box again, which fires a SELECTED event, so the question is
            // not asked again. Closing the dialog returns CLOSED_OPTION and leaves the box
            // unticked.
            if (conf == JOptionPane.NO_OPTION) {
                imageCopyCB.setSelected(true);
            }
        }
    }

    private JPanel getImageResizePanel() {
        JPanel p = new JPanel();
        resizeWidthTF = new JTextField(3);
        resizeWidthTF.setToolTipText(JCards.getLabelString("auto.resize.tt"));
        p.add(resizeWidthTF);
        p.add(new JLabel(" x "));
        resizeHeightTF = new JTextField(3);
        resizeHeightTF.setToolTipText(JCards.getLabelString("auto.resize.tt"));
        p.add(resizeHeightTF);

        // inner class to verify the new field value
        class IntegerVerifier extends InputVerifier {

            /**
             * Returning the verify result keeps the focus in the field until the text is valid.
             */
            @Override
            public boolean shouldYieldFocus(JComponent input) {
                return verify(input);
            }

            @Override
            public boolean verify(JComponent input) {
                JTextField tf = (JTextField) input;
                // Empty or "0" is accepted so that the resize can be left unset. Otherwise the
                // value must be an integer from 1 to 5000. Only non-numeric text beeps; a number
                // out of range is rejected silently.
                if (tf.getText().length() == 0 || tf.getText().equals("0")) {
                    // null dimension check occurs later
                    return true;
                }
                try {
                    int i = Integer.parseInt(tf.getText());
                    if (i < 1 || i > 5000) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (NumberFormatException nfex) {
                    Toolkit.getDefaultToolkit().beep();
                    return false;
                }
            }
        }
        IntegerVerifier iv = new IntegerVerifier();
        resizeWidthTF.setInputVerifier(iv);
        // One verifier instance serves both fields; it keeps no state between calls.
        resizeHeightTF.setInputVerifier(iv);
        return p;
    }

    /**
     * Moves the focus to the field name.
     */
    public void focusFieldName() {
        fieldNameTF.requestFocus();
    }

    /**
     * Adds elements to the gridbag panel.
     * 
     * @param label the JLabel to add
     * @param comp the component to add
     */
    private void addElements(JLabel label, JComponent comp) {
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 5, 2, 10);
        add(label, gbc);

        // REMAINDER ends the row, so each call adds exactly one label and component pair per row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        add(comp, gbc);
        labels.put(comp, label);
    }

    /**
     * Add the field as per the user's options.
     */
    public void actionPerformed(ActionEvent e) {
        updateField();
    }

    private void flipComponents(boolean state, JComponent... comps) {
        for (JComponent comp : comps) {
            flipComponent(state, comp);
        }
    }

    /**
     * Every component passed here must first have been added through addElements. Otherwise there
     * is no label: the assert only catches this when assertions are enabled, and without them the
     * next line fails.
     */
    private void flipComponent(boolean state, JComponent comp) {
        comp.setEnabled(state);
        comp.setVisible(state);
        JLabel label = labels.get(comp);
        assert label != null : "Cannot get label for comp " + comp;
        label.setVisible(state);
    }

    /**
     * Flips the state of the components to display as per the user's type
     * selection.
     */
    public void itemStateChanged(ItemEvent e) {
        String type = (String) fieldType.getSelectedItem();

        if (type != null) {
            flipComponent(true,manCB);

            if (catName != null) {
                flipComponent(false, catName);
            }
            if (countName != null) {
                flipComponent(false, countName);
            }
            if (dateFormat != null) {
                flipComponent(false,dateFormat);
                flipComponent(false, todayCB);
            }

            flipComponents(false, memoLines, displayHTMLCB, autoFoldCB, numType,
                    localeCB, decimalPlaces, numberExample, imageCopyCB,
                    imageResizePanel, maintainAspectRatioCB);

            // default value is available for all but counter fields;
            // calculated fields use it for the calculation
            flipComponent(true, defaultValueTF);

            // The displayed type name upper-cased must equal the FieldType constant name,
            // otherwise valueOf throws IllegalArgumentException. The same applies in updateField.
            switch (FieldType.valueOf(type.toUpperCase())) {
                case CATEGORY:
                case LIST:
                    flipComponents(true, catName);
                    break;
                case COUNTER:
                    // A counter supplies its own values, so any typed default is cleared and the
                    // field cannot be mandatory.
                    defaultValueTF.setText(null);
                    manCB.setSelected(false);
                    flipComponents(false, defaultValueTF, manCB);
                    flipComponents(true, countName, numType, localeCB,
                            decimalPlaces, numberExample);
                    countName.requestFocus();
                    break;
                case CALCULATED:
                    // A calculated field is always computed, so it is never mandatory.
                    flipComponent(false, manCB);
                    manCB.setSelected(false);
                    defaultValueTF.requestFocus();
                    flipComponents(true, numType, localeCB, decimalPlaces, numberExample);
                    break;
                case DATE:
                    flipComponents(true, todayCB, dateFormat);
                    dateFormat.requestFocus();
                    break;
                case MEMO:
                    flipComponents(true, memoLines, displayHTMLCB, autoFoldCB);
                    memoLines.requestFocus();
                    break;
                case NUMBER:
                    flipComponents(true, numType, localeCB, decimalPlaces,
                            numberExample);
                    break;
                case IMAGE:
                    flipComponents(true, autoFoldCB, imageCopyCB, imageResizePanel,
                            maintainAspectRatioCB);
                    break;
                // A boolean field hides the mandatory option and then falls through to the empty
                // default case.
                case BOOLEAN:
                    flipComponent(false,manCB);
                default:
                // all other fields do not have extra options
            }
        }
    }

    /**
     * Displays a field update error message.
     * 
     * @param message the error message
     * @param title the dialog title
     * @param comp to request the focus
     */
    private void showError(String message, String title, JComponent comp) {
        Toolkit.getDefaultToolkit().beep();
        JOptionPane.showMessageDialog(parent, message, title,
                JOptionPane.ERROR_MESSAGE);
        if (comp != null) {
            comp.requestFocus();
        }
    }

    /**
     * Updates the field definition with the calculation definition.
     * 
     * @param fieldDef the field definition
     * @return true if the field was updated
     */
    private boolean updateCalculated(FieldDef fieldDef) {
        log.entering("EditFieldPanel", "updateCalculated", fieldDef.getName());
        boolean updated = false;
        String defaultText = defaultValueTF.getText();

        if (defaultText.length() == 0) {
            showError(JCards.getMessage("enter.calc"), JCards.getMessage("no.calc"),
                    defaultValueTF);
            updated = false;
        } else {
            String msg = checkCalculation(defaultText);
            if (msg != null) {
                showError(msg, JCards.getMessage("incorrect.calc"), defaultValueTF);
                updated = false;
            } else {
                CalculatedFieldDef cfd = (CalculatedFieldDef) fieldDef;
                cfd.setCalculation(defaultText);
                updateNumber(cfd);
                updated = true;
            }
        }
        log.exiting("EditFieldPanel", "updateCalculated", updated);
        return updated;
    }

    /**
     * Updates the field definition with the category definition.
     * 
     * @param fieldDef the field definition
     * @return true if the field was updated
     */
    private boolean updateCategory(FieldDef fieldDef) {
        log.entering("EditFieldPanel", "updateCategory", fieldDef.getName());
        CategoryFieldDef cfd = (CategoryFieldDef) fieldDef;
        cfd.setCategory((String) catName.getSelectedItem());
        log.exiting("EditFieldPanel", "updateCategory", true);
        return true;
    }

    /**
     * Updates the field definition with the counter definition. The number format
     * options are also applied to the counter field.
     * 
     * @param fieldDef the field definition
     * @return true if the field was updated
     */
    private boolean updateCounter(FieldDef fieldDef) {
        log.entering("EditFieldPanel", "updateCounter", fieldDef.getName());
        CounterFieldDef cfd = (CounterFieldDef) fieldDef;
        cfd.setCounter((String) countName.getSelectedItem());
        updateNumber(cfd);
        log.exiting("EditFieldPanel", "updateCounter", true);
        return true;
    }

    /**
     * Updates the field definition with the date definition.
     * 
     * @param fieldDef the field definition
     * @return true if the field was updated
     */
    private boolean updateDate(FieldDef fieldDef) {
        log.entering("EditFieldPanel", "updateDate", fieldDef.getName());
        boolean updated = true;
        DateFieldDef dfd = (DateFieldDef) fieldDef;
        if (!dfd.setDateFormat((String) dateFormat.getSelectedItem())) {
            showError(JCards.getMessage("invalid.date.format"),
                    JCards.getMessage("incorrect.date"), dateFormat);
            updated = false;
        }
        dfd.setDatePrepopulated(todayCB.isSelected());
        log.exiting("EditFieldPanel", "updateDate", updated);
        return updated;
    }

    /**
     * Updates the field definition with the memo definition.
     * 
     * @param fieldDef the field definition
     * @return true if the field was updated
     */
    private boolean updateMemo(FieldDef fieldDef) {
        log.entering("EditFieldPanel", "updateMemo", fieldDef.getName());
        MemoFieldDef mfd = (MemoFieldDef) fieldDef;
        SpinnerNumberModel numModel = (SpinnerNumberModel) memoLines.getModel();
        mfd.setMemoLines(numModel.getNumber().intValue());
        mfd.setDisplayAsHTML(displayHTMLCB.isSelected());
        mfd.setAutoFold(autoFoldCB.isSelected());
        log.exiting("EditFieldPanel", "updateMemo", true);
        return true;
    }

    /**
     * Updates the field definition with the image definition.
     * 
     * @param fieldDef the field definition
     * @return true if the field was updated
     */
    private boolean updateImage(FieldDef fieldDef) {
        log.entering("EditFieldPanel", "updateImage", fieldDef.getName());
        ImageFieldDef ifd = (ImageFieldDef) fieldDef;
        ifd.setAutoFold(autoFoldCB.isSelected());
        ifd.setStoreInDB(imageCopyCB.isSelected());
        ifd.setMaintainAspectRatio(maintainAspectRatioCB.isSelected());

        // The resize dimension is only applied when both width and height are filled in. A single
        // value is ignored.
        if (resizeWidthTF.getText().length() > 0 && resizeHeightTF.getText().length() > 0) {
            try {
                Dimension dim = new Dimension(Integer.parseInt(resizeWidthTF.getText()),
                        Integer.parseInt(resizeHeightTF.getText()));
                ifd.setResizeDimension(dim);
            } catch (NumberFormatException nfex) {
                showError(JCards.getMessage("check.dim"),
                        JCards.getMessage("invalid.dim"), resizeWidthTF);
                return false;
            }
        }

        log.exiting("EditFieldPanel", "updateImage", fieldDef.getName());
        return true;
    }

    /**
     * Updates the field definition with the number definition.
     * 
     * @param fieldDef the field definition
     * @return true if the field was updated
     */
    private boolean updateNumber(FieldDef fieldDef) {
        log.entering("EditFieldPanel", "updateNumber", fieldDef.getName());
        String selectedLocale = (String) localeCB.getSelectedItem();
        String[] localeSplit = selectedLocale.split("_");
        // localeCB only holds five-character language_country codes, so the split always yields
        // two parts, for example "fr_CA" gives "fr" and "CA".
        Locale loc = new Locale(localeSplit[0], localeSplit[1]);
        NumberFieldDef nfd = (NumberFieldDef) fieldDef;
        // indexes follow the order of the number type drop-down
        switch (numType.getSelectedIndex()) {
            case 0:
                nfd.setNumType(NumberFieldDef.NUMBER_TYPE.NUMBER, loc);
                break;
            case 1:
                nfd.setNumType(NumberFieldDef.NUMBER_TYPE.INTEGER, loc);
                break;
            case 2:
                nfd.setNumType(NumberFieldDef.NUMBER_TYPE.CURRENCY, loc);
                break;
            case 3:
                nfd.setNumType(NumberFieldDef.NUMBER_TYPE.PERCENTAGE, loc);
                break;

            default:
                return false;
        }
        SpinnerNumberModel snm = (SpinnerNumberModel) (decimalPlaces.getModel());
        nfd.setDecimalPlaces(snm.getNumber().intValue());
        log.exiting("EditFieldPanel", "updateNumber", true);
        return true;
    }

    private boolean updateField() {
        log.entering("EditFieldPanel", "updateField");
        DBDef dbDef = DBDef.getInstance();
        String fName = fieldNameTF.getText();
        // check null entries
        if (fName == null || (fName.length() == 0)) {
            showError(JCards.getMessage("field.name.null"),
                    JCards.getMessage("null.entry"), fieldNameTF);
            return false;
        }

        String fTypeS = (String) fieldType.getSelectedItem();
        FieldType fType = FieldType.valueOf(fTypeS.toUpperCase());
        // A fresh definition is built from the form on every save. The existing definition is
        // never modified in place.
        FieldDef fieldDef = FieldDef.createFieldDef(fName, fType);
        boolean updated = false;
        switch (fType) {
            case CATEGORY:
            case LIST:
                updated = updateCategory(fieldDef);
                break;
            case COUNTER:
                updated = updateCounter(fieldDef);
                break;
            case CALCULATED:
                updated = updateCalculated(fieldDef);
                // The &= still runs updateNumber when the calculation was rejected. The result is
                // false if either step fails.
                updated &= updateNumber(fieldDef);// common attribute
                break;
            case DATE:
                updated = updateDate(fieldDef);
                break;
            case MEMO:
                updated = updateMemo(fieldDef);
                break;
            case NUMBER:
                updated = updateNumber(fieldDef);
                break;
            case IMAGE:
                updated = updateImage(fieldDef);
                break;
            default:
                // all other fields do not have extra options
                updated = true;
        }
        if (!updated) {
            return false;
        }

        // ensure that the first field is mandatory, stopping nulls
        if ((dbDef.getNumberOfFields() == 0) || (fieldIndex == 0)) {
            fieldDef.setMandatory(true);
        } else {
            fieldDef.setMandatory(manCB.isSelected());
        }

        String defaultText = defaultValueTF.getText();
        // Counter fields have no default value. For calculated fields this text box holds the
        // calculation, which updateCalculated has already stored.
        if (defaultText.length() > 0 && fType != FieldType.COUNTER &&
                fType != FieldType.CALCULATED) {
            if (!fieldDef.setDefaultValue(defaultText)) {
                showError(JCards.getMessage("default.type.mismatch"),
                        JCards.getMessage("incorrect.default"), defaultValueTF);
                return false;
            }
        }

        if (fieldIndex < 0) {
            // only add new fields
            if (!dbDef.addFieldDef(fieldDef)) {
                showError(JCards.getMessage("field.already.exists"),
                        JCards.getMessage("not.unique"), fieldNameTF);
                return false;
            }
            // remember the index of the new field so later updates replace it
            fieldIndex = dbDef.getFieldNames().indexOf(fieldDef.getName());
        } else {
            // need to update the name as well
            dbDef.replaceFieldDef(fieldIndex, fieldDef);
        }

        // remove any previous stored references if the current settings are to
        // not store in db
        if (fType == FieldType.IMAGE && !imageCopyCB.isSelected()) {
            // Once images are no longer stored in the database, the stored file references for
            // this field name are removed from the cards.
            cards.removeImageDBFileRefs(fName);
        }

        JOptionPane.showMessageDialog(parent, JCards.getMessage("field.updated"),
                JCards.getMessage("saved"),
                JOptionPane.INFORMATION_MESSAGE);
        log.exiting("EditFieldPanel", "updateField");
        return true;
    }

    /**
     * Checks if this postfix calculation is valid.
     * 
     * @param calculation the postfix expression
     * @return a message if the calculation is invalid
     */
    private String checkCalculation(String calculation) {
        log.entering("EditFieldPanel", "checkCalculation", calculation);
        DBDef dbDef = DBDef.getInstance();
        // Tokens are separated by single spaces only, so operands and operators must be
        // space-delimited, as in "'a' 'b' +".
        StringTokenizer st = new StringTokenizer(calculation, " ");
        String msg = null;

        try {
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                boolean inQuotes = false;
                StringBuilder calcBuilder;

                // need to process field names
                if (token.startsWith("'")) {
                    inQuotes = true;
                    calcBuilder = new StringBuilder(token);

                    // look for the closing quote
                    while (calcBuilder.length() < 2 || !token.endsWith("'")) {
                        calcBuilder.append(" ");
                        token = st.nextToken();
                        calcBuilder.append(token);
                    }
                    // strip off the quotes
                    token = calcBuilder.substring(1, calcBuilder.length() - 1);

                    // verify field name
                    FieldDef fd = dbDef.getFieldDef(token);
                    if (fd == null) {
                        msg = JCards.getFormattedMessage("field.no.exist", token);
                        break;
                    }
                    // verify as numeric field
                    switch (fd.getType()) {
                        case COUNTER:
                        case CALCULATED:
                        case NUMBER:
                            break;
                        default:
                            msg = JCards.getFormattedMessage("field.no.num", token);
                    }

                }

                // A quoted field name skips this check. Any other token must be an operator, a
                // math function, or something Double.valueOf accepts, so "2.5", "1e3" and "NaN"
                // all pass.
                if (!inQuotes && !PostfixCalculator.isOperand(token) &&
                        !isNumber(token) && !PostfixCalculator.isMathFunction(token)) {
                    msg = JCards.getFormattedMessage("field.unknown", token);
                    break;
                }
            }
        } catch (NoSuchElementException nsex) {
            msg = JCards.getMessage("field.end");
        }
        log.exiting("EditFieldPanel", "checkCalculation", msg);
        return msg;
    }

    /**
     * Checks if the string contains a number.
     * 
     * @param num the string containing the number
     * @return true if it contains a number else false
     */
    private static boolean isNumber(String num) {
        // Anything Double.valueOf parses counts as a number, including exponent forms and
        // "Infinity".
        boolean isNumber = false;
        try {
            Double.valueOf(num);
            isNumber = true;
        } catch (NumberFormatException ex) {
            log.finest("isNumber - invalid number " + num);
        }
        return isNumber;
    }

    /**
     * Updates the example text to the new number and localisation.
     */
    private void updateExampleNumber() {
        String locCode = (String) localeCB.getSelectedItem();
        String[] locCodes = locCode.split("_");
        Locale loc = new Locale(locCodes[0], locCodes[1]);
        NumberFormat nf;
        switch (numType.getSelectedIndex()) {
            case 1: // integer
                nf = NumberFormat.getIntegerInstance(loc);
                break;
            case 2: // currency
                nf = NumberFormat.getCurrencyInstance(loc);
                break;
            case 3: // percentage
                nf = NumberFormat.getPercentInstance(loc);
                break;
            default:
                nf = NumberFormat.getNumberInstance(loc);
        }
        SpinnerNumberModel snm = (SpinnerNumberModel) (decimalPlaces.getModel());
        // Only the maximum is set. If it falls below the format's minimum, the minimum drops with
        // it, so currency can show 0 places. In en_US with 2 places: number "123,456.79", currency
        // "$123,456.79", percent "12,345,678.9%". With 0 places, integer gives "123,457"
        // (half-even rounding).
        nf.setMaximumFractionDigits(snm.getNumber().intValue());
        numberExample.setText(nf.format(EXAMPLE_NUMBER));
    }
}
