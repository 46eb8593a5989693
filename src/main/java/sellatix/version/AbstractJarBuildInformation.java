/*
 * Fills build information from the first manifest on the class path whose Specification-Title
 * contains the fragment given to the constructor. It requires a Build-version section whose
 * Implementation-version is exactly 1.0. From that section it reads the source type, branch path,
 * timestamp and six NGRP parts. If no manifest matches, the version differs, an attribute is
 * missing or parsing fails, every field is set to the ??? placeholder and the timestamp to
 * Long.MIN_VALUE, replacing any fields already read.
 */
package sellatix.version;

import sellatix.util.KDebug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public abstract class AbstractJarBuildInformation implements IBuildInformation {
	private static final String JAR_BUILD_INFORMATION_SECTION = "Build-version";
	private static final String JAR_BUILD_INFORMATION_VERSION = "Implementation-version";

	private static final String JAR_VERSION_VIEW = "Version-View";
	private static final String JAR_VERSION_TSTAMP = "Version-Timestamp";
	private static final String JAR_SOURCE_TYPE = "Source-type";

	private static final String NGRP_MAJOR_RLS = "NGRP-Major-Release";
	private static final String NGRP_MAINT_RLS = "NGRP-Maintenance-Release";
	private static final String NGRP_INTERIM_VER = "NGRP-Interim-Version-Number";
	private static final String NGRP_MAJOR_REBUILD_DES = "NGRP-Major-Rebuild-Designator";
	private static final String NGRP_MAJOR_TECH_RLS_DES = "NGRP-Technology-Release-Designator";
	private static final String NGRP_REBUILD_DES = "NGRP-Rebuild-Designator";

	// Specification-Title fragments used to pick the manifest of a CTC jar file.
	static final String ELEMENT_MANIFEST = "element";
	static final String INTERFACE_MANIFEST = "interface";
	static final String LAUNCHER_MANIFEST = "bootstrap";
	static final String NETWORK_MANIFEST = "network";

	private static final String UNKNOWN = "???";

	protected static KDebug db = new KDebug("AbstractJarBuildInformation");

	private String sourceType;
	private String branchPath;
	private long timeStamp;
	private Ngrp ngrp;

	public AbstractJarBuildInformation(String maniToRead) {

		Manifest manifest = getManifest(maniToRead);

		if (manifest != null) {

			try {
				Attributes attributes = manifest.getAttributes(JAR_BUILD_INFORMATION_SECTION);

				if (!getAttribute(attributes, JAR_BUILD_INFORMATION_VERSION).equals("1.0"))
					throw new InvalidImplVersionException(this, maniToRead);

				sourceType = getAttribute(attributes, JAR_SOURCE_TYPE);
				branchPath = getAttribute(attributes, JAR_VERSION_VIEW);
				// Long.decode accepts decimal, 0x-prefixed hexadecimal and 0-prefixed octal text;
				// getDate treats the value as seconds.
				timeStamp = Long.decode(getAttribute(attributes, JAR_VERSION_TSTAMP)).longValue();
				ngrp = getNgrpFromAttr(attributes);
			} catch (InvalidImplVersionException iive) {
				db.fine(iive.getMessage());
				makeEmptyBuildInformation();
			} catch (AttrNotPresentException anpe) {
				db.fine(anpe.getMessage());
				makeEmptyBuildInformation();
			} catch (Exception e) {
				db.fine(e.getMessage());
				makeEmptyBuildInformation();
			}
		} else {
			makeEmptyBuildInformation();
		}
	}

	/**
	 * Get the first manifest on the class path whose Specification-Title contains maniToRead.
	 * 
	 * @param maniToRead
	 */
	private Manifest getManifest(String maniToRead) {

		final String MANIFEST = "META-INF/MANIFEST.MF";

		Enumeration resources;
		URL url;
		Manifest manifest = null;

		try {

			// Resources come in the class loader's search order, and the first matching manifest
			// wins.
			resources = this.getClass().getClassLoader().getResources(MANIFEST);

			db.fine("Looking for manifest for " + maniToRead);
			while (resources.hasMoreElements()) {

				url = (URL) resources.nextElement();
				db.fine("Checking " + url.toString());
				InputStream in = url.openStream();
				try {
					manifest = new Manifest(in);
				} finally {
					in.close();
				}

				Attributes mainAttributes = manifest.getMainAttributes();

				if (mainAttributes != null) {

					String versionTitle = mainAttributes.getValue(Attributes.Name.SPECIFICATION_TITLE);

					// Only the title is lowercased, not maniToRead, so the match ignores case on
					// the title side alone.
					if (versionTitle != null && versionTitle.toLowerCase().indexOf(maniToRead) != -1) {
						db.fine("Manifest found");
						return manifest;
					}
					else if (versionTitle == null) {
						db.fine("No Specification-Title in manifest");
					}
				} else {
					db.fine("No attrs in manifest");
				}
			}
		} catch (IOException e) {
			KDebug.printStackTrace(e);
		}
		db.fine("Manifest not found");
		return null;
	}

	public String getSourceType() {
		return sourceType;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public Date getDate() {
		// Converts seconds to milliseconds: a timestamp of 1000 gives 1000000 ms after the epoch.
		return new Date(timeStamp * 1000);
	}

	public String getBranchPath() {
		return branchPath;
	}

	public Ngrp getNgrp() {
		return ngrp;
	}

	/**
	 * Checks presence first, so a missing attribute surfaces as an AttrNotPresentException that
	 * names it rather than as a null value.
	 */
	private String getAttribute(Attributes attrs, String attrToRead) throws AttrNotPresentException {
		Attributes.Name attrName = new Attributes.Name(attrToRead);

		if (!attrs.containsKey(attrName))
			throw new AttrNotPresentException(this, attrToRead);

		return attrs.getValue(attrName);
	}

	private Ngrp getNgrpFromAttr(Attributes attrs) throws AttrNotPresentException {
		String major = getAttribute(attrs, NGRP_MAJOR_RLS);
		String maint = getAttribute(attrs, NGRP_MAINT_RLS);
		String interim = getAttribute(attrs, NGRP_INTERIM_VER);
		String majorRebuildDesignator = getAttribute(attrs, NGRP_MAJOR_REBUILD_DES);
		String majorTechnologyReleaseDesignator = getAttribute(attrs, NGRP_MAJOR_TECH_RLS_DES);
		String rebuildDesignator = getAttribute(attrs, NGRP_REBUILD_DES);

		return new Ngrp(major, maint, interim, majorRebuildDesignator, majorTechnologyReleaseDesignator,
				rebuildDesignator);
	}

	private void makeEmptyBuildInformation() {
		sourceType = UNKNOWN;
		branchPath = UNKNOWN;
		timeStamp = Long.MIN_VALUE;
		ngrp = new Ngrp(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);
	}

	private static class AttrNotPresentException extends Exception {
		private final AbstractJarBuildInformation owner;

		AttrNotPresentException(AbstractJarBuildInformation owner) {
			this(owner, UNKNOWN);
		}

		AttrNotPresentException(AbstractJarBuildInformation owner, String attr) {
			super("The attribute " + attr + " was not found in the manifest.");
			this.owner = owner;
		}
	}

	private static class InvalidImplVersionException extends Exception {
		private final AbstractJarBuildInformation owner;

		InvalidImplVersionException(AbstractJarBuildInformation owner) {
			this(owner, UNKNOWN);
		}

		InvalidImplVersionException(AbstractJarBuildInformation owner, String jar) {
			super("The version is incorrect for the " + jar + " jar file.");
			this.owner = owner;
		}
	}
}
