package sellatix.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides application preferences by loading default preferences
 * from a specified or default file.
 */
public class Preferences
{
    protected Properties defaults;
    private static final char pathDelim = '.'; // delimits a section and key
	private final char arrayDelim = '\n';  // delimits values in property arrays.
	private final String CmsPreferencesPrefix = "CTC"; // default section in preferences.ini for properties that make up cms preferences.  Also, the default section in .ctcrc for same properties on unix machines.

	private final String defaultPcFileName = CmsPreferencesPrefix + ".ini"; // Default windows/PC preferences file name.
	private final String defaultUnixFileName = ".ctcrc"; // Default Unix preferences file name.
	private final String defaultFilePath = System.getProperty("user.home");
	private final String preferencesFileHeader = "CTC Preferences File"; // heading for cms preferences files.
	private final String version = "2.3";
	private final String title = "Cisco Transport Controller (CTC)";
	// Keys
	private final String fileKey = "PreferencesFileName";
	private final String versionKey = "version";
	private final String includeKey = "include";
	private final String titleKey = "title";
	private String fileName = null;
	private long fileLastModified = 0;
	private Properties prefs = null;
	private SortableProperties originalPrefs = null;
	private boolean isOriginalPrefFile = false;
	private HashSet includeFileSet = null;
    private static final String  PROP_INI_FILE   = "ctc.ini.file";
    private static final String  OLD_PROP_INI_FILE   = "cms.ini.file";    

	// Singleton related
    private static Preferences singletonInstance = null;
    
    private static final KDebug db = new KDebug("Preferences"); // Set KDebug flag to enable debug info.

    private Vector listeners;

	//*****************
	//****** api ******
	//*****************
    private Preferences()
    {
        // Enforces a single instance; newInstance clears singletonInstance before constructing,
        // which keeps this check from throwing.
        if ( singletonInstance != null )
            throw new RuntimeException( "Fatal Error: Multiple Preferences instances present!" );
        
    	// Must run first because it sets fileName, which init() reads. prefs is built beforehand
    	// so the defaults stay usable if init fails.
    	initDefaults();
    	prefs = new Properties(defaults);
        try
        {
    		init();
        }
        catch(Exception e)
        {
            // Load failures never escape the constructor; they are printed only when debugging is
            // on.
            if(db.on())
            {
                db.println("Preferences.init() failed with " + e.getMessage());
                KDebug.printStackTrace(e);
			}
        }
    }

    /**
     * Synchronized so two threads cannot both create an instance.
     */
    public static synchronized Preferences instance()
    {
        if ( singletonInstance == null )
            singletonInstance = new Preferences();

        return singletonInstance;
    }

    /**
     * Reloads CTC preferences from the given file, dropping the listeners
     * of the previous instance.
     */
    static synchronized Preferences newInstance(String iniFile)
    {
        if (singletonInstance != null)
        {
            // Detaches every listener from the old instance; the new instance starts with none.
            Vector listeners = singletonInstance.getListeners();
            if (listeners != null)
            {
                for (Enumeration e = ((Vector)listeners.clone()).elements(); e.hasMoreElements(); )
                    singletonInstance.removePropertyChangeListener( (PropertyChangeListener)e.nextElement() );
            }
        }

        // ctc.ini.file override all
        System.setProperty(PROP_INI_FILE, iniFile);

        singletonInstance = null;
        singletonInstance = new Preferences();

        return singletonInstance;
    }
    /**
	 * Initializes preferences by loading them from the preferences file.
	 */
	public void init() throws IOException, FileNotFoundException
	{
        if(db.on())
			db.println("init");
            
		// File.lastModified gives 0 for a missing file. This is the stamp checkForFileChange
		// compares against.
		fileLastModified = (new File(fileName)).lastModified();
		if(db.on())
			db.println(fileName + " was last modified " + fileLastModified);
		prefs = new Properties(defaults);
		originalPrefs = new SortableProperties(defaults);
		// Marks the next file read as the top-level one. Only its entries go into originalPrefs,
		// which is what store() writes back.
		isOriginalPrefFile = true;
		includeFileSet = new HashSet();
		init(fileName);
	}
    
