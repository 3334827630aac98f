/*
 * Lets the user add, edit and remove entries of a caller-owned profile list through a list view
 * and a column of buttons, saving after every change. The constructor keeps the caller's list and
 * mirrors it into a list model. The Add, Edit and Remove handlers change that list and then call
 * saveProfiles, which re-mirrors it into the model before calling the static
 * ProfileManager.saveProfiles. editProfile is the one modal form used by both Add and Edit, and it
 * changes the profile only when OK is pressed. A failed save is logged and shown, but the
 * in-memory change stays.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds, edits and removes server profiles. Each change is saved at once.
 */
public class ServersDialog extends javax.swing.JDialog {

    private static final Logger log = LoggerFactory.getLogger(ServersDialog.class);
    /**
     * The caller's list is kept by reference, so every add and remove made here is seen by the
     * caller too.
     */
    private final List<Profile> profiles;
    /**
     * Display copy of profiles that backs the JList; after any change to profiles it is out of
     * date until refreshList runs.
     */
    private final javax.swing.DefaultListModel<Profile> listModel = new javax.swing.DefaultListModel<Profile>();

    /**
     * Creates new form ServersDialog over the given list, which it changes in place.
     */
    public ServersDialog(java.awt.Frame parent, boolean modal, List<Profile> profiles) {
        super(parent, modal);
        this.profiles = profiles;
        initComponents();
        refreshList();
        // Runs after initComponents has called pack, so centring on the parent uses the dialog's
        // final size.
        setLocationRelativeTo(parent);
    }

    /**
     * Rebuilds the model from scratch rather than patching it, so after any add, edit or remove it
     * keeps the same order as profiles; an edited profile's new text shows because its element is
     * added again.
     */
    private void refreshList() {
        listModel.clear();
        for (Profile p : profiles) {
            listModel.addElement(p);
        }
    }

    /**
     * Turns only the exact empty string into null; text made only of spaces is kept as it is.
     */
    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    /**
     * Shows the profile's URL, username and password for editing. On OK the profile takes the
     * values, an empty username or password becoming null (asked at login), and true is returned.
     */
    private boolean editProfile(Profile profile) {
        // The form starts from the profile's current values, so Add (an empty URL and null
        // credentials) shows blank fields and Edit shows the saved ones.
        javax.swing.JTextField txtUrl = new javax.swing.JTextField(profile.getUrl(), 30);
        javax.swing.JTextField txtUsername = new javax.swing.JTextField(profile.getUsername());
        javax.swing.JPasswordField txtPassword = new javax.swing.JPasswordField(profile.getPassword());
        // Two columns with as many rows as needed put each label beside its field in the order
        // URL, username, password, which is the order SwingDriver.fill types into.
        javax.swing.JPanel pnlForm = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 6, 6));
        pnlForm.add(new javax.swing.JLabel("URL:"));
        pnlForm.add(txtUrl);
        pnlForm.add(new javax.swing.JLabel("Username:"));
        pnlForm.add(txtUsername);
        pnlForm.add(new javax.swing.JLabel("Password:"));
        pnlForm.add(txtPassword);
        // Cancel and closing the form both give something other than OK_OPTION, so the profile is
        // left as it was and the caller neither adds it nor saves.
        if (JOptionPane.showConfirmDialog(this, pnlForm, "Server", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        // Only the URL is trimmed; a blank password field is stored as null, but a password of a
        // single space is kept as that space.
        profile.setUrl(txtUrl.getText().trim());
        profile.setUsername(emptyToNull(txtUsername.getText()));
        profile.setPassword(emptyToNull(new String(txtPassword.getPassword())));
        return true;
    }

    /**
     * The view is refreshed before the save, so the list shows the change even when the write
     * fails; on an IOException the change stays in memory and the error appears under this
     * dialog's title.
     */
    private void saveProfiles() {
        refreshList();
        try {
            ProfileManager.saveProfiles();
        } catch (IOException e) {
            log.error("Error saving profiles", e);
            JOptionPane.showMessageDialog(this, "Error saving the servers: " + e.getMessage(), getTitle(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void initComponents() {

        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        // The list shares listModel, so refreshList updates what is shown without touching the
        // JList itself.
        lstServers = new javax.swing.JList<Profile>(listModel);
        javax.swing.JPanel pnlButtons = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 0, 6));
        btnAdd = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Manage Servers");

        // Single selection means getSelectedValue names exactly one profile for Edit and Remove to
        // act on.
        lstServers.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(lstServers);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(360, 180));
        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        btnAdd.setText("Add");
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Starts blank and joins profiles only after OK, so a cancelled Add changes
                // neither the list nor the saved store.
                Profile profile = new Profile("", null, null);
                if (editProfile(profile)) {
                    profiles.add(profile);
                    saveProfiles();
                }
            }
        });
        pnlButtons.add(btnAdd);

        btnEdit.setText("Edit");
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Profile profile = lstServers.getSelectedValue();
                // Does nothing when nothing is selected; the selected object is edited in place,
                // so it is already in profiles and only needs saving.
                if (profile != null && editProfile(profile)) {
                    saveProfiles();
                }
            }
        });
        pnlButtons.add(btnEdit);

        btnRemove.setText("Remove");
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Profile profile = lstServers.getSelectedValue();
                if (profile != null) {
                    // List.remove(Object) drops the first element equal to the selected profile.
                    profiles.remove(profile);
                    saveProfiles();
                }
            }
        });
        pnlButtons.add(btnRemove);

        btnClose.setText("Close");
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        pnlButtons.add(btnClose);

        javax.swing.JPanel pnlEast = new javax.swing.JPanel(new java.awt.BorderLayout());
        pnlEast.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 6, 0, 0));
        pnlEast.add(pnlButtons, java.awt.BorderLayout.NORTH);
        getContentPane().add(pnlEast, java.awt.BorderLayout.EAST);
        getRootPane().setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Sizes the dialog from the scroll pane's preferred 360x180, the button column and the
        // 6-pixel borders.
        pack();
    }

    // Variables declaration
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnRemove;
    private javax.swing.JList<Profile> lstServers;
    // End of variables declaration
}
