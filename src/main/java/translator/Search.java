/*
 * Provides a find and replace dialog that works directly on a JTextArea supplied by the caller.
 * Every edit of the search text and every toggle of case sensitivity recompiles it as a regular
 * expression into pattern. Find, Replace and Replace All each build a matcher on the area's
 * current text. Between presses, the area's selection is the only record of where the search
 * stands. Replacement text is inserted literally at each match.
 */
package translator;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*************************************************************************
 * Search class declaration
 *************************************************************************/

public class Search extends JDialog {
    static final long serialVersionUID = 1710447645687634671L;

    /**
     * jText1 holds the search expression and jText2 the replacement. jText2 has no listener and is
     * read at each Replace press.
     */
    private JTextField         jText1;
    private JTextField         jText2;
    private JCheckBox          jCheckBox1;
    private JTextArea          textArea;
    /**
     * pattern is kept between button presses and is null while the search text is not a valid
     * expression. m works on a copy of the area's text, so each button builds it on the text as it
     * is now.
     */
    private Pattern pattern = null;
    private Matcher m = null;
    
    /*************************************************************************
     * Main Method to test the class independently
     *************************************************************************/

    public static void main(String[] args) {
        try {
            // The test dialog searches a new, empty text area that is never shown, so no search
            // finds anything.
            Search dialog = new Search(new JTextArea());
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*************************************************************************
     * Search
     *************************************************************************/

    public Search(JTextArea textArea) {
        
        // All selecting and replacing happens on this caller-owned area, so its text and selection
        // change as the user presses the buttons.
        this.textArea = textArea;
        
        setType(Window.Type.UTILITY);
        setResizable(false);
        setTitle("Find / Replace");
        setBounds(100, 100, 486, 150);

        /*************************************************************************
         * Find
         *************************************************************************/

        jText1 = new JTextField();
        jText1.setHorizontalAlignment(SwingConstants.LEFT);
        jText1.setColumns(10);
        // Any change to the search text, including deleting it all, goes through compilePattern.
        jText1.getDocument().addDocumentListener(new DocumentListener() {
        	public void changedUpdate(DocumentEvent evt) {
        		jText1Changed(evt);
        	}

        	public void removeUpdate(DocumentEvent evt) {
        		jText1Changed(evt);
        	}

        	public void insertUpdate(DocumentEvent evt) {
        		jText1Changed(evt);
        	}
        });

        /*************************************************************************
         * Replace
         *************************************************************************/

        jText2 = new JTextField();
        jText2.setHorizontalAlignment(SwingConstants.LEFT);
        jText2.setColumns(10);

        final JLabel jLabel1 = new JLabel("Find what:");
        final JLabel jLabel2 = new JLabel("Replace with:");
                
        final JButton jButton1 = new JButton("Find");
        // Each button simply forwards to the matching private method below.
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                textFinder(evt);
            }
        });
        
