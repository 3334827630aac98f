package za.co.zendevel.vp.printclientuploader.uploader.filelock;

/**
 * Handed to the single running instance; holds the server that receives later launches.
 */
public class SingleInstanceService {

    private final Server server;

    SingleInstanceService(Server server) {
        this.server = server;
    }
}