    // Loads preferences from the given file and follows its include file, if any.
    // A missing top-level file is created by storing the current preferences; a missing include
    // is skipped.
	private void init(String filename) throws IOException, FileNotFoundException
	{
		InputStream in = null, bis = null;
		Properties tmpProps = new Properties();
		try
		{
			// In both branches a missing file ends in the outer catch, which calls store() to
			// write the top-level file only when that file itself was missing.
			if (isOriginalPrefFile) 
			{
				try 
				{
					in = new FileInputStream(filename);
					bis = new BufferedInputStream(in);
					if(db.on())
						db.println("Loaded new prefs: "+filename);
				} 
				catch (FileNotFoundException fe) 
				{
					db.println("Could not load prefs:"+filename);
					throw fe;
				}                    
			}
			else
			{
				in = new FileInputStream(filename);
				bis = new BufferedInputStream(in);
			}
			try
			{
				tmpProps.load(bis);
				if (isOriginalPrefFile)
				{
					if(db.on())
						db.println("loading preferences from "+filename);
					// Entries from included files never reach originalPrefs, so they are never
					// written back by store().
					originalPrefs.putAll(tmpProps);
					isOriginalPrefFile = false;
				}
				// Include files support
				includeFileSet.add(filename);
				// The include key is "CTC.include"; only one include per file is followed.
				if(tmpProps.containsKey(CmsPreferencesPrefix + "." + includeKey))
				{
					String includeFile = tmpProps.getProperty(CmsPreferencesPrefix + "." + includeKey);
					if (!includeFileSet.contains(includeFile)) 
					{
						// The included file is loaded before this file's entries are merged in, so
						// this file wins on shared keys. Example: A includes B and both set X; B's
						// X goes in first, then A's X replaces it.
						init(includeFile);
					}
				}
				prefs.putAll(tmpProps);
			}
			catch (IOException ioe)
			{
				throw new IOException("Unable to read CTC Preferences from file: " + filename + "\n" + ioe.toString());
			}
			finally
			{
				bis.close();
				if(in != null)
					in.close();
			}
		}          
		catch (FileNotFoundException fnfe)
		{   
			if(db.on())
				db.println(fnfe.toString());
			if (isOriginalPrefFile)
				store();
		}
	}
    
	/**
	 * Fetches fileName last modified time and checks with fileLastModified.
	 * If they are different, it will re-init to capture any changes 
	 * made to the file. This method shall be used to capture any file 
     * changes made during the runtime of the CTC application.
	 */
	public void checkForFileChange()
	{
		// Any difference, including the file appearing or disappearing, triggers a full reload.
		// Changes held in memory but not stored are then lost.
		if(new File(fileName).lastModified() != fileLastModified)
		{
			if(db.on())
				db.println("***** checkForFileChange -> " + fileName + " has changed. *****");
			try { init();}
			catch (FileNotFoundException fnfe) {
				if(db.on())
					db.println(fnfe.toString());
			}
			catch (IOException ioe) {
				if(db.on())
					db.println(ioe.toString());
			}
		}
	}
	
	/**
	  * Method to set preferences defaults.
	  * Determines the preferences file name and sets the defaults
      * from the constants of this class.
	 */
	private void initDefaults()
	{
		String fileSeparator = System.getProperty("file.separator");
		defaults = new Properties();
		String iniFile = null;

		// Precedence: ctc.ini.file, then cms.ini.file, then a file in the home directory. That
		// file is .ctcrc where the separator is "/" and CTC.ini otherwise.
		iniFile = System.getProperty( PROP_INI_FILE );
		if ( iniFile == null )
			iniFile = System.getProperty( OLD_PROP_INI_FILE );
		if ( iniFile != null )
			fileName = iniFile;
		else
			if(fileSeparator.equals("/"))
				fileName = defaultFilePath + fileSeparator + defaultUnixFileName; // Unix preferences file.
			else
				fileName = defaultFilePath + fileSeparator + defaultPcFileName; // Windows or PC.
		// Stored as defaults, so lookups see these values unless the file sets the same keys.
		defaults.setProperty(CmsPreferencesPrefix + "." + fileKey, fileName);
		defaults.setProperty(CmsPreferencesPrefix + "." + titleKey, title);
		defaults.setProperty(CmsPreferencesPrefix + "." + versionKey, version);
	}

	/**
	*	A method to concatenate a section and key into a full property name, ie one delimited by a period.
	*	@param		section		the section of the property to be concatenated
	*	@param		key			the actual key of the property to be concatenated
	*	@return		full name	the concatenated result of the section and key
	*/
	public static String getFullName(String section, String key) { return section + pathDelim + key; }
	/**
	*	A method to extract a key from a full path name, ie from one that is delimited by a period.
	*	@param		fullName	the full path name to extract the key from.
	*	@param		section		the section to be searched for the key
	*	@return		key			the extracted key or an empty string if full name does not start with the specified section
	*/
	public static String getKeyFromFullName(String fullName, String section)
	{
		String result;
		String startStr = section + pathDelim;
		
		// Example: fullName "a.b.c" gives "b.c" for section "a" and "c" for section "a.b". It
		// gives "" when the prefix does not match.
		if(fullName.startsWith(startStr))
			result = fullName.substring(startStr.length());
		else
			result = "";
		return result;
	}

