/*
 * Modal dialog asking for a server username and password. getLoginDetails builds and shows it on
 * the event dispatch thread through invokeAndWait. Because the dialog is modal, setVisible blocks
 * until OK or Cancel disposes it. The confirmed flag, set only by OK, then decides whether the two
 * fields are copied out.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for the username and password of the server being uploaded to.
 */
public class LoginDialog extends javax.swing.JDialog {

    private static final Logger log = LoggerFactory.getLogger(LoginDialog.class);
    /**
     * Cancel and closing the window leave this false, which getLoginDetails treats as a cancel.
     */
    private boolean confirmed = false;

    /**
     * Creates new form LoginDialog
     */
    public LoginDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog on the event dispatch thread and waits until it closes, so it must be
     * called from another thread. Returns {username, password}, both null when cancelled.
     */
    public static String[] getLoginDetails() {
        // An array so the anonymous Runnable, which can only capture final variables, can pass the
        // two values back to the waiting thread.
        final String[] details = new String[2];
        try {
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // The queue frame is the parent and the dialog is centred on it; a null parent
                    // centres it on the screen.
                    LoginDialog dialog = new LoginDialog(Main.uploadQueueFrame, true);
                    // Modal, so this returns only after dispose(), with confirmed already settled.
                    dialog.setVisible(true);
                    if (dialog.confirmed) {
                        details[0] = dialog.txtUsername.getText();
                        // getPassword gives a char array, which is turned into a String here.
                        details[1] = new String(dialog.txtPassword.getPassword());
                    }
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            // Both failures are only logged and the array is still returned, so when nothing was
            // copied the caller sees the same two nulls as for a cancel.
            log.error("Error asking for login details", e);
        }
        return details;
    }

    private void initComponents() {

        javax.swing.JLabel lblUsername = new javax.swing.JLabel("Username:");
        javax.swing.JLabel lblPassword = new javax.swing.JLabel("Password:");
        txtUsername = new javax.swing.JTextField(20);
        txtPassword = new javax.swing.JPasswordField(20);
        javax.swing.JPanel pnlButtons = new javax.swing.JPanel();
        btnOK = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // DISPOSE_ON_CLOSE ends the modal wait when the window is closed, leaving confirmed false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Login");
        getContentPane().setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
        // The labels go in column 0 of rows 0 and 1; the same constraints object can be reused
        // with only gridy changed because GridBagLayout copies the constraints when a component is
        // added.
        getContentPane().add(lblUsername, gridBagConstraints);
        gridBagConstraints.gridy = 1;
        getContentPane().add(lblPassword, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 6);
        // The fields take column 1 and all spare width, so they widen with the dialog.
        getContentPane().add(txtUsername, gridBagConstraints);
        gridBagConstraints.gridy = 1;
        getContentPane().add(txtPassword, gridBagConstraints);

        btnOK.setText("OK");
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Set before dispose so that getLoginDetails sees it once setVisible returns.
                confirmed = true;
                dispose();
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

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 2;
        // The buttons span both columns under the fields and sit at the end of the line.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        getContentPane().add(pnlButtons, gridBagConstraints);

        // Pressing Enter in either field acts as OK.
        getRootPane().setDefaultButton(btnOK);
        pack();
    }

    // Variables declaration
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOK;
    private javax.swing.JPasswordField txtPassword;
    private javax.swing.JTextField txtUsername;
    // End of variables declaration
}
