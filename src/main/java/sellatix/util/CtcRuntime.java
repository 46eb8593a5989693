/*
 * Starts the client in a separate JVM process and prepares everything that command line needs.
 * exec checks whether the boot class path mentions "orb". If it does not, it builds a Bootstrap
 * command with the downloaded ORB and LAUNCHER jars on the class path plus heap and permgen
 * options. If it does, it starts the launcher applet class with only the LAUNCHER jar. The java
 * executable comes from getJVMName, which checks the running JRE against the supported versions,
 * falls back to executables recorded in preferences, or asks the user for a JRE directory. The
 * command is then wrapped in an xterm on Unix or a temporary batch file on Windows before
 * Runtime.exec. Environment variables are read once per instance by running a shell, and the class
 * can also delete its temp batch files and cached jars.
 */
package sellatix.util;

import sellatix.launcher.CachedJar;
import sellatix.launcher.CachedJarFactory;
import sellatix.launcher.ClassLoaderFactory;
import sellatix.version.AbstractInterfaceVersion;
import sellatix.version.JreProxyInterfaceVersion;
import sellatix.version.JreVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 *
 * This is the main driver that launches CTC. It constructs the command line
 * for the ORB, LAUNCHER and CTC and downloads the ORB and LAUNCHER jars.
 * 
 *
 */
public class CtcRuntime {
    /**
     * getProp looks these keys up first as system properties, then in preferences split at the
     * first dot; for example "ctc.launcher.orbbaseurl" becomes section "ctc" and name
     * "launcher.orbbaseurl".
     */
    private static final String ORB_BASE_URL_PARM = "ctc.launcher.orbbaseurl";
    private static final String BASE_URL_PARM = "ctc.launcher.baseurl";
    /**
     * Names of environment variables read through the cached environment; the FIRST and LAST
     * values are placed before and after the ORB and LAUNCHER jars in getClassPath.
     */
    private static final String CTC_INITIAL_CLASSPATH_VAR = "CTC_EXTRA_CLASSPATH_FIRST";
    private static final String CTC_FINAL_CLASSPATH_VAR = "CTC_EXTRA_CLASSPATH_LAST";
    private static final String CTC_HEAP_VAR = "CTC_HEAP";
    /**
     * Smallest CTC_HEAP value, in megabytes, that getHeapValue accepts; smaller values keep the
     * 256 MB default.
     */
    private static final int CTC_MIN_HEAP = 32;
    private static final String MAX_PERM_SIZE_HEAP_VAR = "CTC_MAX_PERM_SIZE_HEAP";
	/**
	 * Base name of the launcher jar to download, and one of the prefixes JarFilter deletes.
	 */
	private static final String LAUNCHER_FILENAME = "LAUNCHER";
	/**
	 * Default ORB jar when ctc.orb.jarfile is unset; getORBBaseNameFromProp reduces it to
	 * "vbjorb".
	 */
	private static final String ORB_FILENAME = "vbjorb.jar";
	private static final String ORB_PROPERTY = "ctc.orb.jarfile";

    private static final String sep = File.separator;
    private static final String lineSep = System.getProperty("line.separator");
    private static final String os = System.getProperty("os.name");
    private static final String userHome = System.getProperty("user.home");
    /**
     * Starting directories for the JRE chooser, used only when they exist.
     */
    private static final String WINDOWS_JRE = "C:" + sep + "Program Files" + sep
            + "JavaSoft" + sep + "JRE";
    private static final String UNIX_JRE = sep + "usr" + sep + "bin";
    private static final String PREF_PATH = "ctc.launcher";
    private static final String PREF_BYPASS_JRE_CHECK = "bypassJreCheck";
    /**
     * Built during class initialisation from BuildInfo.version with any "-" suffix removed; for
     * example "3.2-beta" gives "CTC3.2". A null version gives "CTCnull" through string
     * concatenation.
     */
    private static final String CTC_VER = "CTC" + getVersionNumber();
    private static final String CURRENT_JRE_VER = System.getProperty("java.version");
    /**
     * Key prefix, in section "ctc.launcher", for recording which java executable ran under a given
     * JRE version; for example "CTC3.2.jre.1.4.2".
     */
    private static final String PREF_JRE = CTC_VER + ".jre.";
    private static final String MORE_JVM_ARGS = "MORE_JVM_ARGS";
    /**
     * Shared by all instances; deleteCache replaces it with an instance for the launcher
     * preferences file.
     */
    private static Preferences preferences = Preferences.instance();
    /**
     * Canonical path of the most recent batch file written by getWindowsArgs.
     */
    private String winBatFile;
    private String nodeName;
    private String urlStr;
    private String orbBaseURL;
    private String baseURL;
    /**
     * Message shown in the JRE prompt; getJVMName builds it, and validUserJre overwrites it with
     * the reason a chosen JRE was rejected.
     */
    private String validationResult;
	/**
	 * Reassigned on every supportedJre call.
	 */
	private JreProxyInterfaceVersion recommended = null;
    /**
     * Static, but set by the constructor, so the most recently constructed instance determines it.
     */
    private static String CURRENT_JRE_VER_SHORT;
    /**
     * Version read from rt.jar by the last successful validUserJre; used as the suffix of the
     * preferences key.
     */
    private String userJreVer;
    /**
     * Changes the prompt from "a" to "another" JRE directory after the first choice.
     */
    private boolean firstTime = true;

