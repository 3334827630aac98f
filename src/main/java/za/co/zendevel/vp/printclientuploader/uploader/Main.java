/*
 * Entry point of the uploader. main creates the data directory, sends the root logger to a dated
 * rolling file in it, applies the saved proxy settings and hands control to the file-lock
 * single-instance runner. setupSingleInstance builds and shows the shared queue frame. run turns
 * each argument into a numbered job: the frame hears about it at once, and the upload runs on one
 * worker thread that reports the start and end back to the frame. uploadQueueFrame must be set
 * before run is called, because run and every upload use it.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.belvotia.logging.muffero.LoggerContext;
import net.belvotia.logging.muffero.appender.DatedRollingFileAppender;
import net.belvotia.logging.muffero.layout.PatternLayout;
import za.co.zendevel.vp.printclientuploader.uploader.filelock.FileLockSingleInstanceApp;
import za.co.zendevel.vp.printclientuploader.uploader.filelock.ISingleInstanceApp;
import za.co.zendevel.vp.printclientuploader.uploader.filelock.SingleInstanceService;
import za.co.zendevel.vp.printclientuploader.uploader.util.DataDirectoryUtils;

/**
 * The start. The first launch shows the upload queue; every launch's arguments are files to
 * upload, which a later launch hands to the running one and ends.
 */
public class Main implements ISingleInstanceApp {

    private static final Logger log = LoggerFactory.getLogger(Main.class);
    private static final String APP_NAME = "VirtualPostmanPrinter";

    /**
     * Package-visible so LoginDialog can use it as its parent; it is assigned on the event
     * dispatch thread in setupSingleInstance.
     */
    static UploadQueueFrame uploadQueueFrame;

    /**
     * incrementAndGet makes the first job id 1 and keeps ids distinct even if run is called
     * concurrently.
     */
    private final AtomicLong nextJobId = new AtomicLong();
    /**
     * One thread, so the jobs are uploaded one at a time, in the order they were queued.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    static File getDataDirectory() {
        return DataDirectoryUtils.getUserLocalAppDataDirectory(APP_NAME);
    }

    public static void main(String[] args) throws Exception {
        File dataDirectory = getDataDirectory();
        // isDirectory is checked first because mkdirs returns false when the directory already
        // exists.
        if (!dataDirectory.isDirectory() && !dataDirectory.mkdirs()) {
            throw new IOException("Cannot create the data directory " + dataDirectory);
        }
        // Attached before the first log call, so the start-up line below already reaches the file.
        LoggerContext.get().getRootLoggerConfig().addAppender(new DatedRollingFileAppender(
                new File(dataDirectory, "uploader-%d{yyyy-MM-dd}.log").getAbsolutePath(), 7,
                new PatternLayout(PatternLayout.DEFAULT_PATTERN)));
        log.info("Starting with data directory {}", dataDirectory);
        // The proxy system properties are set before any upload can start, so the first request
        // already uses them.
        ProxySettingsDialog.applySavedSettings();
        FileLockSingleInstanceApp.run(new File(dataDirectory, "uploader.lock"), new Main(), args);
    }

    @Override
    public void setupSingleInstance(SingleInstanceService service, String[] args) throws Exception {
        // invokeAndWait, so the frame exists before this method returns and run can use it.
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                uploadQueueFrame = new UploadQueueFrame();
                uploadQueueFrame.setVisible(true);
            }
        });
    }

    /**
     * Queues each argument as a file to upload and shows the frame again if it was closed.
     */
    @Override
    public void run(String[] args) {
        for (String arg : args) {
            final File file = new File(arg);
            final long jobId = nextJobId.incrementAndGet();
            // The frame is told before the job is submitted, so onJobQueued for a job always comes
            // before its onJobStarted on the worker.
            uploadQueueFrame.onJobQueued(jobId, file.getName());
            uploadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    upload(jobId, file);
                }
            });
        }
        // Shown on the event dispatch thread once all arguments are queued.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                uploadQueueFrame.setVisible(true);
            }
        });
    }

    /**
     * A failure is logged and shown, and the job still leaves the queue.
     */
    private static void upload(long jobId, File file) {
        // Runs on the single upload thread, one job at a time.
        uploadQueueFrame.onJobStarted(jobId);
        try {
            Profile profile = chooseProfile(file.getName());
            // A null profile means the choice was cancelled: nothing is uploaded or logged, but
            // finally still marks the job done.
            if (profile != null) {
                Uploader.upload(profile, file, file.getName(), jobId);
                log.info("Uploaded {} to {}", file, profile.getUrl());
            }
        } catch (Exception e) {
            log.error("Error uploading " + file, e);
            // showError posts the dialog with invokeLater, so the worker does not wait for the
            // user and goes on to the next job.
            showError("Error uploading " + file.getName() + ": " + e.getMessage());
        } finally {
            uploadQueueFrame.onJobDone(jobId);
        }
    }

    /**
     * The only profile, or the one the user picks when there are several; null when the user
     * cancels the choice.
     */
    private static Profile chooseProfile(final String fileName) throws Exception {
        // A copy, so the options shown in the choice cannot change while the dialog is open.
        final List<Profile> profiles = new ArrayList<Profile>(ProfileManager.getProfiles());
        if (profiles.isEmpty()) {
            // Thrown so that upload reports it like any other failure.
            throw new IOException("No server to upload to: add one under File > Manage Servers");
        }
        if (profiles.size() == 1) {
            return profiles.get(0);
        }
        final Object[] choice = new Object[1];
        // The worker thread waits here while the choice runs on the event dispatch thread;
        // Profile.toString makes the options show their URLs, and the first one is preselected.
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                choice[0] = JOptionPane.showInputDialog(uploadQueueFrame, "Upload " + fileName + " to:",
                        uploadQueueFrame.getTitle(), JOptionPane.QUESTION_MESSAGE, null, profiles.toArray(),
                        profiles.get(0));
            }
        });
        return (Profile) choice[0];
    }

    private static void showError(final String message) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(uploadQueueFrame, message, uploadQueueFrame.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
