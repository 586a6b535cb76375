/*
 * Tests the Options dialog through its controls: OK writes the edited charsets and proxy settings
 * to the shared Preferences node, Cancel writes nothing, and main shows the dialog.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OptionsTest {

    /**
     * The same package node that MainView and Translator read.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(Options.class);

    @BeforeEach
    void clearSavedOptions() throws Exception {
        // Empties the node, so any key the dialog does not write shows up as "-" in saved.
        prefs.clear();
    }

    /** Sets every control of a new dialog as a user would, then presses the button. */
    private void change(String button) {
        Options options = new Options();
        // The first combo box is the input charset and the second the output charset, in the order
        // the dialog adds them.
        List<JComboBox> charsets = Fixtures.all(options, JComboBox.class);
        charsets.get(0).setSelectedItem(Charset.forName("ISO-8859-7"));
        charsets.get(1).setSelectedItem(Charset.forName("windows-1253"));
        // Each click toggles a box from the state the dialog starts in: Use Proxy from off to on,
        // Socks Proxy from on to off.
        Fixtures.button(options, JCheckBox.class, "Use Proxy").doClick();
        Fixtures.button(options, JCheckBox.class, "Socks Proxy").doClick();
        Fixtures.all(options, JTextField.class).get(0).setText("localhost");
        Fixtures.all(options, JTextField.class).get(1).setText("8123");
        Fixtures.button(options, JButton.class, button).doClick();
    }

    private String saved() {
        // Keys in a fixed order, with "-" for any key that is missing.
        return String.join(" ", prefs.get("inputCharset", "-"), prefs.get("outputCharset", "-"),
                prefs.get("useProxy", "-"), prefs.get("proxyHost", "-"), prefs.get("proxyPort", "-"),
                prefs.get("socksProxy", "-"));
    }

    @Test
    void okSavesTheChangedValues() {
        change("OK");
        // Use Proxy now checked is stored as "1", Socks Proxy now unchecked as "2".
        assertEquals("ISO-8859-7 windows-1253 1 localhost 8123 2", saved());
    }

    @Test
    void cancelLeavesTheSavedValuesAlsoForALaterOk() {
        change("Cancel");
        // All six keys are still missing, so Cancel wrote none of them.
        assertEquals("- - - - - -", saved());
        Options options = new Options();
        Fixtures.button(options, JButton.class, "OK").doClick();
        assertEquals("UTF-8 UTF-8 2 127.0.0.1 9050 1", saved());
    }

    @Test
    void mainOpensTheOptionsDialog() {
        Options.main(new String[0]);
        Window opened = Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Options && w.isVisible()).findFirst().orElseThrow();
        // Exactly two check boxes, Use Proxy and Socks Proxy.
        assertTrue(Fixtures.all(opened, JCheckBox.class).size() == 2);
        opened.dispose();
    }
}
