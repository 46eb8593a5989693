/*
 * Starts the client in the same way as Bootstrap, but with no host or base URL taken from the
 * command line. It does not monitor classpath jars or set proxy use. begin reads preferences,
 * optionally starts the telnet debugger and pauses until BootDebug.resume is called, then builds
 * the IF and NET loaders and runs the NET loader's main with the full argument array. Failures
 * from begin reach main, which prints a message and exits with status 1.
 */
package sellatix.launcher;

import sellatix.util.DebugManager;
import sellatix.util.DebugTelnetd;
import sellatix.util.DebugWindow;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class CTMBootstrap {

	private static final String JARFILE_PARM = "ctc.orb.jarfile";
	private static final String JARFILEDOWNLOAD_PARM = "ctc.orb.jarfiledownload";
	private static final String DEBUG_PORT = "telnet.port";
	private static final String TELNET_PSWD = "telnet.password";
	private static final String BOOT_DEBUG = "boot.debug";

	private static KDebug db = null;

	/**
	 * MalformedURLException is caught before IOException because it is a subclass; even an
	 * IOException from loader creation ends here, since begin has no handler of its own.
	 */
	public static void main(String[] parm) {
		try {
			DebugManager.instance();
			CTMBootstrap bootstrap = new CTMBootstrap();
			bootstrap.begin(parm);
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
			System.err.println(exc);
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

	/**
	 * Each construction replaces the shared static logger with one tied to this instance.
	 */
	private CTMBootstrap() {
		db = new BootDebug(this);
	}

	/**
	 * host and baseUrl start null and are never assigned, so neType is null and both jar factories
	 * get a null base URL. All of parm is forwarded to the loaded main.
	 */
	private void begin(String[] parm) throws NoMainClassAttributeException,Exception {
		String host = null;
		String  baseUrl = null;
		String[] parameters = parm;
		Class elementFactoryClass = null;
		Method  meth = null;
		String neType;
		ClassLoader myLoader, netLoader;

		Preferences.instance().init();
		int telnetPort = Preferences.instance().getInt("ctc", DEBUG_PORT, -1);
		if(telnetPort > 0) {
			new DebugTelnetd(DebugManager.instance().getRoot(), telnetPort,
				Preferences.instance().getProperty("ctc", TELNET_PSWD, "CHANGE_ME"), false).start();
		}
		if(Preferences.instance().getBoolean("ctc", BOOT_DEBUG, false)) {
			DebugWindow.instance().display();
			CTMBootstrap.db.println("CTMBootstrap paused, type \"CTMBootstrap resume\" to resume.");
			CTMBootstrap.db.println("To avoid modal dialog blocking, it is recommended to");
			CTMBootstrap.db.println("start telnetd \"telnetd <password> [<port>]\" before resuming");
			// Blocks until BootDebug.resume calls notifyAll on this same logger object; an
			// exception from wait is logged at finest level and startup continues.
			synchronized (CTMBootstrap.db) {
				try {
					CTMBootstrap.db.wait();
				} catch(Exception e) {
					CTMBootstrap.db.finest("Exception in begin() " + e);
				}
			}
			CTMBootstrap.db.println("CTMBootstrap resumed");
		}
		if(host != null) {
			neType = CtcHttpRetriever.getNeType(host);
		} else {
			neType = null;
		}
		// Define the top loader in the loader hierarchy to be the loader associated
		// with this class and pass it to the IF loader ClassLoaderFactory.
		myLoader = myLoader();
		if(CTMBootstrap.db.on()) {
			CTMBootstrap.db.println("Loading IF.jar from " + baseUrl);
		}
		ClassLoader ifLoader = ClassLoaderFactory.getClassLoader(
			host, new CachedJarFactory(baseUrl, "IF", neType, host), myLoader);
		if(CTMBootstrap.db.on) {
			CTMBootstrap.db.println("Loading NET.jar from " + baseUrl);
		}
		netLoader = ClassLoaderFactory.getClassLoader(
			host, new CachedJarFactory(baseUrl, "NET", neType, host), ifLoader);
		elementFactoryClass = netLoader.loadClass("sellatix.cms.loader.ElementFactory");
		// The IF loader's runtime class must exactly match setParent's declared parameter type, or
		// getMethod throws NoSuchMethodException.
		meth = elementFactoryClass.getMethod("setParent", new Class[]{ifLoader.getClass()});
		meth.setAccessible(true);
		meth.invoke(null, new Object[]{ifLoader});

		((CmsClassLoader)netLoader).invokeMain(parameters);
	}

	private ClassLoader myLoader() {
		return getClass().getClassLoader();
	}

	private static void fatal(String msg) {
		System.err.println(msg);
		System.err.flush();
		System.exit(1);
	}

	public static class BootDebug extends KDebug {
		private final CTMBootstrap owner;
		BootDebug(CTMBootstrap owner) {
			super("CTMBootstrap");
			this.owner = owner;
		}

		/**
		 * notifyAll requires holding this monitor, which is why the method is synchronized; it
		 * wakes the wait in begin.
		 */
		public final synchronized void resume() { notifyAll(); }
		/**
		 * The saved boot.debug preference decides whether begin pauses on the next start.
		 */
		public final void debugAtBoot(boolean onoff) {
			if (onoff) {
				display("CTMBootstrap will pause and display the debug window at next start");
			} else {
				display("CTMBootstrap debug at boot reset (normal setting)");
			}
			Preferences.instance().setBoolean("ctc", BOOT_DEBUG, onoff);
		}
	}
}
