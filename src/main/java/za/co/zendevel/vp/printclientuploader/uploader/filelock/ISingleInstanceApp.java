package za.co.zendevel.vp.printclientuploader.uploader.filelock;

/**
 * An application run through FileLockSingleInstanceApp: the first launch sets it up and runs it,
 * later launches hand their arguments to its run method.
 */
public interface ISingleInstanceApp {

    void setupSingleInstance(SingleInstanceService service, String[] args) throws Exception;

    void run(String[] args) throws Exception;
}
