/*
 * Uploads a local file to a remote archive through three SOAP services and reports progress to the
 * upload queue window as it goes. upload builds the Auth, ZendeVel and ChunkArchive ports from
 * bundled WSDL files and points each at a path under the profile's URL. It adds a proxy Basic
 * authorization header when proxy credentials are set. It then logs in, asking the user again
 * after each failed attempt, and finds the "Print Job" node. Finally it streams the file in 50 KB
 * pieces into a chunked file, archives it as a PDF indexed by file name, and returns the value the
 * archive call gives.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.zendevel.vp.printclientuploader.uploader.util.Base64;
import za.co.zendevel.vp.printclientuploader.uploader.ws.auth.Auth;
import za.co.zendevel.vp.printclientuploader.uploader.ws.auth.AuthService;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.AuthenticationFault;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.AuthorizationFault;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.ChunkArchive;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.ChunkArchiveService;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.IndexValue;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.InputOutputFault;
import za.co.zendevel.vp.printclientuploader.uploader.ws.chunkarchive.InvalidArgumentFault;
import za.co.zendevel.vp.printclientuploader.uploader.ws.vp.Node;
import za.co.zendevel.vp.printclientuploader.uploader.ws.vp.ZendeVel;
import za.co.zendevel.vp.printclientuploader.uploader.ws.vp.ZendeVelService;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
public class Uploader {
    
    private static final Logger log = LoggerFactory.getLogger(Uploader.class);

    private Uploader() {

    }

    /**
     * Relies on Main.uploadQueueFrame being set before any upload starts.
     */
    private static void setProgress(long jobId, int percent) {
        Main.uploadQueueFrame.onJobProgress(jobId, percent);
    }

    /**
     * Picks the https.* or http.* proxy properties by scheme. A missing or blank user leaves the
     * port's request context unchanged.
     */
    private static void configureProxyAuthorizationHeader(BindingProvider port, boolean https) {
        String username;
        String password;

        if(https) {
            username = System.getProperty("https.proxyUser");
            password = System.getProperty("https.proxyPassword");
        } else {
            username = System.getProperty("http.proxyUser");
            password = System.getProperty("http.proxyPassword");
        }

        if(username == null || username.trim().isEmpty()) {
            return;
        }

        Map<String, Object> requestContext = port.getRequestContext();
        
        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>)requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);

        // Reuses an existing header map so headers already set on the port are kept.
        if(headers == null) {
            headers = new TreeMap<String, List<String>>();
        }

        // For example, user "a" and password "b" give "a:b", which becomes "Basic YTpi".
        String auth = username + ":" + password;
        auth = "Basic " + Base64.encodeBytes(auth.getBytes(StandardCharsets.UTF_8));
        log.info("Setting proxy-authorization header");

        List<String> list = new LinkedList<String>();
        list.add(auth);
        headers.put("Proxy-Authorization", list);
        // Stored back because the map may have just been created above.
        requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
        
    }

    /**
     * Can block on the login dialog. Progress runs from 0 to 18 during setup, from 18 to 95 while
     * data is sent, and ends at 100.
     */
    public static long upload(Profile profile, File f, String fileName, long jobId) throws IOException,AuthorizationFault,InputOutputFault,AuthenticationFault,InvalidArgumentFault {
        
        String installationURL = profile.getUrl();
        // Ensures exactly one slash between the base URL and the service paths appended below.
        if(!installationURL.endsWith("/")) {
            installationURL = installationURL.concat("/");
        }
        // Only a lowercase "https" prefix selects the https proxy properties.
        boolean isHttps = installationURL.startsWith("https");
        
        setProgress(jobId, 0);

        Auth authService = new AuthService(getWSDLResourceOrThrowError("Auth-v2.0.wsdl")).getAuthPort();
        ((BindingProvider)authService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, installationURL + "webservices/Auth/v2.0/Auth");
        configureProxyAuthorizationHeader((BindingProvider)authService, isHttps);
        
        setProgress(jobId, 3);

        ZendeVel vpService = new ZendeVelService(getWSDLResourceOrThrowError("ZendeVel-v3.0.wsdl")).getZendeVelPort();
        ((BindingProvider)vpService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, installationURL + "webservices/ZendeVel/v3.0/ZendeVel");
        configureProxyAuthorizationHeader((BindingProvider)vpService, isHttps);
        
        setProgress(jobId, 6);

        ChunkArchive chunkArchiveService = new ChunkArchiveService(getWSDLResourceOrThrowError("ChunkArchive-v1.0.wsdl")).getChunkArchivePort();
        ((BindingProvider)chunkArchiveService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, installationURL + "webservices/SOAP/ChunkArchive-v1.0");
        configureProxyAuthorizationHeader((BindingProvider)chunkArchiveService, isHttps);
        
        setProgress(jobId, 9);

        String[] auth = new String[2];

        // If either stored credential is missing, the user is asked. A null field from the dialog
        // aborts before any login.
        if(profile.getUsername() == null || profile.getPassword() == null) {
            auth = LoginDialog.getLoginDetails();
            if(auth[0] == null || auth[1] == null) {
                throw new IOException("Error logging in");
            }
        } else {
            auth[0] = profile.getUsername();
            auth[1] = profile.getPassword();
        }

        String sessionId = null;

        // Each pass tries one login. A break out of attempt falls through to the prompt below, and
        // the loop ends once the user gives a null field.
        do {

            // a failed login leaves this block and asks the user for new credentials
            attempt: {
                try {
                    sessionId = authService.login(auth[0], auth[1]);
                    // A null session id counts as a failed login.
                    if(sessionId == null) break attempt;
                    // Credentials are stored on the profile only after a successful login. A
                    // failure to save them is only logged.
                    profile.setUsername(auth[0]);
                    profile.setPassword(auth[1]);
                    try {
                        ProfileManager.saveProfiles();
                    } catch (IOException e) {
                        log.warn("Error saving profiles", e);
                    }
                } catch (Throwable e) {
                    log.error("Error logging in", e);
                    break attempt;
                }
                
                setProgress(jobId, 12);

                Node node = null;
                // Takes the first node whose name matches exactly. A missing node throws rather
                // than asking for credentials again.
                for(Node n : vpService.getNodes(sessionId)) {
                    if(n.getName().equals("Print Job")) {
                        node = n;
                        break;
                    }
                }
                if(node == null) {
                    throw new IOException("Print Job node missing");
                }
                
                setProgress(jobId, 15);

                String chunkId = chunkArchiveService.createChunkedFile(sessionId);
                
                setProgress(jobId, 18);

                try(InputStream in = new FileInputStream(f)) {
                    byte[] buffer = new byte[50*1024];
                    int rdbytes;
                    long bytesUploaded = 0;

                    // read returns -1 at end of stream. Zero-length reads send nothing.
                    while((rdbytes = in.read(buffer)) >= 0) {
                        if(rdbytes > 0) {
                            // The copy trims the buffer so only the bytes just read are sent,
                            // which matters for the last partial piece.
                            chunkArchiveService.appendToChunkedFile(sessionId, chunkId, Arrays.copyOf(buffer, rdbytes));
                            bytesUploaded += rdbytes;
                            
                            // For example, 100 KB sent of 200 KB gives 0.5 × 77 + 18 = 56.5, shown
                            // as 56. An empty file never reaches this division.
                            setProgress(jobId, (int)((double)bytesUploaded / f.length() * 77 + 18));
                        }
                    }
                }

                List<IndexValue> indexes = new LinkedList<IndexValue>();
                IndexValue iv = new IndexValue();
                iv.setIndexName("File Name");
                iv.setIndexValue(fileName);
                indexes.add(iv);

                // The content type is always sent as application/pdf, whatever the file holds.
                long retv = chunkArchiveService.archiveChunkedFile(sessionId, chunkId, node.getId(), "application/pdf", fileName, indexes);
                setProgress(jobId, 100);

                return retv;
            }

            auth = LoginDialog.getLoginDetails();

        } while(auth[0] != null && auth[1] != null);

        // Reached once the user cancels or leaves a field empty after a failed login.
        throw new IOException("Error logging in");

    }
    
    /**
     * A missing WSDL is a packaging error, so an AssertionError is thrown. The path is resolved
     * relative to this class's package.
     */
    private static URL getWSDLResourceOrThrowError(String wsdlName) {
        URL u = Uploader.class.getResource("wsdl/" + wsdlName);
        if(u == null) throw new AssertionError("Missing WSDL resource: " + wsdlName);
        return u;
    }

}
