/*
 * Starts the client by building a two-level class loader chain and handing control to the main
 * class loaded through it. main creates the shared debug logger, registers for deletion of local
 * classpath jars, then calls begin. begin reads preferences, splits the command line into base
 * URL, host and forwarded arguments, and may pause for debugging. It then builds the IF loader
 * from this class's loader and the NET loader on top of it, wires ElementFactory through
 * reflection, and runs the NET loader's main. Any failure ends in fatal, which exits the JVM.
 */
package sellatix.launcher;

import sellatix.util.DebugManager;
import sellatix.util.DebugTelnetd;
import sellatix.util.DebugWindow;
import sellatix.util.EventBus;
import sellatix.util.FileDeleteListener;
import sellatix.util.FileDeleteMonitor;
import sellatix.util.JarFileDeleteEvent;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JOptionPane;

public class Bootstrap implements FileDeleteListener {

	private static final String JARFILE_PARM = "ctc.orb.jarfile";
	private static final String JARFILEDOWNLOAD_PARM = "ctc.orb.jarfiledownload";
	private static final String DEBUG_PORT = "telnet.port";
	private static final String TELNET_PSWD = "telnet.password";
	private static final String BOOT_DEBUG = "boot.debug";

	private static KDebug db = null;
	/**
	 * Reported by begin when no NET loader was obtained, which is the case after an IOException
	 * from initClassLoaders.
	 */
	private static String STARTUP_FATAL_STRING = "Fatal error: cannot create NET class loader";

	/**
	 * Each catch maps one failure type to a message and exit code 1; MalformedURLException must
	 * stay above IOException because it is a subclass, and the final Exception catch takes
	 * whatever remains, such as a ClassCastException from begin.
	 */
	public static void main(String[] parm) {
		try {
			DebugManager.instance();
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.monitorClasspathJars();
			begin(parm);
		} catch(NoMainClassAttributeException exc) {
			fatal("'Main-Class:' missing from JAR manifest");
		} catch(ClassNotFoundException exc) {
			fatal("Load class failed to load a class..." + exc);
		} catch(IllegalAccessException exc) {
			System.err.println(exc);
			fatal("cannot access the 'main(String[])' method");
		} catch(InstantiationException exc) {
			System.err.println(exc);
			fatal("failed to instantiate a class loader");
		} catch(NoSuchMethodException exc) {
			System.err.println(exc + ": " + exc.getMessage());
			fatal("'setParent(CmsClassLoader)' not in "+
				"ElementFactory OR "+
				"'main(String[])' not in class tagged as Main-Class");
		} catch(InvocationTargetException exc) {
			exc.getTargetException().printStackTrace();
			fatal("failed to invoke 'main(String[])'");
		} catch(MalformedURLException exc) {
			exc.printStackTrace();
			fatal("invalid URL parts on command line");
		} catch(IOException exc) {
			System.err.println(exc);
			fatal("I/O error while caching JAR");
		} catch(Exception exc) {
			System.err.println(exc);
			exc.printStackTrace();
			fatal("Error starting CTC");
		}
	}

	private Bootstrap() {
		initDebug();
	}

	/**
	 * Creates the shared logger once; it is also called from initClassLoaders so that the public
	 * entry point works without a Bootstrap instance.
	 */
	protected static void initDebug() {
		if(db == null) {
			db = new BootDebug();
		}
	}

	private static void initParameters(String[] parm, ParametersHolder p) throws IOException {
		String baseUrl;
		String host;
		String[] parameters;

		Preferences.instance().init();
		if(parm.length > 1) {
			baseUrl = parm[0];
			host    = parm[1];
			parameters = new String[parm.length-1];

			for(int i=1; i < parm.length; i++) {
				parameters[i-1] = parm[i];
			}
		} else {
			if( parm.length == 1 ) {
				baseUrl = null;
				host    = parm[0];
				parameters = parm;
			} else {
				baseUrl = null;
				parameters = parm;
				host = null;
			}
		} //end of else
		p.host = host;
		p.baseUrl = baseUrl;
		p.parameters = parameters;
	}

