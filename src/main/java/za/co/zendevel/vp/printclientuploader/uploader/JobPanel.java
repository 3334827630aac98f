/*
 * Shows one upload job as three rows stacked in a GridBagLayout: the job name, the status text and
 * a progress bar, each stretched to the panel's full width. The setters only forward to these
 * Swing components, so callers should use them on the event dispatch thread.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

/**
 * One upload job in the queue: its file name, status text and progress.
 */
public class JobPanel extends javax.swing.JPanel {

    /**
     * Creates new form JobPanel
     */
    public JobPanel() {
        initComponents();
    }

    public void setJobName(String jobName) {
        lblJobName.setText(jobName);
    }

    public void setStatusText(String statusText) {
        lblStatus.setText(statusText);
    }

    /**
     * Sets the range before the value so the value is placed inside the new range rather than the
     * old one; for example, setProgress(0, 50, 100) shows the bar half full.
     */
    public void setProgress(int min, int value, int max) {
        prgProgress.setMinimum(min);
        prgProgress.setMaximum(max);
        prgProgress.setValue(value);
    }

    private void initComponents() {

        lblJobName = new javax.swing.JLabel();
        lblStatus = new javax.swing.JLabel();
        prgProgress = new javax.swing.JProgressBar();

        // Leaves 4 pixels of empty space above and below and 6 at the sides.
        setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 6, 4, 6));
        setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // A weightx of 1.0 with HORIZONTAL fill gives each row all the extra width.
        gridBagConstraints.weightx = 1.0;
        add(lblJobName, gridBagConstraints);

        // Clears only the bold bit of the font style, so the status looks lighter than the name
        // while any italic stays.
        lblStatus.setFont(lblStatus.getFont().deriveFont(lblStatus.getFont().getStyle() & ~java.awt.Font.BOLD));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(lblStatus, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(prgProgress, gridBagConstraints);
    }

    // Variables declaration
    private javax.swing.JLabel lblJobName;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JProgressBar prgProgress;
    // End of variables declaration
}
