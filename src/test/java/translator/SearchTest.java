/*
 * Tests the find/replace dialog on a plain JTextArea by filling its two text fields and clicking
 * its buttons, then checking the selection as "start-end" and the resulting text. The cases cover
 * searching on from the current selection, case sensitivity, reading the area's current text, find
 * text taken as a regular expression, Replace and Replace All.
 */
package translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SearchTest {

    private final JTextArea area = new JTextArea();
    /**
     * Each test gets its own area and dialog; close shuts the dialog with its own Close button.
     */
    private final Search search = new Search(area);

    @AfterEach
    void close() {
        Fixtures.button(search, JButton.class, "Close").doClick();
    }

    private void type(String find, String replace) {
        // The first text field holds the find text and the second the replacement.
        Fixtures.all(search, JTextField.class).get(0).setText(find);
        Fixtures.all(search, JTextField.class).get(1).setText(replace);
    }

    private void click(String text) {
        Fixtures.button(search, JButton.class, text).doClick();
    }

    private String selection() {
        return area.getSelectionStart() + "-" + area.getSelectionEnd();
    }

    @Test
    void findMovesToTheNextMatchAndCaseSensitiveChangesWhatMatches() {
        area.setText("Cat and cat and cat");
        type("cat", "");
        click("Find");
        // Matching ignores case by default, so "Cat" at 0-3 is found first; the next Find searches
        // on from there, which gives "cat" at 8-11.
        assertEquals("0-3", selection());
        click("Find");
        assertEquals("8-11", selection());

        Fixtures.button(search, JCheckBox.class, "Case sensitive").doClick();
        area.setCaretPosition(0);
        click("Find");
        // With case sensitivity on and the caret back at 0, "Cat" no longer matches, so the first
        // hit is again 8-11.
        assertEquals("8-11", selection());
    }

    @Test
    void findSearchesTheTextAsItIsNowAndNeverAnEarlierSearchText() {
        area.setText("one two one");
        type("one", "");
        area.setText("zz one two one");
        click("Find");
        // The area was changed after the find text was typed, and "one" is found at 3-6 in "zz one
        // two one", so Find reads the text at the moment of the click.
        assertEquals("3-6", selection());

        type("one(", "");
        // "one(" is not a valid regular expression; the exception comes out of the click, and the
        // earlier selection stays as it was.
        assertThrows(PatternSyntaxException.class, () -> click("Find"));
        assertEquals("3-6", selection());
    }

    @Test
    void replaceReplacesTheSelectionAndSelectsTheNextMatch() {
        area.setText("a cat, a cat, a dog");
        type("cat", "cats");
        click("Replace");
        // With nothing selected, the first Replace only selects the first match and leaves the
        // text unchanged.
        assertEquals("2-5", selection());
        click("Replace");
        assertEquals("a cats, a cat, a dog", area.getText());
        // The second Replace swaps the selected "cat" for "cats", which moves the next "cat" to
        // 10-13 in the new text.
        assertEquals("10-13", selection());
    }

    @Test
    void replaceAllReplacesEveryMatchEvenWhenTheReplacementHoldsTheSearchText() {
        area.setText("cat Cat cat");
        type("cat", "a cat");
        click("Replace All");
        // "Cat" is replaced too since case is ignored, and the "cat" inside each inserted "a cat"
        // is not matched again, so three replacements give "a cat a cat a cat".
        assertEquals("a cat a cat a cat", area.getText());
    }

    @Test
    void mainOpensTheFindReplaceDialog() {
        Search.main(new String[0]);
        Window opened = Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Search && w.isVisible()).findFirst().orElseThrow();
        assertTrue(Fixtures.all(opened, JButton.class).stream().anyMatch(b -> b.getText().equals("Replace All")));
        opened.dispose();
    }
}
