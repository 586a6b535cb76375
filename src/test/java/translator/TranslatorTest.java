/*
 * Tests full translations started from the main window's controls against TranslateStandIn,
 * reached through the proxy preferences that Fixtures sets before each test. Each case sets the
 * text, the two languages and a spelling mode, clicks Translate, waits on the Translator thread
 * and compares the text area with the expected subtitles. The cases cover block numbering and
 * timing, both spelling modes, a block without a header, line breaking, and Stop.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButtonMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Translations started from the main window through the service's stand-in in stubs/. */
class TranslatorTest {

    /**
     * A new hidden window for each test method, disposed after it.
     */
    private final MainView view = new MainView();

    @BeforeEach
    void proxy() throws Exception {
        // Starts TranslateStandIn only the first time and writes the proxy settings into the
        // shared preferences before every test.
        Fixtures.proxyToStandIn();
    }

    @AfterEach
    void close() {
        view.dispose();
    }

    private void start(String text, String from, String to, String spelling) {
        view.textArea.setText(text);
        List<JComboBox> languages = Fixtures.all(view, JComboBox.class);
        // The first combo box is From and the second To, in the order MainView adds them to the
        // toolbar.
        languages.get(0).setSelectedItem(from);
        languages.get(1).setSelectedItem(to);
        // Picking a mode by its menu text; the ButtonGroup deselects the other mode.
        Fixtures.button(view, JRadioButtonMenuItem.class, spelling).doClick();
        Fixtures.button(view, JButton.class, "Translate").doClick();
    }

    private String translate(String text, String from, String to, String spelling) throws Exception {
        start(text, from, to, spelling);
        // Waits for the Translator thread to end, so the text area holds the final result.
        view.translator.join();
        return view.textArea.getText();
    }

    private static final String PAGE = "Spelling: Translation Page (Did you mean)";
    private static final String SEARCH = "Spelling: Search Suggestions";

    @Test
    void eachBlockKeepsItsNumberAndTimingAndGetsItsWordsTranslated() throws Exception {
        // The second block uses \r\n line endings.
        String text = translate("1\n00:00:01,000 --> 00:00:02,500\nHello my friend\n\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\nWhere is the house?\r\n\r\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nGood night\n", "en", "de", SEARCH);

        // Every block comes back with \n endings and a blank line after it, the last one included;
        // words come back lowercase except the first of a line, such as "Wo ist die haus?".
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nHallo mein freund\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nWo ist die haus?\n\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nGut nacht\n\n", text);
        // When the run ends, the title shows the elapsed time, here under a minute.
        assertTrue(view.getTitle().startsWith("SRT Translator - elapsed time: 00:00:"));
        assertTrue(view.translateButton.isEnabled());
    }

    @Test
    void pageSpellingCorrectsFromDidYouMeanBeforeTranslating() throws Exception {
        String text = translate("1\n00:00:01,000 --> 00:00:02,000\nHelo my freind\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nGood night\n", "en", "de", PAGE);

        // "Helo" and "freind" were corrected from the page's "Did you mean" before translation,
        // giving "Hallo mein freund".
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHallo mein freund\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nGut nacht\n\n", text);
        // Checks that every thread whose name starts with "JS executor" has ended after a
        // page-mode run, polling first because they can take a moment to stop.
        BooleanSupplier clientsClosed = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("JS executor"));
        Fixtures.waitUntil(clientsClosed);
        assertTrue(clientsClosed.getAsBoolean());
    }

    @Test
    void searchSpellingTakesTheSuggestionExceptForGreek() throws Exception {
        // In search mode "Helo wrld" is corrected to "Hello world" before translation, giving
        // "Hallo welt".
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHallo welt\n\n",
                translate("1\n00:00:01,000 --> 00:00:02,000\nHelo wrld\n", "en", "de", SEARCH));
        // With Greek as the source, "Καλημέρ" is left as it is, although it is one edit from
        // "καλημέρα", and only "νερό" becomes "water".
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nΚαλημέρ water\n\n",
                translate("1\n00:00:01,000 --> 00:00:02,000\nΚαλημέρ νερό\n", "el", "en", SEARCH));
    }

    @Test
    void blockWithoutHeaderIsReportedAndTheNextIsTranslated() throws Exception {
        String text = translate("1\n00:00:01,000 --> 00:00:02,000\nHello\n\n"
                + "no header here\n\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nGood night\n", "en", "de", SEARCH);

        // The block without a header is replaced by the exception's text on a line of its own, and
        // the third block still keeps its own number.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHallo\n\n"
                + "java.lang.IllegalStateException: No match available\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nGut nacht\n\n", text);
        // Leading blank lines give an empty first block, which is reported the same way before the
        // real block.
        assertEquals("java.lang.IllegalStateException: No match available\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nGut nacht\n\n",
                translate("\n\n2\n00:00:03,000 --> 00:00:04,000\nGood night\n", "en", "de", SEARCH));
    }

    @Test
    void translatedLinesAreBrokenBySentenceLengthDashAndEllipsis() throws Exception {
        // TranslateStandIn has no fr|de glossary, so the words stay as they are and only the line
        // breaking shows.
        String text = translate("1\n00:00:01,000 --> 00:00:02,000\nWait. Come here\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nWe will meet again tomorrow at the old station\n\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nHi there - Bye\n\n"
                + "4\n00:00:07,000 --> 00:00:08,000\nWait. . . then we go\n\n"
                + "5\n00:00:09,000 --> 00:00:10,000\nIt is a Donaudampfschifffahrtsgesellschaft\n", "fr", "de", SEARCH);

        // A break after a sentence-ending period, a long line split in two at a space, a break
        // before a dash, ". . ." joined to "..." with a break after it, and a single long word
        // left whole.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nWait.\nCome here\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nWe will meet again tomorrow\nat the old station\n\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nHi there\n- Bye\n\n"
                + "4\n00:00:07,000 --> 00:00:08,000\nWait...\nthen we go\n\n"
                + "5\n00:00:09,000 --> 00:00:10,000\nIt is a Donaudampfschifffahrtsgesellschaft\n\n", text);
    }

    @Test
    void stopEndsTheTranslationAndRestoresTheControls() throws Exception {
        StringBuilder blocks = new StringBuilder();
        // 600 blocks, so the translation is still running when Stop is pressed.
        for (int i = 1; i <= 600; i++)
            blocks.append(i).append("\n00:00:01,000 --> 00:00:02,000\nHello\n\n");
        start(blocks.toString(), "en", "de", PAGE);
        // A progress value above zero shows the translation has started.
        Fixtures.waitUntil(() -> view.progressBar.getValue() > 0);
        assertFalse(view.translateButton.isEnabled());

        Fixtures.button(view, JButton.class, "Stop").doClick();
        // Waits at most 10 seconds, so a Translator that ignores Stop fails the assertion below
        // rather than blocking the test.
        view.translator.join(10000);
        assertFalse(view.translator.isAlive());
        assertTrue(view.translateButton.isEnabled());
        assertTrue(view.checkBoxMenu.isEnabled());
        // The last block was never translated, so the run ended early.
        assertFalse(view.textArea.getText().contains("600\n00:00:01,000 --> 00:00:02,000\nHallo"));
    }
}
