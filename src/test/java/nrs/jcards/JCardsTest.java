/*
 * Checks how the user interface is wired: every resource key the source asks for exists, the
 * welcome dialog's options and its show setting work, the help and tutorial windows appear, the
 * save chooser previews the right version, and the about box is filled. A new JCards is built on
 * the event thread before each test. Components are found by name, by type, or through
 * Dialogs.get, which reads private fields. Message boxes are caught with Dialogs.messageOf.
 */
package nrs.jcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import nrs.jcards.gui.action.ActionEnum;
import nrs.jcards.gui.dialog.AboutDialog;
import nrs.jcards.gui.dialog.WelcomeDialog;

import org.junit.Before;
import org.junit.Test;

public class JCardsTest {
    private JCards jcards;

    @Before
    public void createProgram() throws Exception {
        SwingUtilities.invokeAndWait(() -> jcards = new JCards());
    }

    @Test
    public void everyStringThatTheCodeAsksForExists() throws Exception {
        Map<String, String> kinds = new TreeMap<String, String>();
        // Each pattern captures the first string literal passed to one of these calls, so
        // getMessage("field.end") yields field.end, which must be a key of the bundle named by the
        // map's value. Keys that are not written as literals are not matched.
        kinds.put("(?:getLabelString|new JCardsLabel|createOption|createMenu)\\(\"([^\"]+)\"", "labels");
        kinds.put("(?:getButtonString|new JCardsButton)\\(\"([^\"]+)\"", "buttons");
        kinds.put("(?:getMessage|getFormattedMessage)\\(\"([^\"]+)\"", "messages");
        List<String> missing = new ArrayList<String>();
        // Walks every file under src/main/java relative to the working directory, so the test has
        // to run from the project root.
        for (File file : Files.walk(new File("src/main/java").toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
            if (!file.getName().endsWith(".java")) {
                continue;
            }
            String code = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            for (Map.Entry<String, String> kind : kinds.entrySet()) {
                ResourceBundle bundle = ResourceBundle.getBundle("nrs.jcards.props." + kind.getValue());
                Matcher m = Pattern.compile(kind.getKey()).matcher(code);
                while (m.find()) {
                    if (!bundle.containsKey(m.group(1))) {
                        missing.add(file.getName() + ": " + m.group(1));
                    }
                }
            }
        }
        // The key of every action must also exist in the labels bundle.
        for (ActionEnum ae : ActionEnum.values()) {
            if (!ResourceBundle.getBundle("nrs.jcards.props.labels").containsKey(ae.getKey())) {
                missing.add(ae.getKey());
            }
        }
        // Comparing with an empty list makes a failure list every missing key at once.
        assertEquals(new ArrayList<String>(), missing);
    }

    /**
     * Searches only the direct children of the content pane, by component name.
     */
    private Component named(WelcomeDialog dialog, String name) {
        for (Component c : dialog.getContentPane().getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        throw new AssertionError(name);
    }

    private void click(Component c) {
        // A click event with a click count of 1 is dispatched straight to the component, so its
        // listeners run without the dialog being shown.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }

    @Test
    public void welcomeOptionsWorkAndTheShowSettingIsKept() throws Exception {
        final WelcomeDialog[] dialog = new WelcomeDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new WelcomeDialog(jcards);
            click(named(dialog[0], "jcards.example"));
        });
        // The example option loads the three example cards; column 6 is the calculated price per
        // page, 7.99 over 118.
        assertEquals(3, jcards.getCards().getRowCount());
        assertEquals(7.99 / 118, (Double) jcards.getCards().getValueAt(0, 6), 1e-9);

        JCheckBox show = null;
        // The last check box in the content pane is taken as the option that decides whether the
        // welcome is shown.
        for (Component c : dialog[0].getContentPane().getComponents()) {
            if (c instanceof JCheckBox) {
                show = (JCheckBox) c;
            }
        }
        show.setSelected(false);
        // A new UserSettings reads the stored setting, so these checks prove the box stores its
        // state as soon as it changes.
        assertFalse(new UserSettings().isShowWelcome());
        show.setSelected(true);
        assertTrue(new UserSettings().isShowWelcome());

        // without the examples site, the user is told that the page can't be shown
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            WelcomeDialog welcome = new WelcomeDialog(jcards);
            String message = Dialogs.messageOf(() -> click(named(welcome, "jcards.online.examples")));
            assertTrue(message, message.startsWith("Cannot show the page http://www.jcards-home.example/"));
        } finally {
            // The proxy properties are cleared even on failure so that later tests connect
            // normally.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void helpAndTutorialPagesAreShown() throws Exception {
        for (ActionEnum page : new ActionEnum[] {ActionEnum.HELP, ActionEnum.TUTORIAL}) {
            // The action runs with a null event. A showing dialog whose title ends with the key
            // plus .html counts as shown, and it is disposed so it is not counted again for the
            // next page.
            SwingUtilities.invokeAndWait(() -> jcards.getFrame().getAction(page).actionPerformed(null));
            boolean shown = false;
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof java.awt.Dialog
                        && ((java.awt.Dialog) w).getTitle().endsWith(page.getKey() + ".html")) {
                    shown = true;
                    w.dispose();
                }
            }
            assertTrue(page.name(), shown);
        }
    }

    @Test
    public void savePreviewShowsTheVersionOfTheChosenFilter() throws Exception {
        // true asks for a save chooser. Its accessory holds a private label that follows the
        // selected filter: the first filter shows 6.5 and the second shows 5.1.
        JFileChooser chooser = jcards.createChooser(true);
        JLabel version = Dialogs.get(chooser.getAccessory(), "version");
        assertEquals("6.5", version.getText());
        chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
        assertEquals("5.1", version.getText());
        chooser.setFileFilter(chooser.getChoosableFileFilters()[0]);
        assertEquals("6.5", version.getText());
    }

    @Test
    public void aboutBoxHasItsFourTabsFilled() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Built with a throwaway parent frame. The reflective read throws checked exceptions
            // that the lambda cannot pass on, so they are rethrown as assertion errors.
            AboutDialog about = new AboutDialog(new JFrame());
            JTabbedPane tabs = (JTabbedPane) about.getContentPane().getComponent(0);
            assertEquals(4, tabs.getTabCount());
            try {
                assertFalse(((JTextArea) Dialogs.get(about, "licenceText")).getText().isEmpty());
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
    }
}
