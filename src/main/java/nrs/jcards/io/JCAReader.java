/*
 * Reads and writes JCards card files, which are zip archives holding a plain-text Header entry of
 * "Key: value" lines, a Card Data entry of UTF-8 XML, an optional Digest entry, and image entries
 * under pics/. Saving builds the whole archive in a sibling temp file in a fixed order (header,
 * images, digest, card XML) and then renames that file over the target. Opening reads the header
 * first to learn the version, encryption flag, dates and salt, then streams Card Data into a SAX
 * parser, through a Decryptor and an inner zip when the file is encrypted. The parser's sort
 * column and column widths are kept in instance fields for the getters, and static helpers answer
 * type, encryption and password questions without an instance.
 */
package nrs.jcards.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nrs.encryption.Decryptor;
import nrs.encryption.Encryptor;
import nrs.jcards.Cards;
import nrs.jcards.DBDef;
import nrs.jcards.JCards;
import nrs.jcards.fields.ImageFieldDef;
import nrs.jcards.gui.SortDirective;

import org.bouncycastle.util.encoders.Base64Encoder;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility class to LOAD and SAVE a file
 */
public class JCAReader {
    /**
     * Supplies dates, cards, the current card file and the frame when saving, and receives dates
     * and parsed cards when opening.
     */
    private JCards jcards;
    /**
     * Both this and colWidths are set only by a successful openFile and stay null before that.
     */
    private SortDirective sortedColumn;
    private List<Integer> colWidths;

    /**
     * Number of random salt bytes made for each encrypted save; it also serves as an initial
     * buffer size when salt and password are joined.
     */
    private static int  SALT_SIZE = 128;
    private static final Logger log = Logger.getLogger(JCAReader.class.getName());
    /**
     * Entry names inside the archive; PICS_DIR is a prefix, so an image named "pic:x" is stored as
     * the entry "pics/x".
     */
    private static final String CARD_DATA = "Card Data";
    private static final String DIGEST = "Digest";
    private static final String HEADER = "Header";
    private static final String PICS_DIR = "pics/";

    /**
     * Keys of the Header lines, which readHeader returns as map keys.
     */
    public static final String ENCRYPTED = "Encrypted";
    public static final String VERSION = "Version";
    public static final String CREATED = "Created";
    public static final String MODIFIED = "Modified";
    public static final String SALT = "Salt";

    /**
     * The Header is written and read as ASCII, while the card XML uses UTF-8.
     */
    private static final String ASCII = "ASCII";
    public static final String UTF8 = "UTF-8";

    /**
     * The prolog and root tags are written by hand around the outputter's elements, so the root
     * carries the default namespace and the DBDef, cards and column widths are emitted in between.
     */
    public static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";
    public static final String JCARDS_NS = "http://www.jcards.example/java/JCards/6";
    private static final String JCARDS_START = "<JCards xmlns=\"" + JCARDS_NS + "\">";
    private static final String JCARDS_END =  "</JCards>";

    /**
     * Holds the constituent parts of a filename
     */
    public static class SplitFilename {
        /**
         * When the filename has no dot after its first character, name holds the whole filename
         * and extension stays null.
         */
        public String name;
        public String extension;
    }

    /**
     * Creates a new instance of JCAReader
     * @param jcards jcards
     */
    public JCAReader(JCards jcards) {
        this.jcards = jcards;
    }

    /**
     * Returns the whole content of the named entry, and reports a missing entry as an invalid file
     * rather than returning null; readInputStream closes the entry stream.
     */
    private static byte[] readZipBytes(ZipFile zf, String zeName)
            throws IOException, JCAException
    {
        Object[] params = {zf, zeName};
        log.entering("JCAReader", "readZipBytes", params);
        ZipEntry ze = zf.getEntry(zeName);
        if (ze == null) {
            throw new JCAException(JCards.getMessage("invalid.file"));
        } 
        log.exiting("JCAReader", "readZipBytes");
        return readInputStream(zf.getInputStream(ze));
    }

