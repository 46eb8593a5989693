/*
 * Turns a version string into an InternalLayerVersion. VersionFormatFactory first reduces the
 * string to a sequence string for the given format, which is then parsed as an int.
 */
package sellatix.version;

import sellatix.util.KDebug;

public class ComparableFactory {

	public static Comparable createComparable(String interfaceName, VersionFormatEnum enumvf, String str) {
		if (db.on())
			db.println(
					"parse: name=" + interfaceName + "   enum=" + enumvf.value() + "   str=" + str);

		final String seq = VersionFormatFactory.parseIntoString(enumvf, str);
		int sequence;
		try {
			sequence = Integer.parseInt(seq);
		} catch (NumberFormatException nfe) {
			KDebug.printStackTrace(nfe);
			sequence = Integer.MIN_VALUE;
		}

		if (db.on())
			db.println("parse: seq=" + seq + " sequence=" + sequence);

		return new InternalLayerVersion(interfaceName, sequence);
	}

	/**
	 * Shorthand for the NE format; the two-argument overload below uses the INTERNAL format.
	 */
	public static Comparable createNeComparable(String interfaceName, String str) {
		return createComparable(interfaceName, VersionFormatEnum.NE, str);
	}

	public static Comparable createComparable(String interfaceName, String str) {
		return createComparable(interfaceName, VersionFormatEnum.INTERNAL, str);
	}

	private static final KDebug db = new KDebug("ComparableFactory");

}
