/*
 * Stand-in for the document-archive server, which can't be had here. It serves the three SOAP
 * services of the program's WSDL files on 127.0.0.1 and does the real work: users from its command
 * line, sessions, nodes (one per folder of the storage folder), chunked uploads and archived files.
 * It lives among the test sources and never ships in the program.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import za.co.zendevel.vp.printclientuploader.uploader.ws.auth.Auth;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.AuthenticationFault;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.ChunkArchive;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.FaultInfo;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.IndexValue;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.InputOutputFault;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.InvalidArgumentFault;
import za.co.zendevel.vp.printclientuploader.uploader.ws.vp.Node;
import za.co.zendevel.vp.printclientuploader.uploader.ws.vp.ZendeVel;

public class ArchiveServer {

    private final File storage;
    private final Map<String, String> users;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, ByteArrayOutputStream> chunkedFiles = new ConcurrentHashMap<>();
    private final Map<String, Long> nodeIds = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final List<Endpoint> endpoints = new ArrayList<>();

    /**
     * Arguments: port, storage folder, then one or more user:password.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 3) {
            System.err.println("Usage: ArchiveServer <port> <storage folder> <user:password>...");
            System.exit(2);
        }
        Map<String, String> users = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        new ArchiveServer(new File(args[1]), users).start(Integer.parseInt(args[0]));
        System.out.println("Stand-in archive server on http://127.0.0.1:" + args[0] + "/, storage " + args[1]);
        Thread.currentThread().join();
    }

    public ArchiveServer(File storage, Map<String, String> users) {
        this.storage = storage;
        this.users = users;
    }

    public void start(int port) {
        String base = "http://127.0.0.1:" + port + "/webservices/";
        endpoints.add(Endpoint.publish(base + "Auth/v2.0/Auth", new AuthEndpoint(this)));
        endpoints.add(Endpoint.publish(base + "ZendeVel/v3.0/ZendeVel", new ZendeVelEndpoint(this)));
        endpoints.add(Endpoint.publish(base + "SOAP/ChunkArchive-v1.0", new ChunkArchiveEndpoint(this)));
    }

    public void stop() {
        for (Endpoint endpoint : endpoints) {
            endpoint.stop();
        }
    }

    private static FaultInfo info(String message) {
        FaultInfo info = new FaultInfo();
        info.setMessage(message);
        return info;
    }

    private void checkSession(String sessionId) throws AuthenticationFault {
        if (sessionId == null || !sessions.contains(sessionId)) {
            throw new AuthenticationFault("Unknown session", info("Unknown session"));
        }
    }

    private ByteArrayOutputStream chunkedFile(String chunkId) throws InvalidArgumentFault {
        ByteArrayOutputStream bytes = chunkId == null ? null : chunkedFiles.get(chunkId);
        if (bytes == null) {
            throw new InvalidArgumentFault("Unknown chunked file: " + chunkId, info("Unknown chunked file"));
        }
        return bytes;
    }

    /**
     * One node per folder in the storage folder; an id stays with its folder name while this runs.
     */
    private List<Node> nodes() {
        List<Node> nodes = new ArrayList<>();
        File[] folders = storage.listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            Node node = new Node();
            node.setName(folder.getName());
            node.setId(nodeIds.computeIfAbsent(folder.getName(), name -> nextId.getAndIncrement()));
            nodes.add(node);
        }
        return nodes;
    }

    @WebService(endpointInterface = "za.co.zendevel.vp.printclientuploader.uploader.ws.auth.Auth",
            targetNamespace = "urn:zendevel:webservices:Auth:v2.0", serviceName = "AuthService", portName = "AuthPort")
    public static class AuthEndpoint implements Auth {
        private final ArchiveServer server;

        public AuthEndpoint(ArchiveServer server) {
            this.server = server;
        }

        @Override
        public String login(String username, String password) {
            if (password == null || !password.equals(server.users.get(username))) {
                return null;
            }
            String sessionId = UUID.randomUUID().toString();
            server.sessions.add(sessionId);
            return sessionId;
        }
    }

    @WebService(endpointInterface = "za.co.zendevel.vp.printclientuploader.uploader.ws.vp.ZendeVel",
            targetNamespace = "urn:zendevel:webservices:ZendeVel:v3.0", serviceName = "ZendeVelService", portName = "ZendeVelPort")
    public static class ZendeVelEndpoint implements ZendeVel {
        private final ArchiveServer server;

        public ZendeVelEndpoint(ArchiveServer server) {
            this.server = server;
        }

        @Override
        public List<Node> getNodes(String sessionId) {
            // getNodes declares no fault, so an unknown session comes back as a plain SOAP fault.
            if (sessionId == null || !server.sessions.contains(sessionId)) {
                throw new WebServiceException("Unknown session");
            }
            return server.nodes();
        }
    }

    @WebService(endpointInterface = "za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.ChunkArchive",
            targetNamespace = "urn:zendevel:webservices:ChunkArchive:v1.0", serviceName = "ChunkArchiveService", portName = "ChunkArchivePort")
    public static class ChunkArchiveEndpoint implements ChunkArchive {
        private final ArchiveServer server;

        public ChunkArchiveEndpoint(ArchiveServer server) {
            this.server = server;
        }

        @Override
        public String createChunkedFile(String sessionId) throws AuthenticationFault {
            server.checkSession(sessionId);
            String chunkId = UUID.randomUUID().toString();
            server.chunkedFiles.put(chunkId, new ByteArrayOutputStream());
            return chunkId;
        }

        @Override
        public void appendToChunkedFile(String sessionId, String chunkId, byte[] data)
                throws AuthenticationFault, InvalidArgumentFault {
            server.checkSession(sessionId);
            ByteArrayOutputStream bytes = server.chunkedFile(chunkId);
            synchronized (bytes) {
                bytes.write(data, 0, data.length);
            }
        }

        /**
         * Writes the bytes into the node's folder under the file name, and the mime type and index
         * values beside it in "<file name>.index".
         */
        @Override
        public long archiveChunkedFile(String sessionId, String chunkId, long nodeId, String mimeType, String fileName,
                List<IndexValue> indexes) throws AuthenticationFault, InputOutputFault, InvalidArgumentFault {
            server.checkSession(sessionId);
            ByteArrayOutputStream bytes = server.chunkedFile(chunkId);
            File folder = null;
            for (Node node : server.nodes()) {
                if (node.getId() == nodeId) {
                    folder = new File(server.storage, node.getName());
                }
            }
            if (folder == null || fileName == null) {
                throw new InvalidArgumentFault("Unknown node or no file name", info("Unknown node or no file name"));
            }
            StringBuilder index = new StringBuilder("Mime-Type=" + mimeType + "\n");
            for (IndexValue value : indexes) {
                index.append(value.getIndexName()).append('=').append(value.getIndexValue()).append('\n');
            }
            try {
                Files.write(new File(folder, fileName).toPath(), bytes.toByteArray());
                Files.write(new File(folder, fileName + ".index").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new InputOutputFault("Error writing " + fileName, info(e.toString()));
            }
            server.chunkedFiles.remove(chunkId);
            return server.nextId.getAndIncrement();
        }
    }
}