    //
    // cache the environment variables
    //
    private HashMap cachedEnv = null;

    /**
     * Decides by the file separator alone, so any platform whose separator is not "/" counts as
     * Windows.
     */
    public static boolean isWindows() {
        if (sep.equals("/")) {
            return false;
        }
        return true;
    }

    /**
     * Checks the end of os.name: "Windows 98" is true, "Windows NT" is false. This selects
     * command.com instead of cmd in getWindowsArgs.
     */
    public static boolean isWin9x() {
        if ( !isWindows() ) {
            return false;
        }
        if ( os.endsWith("95") || os.endsWith("98") || os.endsWith("Me")) {
            return true;
        }
        return false;
    }

    //
    // constructor
    //
    public CtcRuntime(String nodeName) {
        // Either value may be null when neither a system property nor a preference supplies it.
        orbBaseURL = getProp(ORB_BASE_URL_PARM);
        baseURL = getProp(BASE_URL_PARM);
        this.nodeName = nodeName;

        //
        // Form base url
        //
        if ( baseURL != null )
            urlStr = baseURL;
        else
            urlStr = "http://" + nodeName;

        // Drops the update suffix: "1.4.2_05" gives "1.4.2". A version without "_" is kept whole.
        int i = CURRENT_JRE_VER.indexOf("_");
        if ( i < 0 )
            CURRENT_JRE_VER_SHORT = CURRENT_JRE_VER;
        else
            CURRENT_JRE_VER_SHORT = CURRENT_JRE_VER.substring(0,i);
    }

    //
    // execute it with the appropriate command line
    //
    public Process exec() throws SecurityException, IOException {
        // The property is absent on some JVMs; a null value is treated as empty, which selects
        // internalExec.
        String cp = System.getProperty("sun.boot.class.path");

        if (cp == null) {
            cp = "";
        }

        // Case-insensitive search. Without "orb" on the boot class path, the Bootstrap command
        // puts the ORB jar on the class path. Otherwise the launcher applet class is started
        // directly.
        if (cp.toLowerCase().indexOf("orb") == -1) {
            return internalExec();
        } else {
            return execNewLauncher();
        }
    }

    /**
     * Trailing program arguments: [baseURL, nodeName] when a base URL is configured, otherwise
     * [nodeName].
     */
    private String[] getArgs() {
        String[] ret;
        if (baseURL != null) {
            ret = new String[2];
            ret[0] = baseURL;
            ret[1] = nodeName;
        } else {
            ret = new String[1];
            ret[0] = nodeName;
        }
        return ret;
    }

    private Process execNewLauncher() throws IOException {
        String[] commonArgs = getArgs();
        // Four fixed slots (java, -classpath, launcher jar, main class), followed by the common
        // arguments; with a base URL set, the array has six entries.
        String[] launcherArgs = new String[4 + commonArgs.length];
        launcherArgs[0] = getJVMName();
        launcherArgs[1] = "-classpath";
        launcherArgs[2] = getLauncherName();
        // double quote if windows, as getClassPath does
        if (isWindows()) {
            launcherArgs[2] = "\"" + launcherArgs[2] + "\"";
        }
        launcherArgs[3] = "sellatix.launcher.CtcLauncherApplet";
        System.arraycopy(commonArgs, 0, launcherArgs, 4, commonArgs.length);
        return doExec(launcherArgs);
    }