	public static ClassLoader initClassLoaders(String[] parm) throws NoMainClassAttributeException,
			Exception, IOException {
		ParametersHolder p = new ParametersHolder();
		initParameters(parm, p);
		return initClassLoaders(p);
	}

	private static final ClassLoader initClassLoaders(ParametersHolder p)
			throws NoMainClassAttributeException, Exception, IOException {
		String baseUrl;
		Class elementFactoryClass = null;
		Method  meth = null;
		String neType;
		ClassLoader myLoader, netLoader;

		String host = p.host;
		if(p.baseUrl == null) {
			baseUrl = "http://" + host;
		} else {
			baseUrl = p.baseUrl;
		}
		/* setup the logger */
		initDebug();
		/* get the type of the specified NE */
		neType = (host == null) ? null : CtcHttpRetriever.getNeType(host);
		// Define the top loader in the loader hierarchy to be the loader associated
		// with this class and pass it to the IF loader ClassLoaderFactory.
		myLoader = myLoader();
		if(db.on()) {
			db.println("Loading IF.jar from " + baseUrl);
		}
		ClassLoader ifLoader = ClassLoaderFactory.getClassLoader(
			host, new CachedJarFactory(baseUrl, "IF", neType, host), myLoader);
		if(db.on()) {
			db.println("Loading NET.jar from " + baseUrl);
		}
		netLoader = ClassLoaderFactory.getClassLoader(
			host, new CachedJarFactory(baseUrl, "NET", neType, host), ifLoader);
		// ElementFactory is loaded through the NET loader so that the static setters below act on
		// that loader's copy of the class.
		elementFactoryClass = netLoader.loadClass("sellatix.cms.loader.ElementFactory");
		// setBaseUrl is only pushed when the caller gave a URL explicitly, not for the derived
		// default.
		if(p.baseUrl != null) {
			meth = elementFactoryClass.getMethod("setBaseUrl", new Class[]{String.class});
			meth.setAccessible(true);
			meth.invoke(null, new Object[]{p.baseUrl});
		}
		// getMethod needs an exact parameter type, so the lookup uses the IF loader's runtime
		// class; if that differs from what ElementFactory declares, NoSuchMethodException reaches
		// main's matching message.
		meth = elementFactoryClass.getMethod("setParent", new Class[]{ifLoader.getClass()});
		meth.setAccessible(true);
		meth.invoke(null, new Object[]{ifLoader});

		// Return the NET class loader
		return netLoader;
	}

	/**
	 * A telnet port above zero starts the debug telnet server. When boot.debug is set, the thread
	 * blocks on db's monitor until BootDebug.resume calls notifyAll. An exception from wait is
	 * only logged at finest level, and startup then continues.
	 */
	private static void bootstrapDebug() {
		int telnetPort = Preferences.instance().getInt("ctc", DEBUG_PORT, -1);
		if(telnetPort > 0) {
			new DebugTelnetd(DebugManager.instance().getRoot(), telnetPort,
				Preferences.instance().getProperty("ctc", TELNET_PSWD, "CHANGE_ME"), false).start();
		}
		if(Preferences.instance().getBoolean("ctc", BOOT_DEBUG, false)) {
			DebugWindow.instance().display();
			db.println("Bootstrap paused, type \"Bootstrap resume\" to resume.");
			db.println("To avoid modal dialog blocking, it is recommended to");
			db.println("start telnetd \"telnetd <password> [<port>]\" before resuming");
			synchronized (db) {
				try {
					db.wait();
				} catch(Exception e) {
					db.finest("Exception in bootstrapDebug/db.wait() " + e);
				}
			}
			db.println("Bootstrap resumed");
		}
	}