        final JButton jButton2 = new JButton("Replace");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                textReplacer(evt);
            }
        });
                
        final JButton jButton3 = new JButton("Replace All");
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                textReplacerForAll(evt);
            }
        });
        
        final JButton jButton4 = new JButton("Close");
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                closeFinder(evt);
            }
        });

        jCheckBox1 = new JCheckBox("Case sensitive");
        jCheckBox1.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
        		jCheckBox1ItemStateChanged(evt);
        	}
        });
        
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // Horizontally the labels, the fields and the buttons form three columns. Close and the
        // checkbox share the row under the fields.
        groupLayout.setHorizontalGroup(
        	groupLayout.createParallelGroup(Alignment.TRAILING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addContainerGap()
        			.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        				.addComponent(jLabel2)
        				.addComponent(jLabel1))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        				.addComponent(jText1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
        				.addComponent(jText2, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
        				.addGroup(groupLayout.createSequentialGroup()
        					.addComponent(jCheckBox1)
        					.addGap(18)
        					.addComponent(jButton4, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
        				.addComponent(jButton3, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
        				.addComponent(jButton1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
        				.addComponent(jButton2, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE))
        			.addContainerGap())
        );
        // Both text fields are fixed at 28 pixels high, because their minimum, preferred and
        // maximum sizes are equal.
        groupLayout.setVerticalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addContainerGap()
        			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
        				.addComponent(jText1, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
        				.addComponent(jButton1)
        				.addComponent(jLabel1))
        			.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
        				.addGroup(groupLayout.createSequentialGroup()
        					.addGap(18)
        					.addComponent(jLabel2))
        				.addGroup(groupLayout.createSequentialGroup()
        					.addPreferredGap(ComponentPlacement.UNRELATED)
        					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
        						.addComponent(jText2, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
        						.addComponent(jButton2))))
        			.addPreferredGap(ComponentPlacement.UNRELATED)
        			.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
        				.addComponent(jButton3)
        				.addComponent(jButton4)
        				.addComponent(jCheckBox1))
        			.addContainerGap(14, Short.MAX_VALUE))
        );
        getContentPane().setLayout(groupLayout);
        
    }
    
    private void closeFinder(final ActionEvent evt) {
        // Only the dialog goes away; any selection it made in the text area stays.
        this.dispose();
    }
    
    private void textFinder(final ActionEvent evt) {                        
        
        int startPos = -1;
        int endPos = -1;
        
        if (pattern==null) {
            // pattern is null here only if the search text never compiled. In that case
            // Pattern.compile throws PatternSyntaxException for an invalid expression, and
            // compilePattern is not used. When the box is unchecked, the flags make matching
            // case-insensitive for Unicode and let ^ and $ match at each line.
            pattern = Pattern.compile(jText1.getText(), (jCheckBox1.isSelected()) ? 0 : Pattern.UNICODE_CASE + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
        }                
        m = pattern.matcher(textArea.getText());
        // The search starts at the selection end, so each press moves forward past the last match,
        // with no wrap to the start. For "abab" searching "ab": the first press selects 0 to 2,
        // the next 2 to 4, and a third finds nothing. A zero-length match at the selection end
        // selects nothing, so the next press finds it again.
        endPos = textArea.getSelectionEnd();
        // without a further match startPos stays -1 and the selection is kept
        if (m.find(endPos)) {
            startPos = m.start();
            endPos = m.end();
        }

        if (startPos>-1) {
            textArea.setSelectionStart(startPos);
            textArea.setSelectionEnd(endPos);
        }
        
        
    }
    
    private void textReplacer(final ActionEvent evt) {
        
        int startPos;
        int endPos;
        int selFlag;
        
        if (pattern==null) {
            pattern = Pattern.compile(jText1.getText(), (jCheckBox1.isSelected()) ? 0 : Pattern.UNICODE_CASE + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
            // When pattern had to be compiled here, Find runs first. Its match is then selected,
            // and this same press replaces it.
            textFinder(evt);
        }
        String selectedText = textArea.getSelectedText();
        // getSelectedText is null without a selection, so selFlag is 0 for both no selection and
        // an empty one.
        selFlag = (selectedText == null) ? 0 : selectedText.length();
        if (selFlag>0) {
            startPos = textArea.getSelectionStart();
            // Whatever is selected is replaced, whether or not it matches the pattern.
            // replaceSelection inserts the replacement as plain text, so group references such as
            // $1 are not expanded.
            textArea.replaceSelection(jText2.getText());
            // The next search starts right after the inserted text. Replacing "cat" at 0 to 3 with
            // "dog" in "cat cat" searches from 3 and selects the second "cat" at 4 to 7.
            startPos += jText2.getText().length();
            // The text changed, and the old matcher holds a copy of the previous text, so a new
            // matcher is built.
            m = pattern.matcher(textArea.getText());
            if (m.find(startPos)) {
                startPos = m.start();
                endPos = m.end();
                textArea.setSelectionStart(startPos);
                textArea.setSelectionEnd(endPos);
            }            
        } else
            textFinder(evt);        
    }
        
    private void textReplacerForAll(final ActionEvent evt) {
        
        int startPos = -1;
        int endPos = -1;
        // continue behind the inserted text so a replacement containing the search text is not matched again
        int searchFrom = 0;

        // Moving the caret to 0 clears any selection, so the replacements always begin at the top
        // of the text.
        textArea.setCaretPosition(0);

        if (pattern==null) {
            pattern = Pattern.compile(jText1.getText(), ((jCheckBox1.isSelected()) ? 0 : Pattern.UNICODE_CASE + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE));
        }
        m = pattern.matcher(textArea.getText());
                        
        // find(int) throws when its start is beyond the text length. The extra step past
        // zero-length matches can push searchFrom there, so the length check ends the loop first.
        while (searchFrom <= textArea.getText().length() && m.find(searchFrom)){
            startPos = m.start(); 
            endPos = m.end();
            if (startPos>-1) {
                textArea.setSelectionStart(startPos);
                textArea.setSelectionEnd(endPos);
                textArea.replaceSelection(jText2.getText());                
                // For "aXa", find "a", replace "bb": the match 0 to 1 gives "bbXa", searching from
                // 2. The match 3 to 4 gives "bbXbb", searching from 5, where no match remains. A
                // zero-length match adds 1 so the same place is not matched forever.
                searchFrom = startPos + jText2.getText().length() + ((endPos == startPos) ? 1 : 0);
                // Each replacement alters the text, so the matcher is rebuilt on the new copy
                // before the next find.
                m = pattern.matcher(textArea.getText());                                                 
            }

        }

    }
    
    /**
     * Changing case sensitivity recompiles with the new flags.
     */
    private void jCheckBox1ItemStateChanged(final ItemEvent evt) {
        compilePattern();
    }

    private void jText1Changed(final DocumentEvent evt) {
        compilePattern();
    }

    /**
     * Both recompile the search text; a text that is not a valid expression leaves pattern null.
     */
    private void compilePattern() {
        try {
            pattern = Pattern.compile(jText1.getText(), (jCheckBox1.isSelected()) ? 0 : Pattern.UNICODE_CASE + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            // With pattern null, the next button press compiles the text itself, as textFinder
            // does.
            pattern = null;
        }
    }
        
}
