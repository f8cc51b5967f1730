package nrs.jcards.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;

import nrs.jcards.Cards;
import nrs.jcards.DBDef;
import nrs.jcards.JCards;
import nrs.jcards.fields.ImageFieldDef;
import nrs.jcards.fields.NumberFieldDef;
import nrs.jcards.gui.action.ActionEnum;
import nrs.jcards.gui.dialog.AboutDialog;
import nrs.jcards.gui.dialog.BaseDialog;
import nrs.jcards.gui.dialog.WelcomeDialog;

import org.jdom.Element;

/**
 * The main window: the cards in a table, a column a field, sorted by a click on a header.
 */
public class JCardsFrame extends JFrame {
    private static final Logger log = Logger.getLogger(JCardsFrame.class.getName());

    private JCards jcards;
    private JTable table;
    private Map<ActionEnum, Action> actions = new EnumMap<ActionEnum, Action>(ActionEnum.class);

    /**
     * @param jcards the program
     */
    public JCardsFrame(JCards jcards) {
        super(JCards.getLabelString("jcards"));
        this.jcards = jcards;
        table = new JTable(jcards.getCards());
        // A header click sorts the rows. getSortedColumn reads the sort back from this sorter, and
        // refresh puts it back after a structure change.
        table.setAutoCreateRowSorter(true);
        // the widths are kept in the card file as they are
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Columns stay in field order, because getWidths and refresh pair view column i with field
        // i.
        table.getTableHeader().setReorderingAllowed(false);
        // Each Double cell is formatted with its own field's number format, not one format for all
        // numbers.
        table.setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
                                                           boolean focus, int row, int column) {
                // The view column maps back to the model index, which is the field index. A Double
                // column that is not a NumberFieldDef makes the cast throw.
                NumberFieldDef nfd = (NumberFieldDef) DBDef.getInstance().getFieldDef(
                        t.convertColumnIndexToModel(column));
                // An empty cell stays empty instead of being formatted.
                Object text = value == null ? null : nfd.getNumberFormat().format(value);
                super.getTableCellRendererComponent(t, text, selected, focus, row, column);
                setHorizontalAlignment(RIGHT);
                return this;
            }
        });
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(createMenu("menu.file", ActionEnum.OPEN, ActionEnum.SAVE, ActionEnum.SAVE_AS));
        menuBar.add(createMenu("menu.fields", ActionEnum.ADD_FIELD, ActionEnum.EDIT_FIELD));
        menuBar.add(createMenu("menu.help", ActionEnum.WELCOME, ActionEnum.HELP,
                ActionEnum.TUTORIAL, ActionEnum.ABOUT));
        setJMenuBar(menuBar);
        // Closing the main window exits the JVM.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(800, 500);
        setLocationRelativeTo(null);
    }

    /**
     * Each action is also kept in the map for getAction. An action that is in no menu has no
     * entry, and getAction returns null for it.
     */
    private JMenu createMenu(String key, ActionEnum... actionEnums) {
        JMenu menu = new JMenu(JCards.getLabelString(key));
        // Final so the anonymous action can capture it.
        for (final ActionEnum ae : actionEnums) {
            Action action = new AbstractAction(JCards.getLabelString(ae.getKey())) {
                public void actionPerformed(ActionEvent e) {
                    perform(ae);
                }
            };
            actions.put(ae, action);
            menu.add(action);
        }
        return menu;
    }

    /**
     * @param ae the action
     * @return the action, which takes a null event
     */
    public Action getAction(ActionEnum ae) {
        return actions.get(ae);
    }

    private void perform(ActionEnum ae) {
        log.entering("JCardsFrame", "perform", ae);
        switch (ae) {
            case OPEN:
                jcards.openFile(null);
                break;
            case SAVE:
                jcards.saveFile(false);
                break;
            case SAVE_AS:
                jcards.saveFile(true);
                break;
            case ADD_FIELD:
                // -1 marks a new field, so the dialog is titled with add.field.
                editField(-1);
                break;
            case EDIT_FIELD:
                List<String> names = DBDef.getInstance().getFieldNames();
                // Offers the field names and returns the chosen one, or null on cancel.
                Object name = JOptionPane.showInputDialog(this, JCards.getMessage("choose.field"),
                        JCards.getLabelString("edit.field"), JOptionPane.QUESTION_MESSAGE, null,
                        names.toArray(), null);
                if (name != null) {
                    // The name's place in the list is taken as its field index. With duplicate
                    // names, indexOf picks the first.
                    editField(names.indexOf(name));
                }
                break;
            case WELCOME:
                showDialog(new WelcomeDialog(jcards));
                break;
            case ABOUT:
                showDialog(new AboutDialog(this));
                break;
            default:
                // help and tutorial are pages among the resources
                displayURL(JCardsFrame.class.getResource("/nrs/jcards/xml/" + ae.getKey() + ".html"));
        }
        log.exiting("JCardsFrame", "perform");
    }

    /**
     * Sizes the dialog, shows it over this window and, for a modal one, waits until it closes.
     *
     * @param dialog the dialog
     */
    public void showDialog(JDialog dialog) {
        // Packed before centring, so the location uses the final size. For a modal dialog,
        // setVisible blocks until it closes.
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Opens the field editor on a field, or on a new one, and shows the change when it closes.
     */
    private void editField(int index) {
        // Modal, so showDialog returns only after the editor closes and the refresh below sees the
        // change.
        BaseDialog dialog = new BaseDialog(this,
                JCards.getLabelString(index < 0 ? "add.field" : "edit.field"), true);
        final EditFieldPanel panel = new EditFieldPanel(dialog, index, jcards.getCards());
        dialog.setContentPane(panel);
        // room for the tallest form, as the form changes with the field type
        dialog.setMinimumSize(new Dimension(460, 420));
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                panel.focusFieldName();
            }
        });
        showDialog(dialog);
        // The sort is read before refresh's structure change drops it. Null widths keep the
        // present ones.
        refresh(getSortedColumn(), null);
    }

    /**
     * Shows a page in a window of its own, or tells the user that it cannot be shown.
     *
     * @param url the page
     */
    public void displayURL(URL url) {
        log.entering("JCardsFrame", "displayURL", url);
        try {
            // A page that cannot load makes setPage throw IOException before any dialog is made. A
            // null URL does the same.
            JEditorPane page = new JEditorPane();
            page.setEditable(false);
            page.setPage(url);
            // Modeless, so the page can stay open beside the main window. Its title is the page
            // URL.
            BaseDialog dialog = new BaseDialog(this, url.toString(), false);
            dialog.add(new JScrollPane(page));
            dialog.setSize(640, 480);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (IOException ioex) {
            log.log(Level.WARNING, "Cannot show page " + url, ioex);
            JOptionPane.showMessageDialog(this, JCards.getFormattedMessage("cannot.show.page", url),
                    JCards.getMessage("error"), JOptionPane.ERROR_MESSAGE);
        }
        log.exiting("JCardsFrame", "displayURL");
    }

    /**
     * @param path the resource path of a picture
     * @return the picture as an icon
     */
    public static ImageIcon getImage(String path) {
        // A path that is not among the resources gives a null URL, and ImageIcon then throws
        // NullPointerException.
        return new ImageIcon(JCardsFrame.class.getResource(path));
    }

    /**
     * @return the field that the cards are sorted by, or null
     */
    public SortDirective getSortedColumn() {
        // Only the first key counts. With no keys, or an unsorted first key, the result is null.
        List<? extends RowSorter.SortKey> keys = table.getRowSorter().getSortKeys();
        if (keys.isEmpty() || keys.get(0).getSortOrder() == SortOrder.UNSORTED) {
            return null;
        }
        RowSorter.SortKey key = keys.get(0);
        // Named by field rather than by column number, so refresh can find it again after fields
        // are added or moved.
        return new SortDirective(table.getModel().getColumnName(key.getColumn()),
                key.getSortOrder() == SortOrder.ASCENDING);
    }

    /**
     * In view order, which matches field order because column reordering is off.
     */
    private List<Integer> getWidths() {
        List<Integer> widths = new ArrayList<Integer>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            widths.add(table.getColumnModel().getColumn(i).getPreferredWidth());
        }
        return widths;
    }

    /**
     * @return the column widths, as a card file holds them
     */
    public Element getColumnWidths() {
        // One Width child per column in field order, e.g.
        // <ColWidths><Width>75</Width><Width>120</Width></ColWidths>.
        Element element = new Element("ColWidths");
        for (Integer width : getWidths()) {
            element.addContent(new Element("Width").setText(width.toString()));
        }
        return element;
    }

    /**
     * Shows the database anew after it was opened or its fields changed.
     *
     * @param sort the sort of the cards, or null
     * @param colWidths the column widths in field order, or null to keep them
     */
    public void refresh(SortDirective sort, List<Integer> colWidths) {
        // Taken before the structure change, which rebuilds the columns at default widths.
        if (colWidths == null) {
            colWidths = getWidths();
        }
        // Rebuilds the columns and the row sorter, so widths and sort must be put back afterwards.
        jcards.getCards().fireTableStructureChanged();
        // Extra widths are ignored and missing ones leave columns as built, so a list from an
        // older field set still fits.
        for (int i = 0; colWidths != null && i < colWidths.size() && i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(colWidths.get(i));
        }
        // The sort is found again by field name. A field that no longer exists leaves the rows
        // unsorted.
        int column = sort == null ? -1 : DBDef.getInstance().getFieldNames().indexOf(sort.getFieldName());
        if (column >= 0) {
            table.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(column,
                    sort.isAscending() ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
        }
        // Rows are at least 16 pixels, and as tall as the tallest image field: its resize height,
        // or Cards.IMAGE_HEIGHT without one. Resizes of 40 and 90 give 90.
        int rowHeight = 16;
        for (ImageFieldDef ifd : DBDef.getInstance().getImages()) {
            rowHeight = Math.max(rowHeight, ifd.getResizeDimension() == null
                    ? Cards.IMAGE_HEIGHT : ifd.getResizeDimension().height);
        }
        table.setRowHeight(rowHeight);
        // Without a card file the title is just the program label.
        String file = jcards.getCardFile() == null ? "" : " - " + jcards.getCardFile().getName();
        setTitle(JCards.getLabelString("jcards") + file);
    }
}
