/*
 * Creates, caches and removes class loaders for downloaded jars, one per key that the jar factory
 * builds from the software version reported at an address. getClassLoader checks the shared cache,
 * then takes a per-key lock from loaderLocks and checks again under it before creating the jar,
 * downloading it and registering a new CmsClassLoader, so concurrent callers for one key share one
 * loader. download and forceDownload run the jar's init, with a progress view unless a preference
 * turns it off. addToClassLoader adds the factory's jar URLs to an existing loader, and
 * removeClassLoader disposes of a registered loader and destroys it.
 */
package sellatix.launcher;

import sellatix.util.DebugManager;
import sellatix.util.FRMap;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ClassLoaderFactory {

  // cache of ClassLoaders keyed on the unique (jar, version, netype)
    private static FRMap classLoaders = new FRMap();

    /**
     * Holds one lock object per key, so building a loader for one key does not block callers for
     * other keys; entries are only added, under this map's monitor.
     */
    private static HashMap loaderLocks = new HashMap();
    /**
     * Only changed inside synchronized (loaderLocks); the first lock handed out is 1, the next 2.
     */
    private static int uniqueLockId = 0;

  // UI Related Properties
    private static String DWLD_UI_PROP = "ctc.download";
    private static String DWLD_UI_KEY = "showui";
    
  /**
   * Downloads if necessary, compares to existing classloaders of the same key;
   * if an existing one is found, returns that, otherwise creates a new one.
   * @throws java.lang.Exception - any exception that may occur
   */
  public static ClassLoader getClassLoader(String ipAddress, CachedJarFactory jf,
			  ClassLoader parentClassLoader)
			  throws IOException, MalformedURLException, Exception
  {
	  CachedJar cachedJar = null;
	  String key = null;
	  String version = null;
	  if(ipAddress != null)
	  {
		  // With no address the version stays null, and the key is whatever jf.getKey(null)
		  // yields.
		  version = CtcHttpRetriever.getSwVersion(ipAddress);
	  }
	  key = jf.getKey(version);
	  ClassLoader classLoader = findClassLoader(key);  
	  if (classLoader == null) {
	      Object lock= null;
	      // Serialising here ensures every thread asking for the same new key ends up holding the
	      // same lock object.
	      synchronized (loaderLocks) {
			  // try to get any already created lock
			  if (loaderLocks.containsKey(key)) {
			      lock = loaderLocks.get(key);
			      if (db.on()) db.println("getClassLoader: ipAddr="+ipAddress+" key="+key+" found old lock="+lock);
			  } else {
			      lock = new Integer(++uniqueLockId);
			      loaderLocks.put(key, lock);
			      if (db.on()) db.println("getClassLoader: ipAddr="+ipAddress+" key="+key+" added new lock="+lock);
			  }
		      }
		      synchronized (lock) {
			  // Another thread may have built and registered the loader while this one waited for
			  // the lock; without this check addClassLoader would throw on the duplicate key.
			  classLoader = findClassLoader(key);
			  if (classLoader == null) {		
			      cachedJar = jf.create();
			      // The jar is downloaded before the loader is built, because the CmsClassLoader
			      // constructor derives its classpath URLs from the cached jar.
			      download(cachedJar);
			      classLoader = new CmsClassLoader(cachedJar, parentClassLoader);			  
				 // Need to add the Classloader to the FRMAP.
				  addClassLoader(key, classLoader);
			      if (db.on()) db.println("getClassLoader: ipAddr="+ipAddress+" key="+key+" created new loader");
			  } else {
			      if (db.on()) db.println("getClassLoader: ipAddr="+ipAddress+" key="+key+" reusing new loader");
			  }
		      }
	      } else {
		  if (db.on()) db.println("getClassLoader: ipAddr="+ipAddress+" key="+key+" reusing existing loader");
	      }
	      return classLoader;
	  }
  
  public static void removeClassLoader(ClassLoader cl) throws Exception {
      // Maps the loader back to its cache key, then removes by key, which throws if no loader is
      // registered for it.
      removeClassLoader (findKey(cl));
  }
	/**
	** This function forces the caching process to be invoked, showing a download dialog unless disabled
	**/
	private static void forceDownload(CachedJar cachedJar)
		throws MalformedURLException, IOException
	{
		if(db.on()) db.println("forceDownload( " + cachedJar + " )");
	
		// Create the Dialog
		boolean doUi = !Preferences.instance().getProperty(
			DWLD_UI_PROP, DWLD_UI_KEY, "true").equals("false");

		DownloadView dv = null;

		if(doUi)
			dv = new DownloadView(cachedJar.getDownloadState());

		// The finally block closes the view even when init throws, and the exception still reaches
		// the caller.
		try {
			cachedJar.init();
		}
		finally {
			if(doUi) {
				if(dv != null)
					dv.fini();
			}
		}
	}
  
	static private String findKey (ClassLoader cl) {
	    return (String)classLoaders.get (cl);
	}
	
	
	protected final static KDebug db = new KDebug("ClassLoaderFactory");
	/**
	 **
	 ** This is called whenever a jar needs to be downloaded
	 **
	 */
	public static void download(CachedJar cachedJar)
		throws MalformedURLException, IOException
		{
		if(db.on()) db.println("download( " + cachedJar + " )");

		// Jars that may be cached go through forceDownload and can show a view; others are
		// initialised directly with no view.
		if(cachedJar.isCachingPermitted())
			forceDownload(cachedJar);
		else
			cachedJar.init();

	}
	
	/**
	** This is called whenever the user interface has a jar file to pick up and download ONLY
	**/
	public static String downloadThisJarfile(String urlToUse, String jarToLoad,
		String ipAddress) throws Exception
	{

		CachedJar cachedJar = null;
		try {
			// swType becomes the file name up to its first dot, e.g. "/lib/Ctc.jar" gives "Ctc".
			File _f = new File(jarToLoad);
			String swType = _f.getName();
			StringTokenizer _st = new StringTokenizer(swType, ".");
			if( _st.hasMoreTokens())
			{
				swType = _st.nextToken();
			}
			String version = null;
			String neType = null;

			// With no URL given, the base URL is built from the address over http.
			if(urlToUse == null)
				urlToUse = "http://" + ipAddress;

			version = CtcHttpRetriever.getSwVersion(ipAddress);
			neType = CtcHttpRetriever.getNeType(ipAddress);

			cachedJar = new CachedJar(urlToUse, swType, version, neType);
			forceDownload(cachedJar);
			return cachedJar.cachedName(false);
		}
	        catch (Exception e) {
                    if (db.on()) 
                        db.println("error in downloadThisJarFile: " + e.getMessage());
                    // The error is logged and rethrown unchanged.
                    KDebug.printStackTrace(e);
		    throw e;
		}
	}
	
	private static ClassLoader findClassLoader(String key) {
	    ClassLoader returnVal = null;
		synchronized (classLoaders) {
			returnVal = (ClassLoader)classLoaders.get(key);
			if (db.on()) db.println("findClassLoader: key="+key+" result="+returnVal);
		}
		return returnVal;
	}
	private static void addClassLoader(String key, ClassLoader cl) throws Exception
	{
		synchronized (classLoaders) {
  	  	  // A key may map to only one loader; getClassLoader's second lookup under the key lock
  	  	  // keeps it from reaching this throw.
  	  	  if (classLoaders.containsKey(key))
  				throw new Exception(
  					"ClassLoaderFactory.classLoaders already contains a ClassLoader for " 
  					+ key);
  			  if(db.on()) db.println("addClassLoader: key=" + key + " cl=" + cl);
  			  classLoaders.put(key, cl);
		}
	}


	private static void removeClassLoader(String key) throws Exception
	{
  	    synchronized (classLoaders) {
  		if (!classLoaders.containsKey(key))
  		    throw new Exception(
  					"ClassLoaderFactory.classLoaders does not contain a ClassLoader for " 
  					+ key);
  		// Entries come from getClassLoader, which registers only CmsClassLoader instances. The
  		// loader is disposed of, taken out of the map and then destroyed, which closes it.
  		CmsClassLoader cmsClassLoader = (CmsClassLoader)classLoaders.get(key);
  		if(db.on()) db.println("removeClassLoader: key=" + key + " cl=" + cmsClassLoader);
  		DebugManager.instance().disposeClassLoader(cmsClassLoader);
  		classLoaders.remove(key);
  		if(db.on()) db.println("removeClassLoader: key=" + key + " cl=" + cmsClassLoader);
  		cmsClassLoader.destroy();
  	    }
	}
	/**
	 * Only static methods are used, so no instances are made.
	 */
	private ClassLoaderFactory() {}
	
	
	/**
	 * @param ipAddress - network element ip address.
	 */
	public static ClassLoader addToClassLoader(String ipAddress, 
		 CachedJarFactory jf, ClassLoader parentClassLoader)
		 throws IOException,   MalformedURLException, Exception
	{
		String key          = null;
		String version      = null;
		if(ipAddress != null)
		{
			version = CtcHttpRetriever.getSwVersion(ipAddress);
		}
		key              = jf.getKey(version);
		ClassLoader cl = findClassLoader(key);
		// Without an existing loader this falls back to getClassLoader, which fetches the version
		// again.
		if(cl == null)
		{
			if(db.on) db.println("Couldn't find class Loader for " +
				jf + " Creating new one");
			return getClassLoader(ipAddress, jf, parentClassLoader);
		}
		else
		{
			if(db.on) db.println("Adding URLs to " + jf);
			// The loader is extended only when the factory's jar has a file name; it keeps its
			// original key.
			if(jf.create().fileName() != null)
				((CmsClassLoader)cl).addURLToClassLoader(jf.create());
		}
		return cl;
			
	}
}
