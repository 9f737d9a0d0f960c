/*
 * Shows a Swing window in which the user picks files, uploads them on a background
 * LCAJFileUploadThread and follows each file's status, the overall progress and the totals. The
 * chosen files sit in _files, _states and the table rows in the same order, so index i names the
 * same file in all three and in every listener callback. The upload thread calls the listener
 * methods, and each one re-posts its work with SwingUtilities.invokeLater, so the table, bar,
 * label and _states change only on the event thread. The upload method disables Add and Upload,
 * and uploadFinishedAll enables them again.
 */
package com.ds.lcajctntmgmt.lcajfileuploadapplet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The upload window: a table of the chosen files, buttons that add files, upload them with
 * LCAJFileUploadThread and cancel the upload, a progress bar and the totals. It listens to the
 * upload thread and hands each event on to the Swing event thread.
 */
public class LCAJFileUploadApplet extends LCAJAppletBase
        implements LCAJFileUploadProgressListenerIF {

    /**
     * Column indexes into _table, in the header order set in initUI: File is 0, Status is 1 and
     * Message is 2.
     */
    private static final int STATUS = 1;
    private static final int MESSAGE = 2;

    /**
     * Holds the chosen File objects in table-row order and is handed to each new upload thread.
     * Adding the same file twice gives two rows, and both copies are uploaded.
     */
    private Vector _files = new Vector();
    // The state of each file: DEFAULT, CANCELLED or the upload's result code.
    private Vector _states = new Vector();

    /**
     * These fields are package-private, and LCAJFileUploadAppletTest reads and clicks them
     * directly.
     */
    DefaultTableModel _table;
    JButton _addButton;
    JButton _uploadButton;
    JButton _cancelButton;
    JProgressBar _progressBar;
    JLabel _totalsLabel;
    /**
     * Null until the first Upload click, then replaced on each upload, so Cancel reaches only the
     * most recent thread.
     */
    LCAJFileUploadThread _uploadThread;

    /**
     * Main method
     */
    public static void main(String[] args) {
        initApp(args, new LCAJFileUploadApplet());
    }

    public String getTitle() {
        return "File Upload";
    }

    protected void initUI() {
        // Starts with zero rows, and addFiles appends one row per file.
        _table = new DefaultTableModel(new String[] {"File", "Status", "Message"}, 0);
        _addButton = new JButton("Add Files...");
        _uploadButton = new JButton("Upload");
        _cancelButton = new JButton("Cancel");
        // The range 0 to 100 matches the percentDone values passed to updateProgress; a finished
        // upload leaves the bar at 100.
        _progressBar = new JProgressBar(0, 100);
        // Uses a single space rather than an empty string so that the label takes a line's height
        // in the layout before any totals arrive.
        _totalsLabel = new JLabel(" ");

        JPanel buttons = new JPanel();
        buttons.add(_addButton);
        buttons.add(_uploadButton);
        buttons.add(_cancelButton);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(buttons, BorderLayout.NORTH);
        bottom.add(_progressBar, BorderLayout.CENTER);
        bottom.add(_totalsLabel, BorderLayout.SOUTH);

        getContentPane().add(new JScrollPane(new JTable(_table)), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        _addButton.addActionListener(new ActionListener() {
                                         public void actionPerformed(ActionEvent e) {
                                             // A new chooser is made on each click, so it does not
                                             // keep the previous folder or selection.
                                             JFileChooser chooser = new JFileChooser();
                                             chooser.setMultiSelectionEnabled(true);
                                             // If the user cancels or closes the dialog, nothing
                                             // is added.
                                             if (chooser.showOpenDialog(LCAJFileUploadApplet.this)
                                                 == JFileChooser.APPROVE_OPTION) {
                                                 addFiles(chooser.getSelectedFiles());
                                             }
                                         }
                                     });

        _uploadButton.addActionListener(new ActionListener() {
                                            public void actionPerformed(ActionEvent e) {
                                                upload();
                                            }
                                        });

        _cancelButton.addActionListener(new ActionListener() {
                                            public void actionPerformed(ActionEvent e) {
                                                // Before the first upload there is no thread, so
                                                // Cancel does nothing.
                                                if (_uploadThread != null) {
                                                    _uploadThread.stopUpload();
                                                }
                                            }
                                        });
    }

    // Start applet
    public void start() {
        super.start();

        // Standalone the cookie is a parameter; in a page, the page writes it into the field.
        if (isStandalone()) {
            // When the Cookie parameter is absent the cookie becomes null, and upload then leaves
            // Cookie out of the thread's parameters.
            setCookie(getParameter("Cookie", null));
        } else {
            // Inside AppletPage, getCookie returns the page's cookie once start has run.
            getCookieFromBrowser();
        }
    }

    /**
     * Appends each file to the three parallel stores in the same order, so their indexes stay
     * aligned; an empty array adds nothing. It should run on the event thread, as _states is also
     * written there by the callbacks.
     */
    void addFiles(File[] files) {
        for (int i = 0; i < files.length; i++) {
            _files.add(files[i]);
            _states.add(Integer.valueOf(DEFAULT));
            _table.addRow(new Object[] {files[i].getName(), "Ready", ""});
        }
    }

    /**
     * Uploads all files of the table. The thread removes UploadURL from the parameters, so they
     * are made anew for each upload.
     */
    private void upload() {
        Hashtable params = new Hashtable();
        String uploadURL = getParameter("UploadURL", null);

        // Hashtable.put throws NullPointerException for a null value, so missing values are left
        // out. Without UploadURL the thread reports UNKNOWN_CLIENT_ERROR for each file.
        if (uploadURL != null) {
            params.put("UploadURL", uploadURL);
        }
        if (getCookie() != null) {
            params.put("Cookie", getCookie());
        }

        // Disabling these before the thread starts keeps a second click from starting a second
        // run, and keeps new files out of _files during the run. Cancel stays enabled.
        _addButton.setEnabled(false);
        _uploadButton.setEnabled(false);
        // Passes this as the listener, so the callbacks below run on the upload thread, not the
        // event thread.
        _uploadThread = new LCAJFileUploadThread(_files, params, this);
        _uploadThread.start();
    }

    /**
     * indx is the file's position in _files, which is also its table row. The parameter is final
     * because the anonymous Runnable captures it.
     */
    public void uploadStarted(final int indx) {
        SwingUtilities.invokeLater(new Runnable() {
                                       public void run() {
                                           _table.setValueAt("Uploading", indx, STATUS);
                                       }
                                   });
    }

    public void uploadFinished(final int indx, final int retCode, final String descrip) {
        SwingUtilities.invokeLater(new Runnable() {
                                       public void run() {
                                           _states.set(indx, Integer.valueOf(retCode));
                                           // A non-SUCCESS code is shown as "Error " followed by
                                           // the number. descrip goes into the Message column
                                           // exactly as received, including any markup around it.
                                           _table.setValueAt(retCode == SUCCESS
                                                             ? "Uploaded"
                                                             : "Error " + retCode, indx, STATUS);
                                           _table.setValueAt(descrip, indx, MESSAGE);
                                       }
                                   });
    }

    /**
     * When a stop comes before the run begins, only file 0 is reported as cancelled, so the later
     * rows keep their "Ready" status.
     */
    public void uploadCancelled(final int indx) {
        SwingUtilities.invokeLater(new Runnable() {
                                       public void run() {
                                           _states.set(indx, Integer.valueOf(CANCELLED));
                                           _table.setValueAt("Cancelled", indx, STATUS);
                                       }
                                   });
    }

    public void uploadFinishedAll(final int successCount, final int failedCount,
                                  final int totalFiles) {
        SwingUtilities.invokeLater(new Runnable() {
                                       public void run() {
                                           // The two counts need not add up to totalFiles. For
                                           // example, a stop before the run shows "0 uploaded, 0
                                           // failed, 2 files" for two files.
                                           _totalsLabel.setText(successCount + " uploaded, "
                                                                + failedCount + " failed, "
                                                                + totalFiles + " files");
                                           // Unlocks the buttons again, so the next Upload sends
                                           // every row again, including files already uploaded.
                                           _addButton.setEnabled(true);
                                           _uploadButton.setEnabled(true);
                                       }
                                   });
    }

    public void updateProgress(final int percentDone) {
        SwingUtilities.invokeLater(new Runnable() {
                                       public void run() {
                                           _progressBar.setValue(percentDone);
                                       }
                                   });
    }
}
