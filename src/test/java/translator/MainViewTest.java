/*
 * Tests the main window: that main shows a titled frame, that Open and Save use the charsets
 * stored in Preferences, and that the auto spell menu item turns JOrtho's underlining off and back
 * on.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainViewTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh, never-shown
     * window, which close disposes.
     */
    private final MainView view = new MainView();

    @AfterEach
    void close() {
        view.dispose();
    }

    @Test
    void mainOpensTheTitledWindow() throws Exception {
        MainView.main(new String[0]);
        // Runs an empty task and waits for it, so the window that main queued with invokeLater has
        // been shown by then.
        SwingUtilities.invokeAndWait(() -> { });
        // getFrames also returns the hidden view of this test, so only a visible MainView counts.
        Frame opened = Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MainView && f.isVisible()).findFirst().orElseThrow();
        assertEquals("SRT Translator", opened.getTitle());
        opened.dispose();
    }

    @Test
    void openReadsTheInputCharsetAndSaveWritesTheOutputCharset(@TempDir Path dir) throws Exception {
        // This is the node openFile and saveFile read; the values stay in the user's store after
        // the test.
        Preferences prefs = Preferences.userNodeForPackage(MainView.class);
        prefs.put("inputCharset", "ISO-8859-7");
        prefs.put("outputCharset", "UTF-16BE");
        File in = dir.resolve("in.srt").toFile(), out = dir.resolve("out.srt").toFile();
        // Writes Greek in ISO-8859-7, one byte per letter; decoding those bytes as UTF-8 would not
        // give the same word back.
        Files.write(in.toPath(), "Καλημέρα".getBytes(Charset.forName("ISO-8859-7")));

        view.openFile(in);
        assertEquals("Καλημέρα", view.textArea.getText());
        view.saveFile(out);
        // UTF-16BE writes two bytes per character and no byte order mark, so the eight letters
        // give exactly 16 bytes.
        assertArrayEquals("Καλημέρα".getBytes(Charset.forName("UTF-16BE")), Files.readAllBytes(out.toPath()));
    }

    @Test
    void autoSpellMenuItemSwitchesTheCheckingOnAndOff() throws Exception {
        view.textArea.setText("Helo wrld");
        // JOrtho marks misspelled words some time after the text changes, so the test polls for
        // highlights before it asserts.
        Fixtures.waitUntil(() -> view.textArea.getHighlighter().getHighlights().length > 0);
        assertTrue(view.textArea.getHighlighter().getHighlights().length > 0);

        JCheckBoxMenuItem item = Fixtures.button(view, JCheckBoxMenuItem.class, "Auto Spell Checking");
        item.doClick();
        // Flushes the event queue so that removing the highlights has finished.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, view.textArea.getHighlighter().getHighlights().length);

        item.doClick();
        Fixtures.waitUntil(() -> view.textArea.getHighlighter().getHighlights().length > 0);
        assertTrue(view.textArea.getHighlighter().getHighlights().length > 0);
    }
}
