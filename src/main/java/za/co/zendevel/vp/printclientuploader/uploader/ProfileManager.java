/*
 * Holds the server profiles. getProfiles loads the file once into a static list and always returns
 * that same list after that, so callers change it in place and then call saveProfiles to write it
 * back. Both methods synchronize on the class, so a first load and a save never overlap. Profiles
 * are numbered from 0 in list order.
 */
package za.co.zendevel.vp.printclientuploader.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server profiles, kept in profiles.properties in the data directory as profile.N.url,
 * profile.N.username and profile.N.password.
 */
public class ProfileManager {

    private static final Logger log = LoggerFactory.getLogger(ProfileManager.class);
    private static List<Profile> profiles;

    private ProfileManager() {
    }

    private static File getProfilesFile() {
        return new File(Main.getDataDirectory(), "profiles.properties");
    }

    /**
     * The live list, read from the file on the first call. Changes are kept by saveProfiles.
     */
    public static synchronized List<Profile> getProfiles() {
        if (profiles == null) {
            profiles = readProfiles();
        }
        return profiles;
    }

    /**
     * A missing or unreadable file gives an empty list.
     */
    static List<Profile> readProfiles() {
        List<Profile> retv = new ArrayList<Profile>();
        File file = getProfilesFile();
        if (!file.exists()) {
            return retv;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            log.warn("Error reading profiles from " + file, e);
            return retv;
        }
        // Reading stops at the first index with no url, so with profile.0 and profile.2 but no
        // profile.1 only profile 0 is loaded.
        for (int i = 0; properties.getProperty("profile." + i + ".url") != null; i++) {
            retv.add(new Profile(properties.getProperty("profile." + i + ".url"),
                    properties.getProperty("profile." + i + ".username"),
                    properties.getProperty("profile." + i + ".password")));
        }
        return retv;
    }

    public static synchronized void saveProfiles() throws IOException {
        Properties properties = new Properties();
        int i = 0;
        // Writes the indices 0, 1, 2 and so on with no gaps, which readProfiles needs to read them
        // all back; a null username or password is left out and reads back as null.
        for (Profile p : getProfiles()) {
            properties.setProperty("profile." + i + ".url", p.getUrl());
            if (p.getUsername() != null) {
                properties.setProperty("profile." + i + ".username", p.getUsername());
            }
            if (p.getPassword() != null) {
                properties.setProperty("profile." + i + ".password", p.getPassword());
            }
            i++;
        }
        File file = getProfilesFile();
        // Creates the data directory when it is missing; any failure here shows up when the file
        // is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // store rewrites the whole file, so a profile removed from the list is gone from the
            // file too.
            properties.store(out, "Server profiles");
        }
    }
}
