package nrs.encryption;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An output stream that encrypts what is written to it with AES into the stream given to
 * setOutputStream. Its key is the SHA-256 digest of the key bytes; a random IV is written
 * first. Decryptor reads it back with the same key bytes.
 */
public class Encryptor extends OutputStream {

    /**
     * The digests that a card file can hold of its key bytes.
     */
    public enum DIGEST {
        MD5("MD5"), SHA256("SHA-256");

        private final String algorithm;

        DIGEST(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /**
     * CBC needs an IV of one AES block, which is what IV_SIZE gives.
     */
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Decryptor reads exactly this many bytes back, so both sides must agree on it.
     */
    static final int IV_SIZE = 16;

    private byte[] key;
    private boolean closeOutput;
    private OutputStream output;
    private OutputStream out;

    /**
     * @param key the key bytes
     * @param closeOutput true if closing this stream closes the output stream too
     */
    public Encryptor(byte[] key, boolean closeOutput) {
        // Cloned so that later changes to the caller's array cannot change the key.
        this.key = key.clone();
        this.closeOutput = closeOutput;
    }

    /**
     * Sets where the encrypted bytes go. Nothing is written to it before the first write.
     *
     * @param output where the encrypted bytes go
     */
    public void setOutputStream(OutputStream output) {
        this.output = output;
    }

    /**
     * Writes the IV and sets up the cipher on first use.
     */
    private OutputStream getOut() throws IOException {
        // The IV and cipher are made on the first write, flush or close, so setOutputStream must
        // be called before any of them. A stream closed with nothing written still gets the IV and
        // one padding block: 16 + 16 = 32 bytes.
        if (out == null) {
            byte[] iv = new byte[IV_SIZE];
            // A fresh random IV per stream makes the same plaintext under the same key encrypt
            // differently each time.
            new SecureRandom().nextBytes(iv);
            output.write(iv);
            OutputStream target = output;
            // CipherOutputStream closes its target after writing the final block; this wrapper
            // turns that close into a flush so the caller's stream stays open.
            if (!closeOutput) {
                target = new FilterOutputStream(output) {
                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                };
            }
            out = new CipherOutputStream(target, getCipher(key, Cipher.ENCRYPT_MODE, iv));
        }
        return out;
    }

    static Cipher getCipher(byte[] key, int mode, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Hashing with SHA-256 gives a 32-byte key, so key bytes of any length yield an
            // AES-256 key.
            cipher.init(mode, new SecretKeySpec(getDigest(key, DIGEST.SHA256), "AES"),
                    new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException gsex) {
            // Wrapped so that stream users deal only with IOException.
            throw new IOException(gsex);
        }
    }

    /**
     * @param bytes the bytes to digest
     * @param digest the digest algorithm
     * @return the digest of the bytes
     */
    public static byte[] getDigest(byte[] bytes, DIGEST digest) {
        try {
            return MessageDigest.getInstance(digest.algorithm).digest(bytes);
        } catch (GeneralSecurityException gsex) {
            // MD5 and SHA-256 are required on every Java platform, so a missing algorithm is an
            // unexpected state rather than an input error.
            throw new IllegalStateException(gsex);
        }
    }

    @Override
    public void write(int b) throws IOException {
        getOut().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        getOut().write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        getOut().flush();
    }

    /**
     * Finishes the cipher, and closes the output stream if asked to at construction.
     */
    @Override
    public void close() throws IOException {
        getOut().close();
    }
}