    /**
    *	This method simply retrieves the vector containing all the listeners to this instance
	*	@return the value contained by the master list of listeners
	*/
    public Vector getListeners() { return listeners; }

	/**
	 * Get a string preference property from the property list.
	 * checks the System properties and then the init file properties.
	 */
	private String getProperty(String fullName)
	{
		// A system property with the same full name overrides the file value.
		String str = System.getProperty(fullName);
		if (str == null)
			str = prefs.getProperty(fullName);
		return str;
	}
	public boolean propertyExist(String section, String key) { return getProperty(getFullName(section, key)) != null; }
	/**
	 * Get a string preference property from the property list, or return a default value
	 */
	private String getProperty(String fullName, String defaultVal)
	{
		String str = getProperty(fullName);
		if(db.on())
			db.println("getting property " + fullName + " <- " + ((str != null)?str:defaultVal));
		if(str != null)
            return str;
        else
            return defaultVal;
	}
	/**
	 * Get a string preference property from the property list, or return a default value
	 */
	public String getProperty(String section, String key, String defaultVal) { return getProperty(getFullName(section, key), defaultVal); }
	/**
	 * Get a boolean preference property from the property list, or return a default value.
	 */
	public boolean getBoolean(String section, String key, boolean defaultVal)
	{
		boolean toReturn = defaultVal;
		String booleanStr = getProperty(section, key, null);
		if(booleanStr != null)
            toReturn = new Boolean(booleanStr).booleanValue();
        return toReturn;
	}
	/**
	 * Get an integer preference from the preferences file, or return a default value.
	 */
	public int getInt(String section, String key, int defaultVal)
	{
		int toReturn = defaultVal;
		String intStr = getProperty(section, key, null);
		if(intStr != null)
		{
			// An unparsable value silently falls back to the default.
			try { toReturn = Integer.parseInt(intStr); }
			catch (NumberFormatException nfe) { }
		}
		return toReturn;
	}

	public String[] getPropertyArray(String section, String key, String[] defaultVal) throws IOException
	{
		String propStr = getProperty(getFullName(section, key));
		List values = new ArrayList();
		int start = 0, count, len, index;

		if(db.on())
			db.println("getPropertyArray for " + getFullName(section, key) + " <- " + ((propStr != null)?propStr:(defaultVal != null && defaultVal.length > 0)?defaultVal[0]:null));
		if(propStr == null)
			return defaultVal;
		len = propStr.length();
		// Example: "a\n\nb\n" yields {"a","b"}. A present but empty value yields an empty array,
		// not the default.
		while(true) // Retrieve every <arrayDelim> delimited token in the string.
		{
			index = propStr.indexOf(arrayDelim, start);
			if(index != -1)
				count = index - start;
			else
				count = len - start;
			if(count > 0) // takes care of blank elements.
				values.add(propStr.substring(start, start+count));			
			if(index == -1) // no more delimiters, last token handled
				break;
			start = index+1;
		}
		return (String[])(values.toArray(new String[0]));
	}

