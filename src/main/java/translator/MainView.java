/*
 * Builds the subtitle editor window: a JOrtho-checked text area, a toolbar that picks the source
 * and target language, and menus for files, find/replace, options and spelling. Translate hands
 * the current text, the chosen codes, the controls that show progress, the spelling mode and the
 * tray icon to a new Translator, and Stop reaches only the newest one through the translator
 * field. Open and Save look up their charsets in the Preferences node on every call, so a change
 * saved by Options applies to the next file without a restart.
 */
package translator;

import io.github.geniot.jortho.SpellChecker;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/*************************************************************************
 * MainView class declaration: the main window of SRT Translator
 *************************************************************************/

public class MainView extends JFrame {
    static final long serialVersionUID = 1710447645687634671L;
    /*************************************************************************
     * Preference handle, the node Options writes
     *************************************************************************/
    Preferences prefs = Preferences.userNodeForPackage(this.getClass());

    /**
     * comboFrom starts on the first entry, en, because a JComboBox selects its first item; comboTo
     * is moved to el by hand.
     */
    static final String[] LANGUAGES = { "en", "el", "de", "fr", "es", "it" };

    JTextArea          textArea;
    JComboBox          comboFrom;
    JComboBox          comboTo;
    JButton            translateButton;
    JProgressBar       progressBar;
    JCheckBoxMenuItem  checkBoxMenu;
    JRadioButtonMenuItem spellPage;
    TrayIcon           trayIcon;
    /**
     * Null until the first Translate; each press replaces it, so an earlier Translator is no
     * longer reachable from Stop.
     */
    Translator         translator;

    /*************************************************************************
     * Main Method: opens the main window
     *************************************************************************/

