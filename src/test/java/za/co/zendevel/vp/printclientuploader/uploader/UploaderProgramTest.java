/*
 * End-to-end tests that drive the uploader through its real windows with SwingDriver. They run
 * against an archive server that is started once for the class on a free local port and has a
 * single account. startServer points user.home at a temporary folder before any test runs, so the
 * data directory, logs, profile file and proxy file are created there. oneWorkingProfile resets
 * the shared profile list to that server before each test. Results are checked by reading what the
 * server writes under its "Print Job" folder, and tests poll with waitFor until jobs finish.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static za.co.zendevel.vp.printclientuploader.uploader.SwingDriver.dialog;
import static za.co.zendevel.vp.printclientuploader.uploader.SwingDriver.dismiss;
import static za.co.zendevel.vp.printclientuploader.uploader.SwingDriver.fill;
import static za.co.zendevel.vp.printclientuploader.uploader.SwingDriver.find;
import static za.co.zendevel.vp.printclientuploader.uploader.SwingDriver.onEventThread;
import static za.co.zendevel.vp.printclientuploader.uploader.SwingDriver.press;
import static za.co.zendevel.vp.printclientuploader.uploader.SwingDriver.waitFor;

import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.ArchiveServer;
import za.co.zendevel.vp.printclientuploader.uploader.filelock.FileLockSingleInstanceApp;
import za.co.zendevel.vp.printclientuploader.uploader.filelock.ISingleInstanceApp;
import za.co.zendevel.vp.printclientuploader.uploader.filelock.SingleInstanceService;

/**
 * The program's jobs, run under a temporary user.home against the stand-in archive server.
 */
public class UploaderProgramTest {

    /**
     * Title of the main window and of the program's message dialogs; the tests use it to find
     * error and server-choice dialogs.
     */
    private static final String TITLE = "Virtual Postman Printer";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static ArchiveServer server;
    private static File store;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set in class setup, before any test starts the program, so the data directory derived
        // from user.home lies under the temporary folder.
        System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
        store = tmp.newFolder("store");
        new File(store, "Print Job").mkdir();
        int port;
        // Binding port 0 makes the operating system choose a free port, which is closed again and
        // then given to the server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // alice/secret is the only account the server accepts; the wrong-password step of the
        // login test depends on this.
        server = new ArchiveServer(store, Collections.singletonMap("alice", "secret"));
        server.start(port);
        url = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void oneWorkingProfile() {
        // The profile list is static and shared by all tests and the running program, so it is
        // cleared and refilled with the one working server each time.
        ProfileManager.getProfiles().clear();
        ProfileManager.getProfiles().add(new Profile(url, "alice", "secret"));
    }