	private void setProperty(String name, String value)
	{
		if(db.on())
			db.println("setting property " + name + " -> " + value);
		prefs.setProperty(name, value);
		// Written to both maps so that store() persists the change.
		originalPrefs.setProperty(name, value);
	}
	/**
	 * Set a string preference property in the property list.
	 */
	public void setProperty(String section, String key, String value) { setProperty(getFullName(section, key), value); }
	/**
	 * Set a boolean preference property in the property list.
	 */
	public void setBoolean(String section, String key, boolean value) { setProperty(section, key, (new Boolean(value)).toString()); }
	/**
	 * Set an integer preference property in the property list.
	 */
	public void setInt(String section, String key, int value) { setProperty(section, key, Integer.toString(value)); }
	/**
	 * Sets an array of items as the preference with name specified by concatenating section.key together and separating
	 * each item in the array with <arrayDelim>
	 */
	public void setPropertyArray(String section, String key, String[] valArray)
	{
		String newPath = "";
		// Items are joined with '\n'. Empty items vanish when read back, and an empty array is
		// stored as "".
		for(int nCnt = 0; nCnt < valArray.length; nCnt++)
		{
			if(nCnt == 0)
				newPath = valArray[nCnt];
			else
				newPath = newPath + arrayDelim + valArray[nCnt];
		}
		setProperty(section, key, newPath);
	}
	/**
	 * Get a list containing strings for all the existing names in the specified section that correspond to the
	 * specified key and which have existing preferences. For example searching for all named containers with a preference
	 * set like: "Browser.Containers.<name>" would bring you back a list with all the named containers in the list.
	 */
	public List getMatchingPropertyKeys(String section, String key)
	{
		List propertyNames = new LinkedList();
		String partialName = getFullName(section, key);
		for(Iterator it = prefs.keySet().iterator(); it.hasNext(); )
		{
			String element = (String)it.next();
			// Plain prefix test: "S.K" also matches "S.KX" and "S.K.x". Only keys set directly in
			// prefs are scanned, not defaults.
			if(element.startsWith(partialName))
				propertyNames.add(element);
		}
		return propertyNames;
	}
	public void removeAllProperties(String section, String key)
	{
		// Keys are collected first, so removal does not change the key set while it is being
		// iterated.
		List props = getMatchingPropertyKeys(section, key);
		for(Iterator it = props.iterator(); it.hasNext(); )
			removeProperty((String)it.next());
	}
	private void removeProperty(String name)
	{
		if(db.on())
			db.println("removing property " + name);
		prefs.remove(name);
		originalPrefs.remove(name);
	}
	public void removeProperty(String section, String key) { removeProperty(getFullName(section, key)); }
	public Enumeration propertyNames() { return prefs.propertyNames(); }
	/**
	 * Lists the preferences to the given stream.
	 */
	public void list(PrintStream out) { prefs.list(out); }
	/**
	 * Lists the preferences to the given writer.
	 */
	public void list(PrintWriter out) { prefs.list(out); }
	/**
	 * Writes the preferences out to the stream specified by <code>out</code> and adds <heading> to the top
	 * of the file. <heading> is then commented out by prepending "#" to it, as per the properties file format.
	 */
    public void store(OutputStream out, String heading) throws IOException
    {
        if(db.on())
			db.println("store called ->" + fileName);
		// Sorting is switched on only for this write and then switched back.
		originalPrefs.setSortedKeys(true);
        originalPrefs.store(out, heading);
		originalPrefs.setSortedKeys(false);
    }	
	/**
	 * Writes the preferences out to the file specified by <code>toWriteFile</code> and adds <heading> to the top
	 * of the file. <heading> is then commented out by prepending "#" to it, as per the properties file format.
	 */
	public void store(String toWriteFile, String heading) throws FileNotFoundException, InterruptedIOException, IOException
	{
		FileOutputStream fos = null;
		try
		{
			// Truncates any existing file. InterruptedIOException and FileNotFoundException are
			// subclasses of IOException, so their catches must stay ahead of the IOException
			// catch.
			fos = new FileOutputStream(toWriteFile);
			store(fos, heading);
			fos.flush();
		}
		catch(FileNotFoundException fnfe)
		{
			throw new FileNotFoundException("Unable to find directory for CTC Preferences to file: " + toWriteFile + "\n" + fnfe.toString());
		}
		catch(InterruptedIOException iioe)
		{
			throw iioe;
		}
		catch( IOException ioe )
		{
			throw new IOException("Unable to write to CTC Preferences file: " + toWriteFile + "\n" + ioe.toString());
		}
		finally
		{
            // Closes the stream even when the write failed.
            if (fos != null)
                fos.close();
		}
	}
	/**
	 * Writes the preferences out to the file from which they were loaded originally.
	 */
	public void store() throws FileNotFoundException, InterruptedIOException, IOException
	{
		store(fileName, preferencesFileHeader);
	}
    
    public void finalize() throws Throwable
    {
        if(db.on())
            db.println("finalize called");
        
        // Written only while the file is as this instance read it: once another instance (one
        // that newInstance put in its place) has stored it, these preferences are stale.
        if (new File(fileName).lastModified() == fileLastModified)
            store();
        listeners.clear();
    }

	//*************************************
	//****** PropertyChangeSupports ******
	//*************************************

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Created on first add; it stays null until then, which is why the other methods check for
        // null.
        if(listeners == null)
            listeners = new Vector();
		listeners.addElement(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (listeners == null)
            return;
        listeners.removeElement(listener);
    }

    public void firePropertyChange(String name)
    {
        Vector v;
		synchronized (this) {
			if (listeners == null)
				return;
			// A copy is taken under the lock, so listeners may be added or removed while events
			// are delivered outside the lock.
			v = (Vector)listeners.clone();
		}

        // The event carries only the property name; its old and new values are always null.
        PropertyChangeEvent event = new PropertyChangeEvent(this, name, null, null);

        for (int i = 0; i < v.size(); i++)
        {
			PropertyChangeListener target = (PropertyChangeListener)v.elementAt(i);
			target.propertyChange( event );
        }
    }
}