    public static void main(String[] args) {
        // Builds the window on the event dispatch thread rather than the thread that runs main.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new MainView().setVisible(true);
            }
        });
    }

    /*************************************************************************
     * MainView
     *************************************************************************/

    public MainView() {
        setTitle("SRT Translator");
        // Closing the window ends the whole JVM, the same as File > Exit.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 640, 480);

        /* The SRT text, checked by JOrtho as you type */
        textArea = new JTextArea();
        // Loads the dictionaries listed in the dictionaries.cnf resource with en as the active
        // language, before register attaches the checker to the text area.
        SpellChecker.registerDictionaries(SpellChecker.class.getResource("/dictionaries.cnf"), "en");
        SpellChecker.register(textArea);

        comboFrom = new JComboBox(LANGUAGES);
        comboTo = new JComboBox(LANGUAGES);
        comboTo.setSelectedItem("el");

        translateButton = new JButton("Translate");
        translateButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                translate();
            }
        });

        JButton stopButton = new JButton("Stop");
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // Stop can be pressed before any translation has started, when translator is still
                // null.
                if (translator != null)
                    translator.shutdown();
            }
        });

        progressBar = new JProgressBar();

        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolBar.add(new JLabel("From"));
        toolBar.add(comboFrom);
        toolBar.add(new JLabel("To"));
        toolBar.add(comboTo);
        toolBar.add(translateButton);
        toolBar.add(stopButton);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        getContentPane().add(progressBar, BorderLayout.SOUTH);

        /* File menu */
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(menuItem("Open...", new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                JFileChooser chooser = new JFileChooser();
                // A cancelled dialog leaves the text area unchanged.
                if (chooser.showOpenDialog(MainView.this) == JFileChooser.APPROVE_OPTION)
                    openFile(chooser.getSelectedFile());
            }
        }));
        fileMenu.add(menuItem("Save...", new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showSaveDialog(MainView.this) == JFileChooser.APPROVE_OPTION)
                    saveFile(chooser.getSelectedFile());
            }
        }));
        fileMenu.add(menuItem("Exit", new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // Exits at once; unsaved text in the area is lost without a prompt.
                System.exit(0);
            }
        }));

        /* Edit menu */
        JMenu editMenu = new JMenu("Edit");
        editMenu.add(menuItem("Find / Replace...", new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // Each click opens a new dialog bound to the same text area.
                new Search(textArea).setVisible(true);
            }
        }));

        /* Tools menu: options, auto spell checking and the spelling mode */
        JMenu toolsMenu = new JMenu("Tools");
        toolsMenu.add(menuItem("Options...", new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // A new dialog on each click; its saved values are read from the shared
                // Preferences node when a file is next opened or saved.
                new Options().setVisible(true);
            }
        }));
        // Starts selected; translate also passes this item on to the Translator.
        checkBoxMenu = new JCheckBoxMenuItem("Auto Spell Checking", true);
        checkBoxMenu.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // isSelected already reflects the click, so the checker follows the item's new
                // state.
                SpellChecker.enableAutoSpell(textArea, checkBoxMenu.isSelected());
            }
        });
        toolsMenu.add(checkBoxMenu);
        toolsMenu.addSeparator();
        // The ButtonGroup keeps exactly one of the two modes selected; translate turns the page
        // mode into "1" and the search mode into "2".
        spellPage = new JRadioButtonMenuItem("Spelling: Translation Page (Did you mean)", true);
        JRadioButtonMenuItem spellSearch = new JRadioButtonMenuItem("Spelling: Search Suggestions");
        ButtonGroup spellGroup = new ButtonGroup();
        spellGroup.add(spellPage);
        spellGroup.add(spellSearch);
        toolsMenu.add(spellPage);
        toolsMenu.add(spellSearch);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(toolsMenu);
        setJMenuBar(menuBar);

        /* Tray icon with a blank image, where the desktop has a system tray */
        if (SystemTray.isSupported()) {
            // A fully transparent 16x16 image with the window title as its tooltip; without a
            // system tray, trayIcon stays null and that null reaches the Translator.
            trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "SRT Translator");
            try {
                // If add throws, trayIcon is still set even though it never appeared in the tray.
                SystemTray.getSystemTray().add(trayIcon);
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a menu item that runs the given listener when chosen.
     */
    private JMenuItem menuItem(String text, ActionListener listener) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(listener);
        return item;
    }

    /*************************************************************************
     * Translate: auto spell is off while the Translator runs, which turns it back on
     *************************************************************************/

    void translate() {
        SpellChecker.enableAutoSpell(textArea, false);
        // The combo items are the Strings from LANGUAGES, so the casts hold; the text is copied
        // here, so edits made after this call are not part of the input.
        translator = new Translator(textArea.getText(), (String) comboFrom.getSelectedItem(),
                (String) comboTo.getSelectedItem(), textArea, progressBar, translateButton,
                checkBoxMenu, spellPage.isSelected() ? "1" : "2", trayIcon, this);
        // translate returns right after start, so the event thread stays free while the
        // translation runs and Stop can still be pressed.
        translator.start();
    }

    /*************************************************************************
     * Open and save in the charsets saved by Options
     *************************************************************************/

    void openFile(File file) {
        try {
            // The whole file is read into memory and decoded with the charset saved under
            // inputCharset, or UTF-8 if none was saved.
            textArea.setText(new String(Files.readAllBytes(file.toPath()),
                    Charset.forName(prefs.get("inputCharset", "UTF-8"))));
            // Moves the caret to the start so the view shows the top of the file instead of the
            // end.
            textArea.setCaretPosition(0);
        } catch (IOException e) {
            // The dialog shows the exception's own text, including the path or reason.
            JOptionPane.showMessageDialog(this, e.toString(), "Open", JOptionPane.ERROR_MESSAGE);
        }
    }

    void saveFile(File file) {
        try {
            // Files.write creates or truncates the target; characters the output charset cannot
            // encode are written as that charset's replacement byte, so Greek text saved as
            // ISO-8859-1 comes out as question marks.
            Files.write(file.toPath(), textArea.getText().getBytes(
                    Charset.forName(prefs.get("outputCharset", "UTF-8"))));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.toString(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }
}
