package sellatix.launcher;

import sellatix.util.EventBus;
import sellatix.util.FileDeleteListener;
import sellatix.util.FileDeleteMonitor;
import sellatix.util.JarFileDeleteEvent;
import sellatix.util.KDebug;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;

/**
** An URLClassLoader that is specialized to work with classes contained within CTC jar files.
**
**/
public class CmsClassLoader extends URLClassLoader implements FileDeleteListener {
    /**
    ** IncompatibleException is thrown when one CmsClassLoader is to be used as the parent classloader to another
    ** and one or more jar files it is directly or indirect dependent upon are not compatible.
    **/
    public static class IncompatibleException
	extends java.lang.Exception
    {
	private final CmsClassLoader classLoader;
	/**
	** @param cl The CmsClassLoader that is incompatible
	**/
	public IncompatibleException(CmsClassLoader cl)
	{
	    classLoader = cl;
	}

	/**
	** @param cl The CmsClassLoader that is incompatible
	** @param msg The message to include with the exception
	**/
	public IncompatibleException(CmsClassLoader cl, String msg)
	{
	    super(msg);
	    classLoader = cl;
	}
    }

    public static final String ctcProp = "ctc.clurl"; // semicolon-separated list of classpath URLs
    public static final String JAR_FILE_DELETED = "JAR_DELETED";
    private CachedJar myJar;
    private HashSet myClasses = new HashSet();
    private KDebug db;

 
    public CmsClassLoader(CachedJar cachedJar, ClassLoader parent) throws IOException, MalformedURLException, Exception {
	super (makeUrls(cachedJar), parent);
	myJar = cachedJar;
	db = new KDebug(new String[]{"CmsClassLoader", myJar.fileName() + "v" + myJar.getSwVersion()});
	
	if(db.on()) db.println("<init>");
	if (db.on()) { // dump out the classpath to debugging
	    URL[] urls = getURLs();
	    int l = urls.length;
	    db.println("# classpaths: " + l);
	    for (int i = 0; i < l; i++)
		db.println("classpath[" + i + "]: " + urls[i]);
	}

	if(parent instanceof CmsClassLoader) {
	   CmsClassLoader cparent = (CmsClassLoader) parent;
	   if(!cparent.myJar.isCompatibleWith(myJar))
               throw new IncompatibleException(this,
		   jarName() + "/" + myJar.getSwVersion() + 
		   " is incompatible with " + 
		   cparent.jarName() + "/" + cparent.myJar.getSwVersion());
	}
	monitorJarFiles();
    }

    private void monitorJarFiles(){
	URL[] urls = getURLs();
	for (int i = 0; i < urls.length; i++){
	    if (urls[i].getProtocol().equals("file"))
	    {
		File f = new File(urls[i].getFile());
	        FileDeleteMonitor.instance().addListener (this, f);
	    	db.fine("Listening for delete of " + urls[i].toString());
	    }
	    else
	    {
	    	db.fine("Ignoring deletes for " + urls[i].toString());
	    }
	}	
    }

    private void unmonitorJarFile(File f) {
        FileDeleteMonitor.instance().removeListener (this, f);    
	db.fine("Deleting listener for " + f.getPath());
    }

    public void fileDeleted(File f) {
	unmonitorJarFile (f);
	EventBus.instance().notifyEvent(CmsClassLoader.JAR_FILE_DELETED, new JarFileDeleteEvent(myJar.fileName(),
	    myJar.getSwVersion(), myJar.getNeType(), f));
	db.fine("Notifying of missing Jar file -- " + f.getPath());
    }

    public String toString() {
	return "CmsClassLoader " + myJar.fileName() + " " + myJar.getSwVersion();
    }

