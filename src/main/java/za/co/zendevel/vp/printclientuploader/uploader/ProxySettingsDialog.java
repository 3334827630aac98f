/*
 * Dialog and storage for the proxy settings. At start, applySavedSettings reads proxy.properties
 * and copies its four keys into both the http.* and https.* system properties. The dialog shows
 * the current http.* values. OK trims the host and port, applies all four values to both schemes,
 * writes them to the file and closes; Cancel closes with no change. Because applying comes before
 * saving, a failed save still leaves the new settings in force for this run.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the proxy that HTTP and HTTPS calls go through: the http.proxy* and https.proxy* system
 * properties, kept in proxy.properties in the data directory for the next start.
 */
public class ProxySettingsDialog extends javax.swing.JDialog {

    private static final Logger log = LoggerFactory.getLogger(ProxySettingsDialog.class);
    /**
     * Property names without the scheme; apply adds "http." or "https." to each one, giving eight
     * system properties.
     */
    private static final String[] KEYS = {"proxyHost", "proxyPort", "proxyUser", "proxyPassword"};

    /**
     * Creates new form ProxySettingsDialog, filled from the current settings
     */
    public ProxySettingsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Only the http.* values are shown, since apply gives both schemes the same values; an
        // unset property shows as an empty field.
        txtHost.setText(System.getProperty("http.proxyHost"));
        txtPort.setText(System.getProperty("http.proxyPort"));
        txtUsername.setText(System.getProperty("http.proxyUser"));
        txtPassword.setText(System.getProperty("http.proxyPassword"));
        setLocationRelativeTo(parent);
    }

    private static File getSettingsFile() {
        return new File(Main.getDataDirectory(), "proxy.properties");
    }

    /**
     * Applies the settings saved by the dialog, if there are any.
     */
    public static void applySavedSettings() {
        File file = getSettingsFile();
        if (!file.exists()) {
            return;
        }
        Properties settings = new Properties();
        // A read failure is logged and leaves the system properties as they were.
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            log.warn("Error reading proxy settings from " + file, e);
            return;
        }
        apply(settings);
    }

    /**
     * Sets each setting for both schemes; an empty one clears the property.
     */
    private static void apply(Properties settings) {
        for (String scheme : new String[] {"http", "https"}) {
            for (String key : KEYS) {
                // A missing key counts as empty, so a file without proxyUser clears both
                // http.proxyUser and https.proxyUser.
                String value = settings.getProperty(key, "");
                if (value.isEmpty()) {
                    System.clearProperty(scheme + "." + key);
                } else {
                    System.setProperty(scheme + "." + key, value);
                }
            }
        }
    }

    private void btnOKActionPerformed(java.awt.event.ActionEvent evt) {
        Properties settings = new Properties();
        // Host and port are trimmed so stray spaces do not end up in the properties; the username
        // and password are kept exactly as typed.
        settings.setProperty("proxyHost", txtHost.getText().trim());
        settings.setProperty("proxyPort", txtPort.getText().trim());
        settings.setProperty("proxyUser", txtUsername.getText());
        settings.setProperty("proxyPassword", new String(txtPassword.getPassword()));
        // Applied before saving, so the new proxy takes effect for this run even if the file
        // cannot be written.
        apply(settings);
        File file = getSettingsFile();
        // Creates the data directory when it is missing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "Proxy settings");
        } catch (IOException e) {
            log.error("Error saving proxy settings", e);
            // Shown with this dialog as parent while it is still visible, before dispose.
            JOptionPane.showMessageDialog(this, "Error saving the proxy settings: " + e.getMessage(), getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        }
        // Closes whether or not the save worked.
        dispose();
    }

    private void initComponents() {

        // Label and field pairs: zero rows means as many rows as needed, in two columns with
        // 6-pixel gaps.
        javax.swing.JPanel pnlForm = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 6, 6));
        txtHost = new javax.swing.JTextField(20);
        txtPort = new javax.swing.JTextField();
        txtUsername = new javax.swing.JTextField();
        txtPassword = new javax.swing.JPasswordField();
        javax.swing.JPanel pnlButtons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.TRAILING));
        btnOK = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Proxy Settings");

        pnlForm.add(new javax.swing.JLabel("Host:"));
        pnlForm.add(txtHost);
        pnlForm.add(new javax.swing.JLabel("Port:"));
        pnlForm.add(txtPort);
        pnlForm.add(new javax.swing.JLabel("Username:"));
        pnlForm.add(txtUsername);
        pnlForm.add(new javax.swing.JLabel("Password:"));
        pnlForm.add(txtPassword);
        pnlForm.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 0, 6));
        getContentPane().add(pnlForm, java.awt.BorderLayout.CENTER);

        btnOK.setText("OK");
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });
        pnlButtons.add(btnOK);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        pnlButtons.add(btnCancel);
        getContentPane().add(pnlButtons, java.awt.BorderLayout.SOUTH);

        // Pressing Enter in any field acts as OK.
        getRootPane().setDefaultButton(btnOK);
        pack();
    }

    // Variables declaration
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOK;
    private javax.swing.JTextField txtHost;
    private javax.swing.JPasswordField txtPassword;
    private javax.swing.JTextField txtPort;
    private javax.swing.JTextField txtUsername;
    // End of variables declaration
}
