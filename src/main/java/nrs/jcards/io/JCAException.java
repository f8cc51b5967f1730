package nrs.jcards.io;

/**
 * A card file cannot be read or written: its message is shown to the user.
 */
public class JCAException extends Exception {

    /**
     * @param message the message for the user
     */
    public JCAException(String message) {
        super(message);
    }

    /**
     * @param message the message for the user
     * @param cause the underlying failure
     */
    public JCAException(String message, Throwable cause) {
        // The cause keeps the underlying failure alongside the user's message.
        super(message, cause);
    }
}