    private Process internalExec() throws SecurityException, IOException {
        return doExec(getCommonArgs(getArgs()));
    }

    /**
     * Both branches pass a non-null array here; the platform wrapper that is chosen determines
     * what Runtime.exec actually runs.
     */
    private Process doExec(String[] args) throws IOException {
        Process p = null;
        Runtime rt = Runtime.getRuntime();

        //
        // Call GC to free memory before re-launching
        //
        rt.gc();

        if (args != null) {
            String[] finalArgs;
            // On Windows the JVM command is written into a batch file run by the shell; elsewhere
            // it runs inside an xterm.
            if (isWindows()) {
                finalArgs = getWindowsArgs(args);
            } else {
                finalArgs = getUnixArgs(args);
            }
            p = rt.exec(finalArgs);
        }

        return p;
    }

    /**
     * Only getWindowsArgs creates batch files, so only Windows has ctc-*.bat files in the temp
     * directory to remove.
     */
    public void deleteBatchFiles() {
        if (isWindows()) {
            FilenameFilter filter = new BatchFilter();
            deleteFiles(filter);
        }
    }

    /**
     * Deletes matching jars in the temp directory, then clears the cached-jar entries in both
     * preference files.
     */
    public void deleteCache() {
        FilenameFilter filter = new JarFilter();
        deleteFiles(filter);
        // The steps run in order: the current shared instance is cleared and stored, then the
        // .ctcrc or CTC.ini file is cleared and stored. The shared field ends up pointing at the
        // launcher preferences file. The lock on Preferences.class keeps these replacements
        // together.
        synchronized (Preferences.class) {
            try {
                CachedJar.clearCachedJar(preferences);
                preferences.store();
            } catch (IOException e) {
                System.out.println("IOException");
            }
            try {
                preferences = Preferences.newInstance(getCtcPrefsFileName());
                CachedJar.clearCachedJar(preferences);
                preferences.store();
            } catch (IOException e) {
                System.out.println("IOException .ctcrc");
            }
            preferences = Preferences.newInstance(getLauncherPrefsFileName());
        }
    }

    /**
     * Unix is detected by the "/" separator; for example "/home/u/.ctclaunchrc" on Unix, or
     * "CTCLauncher.ini" in the home directory elsewhere.
     */
    private String getLauncherPrefsFileName() {
        String ret = null;
        String home = System.getProperty("user.home");
        String separator = System.getProperty("file.separator");
        // if UNIX allow . in front of name
        if (separator.equals("/")) {
            ret = home + separator + ".ctclaunchrc";
        } else {
            ret = home + separator + "CTCLauncher.ini";
        }
        return ret;
    }

    /**
     * Same naming rule as the launcher file: ".ctcrc" on Unix, "CTC.ini" elsewhere.
     */
    private String getCtcPrefsFileName() {
        String ret = null;
        final String home = System.getProperty("user.home");
        final String separator = System.getProperty("file.separator");
        // if UNIX allow . in front of name
        if (separator.equals("/")) {
            ret = home + separator + ".ctcrc";
        } else {
            ret = home + separator + "CTC.ini";
        }
        return ret;
    }

    /**
     * Applies the filter to the files in java.io.tmpdir. A failure is recorded only when delete
     * throws; the last exception message is shown once, in a dialog after the loop.
     */
    private boolean deleteFiles(FilenameFilter filter) {
        boolean ret = true;
        String errorMessage = null;
        String tmpDirStr = System.getProperty("java.io.tmpdir");
        File tmpDir = new File(tmpDirStr);
        File files[] = tmpDir.listFiles(filter);
        // listFiles returns null when the temp directory cannot be listed, and the loop then does
        // nothing.
        for (int i=0; (files != null) && (i<files.length); i++) {
            try {
                files[i].delete();
            } catch (Exception e) {
                ret = false;
                errorMessage = e.getMessage();
            }
        }
        if ( ! ret ) {
            errorDialog("Problem Deleting CTC Cache:\n" + tmpDirStr +
            "\n" + errorMessage);
        }
        return ret;
    }

