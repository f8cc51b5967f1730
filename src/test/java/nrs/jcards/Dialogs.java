package nrs.jcards;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs a task on the event thread, answers the message box that it shows, and
 * reads private members.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Runs the task on the event thread and closes the first message box that it shows.
     *
     * @return the message box's message, or null if the task showed none
     */
    public static String messageOf(final Runnable task) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // invokeLater, not invokeAndWait: a modal message box would block until closed, so this
        // thread polls for it instead.
        SwingUtilities.invokeLater(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        // The wait for a message box is limited to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            for (final Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    Object message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
                    // Closing the box on the event thread lets the task go on; its end is then
                    // awaited, for up to 20 more seconds.
                    SwingUtilities.invokeLater(w::dispose);
                    done.await(20, TimeUnit.SECONDS);
                    return String.valueOf(message);
                }
            }
            Thread.sleep(20);
        }
        // Also null when the 20 seconds ran out while the task was still running.
        return null;
    }

    /**
     * Reads a private field.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                // getDeclaredField sees only the class's own fields, so superclasses are searched
                // in turn, up to Object.
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException ex) {
                type = type.getSuperclass();
                if (type == null) {
                    throw ex;
                }
            }
        }
    }
}
