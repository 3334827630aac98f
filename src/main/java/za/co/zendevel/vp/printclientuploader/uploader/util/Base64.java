package za.co.zendevel.vp.printclientuploader.uploader.util;

public class Base64 {

    private Base64() {
    }

    /**
     * Standard Base64 text of the bytes: "u:p" gives "dTpw".
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