    //
    // construct the args for an execute
    //
    private String[] getUnixArgs(String[] origList) {
        // xterm starts iconified, with a scrollbar and 4096 saved lines; -e runs the rest of the
        // list as the command.
        final int numPlatformSpecificArgs = 6;
        // get new list
        String[] newList = new String[origList.length + numPlatformSpecificArgs];
        newList[0] = "xterm";
        newList[1] = "-iconic";
        newList[2] = "-sb";
        newList[3] = "-sl";
        newList[4] = "4096";
        newList[5] = "-e";

        System.arraycopy(origList, 0, newList, numPlatformSpecificArgs, origList.length);
        return newList;
    }

    // Windows specific
    // create a temporary batch file to run the command in
    //   
    private String[] getWindowsArgs(String[] origList) {
        // blah! use a batch file
        String[] newList = new String[3];
        FileWriter writer = null;
        try {
            // The "ctc-" prefix and ".bat" suffix are exactly what BatchFilter matches, so
            // deleteBatchFiles can remove these files later.
            File batFile = File.createTempFile("ctc-", ".bat");
            writer = new FileWriter(batFile);

            writer.write("@echo off" + lineSep);

            writer.write("start ");
            // Win9x writes "start /m command.com /C args". Other versions write "start /min cmd /c
            // "args"" with the arguments inside quotes. Either way the process runs the shell with
            // the batch path, and start gives the JVM its own minimised window.
            if (isWin9x()) {
                // The 3rd element will be the batch file
                writer.write("/m command.com /C");
                newList[0] = "command.com";
                newList[1] = "/C";
            } else {
                // The 3rd element will be the batch file
                writer.write("/min cmd /c \"");
                newList[0] = "cmd";
                newList[1] = "/c";
            }
            // Arguments are joined with spaces; the java path and class path were already quoted
            // by getJVMName and getClassPath.
            for (int i = 0; i < origList.length; i++) {
                writer.write(" ");
                writer.write(origList[i]);
            }
            if (!isWin9x()) {
                writer.write("\"");
            }
            writer.write(lineSep);
            writer.close();
            // Quoted so that spaces in the temp directory path survive shell parsing.
            newList[2] = "\"" + batFile.getCanonicalPath() + "\"";
            winBatFile = batFile.getCanonicalPath();
            return newList;
        } catch (IOException e) {
            if (writer != null) {
                try { writer.close(); } catch (IOException ce) { }
            }
            errorDialog("IOException writing batch file to launch CTC.");
        }
        // Reached only after an IOException; the user has already seen a dialog.
        return null;
    }
    //
    // construct the common args for an execute
    //
    private String[] getCommonArgs(String[] origList) throws IOException {

        // Seven fixed slots: java, -classpath, class path, -Dctc.orb.jarfile, -Xmx,
        // -XX:MaxPermSize and the main class. An eighth slot goes before the main class when the
        // MORE_JVM_ARGS preference is non-empty.
        int numPlatformSpecificArgs = 7;
        String moreJvmArgs = getMoreJvmArgs();
        if ( !moreJvmArgs.equals("") )
            numPlatformSpecificArgs = 8;
        // get new list
        String[] newList = new String[origList.length + numPlatformSpecificArgs];
        newList[0] = getJVMName();
        newList[1] = "-classpath";
        newList[2] = getClassPath();
        // With the default ORB this gives "-Dctc.orb.jarfile=vbjorb.jar".
        newList[3] = "-Dctc.orb.jarfile=" + getORBBaseNameFromProp() + ".jar";
        newList[4] = getHeapValue();
        newList[5] = getMaxPermSize();
        if ( moreJvmArgs.equals("") ) {
            newList[6] = "sellatix.launcher.Bootstrap";
        } else {
            // The whole preference value goes into one slot as a single string.
            newList[6] = getMoreJvmArgs();
            newList[7] = "sellatix.launcher.Bootstrap";
        }
        // take rest of args
        System.arraycopy(origList, 0, newList, numPlatformSpecificArgs, origList.length);

        return newList;
    }