    /**
     * Reads the stream to its end and then closes it; available() only sizes the starting buffer,
     * which grows as needed.
     */
    private static byte[] readInputStream(InputStream is) throws IOException {
        log.entering("JCAReader", "readInputStream");
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bis.available());
        int bytesRead;
        byte[] bytes = new byte[4096];
        while ((bytesRead = bis.read(bytes)) > -1) {
            baos.write(bytes, 0, bytesRead);
        }

        baos.flush();
        baos.close();
        bis.close();
        log.exiting("JCAReader", "readInputStream");
        return baos.toByteArray();
    }

    /**
     * Writes one complete entry and closes it, leaving zos open for the entries that follow.
     */
    private void writeZipBytes(ZipOutputStream zos, String zeName, byte [] bytes)
    throws IOException
    {
        log.entering("JCAReader", "writeZipBytes");
        ZipEntry ze = new ZipEntry(zeName);
        zos.putNextEntry(ze);
        zos.write(bytes, 0, bytes.length);
        zos.closeEntry();
        log.exiting("JCAReader", "writeZipBytes");
    }

    /**
     * Asks the cards for a map from "pic:" image names to source paths for every image field
     * stored in the DB. A non-null path is an external file to copy in, and a null path means the
     * image already sits under pics/ in origFile and is copied across. For example, "pic:cat.png"
     * with path "photos/cat.png" becomes the entry "pics/cat.png", with the path kept as its
     * comment. Because this is a HashMap, a name returned by two fields appears only once.
     */
    private void saveImages(ZipOutputStream zos,
                            File origFile,
                            Set<ImageFieldDef> imageFieldDefs,
                            Cards cards) throws IOException {
        Map<String, String> jcaFileNames = new HashMap<String, String>();

        // Find all the filenames which will be in the file
        for (ImageFieldDef ifd : imageFieldDefs) {
            if (ifd.isStoreInDB()) {
                Map<String, String> imageFileNames = cards.setDBImageFileNamesBeforeSave(ifd.getName());
                jcaFileNames.putAll(imageFileNames);
            }
        }
        int readBytes;
        // One 64 KB buffer serves both copy loops.
        byte [] buffer = new byte[65536];

        // Write out all images which are local files
        ZipEntry newZE;
        for (String jcaFileName : jcaFileNames.keySet())
        {
            String path = jcaFileNames.get(jcaFileName);
            if (path != null) {
                String zipPath = PICS_DIR + jcaFileName.substring("pic:".length());
                try {
                    newZE = new ZipEntry(zipPath);
                    newZE.setComment(path);
                    zos.putNextEntry(newZE);

                    // The BufferedOutputStream is only flushed, never closed, because closing it
                    // would close zos and end the whole archive.
                    BufferedOutputStream bos = new BufferedOutputStream(zos);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path));
                    try {
                        while ((readBytes = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, readBytes);
                        }
                    } finally {
                        bis.close();
                    }
                    bos.flush();
                    zos.closeEntry();
                } catch (FileNotFoundException fnex) {
                    log.log(Level.WARNING, "File appears to have moved " + path, fnex);
                } catch (IOException ioex) {
                    log.log(Level.SEVERE, "Cannot copy image into DB " + path, ioex);
                }
            }
        }

        // Write out all images from the original DB which haven't been deleted, if any card names
        // one: a first save has no original to read
        if (!jcaFileNames.containsValue(null)) {
            return;
        }
        // The original archive is opened only for null-path images, and try-with-resources closes
        // it even on error; names missing from the original are passed over.
        try (ZipFile zipFile = new ZipFile(origFile)) {

            for (String jcaFileName : jcaFileNames.keySet()) {
                String path = jcaFileNames.get(jcaFileName);
                if (path == null) {
                    String name = PICS_DIR + jcaFileName.substring("pic:".length());
                    ZipEntry ze = zipFile.getEntry(name);
                    if (ze != null) {
                        newZE = new ZipEntry(name);
                        zos.putNextEntry(newZE);
                        BufferedOutputStream bos = new BufferedOutputStream(zos);
                        BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(ze));
                        while ((readBytes = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, readBytes);
                        }
                        bis.close();
                        bos.flush();
                        zos.closeEntry();
                    }
                }
            }
        } catch (ZipException zex) {
            log.log(Level.SEVERE, "Error saving to file", zex);
            throw zex;
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error saving to file", ioex);
            throw ioex;
        }
    }

    /**
     * Inserts the label before the extension in the same directory, so "cards.jca" with "-temp"
     * becomes "cards-temp.jca", and "cards" becomes "cards-temp.tmp". File deletion on exit works
     * by path, so once this file has been renamed to the target, the saved file is not affected.
     */
    private File getTempFile(File originalFile, String label) {
        SplitFilename sf = splitFilename(originalFile.getName());
        String ext = sf.extension == null ? "tmp" : sf.extension;
        String name = sf.name + label + "." + ext;
        File tempFile = new File(originalFile.getParent(), name);
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Save the the card file
     *
     * @param saveFile the file to save to
     * @param password the password to use, ignored if null
     * @param colWidths column widths for storage in the file
     * @param version5 TRUE if writing out a version 5 file
     * @throws java.io.FileNotFoundException not possible to write to file
     * @throws java.io.UnsupportedEncodingException not possible to encode using UTF-8
     * @throws java.io.IOException general IO error
     * @throws nrs.jcards.io.JCAException bad or unexpected data in the DB
     */

    public void saveFile(File saveFile,
                         String password,
                         Element colWidths,
                         boolean version5)
            throws FileNotFoundException, UnsupportedEncodingException, IOException, JCAException
    {
        log.entering("JCAReader", "saveFile", saveFile);
        // All output goes to the temp file, so the existing card file stays intact until the final
        // rename, and saveImages can still read images from it meanwhile.
        File tempFile = getTempFile(saveFile, "-temp");
        log.log(Level.FINEST, "Saving to temp file {0}", tempFile.getAbsolutePath());
        DBDef def = DBDef.getInstance();

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempFile));
        Encryptor enc;
        ZipOutputStream encZos = null;

        //** Write HEADER **
        StringBuilder sb = new StringBuilder("# JCards - http://www.jcards.example/java/JCards/\n");
        // The header records 5.1 for version 5 output and 6.5 otherwise; openFile treats only
        // versions starting with "3" specially.
        if (version5) {
            sb.append(VERSION).append(": 5.1\n");
        } else {
            sb.append(VERSION).append(": 6.5\n");
        }
        // A password counts only when it is non-empty, so null and "" both give an unencrypted
        // file; the same test is repeated before the salt and card data steps.
        String encryptedText = password != null && password.length() > 0 ? "true" : "false";
        sb.append(ENCRYPTED).append(": ").append(encryptedText).append("\n");
        sb.append(CREATED).append(": ").append(jcards.getCreationDate()).append("\n");
        sb.append(MODIFIED).append(": ").append(jcards.getModifiedDate()).append("\n");

        // The salt array is always allocated but is filled and used only when encrypting.
        byte [] salt = new byte[SALT_SIZE];
        if (password != null && password.length() > 0) {
            // Encrypted files record the digest name and the Base64 salt; checkPassword reads both
            // back and falls back to MD5 when no Digest line exists.
            sb.append("Digest: ").append(Encryptor.DIGEST.SHA256).append("\n");
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(salt);
            Base64Encoder b64e = new Base64Encoder();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(salt.length);
            b64e.encode(salt, 0, salt.length, baos);
            sb.append("Salt: ").append(new String(baos.toByteArray(), UTF8)).append("\n");
        }

        byte []headerBytes = sb.toString().getBytes(ASCII);
        writeZipBytes(zos, HEADER, headerBytes);
        headerBytes = null;
        log.finer("Written header");

        //** Write IMAGES **
        try {
            // Images precede the card data; on failure zos is closed and the exception propagates,
            // so the target file is never replaced.
            saveImages(zos, jcards.getCardFile(), def.getImages(), jcards.getCards());
        } catch (IOException ioex) {
            zos.close();
            throw ioex;
        }

        //** Write CARD DATA **
        BufferedWriter writer;
        if (password != null && password.length() > 0) {
            log.finer("Encrypting");

            // The key material is the raw salt followed by the UTF-8 password bytes. checkPassword
            // and openFile rebuild exactly this sequence by Base64-decoding the header salt.
            ByteArrayOutputStream encBytes = new ByteArrayOutputStream(SALT_SIZE);
            encBytes.write(salt);
            encBytes.write(password.getBytes(UTF8));
            enc = new Encryptor(encBytes.toByteArray(), true);
            enc.setOutputStream(zos);
            // The Digest entry holds the SHA-256 digest of salt plus password, which lets
            // checkPassword test a password without touching the card data.
            writeZipBytes(zos, DIGEST, Encryptor.getDigest(encBytes.toByteArray(), Encryptor.DIGEST.SHA256));
            log.finer("Written digest");
            ZipEntry ze = new ZipEntry (CARD_DATA);
            zos.putNextEntry(ze);

            // Encrypted card data is zipped twice: the XML goes into an inner zip entry, whose
            // bytes pass through the Encryptor into the outer Card Data entry. openFile reverses
            // this with a Decryptor and then ZipInputStream.getNextEntry.
            encZos = new ZipOutputStream(enc);
            ZipEntry encZe = new ZipEntry("encrypted"); // Name doesn't matter but has to be done
            encZos.putNextEntry(encZe);
            writer = new BufferedWriter(new OutputStreamWriter(encZos, UTF8));
        } else {
            ZipEntry ze = new ZipEntry (CARD_DATA);
            zos.putNextEntry(ze);
            writer = new BufferedWriter(new OutputStreamWriter(zos, UTF8));
        }

        // The order here (prolog, root start, DBDef, cards, column widths, root end) is what the
        // parser in openFile reads back.
        writer.write(PROLOG);
        writer.write(JCARDS_START);

        // Raw format adds no indentation or line breaks between elements.
        XMLOutputter xmlOut = new XMLOutputter(Format.getRawFormat());
        xmlOut.output(DBDefXML.getXML(def, jcards.getFrame().getSortedColumn(), version5), writer);
        log.finer("Written DBDef");
        jcards.getCards().writeCardsToWriter(xmlOut, writer, false, false);
        log.finer("Written Cards");
        xmlOut.output(colWidths, writer);
        log.finer("Written ColWidths");
        writer.write(JCARDS_END);
        // Closing the writer closes the stream chain beneath it; in the unencrypted case that
        // chain ends at zos, which finishes the archive before the rename.
        writer.close();

        log.finest("Finished saving");

        // File.renameTo may fail when the target exists. The original is then moved to a "-bak"
        // sibling, the temp file is renamed in, and the backup is deleted. If that second rename
        // fails, the backup is moved back and the save fails. If the original cannot be moved at
        // all, the save fails and the temp file stays until exit.
        if (!tempFile.renameTo(saveFile)) {
            log.log(Level.WARNING, "Cannot overwrite original file {0} with {1}",
                    new Object[] {saveFile.getAbsolutePath(), tempFile.getAbsolutePath()});
            File newTempFile = getTempFile(saveFile, "-bak");
            if (saveFile.renameTo(newTempFile)) {
                if (!tempFile.renameTo(saveFile)) {
                    newTempFile.renameTo(saveFile);
                    throw new JCAException("Cannot save to file " + saveFile.getAbsolutePath());
                }
                newTempFile.delete();
                log.finest("Backed up original and rename worked");
            } else {
                throw new JCAException("Cannot save to file " + saveFile.getAbsolutePath());
            }
        }
        log.exiting("JCAReader", "saveFile");
    }

    /**
     * Check whether the file is Jcards file
     *
     * @param file the file to check
     * @return TRUE if this is a valid JCards file
     */
    public static boolean isJCAFile (File file) {
        // A file that does not exist gives false without being opened. The result is true only
        // when the name ends in .jca or .jc5 and the zip has a Header entry, so "cards.zip"
        // containing a Header still gives false. A file that cannot be opened as a zip also gives
        // false.
        log.entering("JCAReader", "isJCAFile", file.getPath());
        boolean jcaFile = false;
        if (file.exists()) {
            String fileName = file.getName();
            if (fileName.endsWith(".jca") || fileName.endsWith(".jc5")) {
                jcaFile = true;
            } else {
                log.warning("File doesn't end with .jca or .jc5");
            }
            try {
                ZipFile zf = new ZipFile(file);
                ZipEntry ze = zf.getEntry(HEADER);
                if (ze == null) {
                    jcaFile = false;
                }
                zf.close();
            } catch (IOException ioex) {
                log.log(Level.WARNING, "{0} isn''t a zip file", file.getAbsolutePath());
                jcaFile = false;
            }
        }
        log.exiting("JCAReader", "isJCAFile", jcaFile);
        return jcaFile;
    }

    /**
     * Indicates whether the given file is encrypted or not.  Note that this method does not
     * check whether a password is required.
     *
     * @param file the file to query
     * @return TRUE if encrypted
     * 
     * @throws java.io.IOException IO error reading or if the file is not a JCA file
     */
    public static boolean isEncrypted (File file) throws IOException {
        log.entering("JCAReader", "isEncrypted", file);
        // A non-JCards file is an IOException here; a header without an Encrypted line, or with
        // any value other than a case-insensitive "true", means not encrypted.
        if (!isJCAFile(file)) {
            throw new IOException(JCards.getMessage("not.jcards.file"));
        }

        boolean encrypted = false;
        Map<String, String> headerFields = readHeader(file);
        if (headerFields.containsKey(ENCRYPTED)){
            encrypted = Boolean.parseBoolean(headerFields.get(ENCRYPTED));
        }
        log.exiting("JCAReader", "isEncrypted", encrypted);
        return encrypted;
    }

    /**
     * Indicates whether the given password matches the password for the given file.
     *
     * @param file a JCards file
     * @param password the password to check
     * @return TRUE if the password matches
     * 
     * @throws nrs.jcards.io.JCAException an exception occurred which precluded the checking the password
     */
    public static boolean checkPassword(File file, String password) throws JCAException {
        // The assertion applies only when assertions are enabled; without them a null password
        // fails inside the try and is rewrapped as cannot.open.file.
        assert password != null : "Cannot check a null password";

        log.entering("JCAReader", "checkPassword", file);
        if (!isJCAFile(file)) {
            throw new JCAException(JCards.getMessage("not.jcards.file"));
        }

        boolean valid = false;
        // Salt plus password are rebuilt as in saveFile, digested with the algorithm named in the
        // header, and compared as UTF-8 strings with the stored Digest entry. Any failure becomes
        // a JCAException rather than false, including a missing Digest entry (as in every
        // unencrypted file) or a digest name unknown to DIGEST.valueOf.
        Map<String, String> header = readHeader(file);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(SALT_SIZE + 12);
            if (header.containsKey(SALT)) {
                Base64Encoder b64e = new Base64Encoder();
                byte [] saltBytes = header.get(SALT).getBytes(UTF8);
                b64e.decode(saltBytes, 0, saltBytes.length, baos);
            }

            baos.write(password.getBytes(UTF8));
            String digestName = Encryptor.DIGEST.MD5.toString();
            if (header.get("Digest") != null) {
                digestName = header.get("Digest");
            }
            Encryptor.DIGEST digestType = Encryptor.DIGEST.valueOf(digestName);

            String pdigest = new String(Encryptor.getDigest(baos.toByteArray(), digestType), UTF8);
            ZipFile zf = new ZipFile(file);
            try {
                String digest = new String(readZipBytes(zf, DIGEST), UTF8);
                valid = pdigest.equals(digest);
            } finally {
                zf.close();
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "Cannot check password", ex);
            throw new JCAException(JCards.getFormattedMessage("cannot.open.file", file.getName()));
        }
        log.exiting("JCAReader", "checkPassword", valid);
        return valid;
    }

    /**
     * Read the header from a file
     * @param file a file
     * @return map containing the fields in the header, key is the name of the field (see constants)
     */
    public static Map<String, String> readHeader(File file) {
        // This method never throws. A null, missing or non-JCards file gives an empty map, and a
        // read error keeps the fields gathered so far. Blank lines and lines starting with "#" are
        // skipped, and each other line is split at its first colon with the value taken two
        // characters later, so "Version: 6.5" maps "Version" to "6.5". A repeated key keeps its
        // last value.
        log.entering("JCAReader", "readHeader", file);

        Map<String, String> props  = new HashMap<String, String>();
        if (file != null && file.exists() && isJCAFile(file)) {
            ZipFile zf = null;
            try {
                zf = new ZipFile(file);
                ZipEntry headZE = zf.getEntry(HEADER);
                if (headZE != null) {
                    log.finer("Reading header");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zf.getInputStream(headZE), ASCII));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        log.finest(line);
                        if (line.trim().length() > 0 && !line.startsWith("#")) {
                            int colonIndex = line.indexOf(':');
                            if (colonIndex > -1) {
                                props.put(line.substring(0, colonIndex), line.substring(colonIndex + 2));
                            }
                        }
                    }
                    reader.close();
                }
            } catch (Exception zex) {
                log.log(Level.WARNING, "Cannot read JCA Header", zex);
            } finally {
                if (zf != null) {
                    try {
                        zf.close();
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Cannot close zip file", ex);
                    }
                }
            }
        }
        log.exiting("JCAReader", "readHeader", props);
        return props;
    }

    /**
     * Return the details about the sorted column
     *
     * @return details about the sorted column or null
     */
    public SortDirective getSortedColumn() {
        return sortedColumn;
    }

    /**
     * Get the set of column widths
     * @return column widths
     */
    public List<Integer> getColumnWidths() {
        return colWidths;
    }

    /**
     * Open a file
     *
     * @param file a JCA file
     * @param password the password to use.  If the is NULL and the file is encrypted, then a JCAException is thrown.
     * @throws nrs.jcards.io.JCAException file is invalid or opening failed
     */

    public void openFile(File file, String password) throws JCAException {
        // The salt starts empty, so a file without a Salt line decrypts with a key made from the
        // password bytes alone.
        boolean encrypted = false;
        boolean oldFile = false;
        byte [] salt = new byte[0];

        log.entering("JCAReader", "openFile", file);

        assert file !=  null: "Cannot open null file";

        if (!isJCAFile(file)) {
            throw new JCAException(JCards.getMessage("not.jcards.file"));
        }

        ZipFile zf = null;
        try {
            //** GET ENCRYPTED INFO FROM HEADER **
            Map<String, String> headerProps = readHeader(file);
            if (!headerProps.isEmpty()) {
                if (headerProps.containsKey(VERSION)) {
                    // A version starting with "3" marks an old file, whose XML is parsed without
                    // forcing UTF-8, so the parser chooses the encoding itself.
                    if (headerProps.get(VERSION).startsWith("3")) {
                        oldFile = true;
                    }
                }
                if (headerProps.containsKey(ENCRYPTED)) {
                    encrypted = Boolean.parseBoolean(headerProps.get(ENCRYPTED));
                }
                if (headerProps.containsKey(CREATED)) {
                    try {
                        // Dates are parsed as longs; a bad value is logged and the date previously
                        // held by jcards is kept.
                        jcards.setCreationDate(Long.parseLong(headerProps.get(CREATED)));
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Invalid creation date", ex);
                    }
                }
                if (headerProps.containsKey(MODIFIED)) {
                    try {
                        jcards.setModifiedDate(Long.parseLong(headerProps.get(MODIFIED)));
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Invalid modification date", ex);
                    }
                }
                if (headerProps.containsKey(SALT)) {
                    try {
                        // The salt is kept as Base64 text bytes here and decoded only when the key
                        // is built.
                        salt = headerProps.get(SALT).getBytes(UTF8);
                    } catch (Exception ex) {
                        log.log(Level.SEVERE, "Cannot read salt", ex);
                    }
                }
            }
            log.finer("Read header");

            zf = new ZipFile(file);

            // ** GET PASSWORD IF NECESSARY **
            if (encrypted) {
                // Only an empty password is rejected; this method never compares the Digest entry,
                // which is checkPassword's job.
                if (password == null || password.length() == 0) {
                    throw new JCAException(JCards.getMessage("missing.password"));
                }
            }

            // ** READ DB DEFINITION **
            log.finer("Reading db definition");
            ZipEntry ze = zf.getEntry(CARD_DATA);
            if (ze == null) {
                throw new JCAException(JCards.getMessage("invalid.file"));
            }
            
            InputStream inputStream = zf.getInputStream(ze);
            if (encrypted) {
                // This rebuilds the same salt plus password bytes that saveFile used for the
                // Encryptor.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(SALT_SIZE + 12);
                if (salt.length > 0) {
                    Base64Encoder b64e = new Base64Encoder();
                    b64e.decode(salt, 0, salt.length, baos);
                }

                baos.write(password.getBytes(UTF8));
                Decryptor dec = new Decryptor(inputStream, baos.toByteArray());
                ZipInputStream zis = new ZipInputStream(dec);
                // This moves to the single inner entry, whose name is ignored, so the parser reads
                // its bytes.
                zis.getNextEntry();
                inputStream = zis;
            }
                
            // Read the input
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // External general and parameter entities and external DTD loading are turned off, so
            // parsing reads only the card data stream.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The parser fills jcards as it goes, and the sort column and widths are read back
            // from it once parsing ends.
            JCASAXParser jcaParser = new JCASAXParser(jcards);
            reader.setContentHandler(jcaParser);
            InputSource inputSource = new InputSource(inputStream);
            if (!oldFile) {
                inputSource.setEncoding(UTF8);
            }
            reader.parse(inputSource);
            sortedColumn = jcaParser.getSortedColumn();
            colWidths = jcaParser.getColWidths();
        } catch (ZipException zipex) {
            log.log(Level.SEVERE, "Zip exception opening file", zipex);
            throw new JCAException(zipex.getMessage());
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error opening file", ioex);
            throw new JCAException(ioex.getMessage());
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Error reading jca file", ex);
            throw new JCAException(ex.getMessage(), ex);
        } finally {
            // Closing zf also closes the entry and decryption streams taken from it.
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException ioex) {
                    log.log(Level.WARNING, "Cannot close zip file", ioex);
                }
            }
            log.exiting("JCAReader", "openFile");
        }
    }

    /**
     * Return a stream for reading an image
     *
     * @param cardFile the DB file
     * @param imgName  image name (from cards)
     * @return InputStream for the image
     * @throws JCAException the image is missing or the file cannot be read
     */
    public static InputStream getImageInputStream(File cardFile,
                                                  String imgName)
            throws JCAException
    {
        // Strips "pic:" and adds the pics/ prefix, so "pic:cat.png" is looked up as
        // "pics/cat.png". On success the ZipFile is left open, because closing it would also close
        // the returned stream.
        log.entering("JCAReader", "getImageInputStream", imgName);
        assert cardFile != null : "Null file specified";
        assert imgName != null : "Cannot get a null image";

        try {
            ZipFile zf = new ZipFile(cardFile);
            String picPath = PICS_DIR + imgName.substring("pic:".length());
            ZipEntry ze = zf.getEntry(picPath);
            if (ze == null) {
                log.log(Level.SEVERE, "Cannot load zip image {0}", imgName);
                zf.close();
                throw new JCAException("Missing zip image " + imgName);
            }
            return zf.getInputStream(ze);
        } catch (ZipException zex) {
            log.log(Level.SEVERE, "Zip exception opening file " + cardFile.getAbsolutePath(), zex);
            throw new JCAException(zex.getMessage());
        } catch (IOException ioex) {
            log.log(Level.SEVERE, "Error opening file " + cardFile.getAbsolutePath(), ioex);
            throw new JCAException(ioex.getMessage());
        } finally {
            log.exiting("JCAReader", "getImageInputStream");
        }
    }

    /**
     * Return the constituent parts of a filename
     *
     * @param filename the filename to split
     * @return an object holding the parts
     */
    public static SplitFilename splitFilename(String filename) {
        // Splits at the last dot: "archive.tar.gz" gives "archive.tar" and "gz", "cards." gives
        // "cards" and "", while ".jca" or "cards" keep the whole name with a null extension.
        SplitFilename sf = new SplitFilename();
        int index = filename.lastIndexOf(".");
        if (index > 0) {
            sf.name = filename.substring(0, index);
            sf.extension = filename.substring(index + 1);
        } else {
            sf.name = filename;
        }
        return sf;
    }
}
