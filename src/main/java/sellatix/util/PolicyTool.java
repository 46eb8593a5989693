package sellatix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import sun.security.provider.PolicyParser;

/** Checks policy files for the old, unneeded policy statements and offers to remove them.<br>
* An entry in the .java.policy file that grants the Launcher all permissions while unsigned
* is looked for and, if the user agrees, removed.
*/
public class PolicyTool
{
	private static final KDebug db = new KDebug("PolicyTool");	// Set KDebug flag to enable debug info
	/**
	 * Resolves to ".java.policy" directly under the user's home directory.
	 */
	private static String userPolicyFileName = System.getProperty("user.home") + File.separator + ".java.policy";
	/**
	 * Resolves to lib/security/java.policy under the running Java installation.
	 */
	private static String sysPolicyFileName = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "java.policy";
	/**
	 * Compared as a literal string, so the grant must carry exactly this codeBase text, wildcard
	 * included.
	 */
	private static final String LAUNCHER_CODEBASE = "http://*/fs/LAUNCHER.jar";
	//The following constants are used for UI/Preferences
	private static final String PREF_PATH = "ctc.ignore.dialogs";
	private static final String PREF_PATH_DESC_EXTENSION = "description";
	private static final String PREF_PATH_VALUE_EXTENSION = "value";
	private static final String SHOW_POLICY_DIALOG = "showPolicyDialog"; 
	private static final String SHOW_POLICY_DIALOG_DESC = "Suggest removal of modified policy file";
	private static boolean showPolicyDialog = true;
	private static Preferences prefs = Preferences.instance();

	/**
	  *    Loads CTC and system policy files to look for an old, unneeded policy entry.
	 */
	public static void run() 
	{
		if(db.on())
			db.println("starting...");
		// Either parser is null when its file is missing, unreadable or does not parse; getLauncherGE
		// returns null for it, so that file is skipped.
		PolicyParser userPolicy = loadPolicyFile(userPolicyFileName);
		PolicyParser systemPolicy = loadPolicyFile(sysPolicyFileName);
		// Full name is "ctc.ignore.dialogs.value.showPolicyDialog". It is true when absent. When
		// false, run returns before either file is examined, so neither file is touched.
		showPolicyDialog = prefs.getBoolean(PREF_PATH + "." + PREF_PATH_VALUE_EXTENSION, SHOW_POLICY_DIALOG, true);
		if(!showPolicyDialog)
			return;
		PolicyParser.GrantEntry launcherGE = getLauncherGE(userPolicy);
		if(launcherGE != null)
		{	
			if(isOKToChangePolicy())
			{
				db.println("policy in .java.policy");
				userPolicy.remove(launcherGE);
				savePolicyFile(userPolicyFileName, userPolicy);	
			}
		}
		PolicyParser.GrantEntry systemLauncherGE = getLauncherGE(systemPolicy);
		if(systemLauncherGE != null)
		{	
			// Each file that holds the grant gets its own prompt, and a refusal leaves that file
			// unchanged.
			if(isOKToChangePolicy())
			{
				db.println("policy in system policy");
				systemPolicy.remove(systemLauncherGE);
				savePolicyFile(sysPolicyFileName, systemPolicy);	
			}
		}		
		if(db.on())
			db.println("ending...");
 	}

	/**
	  *    Looks for the old, unneeded launcher grant statement in a passed-in policyParser object.
	  * If found, it returns the GrantEntry object encapsulating that statement; returns null
	  * otherwise.
	  *
	  *     @param   policy  A PolicyParser object to check for the offending statement
	  *     @return A GrantEntry object that contains the launcher policy statement
	  *
	 */
	private static PolicyParser.GrantEntry getLauncherGE(PolicyParser policy)
	{
		PolicyParser.GrantEntry grant;
		PolicyParser.GrantEntry result = null;
		// Probe with no target name or actions, used only for the contains test below.
		PolicyParser.PermissionEntry allPermission = new PolicyParser.PermissionEntry("java.security.AllPermission", null, null);
		
		if(policy == null)
			return null;
		Enumeration grants = policy.grantElements();
		if(grants != null)
		{
			while(grants.hasMoreElements())
			{
				grant = (PolicyParser.GrantEntry)grants.nextElement();
				// A grant matches only with this exact codeBase, no signer (null or empty), and an
				// AllPermission entry. The loop does not stop at the first match, so the last
				// matching grant is the one returned and the only one removed.
				if ( (grant.codeBase != null) && (grant.codeBase.equals(LAUNCHER_CODEBASE)) && ( (grant.signedBy == null) || (grant.signedBy.equals("")) ) && (grant.contains(allPermission)) )
					result = grant;
			}
		}
		return result;
	}

