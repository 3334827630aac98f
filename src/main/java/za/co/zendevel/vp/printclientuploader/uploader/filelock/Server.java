/*
 * Runs the winning instance's side of the protocol with two daemon threads: one accepts loopback
 * connections and hands each to its own connection thread, the other keeps the lock file holding
 * this server's port. A connection thread reads an int count and that many UTF strings, passes
 * them to app.run, and replies with 0, or 1 followed by the thrown class name and message. The
 * writer thread rewrites the port whenever the file's modified time moves past the time it last
 * stamped, which is how contenders in FileLockSingleInstanceApp lose. shutdown() stops the writer
 * first and then the acceptor, waiting for each.
 */
package za.co.zendevel.vp.printclientuploader.uploader.filelock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Server {

    private static final Logger log = LoggerFactory.getLogger(Server.class);

    private static class ServerThread extends Thread {

        private final ISingleInstanceApp app;
        private final ServerSocket serverSocket;
        /**
         * Both flags are guarded by this thread's own monitor and shared between run() and
         * shutdown().
         */
        private boolean shouldStop = false;
        private boolean inAccept = false;

        public ServerThread(ISingleInstanceApp app, ServerSocket serverSocket) {
            this.app = app;
            this.serverSocket = serverSocket;
            try {
                // Daemon so the accept loop cannot keep the JVM alive; if a SecurityException is
                // thrown it stays non-daemon.
                this.setDaemon(true);
            } catch(SecurityException ex) {
            }
        }

        /**
         * This will block until the server thread has exited.
         */
        public void shutdown() throws InterruptedException {
            synchronized(this) {
                shouldStop = true;
                if(inAccept)
                    this.interrupt();
            }
            // Interrupting does not unblock accept(); closing the socket does
            try {
                serverSocket.close();
            } catch(IOException ex) {
                log.warn("Error closing server socket", ex);
            }
            // Waits for run() to return, so this must not be called from the server thread itself,
            // which would join itself forever.
            join();
        }

        @Override
        public void run() {
            while(true) {
                try {
                    // The flag check and setting inAccept share one lock, so shutdown either sees
                    // inAccept and interrupts, or the loop sees shouldStop before accepting.
                    synchronized(this) {
                        if(shouldStop)
                            return;
                        inAccept = true;
                    }
                    Socket clientSocket;
                    try {
                        clientSocket = serverSocket.accept();
                    } finally {
                        synchronized(this) {
                            inAccept = false;
                        }
                    }
                    // Each client gets its own thread, so a slow app.run never blocks accepting
                    // further connections.
                    new ServerConnectionThread(app, clientSocket).start();
                } catch(IOException ex) {
                    // After shutdown closes the socket, accept fails here and the next pass
                    // returns on shouldStop.
                    log.warn("Error accepting new connection", ex);
                } catch(SecurityException ex) {
                    log.error("Error accepting new connection", ex);
                    return;
                }
            }
        }
    }

    private static class ServerConnectionThread extends Thread {

        private final ISingleInstanceApp app;
        private final Socket socket;

        public ServerConnectionThread(ISingleInstanceApp app, Socket socket) {
            this.app = app;
            this.socket = socket;
        }

        @Override
        public void run() {
            // Reads the client's arguments, runs the app and reports the result back
            try {
                DataInputStream din = new DataInputStream(socket.getInputStream());
                DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
                try {
                    int numberOfArgs = din.readInt();
                    // A negative count is rejected and reported back as status 1; zero runs the
                    // app with an empty array.
                    if(numberOfArgs<0)
                        throw new IOException("Invalid number of arguments: "+numberOfArgs);
                    List<String> args = new ArrayList<>();
                    for(int i = 0; i < numberOfArgs; i++) {
                        args.add(din.readUTF());
                    }
                    // The app runs on this connection thread, so such calls can overlap with each
                    // other and with the main instance's own run.
                    app.run(args.toArray(new String[0]));
                    dout.writeInt(0);
                } catch(Throwable throwable) {
                    // Need to marshal exception to the other VM
                    dout.writeInt(1);
                    // A null message is sent as an empty string, so the client sees just the class
                    // name followed by ": ". A failure while writing this reply goes to the outer
                    // handler.
                    dout.writeUTF(throwable.getClass().getName());
                    String message = throwable.getMessage();
                    if(message==null)
                        message = "";
                    dout.writeUTF(message);
                }
            } catch(IOException ex) {
                log.warn("Error communicating to client", ex);
            } finally {
                try {
                    socket.close();
                } catch(IOException ex) {
                    log.warn("Error closing client socket", ex);
                }
            }
        }
    }

    private static class FileLockWriterThread extends Thread {

        private static final Random random = new SecureRandom();

        private final File lockFile;
        private final int portNumber;
        private boolean shouldStop = false;

        public FileLockWriterThread(File lockFile, int portNumber) {
            super("File lock writer thread for lock file: "+lockFile.getAbsolutePath());
            this.lockFile = lockFile;
            this.portNumber = portNumber;
            try {
                this.setDaemon(true);
                this.setPriority(Thread.MAX_PRIORITY);
            } catch(SecurityException ex) {
            }
        }

        public void shutdown() throws InterruptedException {
            synchronized(this) {
                shouldStop = true;
            }
            join();
        }

        @Override
        public void run() {
            // Starts at -1 so the first pass always writes; lastModified returns 0 even for a
            // missing file, which is greater than -1.
            long lastModifiedTime = -1;
            while(true) {
                synchronized(this) {
                    if(shouldStop)
                        return;
                }
                if(lockFile.lastModified()>lastModifiedTime) {
                    // Lock file was changed externally, need to reset it
                    try {
                        // E.g. now 1234567 ms gives 1232567, rounded down to 1232000, so a
                        // contender's later write always looks newer, even on filesystems that
                        // keep whole seconds.
                        lastModifiedTime = System.currentTimeMillis()-2000; // 2 second should include minimum 1 second for 'last modified'
                        lastModifiedTime /= 1000;
                        lastModifiedTime *= 1000;
                        FileLockSingleInstanceApp.writePortNumber(lockFile, portNumber);
                        // The stamp is applied after writing, so our own write is not taken for an
                        // external change on the next pass.
                        lockFile.setLastModified(lastModifiedTime);
                    } catch(IOException ex) {
                        log.warn("Error writing lock file", ex);
                    }
                }
                try {
                    // Polls every 200 ms, less than the 500 ms contenders wait, so the port is
                    // restored before they read the file back.
                    Thread.sleep(200);
                } catch(InterruptedException ex) {
                    log.error("File lock writer thread interrupted, exiting");
                    return;
                }
            }
        }
    }

    private final ServerThread serverThread;
    private final FileLockWriterThread fileLockWriterThread;

    public Server(ISingleInstanceApp app, File lockFile, ServerSocket serverSocket) {
        this.serverThread = new ServerThread(app, serverSocket);
        // The writer advertises the socket's bound port, the same value run() wrote while
        // contending.
        this.fileLockWriterThread = new FileLockWriterThread(lockFile, serverSocket.getLocalPort());
    }

    public void start() {
        serverThread.start();
        fileLockWriterThread.start();
    }

    /**
     * The writer stops first so the file is no longer reclaimed. Both stops are attempted even if
     * the first is interrupted, and the first InterruptedException is rethrown.
     */
    public void shutdown() throws InterruptedException {
        InterruptedException te = null;
        try {
            fileLockWriterThread.shutdown();
        } catch(InterruptedException ex) {
            te = ex;
        }
        try {
            serverThread.shutdown();
        } catch(InterruptedException ex) {
            if(te==null)
                te = ex;
        }
        if(te!=null)
            throw te;
    }
}