    /**
     * Starts from the java executable of the running JVM.
     */
    private String getJVMName() throws IOException {
        String jvmName = System.getProperty("java.home")
        + sep + "bin" + sep + "java";

        preferences.checkForFileChange();
        //
        // Check if they want to bypass the JRE check, in which case
        // give them the JRE we are running in
        //

        boolean bypassJreCheck = preferences.getBoolean(PREF_PATH,
        PREF_BYPASS_JRE_CHECK, false);

        // With bypass set, the running JVM is used with no version check and nothing is recorded.
        if ( !bypassJreCheck ) {

            if ( !supportedJre(CURRENT_JRE_VER_SHORT) ) {
                //
                // Check to see if they ever ran successfully with a supported JRE before, 
                // if so, launch with something we know works
                //
                boolean achievedJreCheckProp = false;

                String achievedJre = "";
                // Each supported version is tried in iteration order, and a later match overwrites
                // an earlier one. The last recorded executable that exists on disk is therefore
                // used.
                Set verList = JreProxyInterfaceVersion.getSupportedVersions();
                Iterator verItr = verList.iterator();
                while (verItr.hasNext()) {
                    JreVersion jreVer = (JreVersion) verItr.next();
                String achievedJreVer = PREF_JRE + jreVer.toString();

                	achievedJre = preferences.getProperty(PREF_PATH, achievedJreVer, "");
                	if ( !achievedJre.equals("") ) {
                    	if ( isWindows() ) {
                            // Recorded paths have no ".exe", so it is added for the existence
                            // check and stays part of jvmName.
                            achievedJre = achievedJre + ".exe";
                    	}
                    	File jre = new File(achievedJre);
                    	if ( jre.exists() ) {
                            jvmName = achievedJre;
                            achievedJreCheckProp = true;
                    	}
                	}
                }

                String validVers = "";
                // A single version is named in the message; with several, the whole set is printed
                // instead.
                if ( JreProxyInterfaceVersion.getSupportedVersions().size() == 1 ) {
                    Set jreVerList = JreProxyInterfaceVersion.getSupportedVersions();

                    Iterator jreVerItr = jreVerList.iterator();
                    while (jreVerItr.hasNext()) {
                    JreVersion jreVer = (JreVersion) jreVerItr.next();
                        validVers = jreVer.toString();
                    }
                }

                validationResult = "The current JRE version is " + CURRENT_JRE_VER_SHORT + ".\n"
                + "CTC version " + BuildInfo.version + " is only supported\n"
                + "with "
                + ( validVers.compareTo("") == 0 ?("a JRE version from "
                + JreProxyInterfaceVersion.getSupportedVersions()) :
                    ("JRE version " + validVers) )
                + ".\n";

                // With no recorded JRE, the user is prompted until a valid JRE is chosen. Cancel,
                // or closing the dialog (return value -1), throws IOException and ends the launch.
                if ( ! achievedJreCheckProp ) {
                    boolean valid = false;
                    while ( !valid ) {

                        if (okCancelDialog(validationResult + "\n" + "Please select " +
                            (firstTime?"a":"another") + " JRE directory." ) == 0)
                        {
                            firstTime = false;
                            jvmName = getUserJre();
                        } else {
                            throw new IOException("No supported JRE to run CTC.");
                        }
                        // On failure, validationResult now holds the reason, and it is shown in
                        // the next prompt.
                        if (validUserJre(jvmName)) {
                            valid = true;

                        synchronized (preferences) {
                            // Recorded under the version read from rt.jar, so a later run on an
                            // unsupported JRE finds it in the loop above.
                            preferences.setProperty(PREF_PATH, PREF_JRE + userJreVer, jvmName);
                            preferences.store();
                            }
                        }
                     }
                }
            } else {

                // The running JRE is supported, so its path is recorded under its short version
                // for later fallback.
                synchronized (preferences) {
                    preferences.setProperty(PREF_PATH, PREF_JRE + CURRENT_JRE_VER_SHORT, jvmName);
                    preferences.store();
                }
            }

        }
        // Quoted because the path goes into a batch command line and may contain spaces.
        if (isWindows()) {
            jvmName = "\"" + jvmName + "\"";
        }

        return jvmName;
    }