    /**
    ** Calculates a list of URLs to use for each of the jar files for the specified file name (key field of
    ** CachedJar accessed via the getPropertyKey() method) and the corresponding swVersion.  The list is
    ** based on the following potential properties:
    **      {ctcProp}{key}                  (first choice)
    **      {ctcProp}{basekey}-DEV          (only when key ends with getDevVersion() && first choice returns <code>null</code>)
    **      {ctcProp}{basekey}              (second choice, where key might be 16.1-xxx and basekey might be 16.1
    **	    {ctcProp}                       (last choice)
    **
    ** A list of String[] corresponding to each of the possible property keys listed above is returned.
    **
    ** @param jar 
    ** @return A list of potential classpath strings, one for each of property key patterns.
    **/
    final static String[] getPropertyBasedClasspaths(final CachedJar jar)
    {
	final String key        = jar.getPropertyKey();
	String basekey = key;
	
	if(key != null) {
		final int idx = key.indexOf("-");
		if(idx >= 0) {
	    	basekey = basekey.substring(0, idx);
		}
	}
	String neKeyClasspath            = System.getProperty(ctcProp + key);
	String basekeyClasspath = System.getProperty(ctcProp + basekey);
	final String defaultClasspath   = System.getProperty(ctcProp);
	
	if ((neKeyClasspath == null) && (key != null) && key.endsWith(CachedJar.getDevVersion()))
	    neKeyClasspath = System.getProperty(ctcProp + basekey + "-DEV");
	
	// If there is a -DEV (or whatever) file for the key, we don't want to use the basekey version.
	if (neKeyClasspath != null)
	    basekeyClasspath = null;
	
	return new String[] {neKeyClasspath, basekeyClasspath, defaultClasspath};
    }

	static URL[] makeUrls(CachedJar cachedJar)
	     throws IOException, MalformedURLException
	{
		URL[] returnUrl = null;
		Vector urls = new Vector(6);
		final String key = cachedJar.getPropertyKey();
		String[] classpaths = getPropertyBasedClasspaths(cachedJar);
		int i        = 0;
	
	if (key != null)
	{
	        for (i = 0; i < classpaths.length; i++)
		{
	    	String classpath = classpaths[i];
	    	if (classpath != null)
		{
	        	final StringTokenizer st = new StringTokenizer(classpath, ";");
	        	final int l = st.countTokens();
	        
			for (int j = 0; j < l; ++j)
			{
	        		classpath = st.nextToken();
				if (!classpath.endsWith(".jar") && !classpath.endsWith("/"))
					classpath += '/';
            			urls.add(new URL(classpath));
            		}
        	}
    	}
	}
		
		final URL cachedUrl = cachedJar.toUrl();
		
		if(cachedUrl != null)
		{
			// if we ar specifying shared url, we dont want to download the jar file from
			// the ne, so work it out in shared folder mode.
			if (cachedJar.isCachingPermitted() || (urls.size() == 0)) {	    
				urls.add(cachedUrl);	    
			}
		}
		
		returnUrl = new URL[urls.size()];
		urls.toArray(returnUrl);
		return returnUrl;
	}
  
    /**
    *
    ** @return A string without the slashes that indicates the jar name (e.g. "Ctc.jar").
    **/
    public String jarName()
    {
	final String url = myJar.sourceName();
	return url.substring(url.lastIndexOf('/') + 1);
    }

    protected Class findClass(String name) throws ClassNotFoundException
    {
	Class c = super.findClass(name);
	if (db.on()) db.println("<<<(" + jarName() + ").findClass(" + name + ")");
	myClasses.add(c.getName());
	return c;
    }

    protected void invokeMain(String[] args) throws NoMainClassAttributeException, NoSuchMethodException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {       
        invokeClass (getMainClassName(), args);
    }

    ////
    //// implementation
    ////

    private String getMainClassName() throws NoMainClassAttributeException {
	String mainClassName = null;

	URL[] urls = getURLs();

	// see if we should run a different class (e.g. ctc.mainclassCTC.jar = x.y.z.YType.class
	String fileName = myJar.fileName();
	String mcAsProp = System.getProperty("ctc.mainclass" + fileName);
	if (mcAsProp != null) {
	    if (db.on()) db.println("!(" + fileName + ") Main class configured to " + mcAsProp);
	    return mcAsProp;
	} 
	
	// otherwise, go for main-class attribute of jar
	for (int i = 0; mainClassName == null && i < urls.length; i++) {
            try {
    	        URL jarUrl = new URL("jar", "", urls[i].toString() + "!/");
	        JarURLConnection connection = (JarURLConnection)jarUrl.openConnection();
	        Attributes attributes = connection.getMainAttributes();
	        if (attributes != null)
		    mainClassName = attributes.getValue(Attributes.Name.MAIN_CLASS);
            } catch (Exception e) {
		if (db.on()) db.println("Exception in getMainClassName() " + e);
            }
        }
        if (db.on()) db.println("getMainClassName result is " + mainClassName);
	if (mainClassName == null) {
	    throw new NoMainClassAttributeException();
	}

        return mainClassName;
    }

