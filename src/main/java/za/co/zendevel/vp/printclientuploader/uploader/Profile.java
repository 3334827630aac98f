package za.co.zendevel.vp.printclientuploader.uploader;

/**
 * A server to upload to. A null username or password means the user is asked when logging in.
 */
public class Profile {

    private String url;
    private String username;
    private String password;

    public Profile(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Lists show the URL.
     */
    @Override
    public String toString() {
        return url;
    }
}