    private static File input(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding the random generator with the size makes each file's content the same on every
        // run.
        new Random(size).nextBytes(bytes);
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static File stored(String name) {
        return new File(store, "Print Job/" + name);
    }

    private static Main startInstance() throws Exception {
        Main main = new Main();
        // Passes null for the service and no arguments, then returns the instance so the test can
        // call run with file paths itself.
        main.setupSingleInstance(null, new String[0]);
        return main;
    }

    private static boolean queueIsEmpty() {
        // The queue counts as empty once no JobPanel is left anywhere in the main window's content
        // pane.
        return find(Main.uploadQueueFrame.getContentPane(), JobPanel.class, p -> true) == null;
    }

    private static void chooseMenu(String text) {
        // Menu 0 is taken to be the File menu, and null items such as separators are skipped; the
        // click is queued on the event thread so a modal dialog it opens does not block the test.
        JMenu file = Main.uploadQueueFrame.getJMenuBar().getMenu(0);
        for (int i = 0; i < file.getItemCount(); i++) {
            if (file.getItem(i) != null && text.equals(file.getItem(i).getText())) {
                EventQueue.invokeLater(file.getItem(i)::doClick);
                return;
            }
        }
        fail("No menu item " + text);
    }

    @Test
    public void startMakesTheDataDirectoryLogsAndShowsTheQueueAsTheRunningInstance() throws Exception {
        // Runs the full entry point, which must create the data directory under the temporary
        // user.home, write a log there and hold the lock file.
        Main.main(new String[0]);
        File data = new File(System.getProperty("user.home"), ".VirtualPostmanPrinter");
        assertTrue(Main.uploadQueueFrame.isShowing());
        assertEquals(TITLE, Main.uploadQueueFrame.getTitle());
        // Exactly one uploader log file is expected, and it must already contain an INFO line from
        // Main.
        File[] logs = data.listFiles((dir, name) -> name.startsWith("uploader-") && name.endsWith(".log"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("INFO  " + Main.class.getName()));
        assertTrue(FileLockSingleInstanceApp.isAppInstanceRunning(new File(data, "uploader.lock")));
    }

    @Test
    public void uploadSendsEachQueuedFileInChunksAndEmptiesTheQueue() throws Exception {
        File a = input("a.pdf", 120000);
        File b = input("b.pdf", 10);
        startInstance().run(new String[] {a.getPath(), b.getPath()});
        // Waits for the later file's index and an empty queue, then compares each stored file byte
        // for byte with its input.
        waitFor("both files archived", () -> stored("b.pdf.index").exists() && queueIsEmpty());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(stored("a.pdf").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(stored("b.pdf").toPath()));
        // Each stored file gets an .index file that records its original name.
        assertTrue(Files.readAllLines(stored("a.pdf.index").toPath()).contains("File Name=a.pdf"));
    }

    @Test
    public void aFailedJobIsShownAndTheQueueGoesOn() throws Exception {
        File c = input("c.pdf", 5);
        // The missing first file fails but must not stop the second one; the error dialog stays
        // open while c.pdf uploads.
        startInstance().run(new String[] {new File(tmp.getRoot(), "missing.pdf").getPath(), c.getPath()});
        JDialog error = dialog(TITLE);
        assertNotNull(find(error, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Error uploading missing.pdf")));
        waitFor("the next job archived", () -> stored("c.pdf").exists() && queueIsEmpty());
        dismiss(error, "OK");
    }

    @Test
    public void aSecondLaunchHandsItsFileToTheRunningInstance() throws Exception {
        File lock = new File(tmp.getRoot(), "second.lock");
        assertFalse(FileLockSingleInstanceApp.isAppInstanceRunning(lock));
        // The first run takes the lock and becomes the running instance, with a real Main.
        FileLockSingleInstanceApp.run(lock, new Main(), new String[0]);
        assertTrue(FileLockSingleInstanceApp.isAppInstanceRunning(lock));
        File d = input("d.pdf", 7);
        // Both methods throw, so the test fails if the second launch does anything other than hand
        // over its arguments; d.pdf appearing in the store shows the running instance received
        // them.
        ISingleInstanceApp secondLaunch = new ISingleInstanceApp() {
            @Override
            public void setupSingleInstance(SingleInstanceService service, String[] args) {
                throw new AssertionError("The second launch became the running instance");
            }

            @Override
            public void run(String[] args) {
                throw new AssertionError("The second launch ran its own arguments");
            }
        };
        FileLockSingleInstanceApp.run(lock, secondLaunch, new String[] {d.getPath()});
        waitFor("the handed-over file archived", () -> stored("d.pdf").exists());
    }

    /**
     * The timeout makes the test fail, rather than wait for ever, if run hangs after the setup
     * fails.
     */
    @Test(timeout = 20000)
    public void aFailedSetupStopsTheServerAndIsReported() throws Exception {
        File lock = new File(tmp.getRoot(), "failed.lock");
        try {
            FileLockSingleInstanceApp.run(lock, new ISingleInstanceApp() {
                @Override
                public void setupSingleInstance(SingleInstanceService service, String[] args) throws Exception {
                    throw new java.io.IOException("no window");
                }

                @Override
                public void run(String[] args) {
                    throw new AssertionError("A failed setup ran its arguments");
                }
            }, new String[0]);
            // Reached only if run returns normally.
            fail("The failed setup was not reported");
        } catch (java.util.concurrent.ExecutionException e) {
            // The setup's exception arrives wrapped in an ExecutionException, with the original
            // exception as its cause.
            assertEquals("no window", e.getCause().getMessage());
        }
        // After the failed setup the lock must be free again.
        assertFalse(FileLockSingleInstanceApp.isAppInstanceRunning(lock));
    }

    @Test
    public void loginAsksUntilCredentialsWorkSavesThemAndCancelEndsTheJob() throws Exception {
        Profile profile = ProfileManager.getProfiles().get(0);
        // With no stored credentials, the program asks for them at login.
        profile.setUsername(null);
        profile.setPassword(null);
        Main main = startInstance();
        main.run(new String[] {input("e.pdf", 3).getPath()});
        JDialog login = dialog("Login");
        // fill sets the first two text fields in screen order, username then password; the wrong
        // password makes the login dialog appear again.
        fill(login, "alice", "wrong");
        dismiss(login, "OK");
        JDialog again = dialog("Login");
        fill(again, "alice", "secret");
        dismiss(again, "OK");
        waitFor("the file archived", () -> stored("e.pdf").exists());
        // Read back from the saved file rather than the in-memory list, to show that the working
        // credentials were written.
        Profile saved = ProfileManager.readProfiles().get(0);
        assertEquals("alice", saved.getUsername());
        assertEquals("secret", saved.getPassword());

        // The changed in-memory password fails at the server, so the login dialog returns; Cancel
        // then ends the job with "Error logging in" and nothing is stored.
        profile.setPassword("changed on the server");
        main.run(new String[] {input("f.pdf", 3).getPath()});
        dismiss(dialog("Login"), "Cancel");
        JDialog error = dialog(TITLE);
        assertNotNull(find(error, JLabel.class, l -> "Error uploading f.pdf: Error logging in".equals(l.getText())));
        dismiss(error, "OK");
        waitFor("the job left the queue", UploaderProgramTest::queueIsEmpty);
        assertFalse(stored("f.pdf").exists());
    }

    @Test
    public void severalProfilesAskWhichServerToUse() throws Exception {
        // Entry 0 points at port 1, where nothing listens; choosing index 1 in the combo box
        // selects the working server.
        ProfileManager.getProfiles().add(0, new Profile("http://127.0.0.1:1/", "alice", "secret"));
        startInstance().run(new String[] {input("g.pdf", 3).getPath()});
        JDialog choice = dialog(TITLE);
        onEventThread(() -> find(choice, JComboBox.class, c -> true).setSelectedIndex(1));
        dismiss(choice, "OK");
        waitFor("the file archived on the chosen server", () -> stored("g.pdf").exists());
    }

    @Test
    public void manageServersAddsAndRemovesSavedProfiles() throws Exception {
        ProfileManager.getProfiles().clear();
        // Deleting the saved file makes readProfiles start from nothing, so the size check counts
        // only the profile added here.
        new File(Main.getDataDirectory(), "profiles.properties").delete();
        startInstance();
        chooseMenu("Manage Servers");
        JDialog servers = dialog("Manage Servers");
        press(servers, "Add");
        JDialog form = dialog("Server");
        // The empty password field is saved as null, as the assertion below expects.
        fill(form, url, "bob", "");
        dismiss(form, "OK");
        waitFor("the profile saved", () -> ProfileManager.readProfiles().size() == 1);
        Profile saved = ProfileManager.readProfiles().get(0);
        assertEquals(url, saved.getUrl());
        assertEquals("bob", saved.getUsername());
        assertNull(saved.getPassword());

        // Selects the only entry so that Remove has something to act on.
        onEventThread(() -> find(servers, JList.class, l -> true).setSelectedIndex(0));
        press(servers, "Remove");
        waitFor("the profile removed", () -> ProfileManager.readProfiles().isEmpty());
        dismiss(servers, "Close");
    }

    @Test
    public void proxySettingsAreSetAndAppliedAgainAtTheNextStart() throws Exception {
        // All eight properties are cleared and the saved file deleted in finally, so later tests
        // run without a proxy.
        String[] properties = {"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword",
                "https.proxyHost", "https.proxyPort", "https.proxyUser", "https.proxyPassword"};
        try {
            startInstance();
            chooseMenu("Proxy Settings");
            JDialog proxy = dialog("Proxy Settings");
            fill(proxy, "proxy.test", "3128", "u", "p");
            dismiss(proxy, "OK");
            assertEquals("proxy.test", System.getProperty("http.proxyHost"));
            assertEquals("u", System.getProperty("https.proxyUser"));

            // The properties are cleared before applySavedSettings, so the values that come back
            // must be read from the saved proxy file.
            for (String p : properties) {
                System.clearProperty(p);
            }
            ProxySettingsDialog.applySavedSettings();
            assertEquals("3128", System.getProperty("https.proxyPort"));
            assertEquals("p", System.getProperty("http.proxyPassword"));
        } finally {
            for (String p : properties) {
                System.clearProperty(p);
            }
            new File(Main.getDataDirectory(), "proxy.properties").delete();
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void quitEndsTheProgram() throws Exception {
        startInstance();
        List<Integer> exits = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        // checkPermission allows everything so that only exit is intercepted; checkExit records
        // the status and throws to keep the JVM running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit blocked by the test");
            }
        });
        try {
            chooseMenu("Quit");
            waitFor("System.exit", () -> !exits.isEmpty());
        } finally {
            // Removed in finally so that other tests run without the exit-blocking manager.
            System.setSecurityManager(null);
        }
        // Quit requests exit status 0.
        assertEquals(Integer.valueOf(0), exits.get(0));
    }
}
