/*
 * Shows a settings dialog for the default input and output charsets and for proxy use, host, port
 * and SOCKS choice. The values are kept in the user Preferences node of the class's package. The
 * constructor must seed every tmp* key from its saved key before any listener runs, because
 * saveOptions later reads those tmp* keys. Each control's listener writes only its own tmp* key.
 * OK (or Enter) copies all six tmp* keys over the saved ones and closes. Cancel or closing the
 * window only disposes it.
 */
package translator;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.charset.Charset;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*************************************************************************
 * Options class declaration
 *************************************************************************/

public class Options extends JDialog {
    static final long serialVersionUID = 1710447645687634671L;
    /*************************************************************************
     * Preference handle
     *************************************************************************/    
    Preferences prefs = Preferences.userNodeForPackage(this.getClass());

    /**
     * Each of these fields is used only in the constructor and its listeners. The first label and
     * the "Use Proxy" checkbox are locals instead.
     */
    private JComboBox              comboBox1;
    private JLabel             lblLabel2;
    private JComboBox              comboBox2;
    private JButton            okButton;
    private JButton            cancelButton;
    private JTextField         jTextField1;
    private JTextField         jTextField2;
    private JLabel             jLabelPort;
    private JLabel             jLabelHost;
    private JCheckBox          jCheckBox2;

    /*************************************************************************
     * Main Method to test the class independently
     *************************************************************************/
    
    public static void main(String[] args) {
        try {
            Options dialog = new Options();
            // The dialog has no owner. Because the saved keys change only through saveOptions,
            // closing it by the window frame saves nothing, just as Cancel does.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*************************************************************************
     * Options
     *************************************************************************/

    public Options() {
        // Each control is filled from its saved key, and its listener writes only the matching
        // tmp* key. saveOptions copies the tmp* keys over the saved ones, so changes take effect
        // only on OK. The tmp* keys start from the saved ones, so changes left by an earlier
        // Cancel are not saved by a later OK.
        prefs.put("tmpInputCharset", prefs.get("inputCharset", "UTF-8"));
        prefs.put("tmpOutputCharset", prefs.get("outputCharset", "UTF-8"));
        // useProxy and socksProxy hold an ItemEvent state code as text: "1" for ItemEvent.SELECTED
        // (checked) and "2" for DESELECTED (unchecked). So useProxy starts unchecked and
        // socksProxy starts checked when nothing was saved.
        prefs.put("tmpUseProxy", prefs.get("useProxy", "2"));
        prefs.put("tmpProxyHost", prefs.get("proxyHost", "127.0.0.1"));
        prefs.put("tmpProxyPort", prefs.get("proxyPort", "9050"));
        prefs.put("tmpSocksProxy", prefs.get("socksProxy", "1"));
        setType(Window.Type.UTILITY);
        setResizable(false);
        setTitle("Options");
        // The window is not resizable, so it stays at 380 by 201 pixels, placed at 100,100 on
        // screen.
        setBounds(100, 100, 380, 201);

        /* Put a Label "Default Input Charset" on the upper left side */
        JLabel lblLabel1 = new JLabel("Default Input Charset");

        /* Add a Combo box to choose the default input charset */
        comboBox1 = new JComboBox(Charset.availableCharsets().values().toArray());
        // The items are Charset objects taken from availableCharsets, a map sorted by name, so the
        // list is alphabetical. Charset.forName throws if the saved name is not supported by this
        // runtime, which stops the constructor. setSelectedItem finds the entry through
        // Charset.equals.
        comboBox1.setSelectedItem(Charset.forName(prefs.get("inputCharset", "UTF-8")));        

        // The listener is added after the initial selection, so filling the box fires nothing into
        // tmpInputCharset. One change can raise a DESELECTED and a SELECTED event; both read the
        // current selection and write the same name.
        comboBox1.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent evt) {
                Charset selInputCharset = (Charset) comboBox1.getSelectedItem();
                // name() gives the canonical name, which Charset.forName accepts when the dialog
                // is opened again.
                prefs.put("tmpInputCharset", selInputCharset.name());
            }
        });

        /* Put a Label "Default Output Charset" on the middle left side */
        lblLabel2 = new JLabel("Default Output Charset");

        /* Add a Combo box to choose the default output charset */
        comboBox2 = new JComboBox(Charset.availableCharsets().values().toArray());
        // Same scheme as the input box, with its own saved and tmp keys.
        comboBox2.setSelectedItem(Charset.forName(prefs.get("outputCharset", "UTF-8")));
        
        comboBox2.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                Charset selOutputCharset = (Charset) comboBox2.getSelectedItem();
                
