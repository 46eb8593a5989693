package sellatix.util;

import java.util.ArrayList;

/**
 * This class is the logging level specifier.
 * Values specify the levels of minimum logging which
 * a given service is configured for.
 * See sellatix.util.KDebug
 * For all the things you might do with a logging level...
 */
public class LogLevel {
	/**
	 * allLevels must be declared above the constants: static initializers run top to bottom, and
	 * each constructor below adds itself to this list, which would still be null otherwise.
	 */
	private static ArrayList allLevels = new ArrayList();
	/**
	 * Lower numbers are more verbose. OFF (Integer.MAX_VALUE) passes no message and ALL
	 * (Integer.MIN_VALUE) passes every message. The numbers match those of
	 * java.util.logging.Level.
	 */
	public static final LogLevel OFF = new LogLevel("OFF", Integer.MAX_VALUE);
	public static final LogLevel SEVERE = new LogLevel("SEVERE", 1000);
	public static final LogLevel WARNING = new LogLevel("WARNING", 900);
	public static final LogLevel INFO = new LogLevel("INFO", 800);
	public static final LogLevel CONFIG = new LogLevel("CONFIG", 700);
	public static final LogLevel FINE = new LogLevel("FINE", 500);
	public static final LogLevel FINER = new LogLevel("FINER", 400);
	public static final LogLevel FINEST = new LogLevel("FINEST", 300);
	public static final LogLevel ALL = new LogLevel("ALL", Integer.MIN_VALUE);
	protected final int myLogLevel;
	protected final String myName;
	
	protected LogLevel(String s, int l) {
		myName = s;
		myLogLevel = l;
		// Any level created later, including by a subclass, is also registered and becomes
		// parseable by name.
		synchronized (LogLevel.class) {
			allLevels.add(this);
		}
	}
	
	/**
	 * Equality is by number only, so two levels with the same number but different names are
	 * equal. hashCode uses the same number so the two stay consistent.
	 */
	public boolean equals(Object o) {
		if (o instanceof LogLevel)
			return
			myLogLevel == ((LogLevel)o).intValue();
		else
			return false;
	}
	
	public final int intValue() {
		return myLogLevel;
	}
	
	public int hashCode() {
		return myLogLevel;
	}
	
	public String toString() {
		return myName;
	}
	
	public static LogLevel parse(String s) throws IllegalArgumentException {
		// A null name throws NullPointerException here on purpose; setLogLevel(String) catches it
		// and reports that no level was given.
		s.length(); // if this is null, we'll catch it in calling class. ;)
		LogLevel ll;
		for (int i = 0; i < allLevels.size(); i++) {
			ll = (LogLevel)allLevels.get(i);
			// Names compare case-insensitively, e.g. "warning" returns WARNING. The first level
			// registered with that name wins.
			if (s.toLowerCase().equals(ll.myName.toLowerCase())) {
				return ll;
			}
		}
		throw new IllegalArgumentException("Bad log level \"" + s + "\"");
	}
	
	
}
