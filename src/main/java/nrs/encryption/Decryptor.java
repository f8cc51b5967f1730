package nrs.encryption;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * An input stream that decrypts what Encryptor wrote with the same key bytes.
 */
public class Decryptor extends FilterInputStream {

    /**
     * @param input the encrypted bytes, starting with the IV
     * @param key the key bytes
     * @throws IOException the IV cannot be read or the cipher cannot be set up
     */
    public Decryptor(InputStream input, byte[] key) throws IOException {
        // getCipher runs before the stream is wrapped, so the IV is taken off the front and the
        // cipher only ever sees the bytes after it.
        super(new CipherInputStream(input, getCipher(input, key)));
    }

    private static Cipher getCipher(InputStream input, byte[] key) throws IOException {
        byte[] iv = new byte[Encryptor.IV_SIZE];
        // Reads exactly IV_SIZE bytes; a stream shorter than that fails here with an EOFException.
        new DataInputStream(input).readFully(iv);
        return Encryptor.getCipher(key, Cipher.DECRYPT_MODE, iv);
    }
}
