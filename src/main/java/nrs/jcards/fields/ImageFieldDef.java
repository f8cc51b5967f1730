package nrs.jcards.fields;

import java.awt.Dimension;

/**
 * A field holding a picture: a path on the disk, or "pic:NAME" for one stored in the card file.
 */
public class ImageFieldDef extends FieldDef {
    /**
     * Written under the same autoFold attribute name as a memo field's.
     */
    private boolean autoFold;
    private boolean storeInDB;
    private boolean maintainAspectRatio;
    /**
     * Null means no resize. The main window then sizes rows for Cards.IMAGE_HEIGHT, and the writer
     * leaves out the resize attribute, which otherwise reads WIDTHxHEIGHT, e.g. "120x90".
     */
    private Dimension resizeDimension;

    /**
     * @param name the field name
     */
    public ImageFieldDef(String name) {
        super(name, FieldType.IMAGE);
    }

    /**
     * @return true if the field folds away when not in use
     */
    public boolean isAutoFold() {
        return autoFold;
    }

    /**
     * @param autoFold true if the field folds away when not in use
     */
    public void setAutoFold(boolean autoFold) {
        this.autoFold = autoFold;
    }

    /**
     * @return true if the pictures are stored in the card file
     */
    public boolean isStoreInDB() {
        return storeInDB;
    }

    /**
     * @param storeInDB true if the pictures are stored in the card file
     */
    public void setStoreInDB(boolean storeInDB) {
        this.storeInDB = storeInDB;
    }

    /**
     * @return true if a resized picture keeps its proportions
     */
    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    /**
     * @param maintainAspectRatio true if a resized picture keeps its proportions
     */
    public void setMaintainAspectRatio(boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
    }

    /**
     * @return the size the pictures are shown at, or null for none
     */
    public Dimension getResizeDimension() {
        return resizeDimension;
    }

    /**
     * @param resizeDimension the size the pictures are shown at
     */
    public void setResizeDimension(Dimension resizeDimension) {
        this.resizeDimension = resizeDimension;
    }
}