	/**
	  *    Creates a PolicyParser object encapsulating the passed-in policy file's contents.
	  *
	  *     @param   path  A String containing the absolute filename to parse
	  *     @return A PolicyParser object parsed from the input filename
	  *
	 */	
	private static PolicyParser loadPolicyFile(String path)
	{
		if(db.on())
			db.println("loading policy from " + path);

		File file = new File(path);
		PolicyParser policy = new PolicyParser();
		// A parse or read error is logged and gives null, as a missing file does, so a file that
		// was read only in part is never written back.
		if(file.exists() && file.canRead())
		{
			FileReader reader = null;
		    try
			{
				reader = new FileReader(file);
				policy.read (reader);
			}
			catch(FileNotFoundException fnf)
			{
				KDebug.printStackTrace(fnf);
			}
			catch(PolicyParser.ParsingException pe)
			{
				KDebug.printStackTrace(pe);
				policy = null;
			}
			catch(IOException ioe)
			{
				KDebug.printStackTrace(ioe);
				policy = null;
			}
			finally
			{
				if(reader != null)
					try { reader.close(); } catch(IOException ioe) { }
			}
			if(db.on())
				db.println("load complete");
			return policy;
		}			
		return null;
	}
	
	/**
	  *    Writes the passed-in policyParser object to the passed-in policy file.
	  *
	  *     @param   path  A String containing the absolute filename to write the file to
	  *     @param   policy  A PolicyParser object containing the policy file to write
	  *
	 */
	private static void savePolicyFile(String path, PolicyParser policy)
	{
		if(db.on())
			db.println("saving policy to " + path);
		try
		{
			// Overwrites the whole file with the parser's current entries.
			FileWriter writer = new FileWriter(path);
			policy.write(writer);
			writer.close();
		}
		catch (IOException ioe)
		{
			KDebug.printStackTrace(ioe);
			// A failed write is reported to the user in a modal dialog.
			errorDialog(path);
		}
		if(db.on())
			db.println("save complete");
	}	

	/**
	  *    Simple routine to display an error message to the user.  This should be used for
	  * catastrophic exceptions.
	  *
	  *     @param   path  A String containing the absolute filename of the policy file that had an error
	  *
	 */
	private static void errorDialog(String path)
	{
		JOptionPane.showMessageDialog(null, "The policy file was not changed\n" + "due to an error writing the\n" + path + " file.", "Error", JOptionPane.ERROR_MESSAGE);	
	}	

	private static boolean isOKToChangePolicy()
	{
		boolean needToChange = false;
		Object messageObjList[] = new Object[2];
		messageObjList[0] = "CTC has detected a modified policy file.\n\nPrevious versions of CTC required this\npolicy file modification to launch\nproperly.\n\nCisco has determined that removing the\nmodified policy in this file will\nimprove system security.\n\nIf older versions of CTC are no longer\nin use on this computer, it is safe\nto remove the modified policy.\n\nRemove the modified policy?";
		// Must stay at index 1; the cast below reads the box from there.
		messageObjList[1] = new JCheckBox("Don't show this message again.", false);
		// When prompting is turned off, this returns false without asking, so nothing is removed.
		if (showPolicyDialog)
		{		
			if (JOptionPane.showConfirmDialog(null, messageObjList, "Change Policy File", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				needToChange = true;
			else
				needToChange = false;
			// Every answer rewrites the stored setting: a ticked box stores false, an unticked one
			// stores true.
			if(((AbstractButton)(messageObjList[1])).isSelected())
				setPrefAndSave(false);
			else
				setPrefAndSave(true);
		}
		return needToChange;
	}

	private static void setPrefAndSave(boolean showDialog)
	{
		// Locks the shared instance so the two settings and the store go out together with respect
		// to other code locking prefs.
		synchronized(prefs)
		{
			prefs.setBoolean(PREF_PATH + "." + PREF_PATH_VALUE_EXTENSION, SHOW_POLICY_DIALOG, showDialog);
			prefs.setProperty(PREF_PATH + "." + PREF_PATH_DESC_EXTENSION, SHOW_POLICY_DIALOG, SHOW_POLICY_DIALOG_DESC); 	
			try
			{
				// A failed store is only logged; the new value still holds in memory for this run.
				prefs.store();
			}
			catch (FileNotFoundException fnfe)
				{ db.println("Cannot save prefs, FileNotFoundException"); }
			catch (InterruptedIOException iioe)
				{ db.println("Cannot save prefs, InterruptedIOException");}
			catch (IOException ioe)
				{ db.println("Cannot save prefs, IOException");}
		}
	}
}
