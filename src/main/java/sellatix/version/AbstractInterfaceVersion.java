/*
 * Loads and compares version descriptions of CTC interfaces. An instance is made by naming a class
 * inside a .jar or .jgz URL. The URL is split into an archive path and a class name, an http class
 * file is first copied into the temporary directory, and a new URLClassLoader under the caller's
 * loader instantiates the class. Instances are cached in a static synchronized map keyed by URL
 * plus parent loader, so later calls with the same pair return the same object. Compatibility is
 * decided from both sides' verdicts, and a debug object can list the cache or switch loading off.
 */
package sellatix.version;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.launcher.DownloadState;
import sellatix.util.KDebug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class AbstractInterfaceVersion {

	/**
	 * Debug commands for this class; its methods work directly on the static cache and the
	 * useVersionManagement switch.
	 */
	public static class AbstractInterfaceVersionDebug extends KDebug {
		/** Output loaded interfaces to console. */
		public final static String HgetLoadedInterfaces = "List interfaces that have been loaded.";

		public AbstractInterfaceVersionDebug(String name) {
			super(name);
		}

		public final void getLoadedInterfaces() {
			// Iterating a view of a Collections.synchronizedMap needs a lock on the map itself, or
			// a concurrent put could break the iteration.
			synchronized (ivRepository) {
				Iterator it = ivRepository.keySet().iterator();
				while (it.hasNext()) {
					AbstractInterfaceVersionKey ivKey = (AbstractInterfaceVersionKey) it.next();
					AbstractInterfaceVersion iv = (AbstractInterfaceVersion) ivRepository.get(ivKey);
					println(ivKey + ":" + iv.getVersion());
				}
			}
		}

		public final void useVersionManagement(boolean on) {
			// Turning this off makes every later call of instance(URL, ClassLoader) throw.
			// Instances already cached stay in the map.
			AbstractInterfaceVersion.useVersionManagement = on;
			println("Using CTC Version Management: " + on);
		}

		public void dispose() {
			super.dispose();
		}

	}

	private static Map ivRepository = Collections.synchronizedMap(new HashMap());
	private static ClassLoader kDebugClassLoader;
	private static AbstractInterfaceVersionDebug db;
	private static boolean useVersionManagement = true;
	static {
		db = new AbstractInterfaceVersionDebug("AbstractInterfaceVersion");
		kDebugClassLoader = db.getClass().getClassLoader();
	}

	/**
	 * Returns the AbstractInterfaceVersion object specified by the jarFileOrClassURL parameter.
	 * 
	 * @param jarFileOrClassURL
	 *           A URL to a CTC class within a jar file.
	 * 
	 * @return An instance of the class named by the URL, cached per URL and class loader.
	 */
	public final static AbstractInterfaceVersion instance(URL jarFileOrClassURL, ClassLoader cl)
			throws MalformedURLException, InstantiationException, ClassNotFoundException,
			IllegalAccessException, IOException {
		AbstractInterfaceVersion iv = null;
		String className;
		String classPath;
		URL classPathURL;

		if (useVersionManagement) {
			AbstractInterfaceVersionKey ivKey = new AbstractInterfaceVersionKey(jarFileOrClassURL, cl);
			iv = (AbstractInterfaceVersion) ivRepository.get(ivKey);
			// A miss builds a new instance with its own class loader; a hit returns the cached
			// object without loading anything.
			if (iv == null) {
				className = extractClassName(jarFileOrClassURL);
				classPath = extractClassPath(jarFileOrClassURL);

				// For a non-http URL the archive itself, such as file:/lib/x.jar, is the class
				// path. An http URL replaces it with the temporary directory that the class file
				// is copied into.
				classPathURL = new URL(classPath);

				if (jarFileOrClassURL.getProtocol().equals("http")) {
					classPathURL = new URL(downloadClass(jarFileOrClassURL, className));
				}

				if (db.on()) {
					db.println("[CVM] URL      : " + jarFileOrClassURL);
					db.println("[CVM] Classpath: " + classPath);
					db.println("[CVM] File     : " + className);
				}
				// Each new entry gets its own loader whose parent is cl, so the loaded class's
				// references are resolved through cl first.
				URLClassLoader sccl = new URLClassLoader(new URL[] { classPathURL }, cl);
				iv = (AbstractInterfaceVersion) sccl.loadClass(className).newInstance();
				ivRepository.put(ivKey, iv);
			}
		} else {
			throw new InstantiationException("[CVM] CTC Version Management disabled. Unable to instantiate "
					+ jarFileOrClassURL);
		}

		return iv;
	}

	/**
	 * Returns the AbstractInterfaceVersion object referenced by the interfaceClassName parameter, loaded
	 * through the given class loader.
	 * 
	 * @param interfaceClassName
	 *           The fully qualified name of the interface version class.
	 * 
	 * @return The AbstractInterfaceVersion object referenced by the interfaceClassName parameter.
	 */
	public static AbstractInterfaceVersion instance(String interfaceClassName, ClassLoader cl)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class clazz = cl.loadClass(interfaceClassName);
		return (AbstractInterfaceVersion) clazz.newInstance();
	}

	/**
	 * Returns the version in the external customer format, taken from the NGRP build information.
	 * 
	 * @return The version in the external customer format.
	 */
	public final String getVersionInExternalCustomerFormat() {
		return getBuildInformation().getNgrp().getExternalCustomerVisibleFormat();
	}

	/**
	 * Combines this side's verdict on iv with iv's verdict on this side; a null iv counts as
	 * UNKNOWN. FORCE_INCOMPATIBLE on either side wins, then FORCE_COMPATIBLE. Otherwise the result
	 * is true only for COMPATIBLE paired with COMPATIBLE or UNKNOWN, in either order. Any other
	 * pair, such as UNKNOWN with UNKNOWN, gives false.
	 */
	public final boolean isCompatibleWith(AbstractInterfaceVersion iv) {
		boolean compatible = false;

		final Compatibility hCompat = getCompatibilityWith(iv);
		final Compatibility dCompat = iv == null ? Compatibility.UNKNOWN : iv.getCompatibilityWith(this);

		if (hCompat == Compatibility.FORCE_INCOMPATIBLE || dCompat == Compatibility.FORCE_INCOMPATIBLE) {
			compatible = false;
		} else if (hCompat == Compatibility.FORCE_COMPATIBLE || dCompat == Compatibility.FORCE_COMPATIBLE) {
			compatible = true;
		} else {
			if (hCompat == Compatibility.COMPATIBLE && dCompat == Compatibility.COMPATIBLE) {
				compatible = true;
			} else if (hCompat == Compatibility.COMPATIBLE && dCompat == Compatibility.UNKNOWN) {
				compatible = true;
			} else if (hCompat == Compatibility.UNKNOWN && dCompat == Compatibility.COMPATIBLE) {
				compatible = true;
			}
		}

		return compatible;
	}

	/**
	 * Cache key that is equal only when both the URL and the parent class loader are equal, so the
	 * same URL under two loaders gives two instances.
	 */
	private static class AbstractInterfaceVersionKey {

		private URL url;
		private ClassLoader classLoader;

		public AbstractInterfaceVersionKey(URL url, ClassLoader classLoader) {
			this.url = url;
			this.classLoader = classLoader;
		}

		public URL getUrl() {
			return url;
		}

		public ClassLoader getClassLoader() {
			return classLoader;
		}

		/**
		 * Standard 17/37 combination of both fields' hashes, consistent with equals.
		 */
		public int hashCode() {
			int result = 17;
			result = 37 * result + url.hashCode();
			result = 37 * result + classLoader.hashCode();

			return result;
		}

		public boolean equals(Object o) {
			boolean classesAreEqual = false;
			if (o instanceof AbstractInterfaceVersionKey) {
				AbstractInterfaceVersionKey abstractInterfaceVersionKey = (AbstractInterfaceVersionKey) o;
				classesAreEqual = this.getUrl().equals(abstractInterfaceVersionKey.getUrl())
						&& this.getClassLoader().equals(abstractInterfaceVersionKey.getClassLoader());
			}

			return classesAreEqual;
		}

		public String toString() {
			return getUrl() + "@" + getClassLoader();
		}

	}

	public abstract Object getVersion();

	public abstract IBuildInformation getBuildInformation();

	public abstract boolean isNewerThan(AbstractInterfaceVersion aIv) throws InvalidScopeException;

	public abstract boolean isSameVersionAs(AbstractInterfaceVersion aIv) throws InvalidScopeException;

	public abstract Compatibility getCompatibilityWith(AbstractInterfaceVersion aIv);

	/**
	 * The temp file is created only to learn the temporary directory's path. The class file is
	 * written below that directory in folders matching its package, and the directory's URL is
	 * returned as the class path root.
	 */
	private static String downloadClass(URL classURL, String className) throws MalformedURLException,
			IOException, FileNotFoundException {
		CtcHttpRetriever httpDl = new CtcHttpRetriever();
		File tempFile;
		DownloadState downloadState;
		String tempDirPath;

		downloadState = new DownloadState(classURL.toExternalForm());
		tempFile = File.createTempFile("temp", ".ctc");
		tempFile.deleteOnExit();
		tempDirPath = tempFile.getParent();

		httpDl.transferContent(classURL, buildLocalPath(tempDirPath, className.replace('.', '/') + ".class"), downloadState);

		return new File(tempDirPath).toURL().toExternalForm();
	}

	/**
	 * Example: "a/b/C.class" under directory T creates T/a and T/a/b and returns T/a/b/C.class.
	 * The path must contain at least one '/', since the do-while takes a token before testing for
	 * one. A failed mkdir, as for a directory that already exists, is ignored.
	 */
	private static String buildLocalPath(String tempDirPath, String classPath) {

		String localPath = tempDirPath;
		StringBuffer pathSB;
		File dir;
		StringTokenizer classPathToken;

		int beginFile = classPath.lastIndexOf("/");
		String fileName = classPath.substring(beginFile + 1);

		pathSB = new StringBuffer();
		pathSB.append(localPath);

		classPath = classPath.substring(0, beginFile);
		classPathToken = new StringTokenizer(classPath, "/");

		// create each directory level below the temp directory
		do {
			pathSB.append(File.separatorChar);
			pathSB.append(classPathToken.nextToken());
			localPath = pathSB.toString();
			dir = new File(localPath);
			dir.mkdir();
		} while (classPathToken.hasMoreTokens());

		pathSB.append(File.separatorChar);
		pathSB.append(fileName);
		localPath = pathSB.toString();

		return localPath;
	}

	/**
	 * Indexes come from a lowercased copy of the same length, so the extension matches in any
	 * case, and a .jar match is preferred over a .jgz one. Skipping 5 characters passes the
	 * extension and one separator: file:/lib/x.jar/a/b/C.class yields a/b/C.class, and cutting at
	 * .class and replacing slashes gives a.b.C.
	 */
	private static String extractClassName(URL urlToClass) throws MalformedURLException {

		String className = null;
		String ctcUrl = urlToClass.toExternalForm();

		int jgzIndex = ctcUrl.toLowerCase().indexOf(".jgz");
		int jarIndex = ctcUrl.toLowerCase().indexOf(".jar");

		if (jarIndex != -1) {
			className = ctcUrl.substring(jarIndex + 5);
		} else {
			if (jgzIndex != -1) {
				className = ctcUrl.substring(jgzIndex + 5);
			} else {
				throw new MalformedURLException("[CVM] " + ctcUrl + " is not a valid CTC class URL.");
			}
		}

		className = className.substring(0, className.indexOf(".class")).replace('/', '.');

		return className;
	}

	/**
	 * Keeps everything up to and including the extension: file:/lib/x.jar/a/b/C.class gives
	 * file:/lib/x.jar.
	 */
	private static String extractClassPath(URL urlToClass) throws MalformedURLException {

		String classPath = null;
		String ctcUrl = urlToClass.toExternalForm();

		int jgzIndex = ctcUrl.toLowerCase().indexOf(".jgz");
		int jarIndex = ctcUrl.toLowerCase().indexOf(".jar");

		if (jarIndex != -1) {
			classPath = ctcUrl.substring(0, jarIndex + 4);
		} else {
			if (jgzIndex != -1) {
				classPath = ctcUrl.substring(0, jgzIndex + 4);
			} else {
				throw new MalformedURLException("[CVM] " + ctcUrl + " is not a valid CTC class URL.");
			}
		}

		return classPath;
	}

}
