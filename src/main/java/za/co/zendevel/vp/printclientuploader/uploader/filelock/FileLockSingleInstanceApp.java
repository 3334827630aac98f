/*
 * Decides, through a shared lock file and loopback sockets, whether this process becomes the
 * single running instance or hands its arguments to one that is already running. Each contender
 * writes its own number into the lock file, waits half a second and reads it back. It wins if it
 * still sees its own number, because a live server's writer thread keeps overwriting the file with
 * its own port. run() then either starts a Server and runs the app locally, or connects to the
 * port it found and forwards the arguments. isAppInstanceRunning() uses the same handshake with a
 * negative number, so it can probe without ever becoming the server.
 */
package za.co.zendevel.vp.printclientuploader.uploader.filelock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLockSingleInstanceApp {
    private static final Logger log = LoggerFactory.getLogger(FileLockSingleInstanceApp.class);
    private static final Random random = new SecureRandom();

    private FileLockSingleInstanceApp() {
    }

    /**
     * Reads the first four bytes as a big-endian int; a file shorter than four bytes makes readInt
     * throw EOFException.
     */
    private static int readPortNumber(File lockFile) throws IOException {
        try(DataInputStream in = new DataInputStream(new FileInputStream(lockFile))) {
            return in.readInt();
        }
    }

    /**
     * Replaces the whole file with the four-byte big-endian port; package-private so Server's
     * writer thread writes the same format.
     */
    static void writePortNumber(File lockFile, int portNumber) throws IOException {
        try(DataOutputStream out = new DataOutputStream(new FileOutputStream(lockFile))) {
            out.writeInt(portNumber);
        }
    }

    /**
     * Sleeps until the full delay has passed by the wall clock, recomputing what is left after
     * each early wake-up, e.g. millis 500 and woken after 300 means the next sleep is 200.
     */
    private static void sleepAll(long millis) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        for(long now = startTime; now - startTime < millis; now = System.currentTimeMillis())
            Thread.sleep(startTime+millis-now);
    }

    /**
     * Performs the actual application instance ping to check if it's alive and can access the lock file.
     */
    public static boolean isAppInstanceRunning(File lockFile) throws InterruptedException, IOException {
        int ourPort;
        while((ourPort = random.nextInt())==0);
        if(ourPort>0)
            ourPort *= -1;
        // Repeats while the file holds another contender's negative number or a port that refuses
        // connections.
        while(true) {
            writePortNumber(lockFile, ourPort);
            sleepAll(500L);
            int serverPort = readPortNumber(lockFile);
            // Our number survived the wait, so no server rewrote the file and no instance is
            // running.
            if(serverPort==ourPort)
                return false;
            else if(serverPort<=0)
                continue;
            // A positive port: connecting proves an instance is listening; a refused connect loops
            // back and contends again.
            try {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), serverPort);
                try {
                    s.close();
                } catch(IOException ex) {
                }
                return true;
            } catch(IOException ex) {
            }
        }
    }

    public static void run(File lockFile, ISingleInstanceApp app, String[] args) throws IOException, InterruptedException, ExecutionException {
        if(args==null)
            throw new IllegalArgumentException("Args cannot by null");
        // Binds an ephemeral loopback port with backlog 5 before contending, so the number written
        // to the file is one this process already listens on.
        ServerSocket serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int ourPort = serverSocket.getLocalPort();
        while(true) {
            writePortNumber(lockFile, ourPort);
            sleepAll(500L);
            int serverPort = readPortNumber(lockFile);
            if(serverPort==ourPort) {
                // Activate as server
                Server server = new Server(app, lockFile, serverSocket);
                // The server starts before setupSingleInstance, so later launches can connect from
                // here on; if setup fails the server is shut down and the cause is wrapped.
                server.start();
                try {
                    app.setupSingleInstance(new SingleInstanceService(server), args);
                } catch(Exception ex) {
                    try {
                        server.shutdown();
                    } catch(InterruptedException ex2) {
                    }
                    throw new ExecutionException(ex);
                }
                try {
                    app.run(args);
                } catch(Exception ex) {
                    throw new ExecutionException(ex);
                }
                return;
            } else if(serverPort>0) {
                // Check if other instance is running and send arguments to it
                Socket socket;
                try {
                    // A refused connection means the port's holder is gone, so we go round again
                    // and write our own port.
                    socket = new Socket(InetAddress.getLoopbackAddress(), serverPort);
                } catch(IOException ex) {
                    continue;
                }
                try {
                    try {
                        DataOutputStream serverOutputStream = new DataOutputStream(socket.getOutputStream());
                        // Wire format: an int count, then each argument as modified UTF-8,
                        // matching what ServerConnectionThread reads.
                        serverOutputStream.writeInt(args.length);
                        for(String s : args)
                            serverOutputStream.writeUTF(s);
                    } catch(IOException ex) {
                        throw new IOException("Error sending parameters to server", ex);
                    }
                    try {
                        DataInputStream serverInputStream = new DataInputStream(socket.getInputStream());
                        // Status 0 is success; any other value is followed by two UTF strings, the
                        // remote exception's class name and message.
                        int status = serverInputStream.readInt();
                        if(status!=0) {
                            String exceptionClassName = serverInputStream.readUTF();
                            String errorMessage = serverInputStream.readUTF();
                            // Only the class name and message of the remote exception are available
                            throw new ExecutionException(exceptionClassName+": "+errorMessage, null);
                        }
                    } catch(IOException ex) {
                        throw new IOException("Error reading result from server", ex);
                    }
                } finally {
                    try {
                        socket.close();
                    } catch(IOException ex) {
                        log.warn("Error closing socket", ex);
                    }
                    // This process never became the server, so its own listening socket is
                    // released as well.
                    try {
                        serverSocket.close();
                    } catch(IOException ex) {
                        log.warn("Error closing server socket", ex);
                    }
                }
                return;
            }
            // Otherwise the lock file holds no usable port yet - just keep retrying
        }
    }
}
