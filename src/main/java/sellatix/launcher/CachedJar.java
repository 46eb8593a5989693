package sellatix.launcher;

import sellatix.util.BuildInfo;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Attributes;

/**
 * A jar of an NE (<baseUrl>/fs/<name>.jar) for one software version and NE type, and its
 * copy in the local cache (java.io.tmpdir). The cached copies are recorded in the preferences.
 */
public class CachedJar {
    private static final String CACHE_SECTION = "ctc";
    private static final String CACHE_KEY = "cachedJar";
    private static final String CACHE_PREFIX = "ctc-";

    private final String baseUrl;
    private final String name;
    private final String version;
    private final String neType;
    private final DownloadState downloadState;

    private static final KDebug db = new KDebug("CachedJar");

    public CachedJar(String baseUrl, String name, String version, String neType) {
        this.baseUrl = baseUrl;
        this.name = name;
        this.version = version;
        this.neType = neType;
        downloadState = new DownloadState(fileName());
    }

    /**
     * Removes the records of all cached jars from the given preferences.
     */
    public static void clearCachedJar(Preferences prefs) {
        prefs.removeAllProperties(CACHE_SECTION, CACHE_KEY);
    }

    public static String getDevVersion() {
        return BuildInfo.developmentVersion;
    }

    /**
     * Downloads the jar into the cache, unless caching is not permitted (the jar comes from a
     * ctc.clurl property) or a cached copy of this version is recorded already.
     */
    public void init() throws MalformedURLException, IOException {
        if (!isCachingPermitted()) {
            return;
        }
        Preferences prefs = Preferences.instance();
        File cached = new File(getCachedName());
        // a jar is renamed to its cached name only once complete, then recorded
        if (cached.exists() && prefs.propertyExist(CACHE_SECTION, recordKey())) {
            if (db.on()) db.println("using cached " + cached);
            return;
        }
        File partial = new File(cachedName(true));
        new CtcHttpRetriever().transferContent(new URL(sourceName()), partial.getPath(), downloadState);
        cached.delete();
        if (!partial.renameTo(cached)) {
            partial.delete();
            throw new IOException("Cannot cache " + sourceName() + " as " + cached);
        }
        if (db.on()) db.println("cached " + sourceName() + " as " + cached);
        prefs.setProperty(CACHE_SECTION, recordKey(), sourceName());
        prefs.store();
    }

    private String recordKey() {
        return CACHE_KEY + "." + new File(getCachedName()).getName();
    }

    /**
     * Caching is not permitted in shared-folder mode: with no base URL, or when a ctc.clurl
     * property supplies the jar.
     */
    public boolean isCachingPermitted() {
        if (baseUrl == null) {
            return false;
        }
        String[] classpaths = CmsClassLoader.getPropertyBasedClasspaths(this);
        for (int i = 0; i < classpaths.length; i++) {
            if (classpaths[i] != null) {
                return false;
            }
        }
        return true;
    }

    public String sourceName() {
        return baseUrl + "/fs/" + fileName();
    }

    public String fileName() {
        return name + ".jar";
    }

    /**
     * @return the key of the ctc.clurl properties: name-version, or the name alone
     */
    public String getPropertyKey() {
        return (version == null) ? name : name + "-" + version.trim();
    }

    /**
     * @param partial true for the file a download goes to before it is complete
     * @return the path of the cached copy
     */
    public String cachedName(boolean partial) {
        StringBuffer sb = new StringBuffer(CACHE_PREFIX).append(name);
        if (version != null) {
            sb.append('-').append(version.trim());
        }
        if (neType != null) {
            sb.append('-').append(neType.trim());
        }
        if (partial) {
            sb.append(".part");
        }
        sb.append(".jar");
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '-') {
                sb.setCharAt(i, '_');
            }
        }
        return new File(System.getProperty("java.io.tmpdir"), sb.toString()).getPath();
    }

    public String getCachedName() {
        return cachedName(false);
    }

    /**
     * @return the file URL of the cached copy, or null when there is none
     */
    public URL toUrl() throws MalformedURLException {
        File cached = new File(getCachedName());
        return cached.exists() ? cached.toURL() : null;
    }

    public String getSwVersion() {
        return version;
    }

    public String getNeType() {
        return neType;
    }

    /**
     * @return the version this jar was cached for, else the Specification-Version of the first
     * of the URLs that has one
     */
    public String getCachedSwVersion(URL[] urls) {
        String found = version;
        for (int i = 0; found == null && i < urls.length; i++) {
            found = manifestValue(urls[i], Attributes.Name.SPECIFICATION_VERSION);
        }
        return found;
    }

    public String getSwVersionAndDate() {
        String date = null;
        try {
            URL url = toUrl();
            if (url != null) {
                date = manifestValue(url, Attributes.Name.IMPLEMENTATION_VERSION);
            }
        } catch (MalformedURLException e) {
            if (db.on()) db.println("getSwVersionAndDate " + e);
        }
        return (date == null) ? getSwVersion() : getSwVersion() + " " + date;
    }

    private static String manifestValue(URL jar, Attributes.Name attribute) {
        try {
            JarURLConnection connection = (JarURLConnection)new URL("jar", "", jar.toString() + "!/").openConnection();
            Attributes attributes = connection.getMainAttributes();
            return (attributes == null) ? null : attributes.getValue(attribute);
        } catch (IOException e) {
            if (db.on()) db.println("no manifest in " + jar + ": " + e);
            return null;
        }
    }

    /**
     * Jars of the same NE software version are compatible; so is a jar of unknown version.
     */
    public boolean isCompatibleWith(CachedJar other) {
        return version == null || other.version == null || version.trim().equals(other.version.trim());
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public String toString() {
        return "CachedJar " + sourceName() + " " + version + " " + neType;
    }
}