	/**
	 * An IOException while building loaders is logged and shown in a dialog, and any failure of
	 * the dialog itself is swallowed. ncl then stays null, so fatal still exits. Other exceptions
	 * propagate to main.
	 */
	private static void begin(String[] parm) throws NoMainClassAttributeException,Exception {

		Preferences prefs = Preferences.instance();
		prefs.init();
		CtcHttpRetriever.useProxy(prefs.getBoolean("ctc.firewall", "enable", true));

		ClassLoader ncl = null;
		ParametersHolder p = new ParametersHolder();
		initParameters(parm, p);
		bootstrapDebug();

		try {
			ncl = initClassLoaders(p);
		} catch(IOException exc) {
			db.println("failed in initClassLoaders()");
			db.println("ncl = " + ncl);
			KDebug.printStackTrace(exc);
			try {
				JOptionPane.showMessageDialog(null, exc.getMessage(),
                                 "Initializing Class Loaders Failed",
                                 JOptionPane.ERROR_MESSAGE);
			} catch(Exception e) {
				KDebug.printStackTrace(e);
			}
		}

		if(ncl != null) {
			((CmsClassLoader)ncl).invokeMain(p.parameters);
		} else {
			fatal(STARTUP_FATAL_STRING);
		}
	}

	private static ClassLoader myLoader() {
		return Bootstrap.class.getClassLoader();
	}

	/**
	 * Flushes stderr before exiting with status 1 so the message is not lost.
	 */
	private static void fatal(String msg) {
		System.err.println(msg);
		System.err.flush();
		System.exit(1);
	}

	/**
	 * The loader's own URL list is used when it is a URLClassLoader; otherwise java.class.path is
	 * split on the platform separator. Only file: URLs are registered with FileDeleteMonitor, with
	 * this instance as listener; other protocols are just logged.
	 */
	private void monitorClasspathJars() throws MalformedURLException {
		URL[] urls;
		if(myLoader() instanceof URLClassLoader) {
			urls = ((URLClassLoader) myLoader()).getURLs();
		} else {
			String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
			urls = new URL[paths.length];
			for(int i = 0; i < paths.length; i++) {
				urls[i] = new File(paths[i]).toURL();
			}
		}
		for(int i = 0; i < urls.length; i++) {
			if(urls[i].getProtocol().equals("file")) {
				FileDeleteMonitor.instance().addListener(this, new File(urls[i].getFile()));
				db.fine("Listening for delete of " + urls[i].toString());
			} else {
				db.fine("Ignoring deletes for " + urls[i].toString());
			}
		}
	}

	private void unmonitorClassPathJar(File jar) {
		FileDeleteMonitor.instance().removeListener(this, jar);
		db.fine("Deleting listener for " + jar.getPath());
	}

	/**
	 * Implements sellatix.util.FileDeleteListener.
	 * Called by the FileDeleteMonitor if a jar monitored by this Bootstrap
	 * is deleted.
	 */
	public void fileDeleted(File jar) {
		// Deregisters this jar first, then publishes JAR_FILE_DELETED on the EventBus with source
		// "LAUNCHER/ORB" and the deleted file.
		unmonitorClassPathJar(jar);
		EventBus.instance().notifyEvent(
			CmsClassLoader.JAR_FILE_DELETED, new JarFileDeleteEvent("LAUNCHER/ORB", null, null, jar));
		db.fine("Notifying of missing Jar file -- " + jar.getPath());
	}

	/**
	 * Out-parameter that initParameters fills for begin and initClassLoaders.
	 */
	protected static class ParametersHolder {
		public String host;
		public String baseUrl;
		public String[] parameters;
	}

	/**
	 * Debugger that has a resume() method used to
	 * pause at boot time.
	 */
	public static class BootDebug extends KDebug {
		public BootDebug() {
			super("Bootstrap", true);	
		}

		/**
		 * Synchronized because notifyAll needs the monitor; it is the same object bootstrapDebug
		 * waits on, so calling it releases a paused startup.
		 */
		public final synchronized void resume() {
			notifyAll();
		}

		/**
		 * Stores boot.debug in preferences; bootstrapDebug reads it on the next start to decide
		 * whether to pause.
		 */
		public final void debugAtBoot(boolean onoff) {
			if (onoff) {
				display("Bootstrap will pause and display the debug window at next start");
			} else {
				display("Bootstrap debug at boot reset (normal setting)");
			}
			Preferences.instance().setBoolean("ctc", BOOT_DEBUG, onoff);
		}
	}
}