                prefs.put("tmpOutputCharset", selOutputCharset.name());            
            }
        });
        
        /* Add OK-Button */
        okButton = new JButton("OK");
        // The layout adds the buttons with PREFERRED_SIZE as both minimum and maximum. That pins
        // them at 90 by 23, so the 75-pixel minimum and maximum set here do not narrow them.
        okButton.setPreferredSize(new Dimension(90, 23));
        okButton.setMaximumSize(new Dimension(75, 23));
        okButton.setMinimumSize(new Dimension(75, 23));
        okButton.setActionCommand("OK");
        /* Add Action performed if OK-Button pressed */
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                saveOptions(evt);
            }
        });
        // Pressing Enter anywhere in the dialog triggers OK and so saves the tmp* keys.
        getRootPane().setDefaultButton(okButton);

        /* Add Cancel-Button */
        cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(new Dimension(90, 23));
        cancelButton.setMaximumSize(new Dimension(75, 23));
        cancelButton.setMinimumSize(new Dimension(75, 23));
        cancelButton.setActionCommand("Cancel");
        /* Add Action performed if Cancel-Button pressed */
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                cancelUpdate(evt);
            }
        });

        /* Checkbox for proxy settings */
        final JCheckBox jCheckBox1 = new JCheckBox("Use Proxy");
        //Preference default 2 if no earlier settings
        if (prefs.get("useProxy", "2").equals("1"))
            jCheckBox1.setSelected(true);
        else
            jCheckBox1.setSelected(false);

        jCheckBox1.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                // getStateChange returns 1 when checked and 2 when unchecked. That matches the
                // constructor's test for "1" on the next opening.
                prefs.put("tmpUseProxy", Integer.toString(e.getStateChange()));
            }
        });

        /* Proxy server */
        jTextField1 = new JTextField();
        jTextField1.setColumns(10);
        // The saved host is set before the listener exists, so filling the field does not write
        // tmpProxyHost.
        jTextField1.setText(prefs.get("proxyHost", "127.0.0.1"));

        // Each typed or deleted character rewrites tmpProxyHost with the whole current text.
        // changedUpdate covers attribute changes. The text is stored as typed, including an empty
        // string.
        jTextField1.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(final DocumentEvent e) {
                prefs.put("tmpProxyHost", jTextField1.getText());
            }

            public void removeUpdate(final DocumentEvent e) {
                prefs.put("tmpProxyHost", jTextField1.getText());
            }

            public void insertUpdate(final DocumentEvent e) {
                prefs.put("tmpProxyHost", jTextField1.getText());
            }
        });

        /* Proxy port */

        jTextField2 = new JTextField();
        jTextField2.setColumns(10);
        jTextField2.setText(prefs.get("proxyPort", "9050"));

        // The port is handled as a plain string. Any text, numeric or not, reaches tmpProxyPort
        // and on OK becomes proxyPort.
        jTextField2.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(final DocumentEvent e) {
                prefs.put("tmpProxyPort", jTextField2.getText());
            }

            public void removeUpdate(final DocumentEvent e) {
                prefs.put("tmpProxyPort", jTextField2.getText());
            }

            public void insertUpdate(final DocumentEvent e) {
                prefs.put("tmpProxyPort", jTextField2.getText());
            }
        });

        jLabelPort = new JLabel("Port");
        jLabelHost = new JLabel("Host");

        jCheckBox2 = new JCheckBox("Socks Proxy");

        // With no saved value this checkbox starts checked, the opposite of "Use Proxy".
        if (prefs.get("socksProxy", "1").equals("1"))
            jCheckBox2.setSelected(true);
        else
            jCheckBox2.setSelected(false);

        jCheckBox2.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                // Same encoding as useProxy: "1" for checked, "2" for unchecked.
                prefs.put("tmpSocksProxy", Integer.toString(e.getStateChange()));
            }
        });

        /* Build User Interface via Group Layout */
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // Horizontally there are two columns. The left holds the input charset label and box, the
        // "Use Proxy" box with the Host label, and the host field. The right holds the output
        // charset label and box, the Port label with "Socks Proxy", and the port field. OK and
        // Cancel sit trailing above these columns. The host and port fields are fixed at 161 and
        // 162 pixels, because their minimum, preferred and maximum sizes are equal.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                            .addGroup(groupLayout.createSequentialGroup()
                                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(lblLabel1)
                                    .addComponent(comboBox1, 0, 160, Short.MAX_VALUE)
                                    .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(jCheckBox1)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jLabelHost)))
                                .addGap(29)
                                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(lblLabel2)
                                    .addComponent(comboBox2, 0, 163, Short.MAX_VALUE))))
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(jTextField1, 161, 161, 161)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 29, Short.MAX_VALUE)
                            .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(jTextField2, 162, 162, 162)
                                .addGroup(groupLayout.createSequentialGroup()
                                    .addComponent(jLabelPort)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jCheckBox2)))))
                    .addGap(21))
        );
        // Vertically the rows run labels and charset boxes, then the checkboxes with the Host and
        // Port labels, then the two text fields, then the buttons. BASELINE groups line up the
        // text in each row.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(lblLabel1)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(comboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(groupLayout.createSequentialGroup()
                            .addComponent(lblLabel2)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(comboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                            .addGap(18)
                            .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelPort)
                                .addComponent(jLabelHost)))
                        .addGroup(groupLayout.createSequentialGroup()
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jCheckBox2)
                                .addComponent(jCheckBox1))))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(18)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(22, Short.MAX_VALUE))
        );
        // The layout is installed only after both axes are fully defined.
        getContentPane().setLayout(groupLayout);
    }

    /*************************************************************************
     * Cancel Method
     *************************************************************************/

    private void cancelUpdate(final ActionEvent evt) {
        // This only closes the window. The tmp* keys written while the dialog was open are reset
        // when it opens again.
        this.dispose();
    }

    /*************************************************************************
     * Write the preferences: Original val is replaced by tmp
     *************************************************************************/

    private void saveOptions(final ActionEvent evt) {
        // The fallback defaults equal those used to seed the tmp* keys, so a missing tmp* key
        // saves the same default the dialog showed.
        prefs.put("inputCharset", prefs.get("tmpInputCharset", "UTF-8"));
        prefs.put("outputCharset", prefs.get("tmpOutputCharset", "UTF-8"));
        prefs.put("useProxy", prefs.get("tmpUseProxy", "2"));
        prefs.put("proxyHost", prefs.get("tmpProxyHost", "127.0.0.1"));
        prefs.put("proxyPort", prefs.get("tmpProxyPort", "9050"));
        prefs.put("socksProxy", prefs.get("tmpSocksProxy", "1"));
        // The window closes only after all six saved keys are written.
        this.dispose();
    }
}
