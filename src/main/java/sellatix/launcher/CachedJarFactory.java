package sellatix.launcher;

import java.io.IOException;

/**
 * Makes the CachedJar of one jar (e.g. "NET") of an NE; its version is the NE's software
 * version when a host is given.
 */
public class CachedJarFactory {
    private final String baseUrl;
    private final String name;
    private final String neType;
    private final String host;

    public CachedJarFactory(String baseUrl, String name, String neType, String host) {
        this.baseUrl = baseUrl;
        this.name = name;
        this.neType = neType;
        this.host = host;
    }

    /**
     * @param version the software version, or null for the host's
     * @return the key of the (jar, version, NE type)
     */
    public String getKey(String version) throws IOException {
        if (version == null) {
            version = getVersion();
        }
        return name + "-" + version + "-" + neType;
    }

    public CachedJar create() throws IOException {
        return new CachedJar(baseUrl, name, getVersion(), neType);
    }

    private String getVersion() throws IOException {
        // CtcHttpRetriever keeps the host's answer in its content cache
        return (host == null) ? null : CtcHttpRetriever.getSwVersion(host);
    }

    public String toString() {
        return "CachedJarFactory " + baseUrl + " " + name + " " + neType + " " + host;
    }
}