    /**
     * javaPath ends in bin/java, as built by getUserJre; on Windows ".exe" is added only for the
     * existence check.
     */
    private boolean validUserJre(String javaPath) throws IOException {
        File javaFile;
        if ( isWindows() ) {
            javaFile = new File( javaPath + ".exe");
        } else {
            javaFile = new File(javaPath);
        }

        if ( !javaFile.exists() ) {
            validationResult= "The directory you selected does not contain java";
            validationResult += isWindows()?".exe.\n":".\n";
            return false;
        }

        String rtJarPath = "";
        File rtJar = null;

        // Finds the JRE root by cutting at the last "bin/java": "/opt/jdk/bin/java" checks
        // "/opt/jdk/jre/lib/rt.jar" first, then "/opt/jdk/lib/rt.jar".
        int start = javaPath.lastIndexOf("bin" + sep + "java");

        if ( start > -1 ) {

            // Look here first
            rtJarPath = javaPath.substring(0, start) + "jre" + sep + "lib" + sep + "rt.jar";

            rtJar = new File(rtJarPath);
            if ( !rtJar.exists() ) {
                // Try this option, may have selected actual jre dir in SE layout (also JDK)
                rtJarPath = javaPath.substring(0, start) + "lib" + sep + "rt.jar";

                rtJar = new File(rtJarPath);
                if ( !rtJar.exists() ) {
                    validationResult= "The directory you selected does not contain rt.jar.\n";
                    return false;
                }
            }
        }

        // The version comes from the rt.jar manifest's Implementation-Version, cut at "_". A
        // missing manifest or attribute, or an rtJar left null because no "bin/java" was found,
        // throws and is reported as not validated.
        String jreVer = "";
        try {
            JarFile jar = new JarFile(rtJar);
            Manifest mf = jar.getManifest();
            jar.close();
            Attributes attrs = mf.getMainAttributes();
            jreVer = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            int index = jreVer.indexOf("_");
            if ( index > 0 )
                jreVer = jreVer.substring(0,index);
        } catch (Exception e) {
            validationResult= "The JRE version could not be validated.\n";
            return false;
        }
        // Saved so getJVMName can record the path under this version.
        if ( supportedJre(jreVer) ) {
            userJreVer = jreVer;
            return true;
        } else {
            validationResult= "The selected JRE with version " + jreVer + " is not supported.\n";
            return false;
        }
    }

    /**
     * Creates two instances by class name with this class's loader. The evaluated version is set
     * on one, and the result is true only when the other (recommended) reports it compatible. Any
     * exception prints a stack trace and leaves the result false unless the comparison still
     * succeeds.
     */
    private boolean supportedJre(String evalJreVer) {
        // get Client Jre Version
        boolean stat = false;
        JreProxyInterfaceVersion currentJreVersion = null;
        try {
			recommended = (JreProxyInterfaceVersion)AbstractInterfaceVersion.instance
					("sellatix.version.JreProxyInterfaceVersion", this.getClass().getClassLoader());
			currentJreVersion =  (JreProxyInterfaceVersion)AbstractInterfaceVersion.instance
					("sellatix.version.JreProxyInterfaceVersion", this.getClass().getClassLoader());
			currentJreVersion.setVersion( new JreVersion( evalJreVer ) );
        } catch (Exception e) {
        	e.printStackTrace(System.err);
        	stat = false;
        }

        if ( recommended != null && recommended.isCompatibleWith( currentJreVersion ) )
            stat = true;

        return stat;
    }

    private String getUserJre() throws IOException {
        String jreStr = "";
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The chooser opens at the platform default JRE directory only when that directory exists.
        File baseJreDir = new File( isWindows() ? WINDOWS_JRE : UNIX_JRE );
        if ( baseJreDir.exists() ) {
            chooser.setSelectedFile(baseJreDir);
        }
        // Cancelling the chooser throws the same IOException as cancelling the prompt.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            jreStr = chooser.getSelectedFile().toString();

            // must be the bin dir or else root dir
	    	if ( jreStr.endsWith("bin")) {
				// Choosing ".../bin" gives ".../bin/java"; any other directory is treated as a JRE
				// root and also gets "bin/java" appended.
				jreStr += sep + "java";
			} else {
				jreStr += sep + "bin" + sep + "java";
			}
        } else
            throw new IOException("No supported JRE to run CTC.");

