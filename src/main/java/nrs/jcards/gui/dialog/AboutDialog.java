/*
 * Builds a tabbed About window with a logo tab, a contributors tab loaded from a classpath HTML
 * page, a licence tab filled from a classpath text file, and a details tab of runtime and system
 * facts. The constructor first lays out every tab in initComponents, then assigns tab mnemonics
 * and loads the two text resources into the panes created there. The memory row on the details tab
 * runs a garbage collection and refreshes its figures each time it is clicked. A main method opens
 * the dialog alone on the event thread.
 */
package nrs.jcards.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import nrs.jcards.JCards;

public class AboutDialog extends BaseDialog {
    private static final Logger log = Logger.getLogger(AboutDialog.class.getName());    
    
    public AboutDialog(JFrame parent) {
        super(parent, true);
        initComponents();
        
        // Runs after initComponents because the tabs must already exist; each mnemonic is the
        // upper-cased first character of the tab title, so an empty title would throw from
        // charAt(0) and two titles with the same initial share one key.
        for (int tabIndex=0; tabIndex < aboutTabs.getTabCount(); tabIndex++) {
            String title = aboutTabs.getTitleAt(tabIndex);
            char mnemonic = title.charAt(0);
            aboutTabs.setMnemonicAt(tabIndex, Character.toUpperCase(mnemonic));
        }
        // Both resources load in one try block, so an IOException from setPage also skips the
        // licence text; either failure is only logged and leaves its tab empty.
        try {
            contribPane.setPage(JCards.class.getResource("/nrs/jcards/xml/contrib.html"));
            // readLine strips each line terminator, so "\n" is appended after every line and a
            // file with CRLF endings is shown with plain newlines; 18000 only presizes the
            // builder.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/nrs/jcards/props/licence.txt")));
            final StringBuilder sb = new StringBuilder(18000);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            reader.close();
            licenceText.setText(sb.toString());
            // Moves the caret to the start so the scroll pane shows the top of the licence rather
            // than wherever the caret was left after setText.
            licenceText.setCaretPosition(0);
        } catch (IOException ioex) {
            log.log(Level.WARNING, "Cannot load resource", ioex);
        }
    }

