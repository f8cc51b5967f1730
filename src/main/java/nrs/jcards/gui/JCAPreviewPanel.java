/*
 * Shows header details of a card file in a file chooser's accessory area: the format version,
 * created and modified dates, and an encrypted flag. The chooser calls propertyChange as the
 * selection or filter changes. A new file selection clears every field, then fills them from the
 * header map that JCAReader.readHeader returns. In save mode, changing the file filter instead
 * shows the format version a save would write. The public setters let callers fill the same labels
 * directly.
 */
package nrs.jcards.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;

import nrs.jcards.JCards;
import nrs.jcards.io.JCAReader;

public class JCAPreviewPanel extends javax.swing.JPanel implements PropertyChangeListener {
    /**
     * When true, the panel also reacts to file-filter changes by showing the version a save would
     * produce; fixed once in the constructor.
     */
    private boolean saveMode;
    /**
     * Short date plus short time in the default locale, shared by the date setters and by
     * propertyChange so every date label looks the same.
     */
    private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static final Logger log = Logger.getLogger(JCAPreviewPanel.class.getName());
    
    public JCAPreviewPanel(boolean saveMode) {
        this.saveMode = saveMode;
        initComponents();
    }
    
    private void initComponents() {
        versionLabel = new javax.swing.JLabel();
        version = new javax.swing.JLabel();
        createdLabel = new javax.swing.JLabel();
        createDate = new javax.swing.JLabel();
        modifiedLabel = new javax.swing.JLabel();
        modDate = new javax.swing.JLabel();
        encryptedLabel = new javax.swing.JLabel();
        encrypted = new javax.swing.JCheckBox();

        // Each bold label sits in the first column and its plain value ends the row, giving four
        // label/value rows.
        setLayout(new GridBagLayout());
        setPreferredSize(new Dimension(180, 80));
        versionLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
        versionLabel.setText(JCards.getLabelString("version") + ":");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(versionLabel, gridBagConstraints);
        
        version.setFont(new Font("SansSerif", Font.PLAIN, 10));
        gridBagConstraints = new GridBagConstraints();
        // REMAINDER closes the row after the value, and weightx 1.0 gives the value column all
        // spare width so the labels stay narrow.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(version, gridBagConstraints);
        
        createdLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
        createdLabel.setText(JCards.getLabelString("created") + ":");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Rows after the first use a zero top inset because the row above already leaves 10 pixels
        // below itself.
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(createdLabel, gridBagConstraints);
        
        createDate.setFont(new Font("SansSerif", Font.PLAIN, 10));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(createDate, gridBagConstraints);
        
        modifiedLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
        modifiedLabel.setText(JCards.getLabelString("modified") + ":");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(modifiedLabel, gridBagConstraints);
        
        modDate.setFont(new Font("SansSerif", Font.PLAIN, 10));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(modDate, gridBagConstraints);
        
        encryptedLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
        encryptedLabel.setText(JCards.getLabelString("encrypted") + ":");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // weighty 1.0 on the last row absorbs all spare height, so with the NORTHWEST anchor the
        // rows stay packed at the top of the panel.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(encryptedLabel, gridBagConstraints);
        
        encrypted.setFont(new Font("SansSerif", Font.PLAIN, 10));
        encrypted.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        encrypted.setMargin(new Insets(0, 0, 0, 0));
        encrypted.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                encryptedActionPerformed(evt);
            }
        });
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(encrypted, gridBagConstraints);
    }
    
    private void encryptedActionPerformed(ActionEvent evt) {
        // The checkbox has already toggled itself when this runs, so inverting it restores the
        // previous state; a click never changes the box, and only setEncrypted and propertyChange
        // do.
        encrypted.setSelected(!encrypted.isSelected());
    }
    
    
    /**
     * Clears every value so details from a previous file never remain when the new selection is
     * null, not a card file, or has an empty header.
     */
    private void reset() {
        version.setText(null);
        createDate.setText(null);
        modDate.setText(null);
        encrypted.setSelected(false);
    }
    
    public void setVersion(String ver) {
        version.setText(ver);
    }
    
    public void setCreateDate(Date cDate) {
        createDate.setText(df.format(cDate));
    }
    
    public void setModifiedDate(Date mDate) {
        modDate.setText(df.format(mDate));
    }
    
    public void setEncrypted(boolean enc) {
        encrypted.setSelected(enc);
    }
    
    /**
     * Uses only two property names from the chooser and ignores all other events.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        log.entering("JCAPreviewPanel", "propertyChange", evt);
        String prop = evt.getPropertyName();
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            // Reset comes first so every early exit below leaves blank fields rather than stale
            // ones.
            reset();
            File file = (File)evt.getNewValue();
            if (file == null) {
                return;
            }
            String fileName = file.getName();
            // The suffix test is case-sensitive, so a name like "CARDS.JCA" is not read and its
            // fields stay blank.
            if (fileName.endsWith(".jca") || fileName.endsWith(".jc5")) {
                Map<String, String> props = JCAReader.readHeader(file);
                // An empty header map leaves all four fields cleared.
                if (!props.isEmpty()) {
                    // cater for formats without dates
                    try {
                        // Header dates are epoch milliseconds written as decimal text; a missing
                        // entry falls back to the file's own modification time, so a header
                        // without "Created" shows the same time as lastModified.
                        String fileModDate = Long.toString(file.lastModified());
                        String create = props.get("Created") == null ? fileModDate : props.get("Created");
                        Date date = new Date(Long.parseLong(create));
                        createDate.setText(df.format(date));
                        String mod = props.get("Modified") == null ? fileModDate : props.get("Modified");
                        date = new Date(Long.parseLong(mod));
                        modDate.setText(df.format(date));
                    } catch (NumberFormatException nfex) {
                        log.log(Level.SEVERE, "Incorrect date format in JCA header", nfex);
                    }
                    // parseBoolean yields false for a missing key or for any text other than
                    // "true" in any letter case.
                    encrypted.setSelected(Boolean.parseBoolean(props.get("Encrypted")));                    
                    version.setText(props.get("Version"));
                }
            }
        } else if (saveMode && JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(prop)) {
            JFileChooser chooser = (JFileChooser)evt.getSource();
            javax.swing.filechooser.FileFilter filter = chooser.getFileFilter();
            String description = filter.getDescription();
            String versionS = "5.1";
            if (description.equals(JCards.getLabelString("jcards.files"))) {
                versionS = "6.5";
            }
            version.setText(versionS);
        }
        log.exiting("JCAPreviewPanel", "propertyChange");
    }
    
    private javax.swing.JLabel createDate;
    private javax.swing.JCheckBox encrypted;
    private javax.swing.JLabel versionLabel;
    private javax.swing.JLabel encryptedLabel;
    private javax.swing.JLabel createdLabel;
    private javax.swing.JLabel modifiedLabel;
    private javax.swing.JLabel modDate;
    private javax.swing.JLabel version;

}