        return jreStr;
    }

    /**
     * Order is FIRST variable, ORB jar, LAUNCHER jar, LAST variable; for example with
     * CTC_EXTRA_CLASSPATH_FIRST=/a on Unix it gives "/a:<orb>:<launcher>". The whole value is
     * quoted on Windows.
     */
    private String getClassPath() {
        StringBuffer sb = new StringBuffer();

        // double quote if windows
        if (isWindows()) {
            sb.append("\"");
        }

        // environment initial class path
        String envCp = getInitialEnvClassPath();
        if (envCp != null) {
            sb.append(envCp);
            sb.append(File.pathSeparator);
        }
        // ORB
        sb.append(getORBName());

        // path separator
        sb.append(File.pathSeparator);

        // LAUNCHER
        sb.append(getLauncherName());

        // environment final class path
        envCp = getFinalEnvClassPath();
        if (envCp != null) {
            sb.append(File.pathSeparator);
            sb.append(envCp);
        }

        // double quote if windows
        if (isWindows()) {
            sb.append("\"");
        }

        return sb.toString();
    }

    private String getInitialEnvClassPath() {
        return getFromEnvironment(CTC_INITIAL_CLASSPATH_VAR);
    }

    private String getFinalEnvClassPath() {
        return getFromEnvironment(CTC_FINAL_CLASSPATH_VAR);
    }

    /**
     * CTC_HEAP=512 gives "-Xmx512m"; "16" or "abc" keep "-Xmx256m".
     */
    private String getHeapValue() {
        // get the CTC_HEAP value
        final String envHeapStr = getFromEnvironment(CTC_HEAP_VAR);

        // set default
        String retStr = "-Xmx256m";
        int i = 0;
        // look at CTC_HEAP var if not null
        if (envHeapStr != null) {
            try {
                i = Integer.parseInt(envHeapStr);
                if (i >= CTC_MIN_HEAP) {
                    retStr = "-Xmx" + i + "m";
                }
            } catch (NumberFormatException nfe) {
            }
        }

        return retStr;
    }

    /**
     * Downloads the LAUNCHER jar from urlStr and returns its local cached name; on any failure it
     * shows a dialog and returns null.
     */
    private String getLauncherName() {
        CachedJar cj = null;
        CachedJarFactory cjf = new CachedJarFactory(urlStr,
        LAUNCHER_FILENAME, null,nodeName);
        try {
            cj = cjf.create();
            ClassLoaderFactory.download(cj);
        } catch (MalformedURLException mue) {
            errorDialog("Malformed URL trying to download " + LAUNCHER_FILENAME + ".jar");
            return null;
        } catch (IOException ioe) {
            errorDialog("IO Exception trying to download " + LAUNCHER_FILENAME + ".jar");
            return null;
        }
        return cj.getCachedName();
    }

    /**
     * Same download path as getLauncherName, but for the ORB jar named by the property or the
     * default.
     */
    private String getORBName() {
        // must only use the first token from this property
        final String orbFileName = getORBBaseNameFromProp();

        CachedJar cj = null;
        CachedJarFactory cjf = new CachedJarFactory(urlStr, orbFileName, null, nodeName);
        try {
            cj = cjf.create();
            ClassLoaderFactory.download(cj);
        } catch (MalformedURLException mue) {
            errorDialog("Malformed URL trying to download ORB");
            return null;
        } catch (IOException ioe) {
            errorDialog("IO Exception trying to download ORB");
            return null;
        }
        return cj.getCachedName();
    }

    /**
     * Keeps the file name up to its first dot, and callers add ".jar" back: "/lib/vbjorb.jar"
     * gives "vbjorb", and "a.b.jar" gives "a". A property set to "" stays "".
     */
    private String getORBBaseNameFromProp() {
        // must only use the first token from this property
        String orbFileName = getProp(ORB_PROPERTY);
        if (orbFileName == null) {
            orbFileName = ORB_FILENAME;
        }
        if (orbFileName != null && orbFileName.length() > 0) {
            final File f = new File(orbFileName);
            orbFileName = f.getName();
            StringTokenizer st = null;

            // get only first token
            st = new StringTokenizer(orbFileName, ".");
            if (st.hasMoreTokens()) {
                orbFileName = st.nextToken();
            }
        }

        return orbFileName;
    }

    //
    // get the value from the execs environment
    //
    private String getFromEnvironment(String varIn) {
        if (cachedEnv == null) {
            cachedEnv = importEnvironment();
        }

        // Returns null for unset variables, and callers then fall back to their defaults.
        return (String) cachedEnv.get(varIn);
    }

    /**
     * Runs "cmd /c set" on Windows or "sh -c env" elsewhere, and maps each NAME=value line of the
     * output.
     */
    private HashMap importEnvironment() {
        HashMap ret = new HashMap();
        String command;

        if (isWindows()) {
            command = "cmd /c set";
        } else {
            command = "sh -c env";
        }

        try {
            // The single-string form of exec splits the command at whitespace.
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // split at the first '=' only; values may be empty or contain '='
                int eq = line.indexOf('=');
                // Lines without "=", or starting with it, are skipped.
                if (eq > 0) {
                    ret.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
            // Output is read fully before waitFor, so the child is not left blocked on a full
            // pipe. Any exception is ignored, and the lines read so far (possibly none) are kept.
            br.close();
            p.waitFor();
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Matches the names produced by File.createTempFile("ctc-", ".bat") in getWindowsArgs.
     */
    private class BatchFilter implements FilenameFilter {
        public boolean accept (File dir, String name) {
            boolean ret = false;
            if ((name.endsWith(".bat")) && (name.startsWith("ctc-"))) {
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Matches temp-directory jars named "ctc-*.jar" or "LAUNCHER*.jar".
     */
    private class JarFilter implements FilenameFilter {
        public boolean accept (File dir, String name) {
            boolean ret = false;
            if ((name.endsWith(".jar"))
            && ((name.startsWith("ctc-")) || (name.startsWith(LAUNCHER_FILENAME))) ) {
                ret = true;
            }
            return ret;
        }
    }

    /**
     * A system property wins; otherwise a key containing a dot is looked up in preferences, and a
     * key without a dot returns null.
     */
    private String getProp(String key) {
        String val = System.getProperty(key);
        if (val == null) {
            int idx = key.indexOf('.');
            if (idx != -1) {
                String section = key.substring(0, idx);
                String name = key.substring(idx+1);
                val = preferences.getProperty(section, name, null);
            }
        }
        return val;
    }

    private void errorDialog(String msg) {
        // Modal with no parent frame, so it blocks the calling thread until dismissed.
        JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private int okCancelDialog(String question) {
        Object[] options = {"OK",
        "Cancel"};
        // Returns 0 for OK, 1 for Cancel and -1 when the window is closed; callers treat only 0 as
        // OK.
        return JOptionPane.showOptionDialog(null,
        question,
        "Warning",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.WARNING_MESSAGE,
        null,     //do not use a custom Icon
        options,  //the titles of buttons
        options[0]);
    }

    /**
     * Runs during class initialisation through CTC_VER; a null or empty version is returned
     * unchanged.
     */
    private static String getVersionNumber() {
        String verStr = BuildInfo.version;
        int i = -1;
        if ( verStr != null && verStr.length() > 0 ) {
            i = verStr.indexOf("-");
            if ( i >= 0 ) {
                verStr = verStr.substring(0,i);
            }
        }
        return verStr;
    }

    /**
     * Any integer is accepted here, with no minimum: "128" gives "-XX:MaxPermSize=128m", and
     * non-numeric text keeps the 64 MB default.
     */
    private String getMaxPermSize() {
        // get the MAX_PERM_SIZE_HEAP_VAR value
        final String envHeapStr = getFromEnvironment(MAX_PERM_SIZE_HEAP_VAR);

            // set default
        String retStr = "-XX:MaxPermSize=64m";
        int i = 0;
        if (envHeapStr != null) {
            try {
                i = Integer.parseInt(envHeapStr);
                retStr = "-XX:MaxPermSize=" + i + "m";
            } catch (NumberFormatException nfe) {
            }
        }

        return retStr;
    }

    /**
     * An empty default means getCommonArgs adds no extra slot.
     */
    private String getMoreJvmArgs() {
        return preferences.getProperty(PREF_PATH, MORE_JVM_ARGS, "");
    }
}