    public void setMainJar(CachedJar jar)
    {
		myJar = jar;
    }

    private boolean methodOk(Method m) {
        int mod = m.getModifiers();   

        return (m.getReturnType() == Void.TYPE && Modifier.isStatic(mod) && Modifier.isPublic(mod));
    }
    
    private void invokeClass(String name, String[] args) throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Class c = loadClass(name);
        Method m = c.getMethod("main", new Class[] { args.getClass() });
        m.setAccessible(true);      
        if (!methodOk(m))
            throw new NoSuchMethodException("main");
        m.invoke(null, new Object[] { args });
    } 
    
    private static void fatal(String what) {
	System.err.println(what);
	System.err.flush();
	System.exit(1);
    }

    public String baseUrl()
    {
		String url = myJar.sourceName();
	
		for(int i = 0; i < 2; i++)
			url = url.substring(0, url.lastIndexOf('/'));
		return url;
    }
  
    /**
    **
    ** Returns the swVersion of the software in CTC format (e.g. XX.X.X-XXX.X).
    **
    ** @return the swVersion of the software in CTC format (e.g. XX.X.X-XXX.X).
    **/
    public String getSwVersion()
    {
        final URL[] urls = getURLs();
        return myJar.getCachedSwVersion(urls);
    }

    public String getSwVersionAndDate()
    {
	return myJar.getSwVersionAndDate();
    }

    public void addURLToClassLoader(CachedJar cachedJar)
	    throws MalformedURLException, IOException, Exception
    {
	if (this.getParent() instanceof CmsClassLoader) {
	        CmsClassLoader cparent = (CmsClassLoader) this.getParent();
	        if(!cparent.myJar.isCompatibleWith(cachedJar))
	            throw new IncompatibleException(this,
		        jarName() + "/" + myJar.getSwVersion() + 
		        " is incompatible with " + 
		        cparent.jarName() + "/" + cparent.myJar.getSwVersion());
	}
	URL[] urls = makeUrls(cachedJar);
	for(int i = 0 ; i < urls.length; i++)
	{
	    if(db.on) db.println("Adding the URL " + urls[i] + " to :" + this);
	    addURL(urls[i]);
	}
    }
    
    /**
     ** Destroys the Class Loader directly
     */
    public void destroy ()
    {
	URL[] urls = getURLs();
	for (int i = 0; i < urls.length; i++)
	    if (urls[i].getProtocol().equals("file"))
		unmonitorJarFile(new File(urls[i].getFile()));
	try {
	    close();
	} catch (IOException e) {
	    db.fine("Exception in destroy() " + e);
	}
	db.dispose();
    }
    
    /**
     * returns cachedJar
     */
    public CachedJar getCachedJar() {
	return myJar;
    }

    /**
    ** Determines if the specified JarFileDeleteEvent is for the Jar file associated with this CmsClassLoader.
    **
    ** @param jde The JarFileDeleteEvent
    ** @return true if jde is for this CmsClassLoader; otherwise, false
    ***/
    public boolean isMyJar(final JarFileDeleteEvent jde) {
	if(!jde.getJarType().equals(myJar.fileName()) || !jde.getVersion().equals(myJar.getSwVersion()) ||
	    !jde.getNeType().equals(myJar.getNeType())) {
	    return(false);
	}
	final File jdeFile = jde.getJarFile();
	final String jdePath = jdeFile.getPath();
	final URL[] urls = getURLs();
	for (int i = 0; i < urls.length; i++) {
		if(urls[i].getFile().equals(jdePath)) {
			return(true);
		}
	}
	return(false);
    }
}