    /**
     * Creates the four tabs in order: logo, contributors, licence and details; only the components
     * used after construction are kept in fields, and the rest are locals.
     */
    private void initComponents() {
        aboutTabs = new JTabbedPane();
        homePanel = new JPanel();
        JLabel logoLabel = new JLabel();
        contribPanel = new JPanel();
        JScrollPane contribScroll = new JScrollPane();
        contribPane = new JTextPane();
        licencePanel = new JPanel();
        licenceScroll = new JScrollPane();
        licenceText = new JTextArea();
        detailsPanel = new JPanel();
        JLabel versionLabel = new JLabel();
        JLabel versionValue = new JLabel();
        JLabel osLabel = new JLabel();
        JLabel osValue = new JLabel();
        JLabel javaLabel = new JLabel();
        JLabel javaValue = new JLabel();
        JLabel javaHomeLabel = new JLabel();
        javaHomeValue = new JLabel();
        JLabel localeLabel = new JLabel();
        JLabel localeValue = new JLabel();
        JLabel homeDirLabel = new JLabel();
        JLabel homeDirValue = new JLabel();
        JLabel currentDirLabel = new JLabel();
        JLabel currentDirValue = new JLabel();
        JLabel userDirLabel = new JLabel();
        JLabel userDirValue = new JLabel();
        JLabel memLabel = new JLabel();
        memValue = new JLabel();

        // Closing disposes the dialog rather than only hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(JCards.getLabelString("about"));
        // This font is read back through getFont() for the contributors pane and every details
        // label, so changing it here restyles all of them together.
        setFont(new Font("Verdana", Font.PLAIN, 11));
        aboutTabs.setPreferredSize(new Dimension(550, 350));
        // White background behind the centred logo image.
        homePanel.setBackground(new Color(255, 255, 255));
        homePanel.setLayout(new BorderLayout());
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        logoLabel.setIcon(new ImageIcon(getClass().getResource("/pics/logo.png")));
        homePanel.add(logoLabel, BorderLayout.CENTER);
        aboutTabs.addTab(JCards.getLabelString("about"), homePanel);
        contribPanel.setLayout(new BorderLayout());
        contribPane.setEditable(false);
        contribPane.setFont(getFont());
        contribScroll.setViewportView(contribPane);
        contribPanel.add(contribScroll, BorderLayout.CENTER);
        aboutTabs.addTab(JCards.getLabelString("contrib"), contribPanel);
        licencePanel.setLayout(new BorderLayout());
        // Column and row counts are only minimums; the scroll pane around the area gives it the
        // tab's full size.
        licenceText.setColumns(20);
        licenceText.setEditable(false);
        licenceText.setRows(5);
        licenceScroll.setViewportView(licenceText);
        licencePanel.add(licenceScroll, BorderLayout.CENTER);
        aboutTabs.addTab(JCards.getLabelString("licence"), licencePanel);
        // Each details row pairs a label in the first column with a value that ends the row and
        // stretches horizontally with weightx 1.0.
        detailsPanel.setLayout(new GridBagLayout());
        versionLabel.setFont(getFont());
        versionLabel.setText(JCards.getLabelString("product.version"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The first row has a top inset of 20 and the rest 5, and the last row has a bottom inset
        // of 20, so the grid keeps a 20-pixel margin at its top and bottom.
        gridBagConstraints.insets = new Insets(20, 20, 5, 20);
        detailsPanel.add(versionLabel, gridBagConstraints);

        versionValue.setFont(getFont());
        // Fixed text, the same literal the preview panel shows in save mode for the jcards.files
        // filter.
        versionValue.setText("6.5");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 5, 5, 20);
        detailsPanel.add(versionValue, gridBagConstraints);

        osLabel.setFont(getFont());
        osLabel.setText(JCards.getLabelString("os"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 20);
        detailsPanel.add(osLabel, gridBagConstraints);

        osValue.setFont(getFont());
        // The three os properties are joined with single spaces; a missing property would show as
        // the text "null".
        osValue.setText(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        detailsPanel.add(osValue, gridBagConstraints);

        javaLabel.setFont(getFont());
        javaLabel.setText(JCards.getLabelString("java"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 20);
        detailsPanel.add(javaLabel, gridBagConstraints);

        javaValue.setFont(getFont());
        // Vendor, VM name and VM version of the running JVM, joined the same way as the
        // operating-system row.
        javaValue.setText(System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        detailsPanel.add(javaValue, gridBagConstraints);

        javaHomeLabel.setFont(getFont());
        javaHomeLabel.setText(JCards.getLabelString("java.home"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 20);
        detailsPanel.add(javaHomeLabel, gridBagConstraints);

        javaHomeValue.setFont(getFont());
        javaHomeValue.setText(System.getProperty("java.home"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        detailsPanel.add(javaHomeValue, gridBagConstraints);

        localeLabel.setFont(getFont());
        localeLabel.setText(JCards.getLabelString("system.locale"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 20);
        detailsPanel.add(localeLabel, gridBagConstraints);

        localeValue.setFont(getFont());
        // Display name of the default locale, rendered in that same locale, for example "English
        // (United Kingdom)".
        localeValue.setText(Locale.getDefault().getDisplayName());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        detailsPanel.add(localeValue, gridBagConstraints);

        homeDirLabel.setFont(getFont());
        homeDirLabel.setText(JCards.getLabelString("home.dir"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 20);
        detailsPanel.add(homeDirLabel, gridBagConstraints);

        homeDirValue.setFont(getFont());
        homeDirValue.setText(System.getProperty("user.home"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        detailsPanel.add(homeDirValue, gridBagConstraints);

        currentDirLabel.setFont(getFont());
        currentDirLabel.setText(JCards.getLabelString("current.dir"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 20);
        detailsPanel.add(currentDirLabel, gridBagConstraints);

        currentDirValue.setFont(getFont());
        currentDirValue.setText(System.getProperty("user.dir"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        detailsPanel.add(currentDirValue, gridBagConstraints);

        userDirLabel.setFont(getFont());
        userDirLabel.setText(JCards.getLabelString("user.dir"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 20);
        detailsPanel.add(userDirLabel, gridBagConstraints);

        userDirValue.setFont(getFont());
        userDirValue.setText(System.getProperty("user.home"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 20);
        detailsPanel.add(userDirValue, gridBagConstraints);

        memLabel.setFont(getFont());
        memLabel.setText(JCards.getLabelString("memory"));
        gridBagConstraints = new GridBagConstraints();
        // RELATIVE makes the memory label the next-to-last cell of its row, so the REMAINDER value
        // added next completes that row.
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // weighty 1.0 on the last row takes all spare height; with the NORTHWEST anchors the rows
        // stay packed at the top of the tab.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 20, 20, 20);
        detailsPanel.add(memLabel, gridBagConstraints);

        memValue.setFont(getFont());
        memValue.setToolTipText(JCards.getLabelString("click.gc"));
        // Called once with null before the listener exists so the label already has text on first
        // display; freeMemory never reads its argument.
        freeMemory(null);
        // Each click on the memory value collects garbage and refreshes the figures, as the
        // tooltip set above tells the user.
        memValue.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent evt) {
                freeMemory(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 20, 20);
        detailsPanel.add(memValue, gridBagConstraints);
        aboutTabs.addTab(JCards.getLabelString("details"), detailsPanel);
        getContentPane().add(aboutTabs, BorderLayout.CENTER);
        pack();
    }

    /**
     * Requests a collection, then shows free and total heap with the locale's grouping; for
     * 12345678 free of 64000000 total an English locale shows "12,345,678 / 64,000,000 bytes".
     * System.gc is only a request, so the free figure may not change.
     */
    private void freeMemory(MouseEvent evt) {
        System.gc();
        Runtime rt = Runtime.getRuntime();
        NumberFormat nf = NumberFormat.getNumberInstance();
        memValue.setText(nf.format(rt.freeMemory()) + " / " + nf.format(rt.totalMemory()) + " bytes");
    }

    /**
     * pack() sizes the window from getPreferredSize, so this override fixes the dialog at 550 by
     * 450 whatever the 550 by 350 tabs and their headers would otherwise ask for.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(550, 450);
    }
    
    private JTabbedPane aboutTabs;
    private JTextPane contribPane;
    private JPanel contribPanel;
    private JPanel detailsPanel;
    private JPanel homePanel;
    /**
     * Kept as a field, unlike the other value labels on the details tab.
     */
    private JLabel javaHomeValue;
    private JPanel licencePanel;
    private JScrollPane licenceScroll;
    private JTextArea licenceText;
    /**
     * The one details value changed after construction, by freeMemory on each click.
     */
    private JLabel memValue;
    
    public static void main(String[] args) {
        // Builds and shows the dialog on the event thread, with a new unshown JFrame as parent so
        // it can be viewed without the rest of the application.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new AboutDialog(new JFrame()).setVisible(true);
            }
        });
    }
}
