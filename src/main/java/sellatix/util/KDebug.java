package sellatix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class is designed to act both as a debugging flag
 * and as a control for customizable debugging.
 *
 * A KDebug instance has a boolean "on" which is used to
 * store whether printlns and other messages should be
 * displayed, and also has commands which can be used
 * at runtime to gather more information.
 *
 * Other commands can be added to each KDebug instance.
 *
 * Each KDebug instance (except for the ROOT instance)
 * has a parent instance. The parent instance performs
 * services on behalf of its children. Printing messages
 * to the console is part of these services, to avoid
 * all classes being directly hooked to the debug system.
 *
 * The parent is also used for setting the naming convention.
 * The parent name and child name combine together to form
 * a fully qualified debug name, which is used as a preface
 * to all printlns.
 *
 * Debug commands are all prefixed by debug instance names,
 * so if user enters "trace foo set" the root instance will
 * pass the command to all children which start with "foo" and
 * since there is an exact match for "foo" then that instance will
 * get the command "set".
 * <p>
 * Also, this class supports multi-level logging.
 */
public class KDebug extends Observable implements Comparable
	{
//
// DATA
//
	protected LogLevel myLogLevel = LogLevel.OFF; // on==true implies this level
	/**
	 * Changing this affects only nodes turned on afterwards.
	 */
	protected static LogLevel DefaultLogLevel = LogLevel.FINE;// level used when this object is set on. static so you can set it at any point in code.
	private static final int HELP_COL_OFFSET = 30;
	
	public static KDebug root;
	
	//The following are configurable "properties" that can be set when debugging
	//primarily as attributes of KDebug
	protected static boolean listDup=false;		//true if printing duplicate debug objects in list method
	public boolean on; //this is public to allow distant classes to reach this directly
	
	//The following are used to construct the keyValue
	//The keyValue is an identifier
	//which is used for sorting and lookup
	//For parent/child purposes like debug.connect.myobj
	//we need a separate attribute for the name
	//and the name heirarchy
	//see conversions in constructor for more details
	protected String nameHeader;
	protected String keyValue;
	protected String fullName;
	
	private TreeMap methods;				// commands we can execute
	private boolean localScanned=false;		// true if we've already scanned our local object for commands
	private StringBuffer printBuffer = new StringBuffer();	// for print/println messages
	private KDebug parent;
	
	//supported name mangling modes
	public static final int ALL_BUT_SPACES=0;	//removes spaces
	public static final int ALPHANUMERIC_ONLY=1;	//removes spaces and special chars
	
	private TreeSet children;
	
	public static final String Hset = "Set (enable) trace";
	public static final String HsetLogLevel = "Set logging level (OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST) and enable tracing";
	public static final String HsetLogLevelChildren = "Set logging level for children";
	public static final String HshowLogLevel = "Display the current logging level";
	public static final String Hunset = "Unset (disable) trace";
	public static final String HunsetChildren = "Unset (disable) trace for all children";
	public static final String HsetChildren = "Set (enable) trace for all children";
	public static final String Hlist = "List all children debug keys";
	public static final String Hhelp = "This help message";
	public static final String HtreeList = "tree-list all descendants";
	public static final String Hgrep = "display all descendants containing a text";
	
//
// CODE
//
	/**
	 * This is the constructor for an object in the dot-name heirarchy.
	 * The names are joined with ":" to form the local name.
	 *
	 * NOTE: if the on/off flag "on" is set, we automatically set the default log level.
	 *
	 * @param 	parent	- the parent node; null attaches to the root.
	 * @param  	names  	- the thing off the end of the parent's path.
	 * @param     	on   	- debugging on/off.
	 */
	public KDebug(KDebug parent, String[] names, boolean on)
	{
		// names needs at least one element. Parts are joined with ':', e.g. {"a","b"} gives "a:b".
		String name = names[0];
		for(int i = 1; i < names.length; i++)
		{
			name += (":" + names[i]);
		}
		init(parent, name, on);
	}
	
	/**
	 * See previous constructor
	 *
	 * @param 	parent	- null allowed
	 * @param  	names  	- the thing off the end of the parent's path.
	 */
	public KDebug(KDebug parent, String[] names)
	{
		this(parent, names, false);
	}
	
	/**
	 * See first (most complete) constructor
	 *
	 * @param 	parent	- the parent node; null attaches to the root.
	 * @param  	name  	- the thing off the end of the parent's path.
	 * @param     	on   	- debugging on/off.
	 */
	public KDebug(KDebug parent, String name, boolean on)
	{
		this(parent, new String[] {name}, on);
	}
	
	/**
	 * See second most complete constructor
	 *
	 * @param 	parent	- the parent node; null attaches to the root.
	 * @param  	name  	- the thing off the end of the parent's path.
	 */
	public KDebug(KDebug parent, String name)
	{
		this(parent, name, false);
	}
	
	/**
	 * Constructor. Creates a new node under the root.
	 *
	 * @param  	on   	initial (true)/(false) for this debugging object
	 * @param 	names	the path to us off the root pointer
	 */
	public KDebug(String[] names, boolean on)
	{
		this(root, names, on);
	}
	
	/**
	 * See 1st constructor. The "on" flag defaults to off.
	 *
	 * @param 	names	the path to us off the root pointer
	 */
	public KDebug(String[] names)
	{
		this(root, names, false);
	}
	
	/**
	 * See 1st constructor. Creates a new debug node under root.
	 *
	 * @param  	name   	the name of this debugging object
	 * @param  	on   	initial (true)/(false) for this debugging object
	 */
	public KDebug(String name, boolean on)
	{
		this(new String[] {name}, on);
	}
	
	/**
	 * See 1st constructor.
	 *
	 * @param  	name   	the name of this debugging object, off by default
	 */
	public KDebug(String name)
	{
		this(name,false); // off by default.
	}
	
	/**
	 * Initialize this KDebug object--this is where we perform the common
	 * constructor tasks.
	 */
	private void init(KDebug parent, String name, boolean on)
	{
		// Spaces are removed, e.g. "my obj" becomes "myobj". A null name becomes "NULL".
		String debugFriendlyName  = getDebugFriendlyName(ALL_BUT_SPACES,name);
		this.on = on; // preserve the original domain-based "on" value.
		
		if (this.on)
			setLogLevel(DefaultLogLevel);
		else
			setLogLevel(LogLevel.OFF); // Don't get needlessly fine if you're off.
			
		nameHeader = debugFriendlyName;
		// keyValue must be set before parent.addChild below, because the parent's TreeSet orders
		// children through compareTo and getKeyValue. The hex hash keeps two nodes with the same
		// name apart, e.g. "conn" becomes "conn1a2b3c".
		keyValue = nameHeader + Integer.toHexString(this.hashCode());
		if(parent==null) // then we attach to the root.
			parent=root;
		if (parent != null)
		{
			this.parent = parent;
			// Children of root get their bare name; deeper nodes get the dotted path, e.g.
			// "foo.bar".
			if (parent == root)
				fullName = nameHeader;
			else
				fullName = parent.getFullName() + "." + nameHeader;
			parent.addChild(this);
		}
		else
			fullName = "";
	} //init()
	
	/**
	 * Allow garbage collection.
	 * Remove this guy from parent's list.
	 */
	public void dispose()
	{
		if (parent!=null)
			parent.removeChild(this);
		if(children!=null)
		{
			synchronized(children)
			{
				// Children are detached but not disposed, so their parent field still points here.
				children.clear(); // just delete em, don't dispose them
			}
		}
	}
	
	/**
	 * Dispose of KDebug objects belonging to the specified classloader,
	 * recursing through all descendants.
	 *
	 * Direct use of this method is discouraged--use
	 * disposeSameClassLoaderObjects()
	 * instead.
	 */
	public void disposeClassLoader(ClassLoader cl)
	{
		if (children!=null)
		{
			synchronized(children)
			{
				// The set is the live child set, so ii.remove() detaches the child here. Recursing
				// first prunes grandchildren before the child itself is tested.
				Collection cc = getChildren(true);
				for (Iterator ii = cc.iterator(); ii.hasNext();)
				{
					KDebug regd = (KDebug)ii.next();
					regd.disposeClassLoader(cl);
					// This tests the class loader of the node's own class. A plain KDebug node
					// reports the loader that loaded KDebug, not the loader of the code that
					// created it.
					if(regd.getClass().getClassLoader()==cl)
					{
						ii.remove();
					}
				}
			}
		}
	}
	
	/**
	 * This method disposes all KDebugs using the same classloader
	 * as the object being disposed.
	 */
	public synchronized void disposeSameClassLoaderObjects()
	{
		// root must already be assigned.
		root.disposeClassLoader(getClass().getClassLoader());
	}
	
	/**
	 * Is this debug node set "on"?
	 */
	public boolean on()
	{
		return on;
	}
	
	/**
	 * Used to guarantee uniform sorting
	 */
	public int compareTo(Object obj)
	{
		// Anything that is not a KDebug sorts before this node.
		if (obj instanceof KDebug)
			return getKeyValue().compareTo( ((KDebug)obj).getKeyValue() );
		else
			return -1;
	}
	
	/**
	 * This method retrieves the relative name of this object
	 *
	 * @return   			the name
	 */
	protected String getName()
	{
		return nameHeader;
	}
	
	/**
	 * This method retrieves the full name off the root
	 *
	 * @return   			the name
	 */
	protected String getFullName()
	{
		return fullName;
	}
	
	/**
	 * This method converts the name passed in to a friendly name:
	 * ALPHANUMERIC_ONLY keeps only letters and digits, any other mode removes spaces.
	 * A null name becomes "NULL".
	 *
	 * @param  	mode   	- the name mangling mode
	 * @param  	name   	- the name we want to convert to a friendly name
	 */
	public static String getDebugFriendlyName(int mode, String name)
	{
		StringBuffer sb = new StringBuffer();
		if (name!=null)
		{
			for (int i=0; i<name.length(); i++)
			{
				char c = name.charAt(i);
				
				if (mode==ALPHANUMERIC_ONLY)
				{
					if (Character.isLetterOrDigit(c))
						sb.append(c);
				}
				else //mode==ALL_BUT_SPACES. Default
				{
					if (c!=' ')
						sb.append(c);
				}
			}
		}
		else
			sb.append("NULL");
		
		return sb.toString();
	}
	
	/**
	 * This method retrieves the sorting key of this object
	 *
	 * @return   			the key value
	 */
	protected String getKeyValue()
	{
		return keyValue;
	}
	
	////////////////////////////////////////////////////////////////
	// DEBUG INTERFACE (implemented by us as special commands)
	////////////////////////////////////////////////////////////////
	/**
	 * Could match exactly, or be wildcarded version
	 */
	public boolean matches(String s)
	{
		boolean yes=false;
		String prefix=null; //default.
		int pl=0;
		if(s.endsWith("*"))
		{
			prefix=s.substring(0,s.length()-1);
			// pl is clipped to the name length so substring cannot throw. "fo*" matches "foo" and
			// "fo", "foo*" does not match "fo", and "*" alone matches every name. The comparison
			// is case-sensitive.
			pl = prefix.length()>getName().length()?getName().length():prefix.length();
		}
		
		if(getName().equals(s)||prefix!=null&&getName().substring(0,pl).equals(prefix))
			yes=true;
		return yes;
	}
	
	/**
	 * Print local help.
	 */
	protected void printLocalMethods()
	{
		scanMethods();
		for (Iterator m = methods.values().iterator(); m.hasNext(); )
		{
			DebugCmd d = (DebugCmd) m.next();
			d.printHelpString();
		}
	}
	
	protected void printHelp(String cmdstr, String h)
	{
		StringBuffer cmdsb = new StringBuffer("  "+cmdstr);
		// The 30 columns include the two leading spaces. A longer command goes on its own line and
		// its help goes on the next line.
		if (cmdsb.length() > HELP_COL_OFFSET) {
			// command is too long to share a line with the help string,
			// so print it on its own first.
			root.display(cmdsb.toString());
			cmdsb.setLength(0); // blank it for later.
		}
		if (h != null && h.length() > 0) {
			while (cmdsb.length() < HELP_COL_OFFSET)
				cmdsb.append(' ');
			cmdsb.append("(");
			cmdsb.append(h);
			cmdsb.append(")");
		}
		root.display( cmdsb.toString() );
	}
	
	public void print(String s)
	{
		printBuffer.append(s);
	}
	
	public void println(String s)
	{
		String out = null;
		// Do not exit early when off; otherwise preLogMessage would never be invoked.
		if(printBuffer.length()>0)
		{
			printBuffer.append(s);
			out = printBuffer.toString();
		}
		else
			out = s;
			
		// When off, the text goes straight to root.display, skipping preLogMessage and the level
		// test. When on, it goes through logMessage at FINE.
		if (!on())
			root.display(fullName,out); // don't make a log record for this, just label it and go.
		else
			logMessage(out, LogLevel.FINE);
			
		// The buffer filled by print() is cleared, so buffered text is emitted with one println
		// only.
		printBuffer.setLength(0);
	}
	
	public static void printStackTrace(Throwable th)
	{
		root.rootPrintStackTrace(th);
	}
	
	/**
	 * Prints a stack trace. Does nothing here; the root instance
	 * can override this with its own style of trace.
	 */
	public void rootPrintStackTrace(Throwable th)
	{
	}
	
	/**
	 * Display a message. Our generic display to the console is done here.
	 * Redirect this to another output method here instead of all over the place
	 * to avoid output to console in production situations.
	 */
	public void display(String s)
	{
		// This delegates to root. The root instance must override display(String),
		// display(String,String) and printTable, or the call on root would recurse into itself.
		root.display(s);
	}
	
	/**
	 * Display a message. Our generic display to the console is done here.
	 * Redirect this to another output method here instead of all over the place
	 * to avoid output to console in production situations.
	 */
	public void display(String id, String s)
	{
		root.display(id,s);
	}
	
	/**
	 * Helper function to display all the fields in a table with consistent column widths
	 * @param iter		iterator over a list of Strings
	 */
	void printTable(Iterator iter)
	{
		root.printTable(iter);
	}
	
	/**
	 * Called on the root whenever a new instance is added to the tree.
	 * @param regd		the newly added instance
	 */
	protected void newInstanceAdded(KDebug regd)
	{
	}
	
	/**
	 * This method takes a command line present in the members
	 * and starts at the beginning looking for a debug command
	 * to apply to it.
	 * @param tokens: an array of string tokens, as the user would have specified at the command line.
	 * @param ndx: the index into the tokens where you are currently looking.
	 * @return true if it matched, but, knowing that is only of limited use.
	 *         child debuggers might have otherwise matched even when they're unselected aka !on()
	 */
	boolean apply(String[] tokens, int ndx)
	{
		// Running out of tokens, or a "?" token, prints help for this node.
		if (tokens.length == ndx || tokens[ndx].equals("?"))
		{
			help();
			return true;
		}
		
		// The token is uppercased; exact child names compare ignoring case and prefixes compare in
		// uppercase.
		String cmd = tokens[ndx].toUpperCase();
		KDebug regd;
		int matched = 0; // 0 unmatched, else number matched
		
		// search HERE for exact child match; fall back to prefix matches only if there are no exact children.
		Collection cc = getChildrenExactMatch(cmd);
		// Exact names win over prefixes. With children "foo" and "foobar", "trace foo set" goes
		// only to "foo", while "trace fo set" goes to both.
		if (cc.size() == 0)
			cc = getChildren(cmd,true);
		for (Iterator ii = cc.iterator(); ii.hasNext();)
		{
			regd = (KDebug)ii.next();
			// Every matching child gets the rest of the tokens, not only the first one. The result
			// counts how many accepted them.
			if (regd.apply(tokens, ndx + 1))
				matched++;
		}
		if (matched > 0)
		{
			return true;
		}
		else // we're at the end of search (no actual children matched)
		{
			// Scan for commands that would match at least up to here.
			scanMethods();
			
			for (Iterator m = methods.values().iterator(); m.hasNext(); )
			{
				DebugCmd dc = (DebugCmd) m.next();
				try
				{
					// The first command in key order whose name starts with the token and whose
					// arguments parse is run. Keys sort as set, setChildren, setLogLevel, ..., so
					// "se" alone runs set(), while "se WARNING" skips the zero-argument commands
					// and reaches setLogLevel.
					if(dc.exec(tokens,ndx))
					{
						matched ++;
						break;
					}
				}
				catch(Exception e)
				{
					// A failing command, including an exception thrown inside the invoked method,
					// is printed and the search moves on to the next command.
					printStackTrace(e);
				}
			}
		}
		// No error message when nothing matched; the caller decides.
		return matched>0;
	}
	
	/**
	 * This method scans this object's class hierarchy for
	 * methods to add to the methods map, once.
	 */
	private void scanMethods()
	{
		if (!localScanned)
		{
			// Commands are scanned once per node. Later calls reuse the map.
			addCommands(this);	// scan and add all methods in the KDebug hierarchy
			localScanned=true;
		}
	}// scanMethods
	
	public void addCommands(Object proxy)
	{
		Method m[] = proxy.getClass().getMethods();
		
		for (int i=0; i<m.length; i++)
		{
			if (!isEligible(m[i]))
				continue;
				
			Field hf;
			String h = null;
			// The help text comes from a public String field named "H" plus the method name, e.g.
			// Hset for set(). A missing field leaves the help null.
			String methodH="H"+m[i].getName();
			try
			{
				// help string comes from a public String field named "H" + method name
				hf = proxy.getClass().getField(methodH);
				if(hf!=null && hf.getType()==String.class)
					h = (String)hf.get(proxy);
			}
			catch (Exception e)
			{
			}
			addCommand(proxy,m[i],h);
		}
	}
	
	/**
	 * Add commands to the KDebug hash. This method really is for user-added commands, above methods handles KDebug commands.
	 * @param proxy must be an instance of the user's class.
	 */
	public void addCommand(Object proxy, String methodName, String help)
	{
		Method m[] = proxy.getClass().getMethods();
		for (int i=0; i<m.length; i++)
		{
			if (m[i].getName().equals(methodName))
			{
				addCommand(proxy,m[i],help);
				return;
			}
		}
		severe("addCommand cannot find method "+methodName+" in proxy "+proxy);
	}
	
	/**
	 * Remove all commands of the given proxy from the KDebug hash
	 */
	public synchronized void removeCommands(Object proxy)
	{
		for(Iterator i=methods.keySet().iterator();i.hasNext();)
		{
			Object key = i.next();
			DebugCmd dc = (DebugCmd)methods.get(key);
			if (dc.getProxy()==proxy)
				i.remove();
		}
	}
	
	/**
	 * Remove the first matching command of the given proxy from the KDebug hash
	 */
	public synchronized void removeCommand(Object proxy, String methodName)
	{
		for(Iterator i=methods.keySet().iterator();i.hasNext();)
		{
			Object key = i.next();
			DebugCmd dc = (DebugCmd)methods.get(key);
			if (dc.getProxy()==proxy && dc.getName().equals(methodName))
			{
				i.remove();
				return;
			}
		}
	}
	
	//This is a DebugCmd object--saved in the methods hash.
	//It handles calling the Method method on the Object obj (saved here as well).
	public class DebugCmd
	{
		private String help;	//Helpstring for this class
		private Object proxy;
		private Method method;
		public DebugCmd(Object proxy, Method method, String help)
		{
			this.proxy=proxy;
			this.help=help;
			this.method=method;
		}
		public boolean isLocal()
		{
			// The help listing marks a command with "+" only when it is declared by the proxy's
			// exact class.
			return method.getDeclaringClass()==proxy.getClass();
		}
		public void printHelpString()
		{
			StringBuffer sb = new StringBuffer();
			if(isLocal())
			sb.append("+");
			else
			sb.append(" ");
			sb.append(getName());
			sb.append(" ");
			Class parms[] = method.getParameterTypes();
			for (int p=0; p<parms.length; p++)
			{
				if ( p > 0 ) sb.append(" ");	//space seperator between parameters
				// String parameters are shown by short name; other types are shown by their full
				// class name.
				if (parms[p] == String.class)
					sb.append("String");
				else
					sb.append(parms[p].getName());
			}
			printHelp( sb.toString(), help );
		}
		public String getName()
		{
			return method.getName();
		}
		public Object getProxy()
		{
			return proxy;
		}
		public boolean exec(String tokens[], int ndx) throws Exception
		{
			boolean matched=false;
			// If the method name starts with the
			// current token, then we can try to use args to invoke a method.
			if (method.getName().toLowerCase().startsWith(tokens[ndx].toLowerCase()))
			{
				// Map the rest of the string elements into method args, if possible.
				Object objarr[] = parseArgs(method, tokens, ndx+1);
				if (objarr != null)
				{
					// The result is ignored, since only void methods are registered.
					method.invoke(proxy,objarr);
					matched = true;
				}
			}
			return matched;
		}
	}// DebugCmd
	public synchronized void addCommand(Object proxy, Method m, String h)
	{
		// methods stays null until the first command is added, so removeCommands and removeCommand
		// expect at least one prior addCommand or scanMethods.
		if (methods==null)
			methods = new TreeMap();
		// If the method we're trying to store is shadowed, then allow this variant to be registered separately
		// so that it may be called separately. Each variant gets a numeric suffix.
		String methName = m.getName();
		int dupCmdCnt = 0; // increment this guy each time we have to look up a new key.
		
		// Overloads and same-named methods from another proxy get a numeric suffix, e.g. list,
		// list0, list1. Which overload gets the bare name follows the order getMethods returns.
		while(methods.containsKey(methName))
			methName = m.getName() + dupCmdCnt++; // e.g. addCommand0
			
		methods.put(methName, new DebugCmd(proxy,m,h));
	}
	
	/**
	 * A method is eligible as a command if it is public, final, not declared by Object and returns void.
	 */
	private boolean isEligible(Method m)
	{
		// Only public final void methods are taken. The final KDebug commands below qualify;
		// set(boolean) and setLogLevel(LogLevel) do not.
		return	Modifier.isPublic( m.getModifiers() ) &&	//method is public
				Modifier.isFinal( m.getModifiers() ) &&		//final
				m.getDeclaringClass() != Object.class &&	//non-object class
				m.getReturnType()==void.class;					//no return value
	}
	
	/**
	 * This method parses out method arguments (int, boolean and String).
	 * @return either a newly created Object array capable of being passed to the method,
	 * 		or null if the string array doesn't match the arguments that the function wants.
	 */
	private Object[] parseArgs(Method m, String tokens[], int ndx)
	{
		Object ret[]=null;	//params to be passed to the method
		
		Class parms[] = m.getParameterTypes(); 		//parameter types we are expecting
		// The number of tokens left must equal the parameter count exactly; there are no optional
		// arguments.
		if ( tokens.length - ndx == parms.length )	//argument count matches
		{
			try
			{
				// Map the rest of the string elements into method args, if possible.
				ret = new Object[parms.length];
				for (int p=0; p<ret.length; p++)
				{
					String s = tokens[ndx+p];
					if (parms[p] == Integer.TYPE) // int
					{
						// A non-numeric token throws NumberFormatException, which the catch below
						// turns into null.
						ret[p] = Integer.valueOf(s);
					}
					else if (parms[p] == Boolean.TYPE) // boolean
					{
						// Booleans accept ON/TRUE and OFF/FALSE in any case. Any other word
						// rejects this method rather than defaulting.
						if (isTrue(s))
							ret[p] = new Boolean(true);
						else if (isFalse(s))
							ret[p] = new Boolean(false);
						else
						{
							ret = null;
							break; // bouncing out of loop with ret null, to avoid successful exec with a parse error.
						}
					} //boolean
					else if (parms[p] == String.class) // String
					{
						ret[p] = s;
					}
					else
					{
						ret = null;
						break; // if you can't find a reasonable matching conversion, bail.
					}
				}
			}
			catch( Exception e )
			{
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Set the on/off value of this node, and the log level to match.
	 *
	 * @param  	on   	the value to set
	 */
	public void set(boolean on)
	{
		// Turning on resets any finer level to DefaultLogLevel. Turning off sets OFF.
		this.on=on;
		if(on)
			myLogLevel=DefaultLogLevel;
		else
			myLogLevel=LogLevel.OFF;
	}
	
	/**
	 * Returns name
	 */
	public String toString()
	{
		return getName();
	}
	
	private boolean isTrue(String s)
	{
		return s.equalsIgnoreCase("ON") || s.equalsIgnoreCase("TRUE");
	}
	
	private boolean isFalse(String s)
	{
		return s.equalsIgnoreCase("OFF") || s.equalsIgnoreCase("FALSE");
	}
	
	/**
	 * Add a child node name to the tree.
	 */
	public synchronized void addChild(KDebug child)
	{
		if(children==null)
			children=new TreeSet();
		synchronized(children)
		{
			children.add(child);
		}
		// No notice is sent while root is still unassigned.
		if (root != null) // not-so-great test to detect that we're not init'ing a root node.
			root.newInstanceAdded(child); // inform the system
	}
	
	/**
	 * Remove a child node.
	 */
	public synchronized void removeChild(KDebug child)
	{
		if(children!=null)
			synchronized(children)
			{
				children.remove(child);
			}
	}
	
	/**
	 * Find our specified child node.
	 */
	public KDebug getChild(String n)
	{
		if (children!=null)
		{
			synchronized(children)
			{
				for (Iterator ii = children.iterator(); ii.hasNext();)
				{
					KDebug regd = (KDebug)ii.next();
					// The match is exact and case-sensitive. Among same-named children the first
					// in key order is returned.
					if(regd.getName().equals(n))
						return regd;
				}
			}
		}
		return null;
	}
	
	public Collection getChildren(boolean dup)
	{
		if (children!=null)
		{
			// With dup true the live TreeSet itself is returned. Callers that iterate it should
			// hold its lock, and iterator removal changes this node's children.
			if(dup)
				return children;
			else
				return filterOutDup(children);
		}
		else
		{
			return new LinkedList();
		}
	}
	
	/**
	 * Find our specified children nodes (could be more than one with the same name, but different key value).
	 */
	public Collection getChildrenExactMatch(String n)
	{
		List found = new LinkedList();
		if (children!=null)
		{
			synchronized(children)
			{
				for (Iterator ii = children.iterator(); ii.hasNext();)
				{
					KDebug regd = (KDebug)ii.next();
					// The whole name must match, ignoring case.
					if(regd.getName().equalsIgnoreCase(n))
						found.add(regd);
				}
			}
		}
		return found;
	}
	
	public Collection getChildren(String n,boolean dup)
	{
		List found = new LinkedList();
		n=n.toUpperCase(); // normalized to uppercase
		if (children!=null)
		{
			synchronized(children)
			{
				for (Iterator ii = children.iterator(); ii.hasNext();)
				{
					KDebug regd = (KDebug)ii.next();
					if(regd.getName().toUpperCase().startsWith(n))
						found.add(regd);
				}
			}
		}
		return dup?found:filterOutDup(found);
	}
	
	/**
	* Filter out all duplicate names
	*/
	private Collection filterOutDup(Collection nodes)
	{
		TreeMap tm = new TreeMap();
		for(Iterator i=nodes.iterator();i.hasNext();)
		{
			KDebug regd = (KDebug)i.next();
			// Names that differ only in case count as duplicates. The later node in iteration
			// order replaces the earlier, and the result is sorted by uppercase name.
			tm.put(regd.getName().toUpperCase(),regd);
		}
		return tm.values();
	}
	
	/**
	* Recursively add all the debug objects in the tree rooted at this node to set
	* @param set	The Set of debug objects to which add all this object's descendants
	*/
	public void addAllDebugObjects(Set set)
	{
		if (children!=null)
		{
			synchronized(children)
			{
				for (Iterator ii = children.iterator(); ii.hasNext();)
				{
					KDebug regd = (KDebug)ii.next();
					// Because the target is a Set, a node reached twice is stored once.
					regd.addAllDebugObjects(set);	//add implicit descendants
					set.add(regd);					//add a child
				}
			}
		}
	}
	
	/**
	 * Performs dump diagnostics: if this object implements IDebugDiag, its dumpDiag() is called.
	 * The request is then passed on to all children.
	 *
	 * This method does work even if the KDebug you are executing this command on is not on.
	 */
	public void execDebugDiag()
	{
		// interface check.
		if (this instanceof IDebugDiag)
		{
			// This header is subject to println's on/off handling, but dumpDiag runs either way.
			println("Diagnostic Dump==========================================");
			((IDebugDiag)this).dumpDiag();
		}
		
		// bubble this request to children, so that they too can expose what they have to expose.
		Collection cc = getChildren(true);
		if (cc.size()>0)
		{
			for (Iterator ii=cc.iterator(); ii.hasNext(); )
			{
				KDebug regd = (KDebug)ii.next();
				regd.execDebugDiag();
			} // for
		} // if there are children.
	}
	
////////////////////////////////////////////////////////////////
// REGD COMMANDS
////////////////////////////////////////////////////////////////
	/**
	 * Set the debugging on (true)
	 */
	public final void set()
	{
		set(true);
		println("trace="+on);
	}
	
	/**
	 * Set the logging level programmatically
	 */
	public final void setLogLevel(String level)
	{
		try
		{
			// A null level throws NullPointerException from parse, caught below.
			setLogLevel( LogLevel.parse(level) );
		}
		catch(IllegalArgumentException iae)
		{
			display(iae.getMessage());
		}
		catch(NullPointerException npe)
		{
			display("No logging level specified");
		}
	}
	
	/**
	 * Set the logging level programmatically
	 */
	public final void setLogLevelChildren(String level)
	{
		try
		{
			setLogLevelChildren( LogLevel.parse(level) );
		}
		catch(IllegalArgumentException iae)
		{
			display(iae.getMessage());
		}
		catch(NullPointerException npe)
		{
			display("No logging level specified");
		}
	}
	
	/**
	 * Show the logging level for this node
	 */
	public final void showLogLevel()
	{
		StringBuffer sb = new StringBuffer(getFullName());
		sb.append("-->");
		sb.append(getLogLevel().toString());
		display(sb.toString());
	}
	
	/**
	 * Set the debugging off (false)
	 */
	public final void unset()
	{
		set(false);
		println("trace="+on);
	}
	
	/**
	 * Set children
	 */
	public final void setChildren()
	{
		setAll(true);
	}
	
	/**
	 * Unset chidren
	 */
	public final void unsetChildren()
	{
		setAll(false);
	}
	
	/**
	 * list children
	 */
	public final void list()
	{
		list("");
	}
	
	/**
	 * list children
	 */
	public final void list(String filter)
	{
		listInstances(filter);
	}
	
	/**
	 * help of each command
	 */
	public final void help()
	{
		root.display("-------------- Available commands for \""+getFullName()+"\":");
		printLocalMethods();
	}
	
	/**
	 * list all
	 */
	public final void treeList()
	{
		treeList("");
	}
	
	/**
	 * tree-list filtered children nodes and below.
	 */
	public final void treeList(String filter)
	{
		treeList(" ",filter);
	}
	
	/**
	 * grep through the names of all descendants
	 */
	public final void grep(String key)
	{
		// The match is a case-insensitive substring of each local name. Output is sorted by full
		// name, so nodes sharing a full name show once.
		key = key.toUpperCase();
		HashSet descendants = new HashSet();
		addAllDebugObjects(descendants);
		
		TreeMap names = new TreeMap(); //sort the names for pretty output
		for(Iterator i=descendants.iterator();i.hasNext();)
		{
			KDebug regd = (KDebug)i.next();
			if (regd.getName().toUpperCase().indexOf(key)!=-1)
				names.put(regd.getFullName(),regd);
		}
		
		for(Iterator i=names.values().iterator();i.hasNext();)
		{
			KDebug regd = (KDebug)i.next();
			root.display("   "+regd.status()+regd.getFullName());
		}
	}
	/////////////////////////////////////////////////////////////////////////
	private void setAll(boolean on)
	{
		set(on);
		Collection cc = getChildren(true);
		if (cc.size()>0)
		{
			for (Iterator ii=cc.iterator(); ii.hasNext(); )
			{
				KDebug regd = (KDebug)ii.next();
				regd.setAll(on);
			} // for
		} // if there are children.
	}
	
	/**
	 * List all children instances whose names start with the filter, each prefixed by its on/off status.
	 */
	private void listInstances(String filter)
	{
		// The filter is trimmed and uppercased. An empty filter matches every child.
		filter=filter.trim().toUpperCase();
		if (children==null)
		{
			display("  ----------------------- "+getFullName()+" "+filter+" (empty) --------------------  ");
		}
		else
		{
			LinkedList strings = new LinkedList();
			synchronized(children)
			{
				// With listDup false, same-named children appear once.
				for (Iterator ii=getChildren(filter,listDup).iterator(); ii.hasNext(); )
				{
					KDebug regd = (KDebug)ii.next();
					strings.add( regd.status() +regd.getName());
				}
				display("  ----------------------- "+getFullName()+" "+filter+" ("+strings.size()+") --------------------  ");
			}
			printTable(strings.iterator());
		}
	}
	
	/**
	 * This method enables tree-listing.
	 */
	private void treeList(String lead,String filter)
	{
		Collection cc = getChildren(filter,listDup);
		for (Iterator ii=cc.iterator(); ii.hasNext(); )
		{
			KDebug regd = (KDebug)ii.next();
			root.display(lead + regd.status() +regd.getName());
			// Only the top level is filtered, and each deeper level is indented four more spaces.
			regd.treeList(lead+"    ","");
		}
	}
	
	/*
	 * Get the on/off marker for listings: "*" if we are on.
	 */
	private String status()
	{
		return (on()?"*":" ");
	} // status
	
	////////////////////////////////////////////////////////////////
	// END DEBUG INTERFACE
	////////////////////////////////////////////////////////////////
	
	/**
	 * LogLevel.CONFIG
	 */
	public void config(String s)
	{
		logMessage(s,LogLevel.CONFIG);
	}
	
	/**
	 * LogLevel.FINE
	 */
	public void fine(String s)
	{
		logMessage(s,LogLevel.FINE);
	}
	
	/**
	 * LogLevel.FINER
	 */
	public void finer(String s)
	{
		logMessage(s,LogLevel.FINER);
	}
	
	/**
	 * LogLevel.FINEST
	 */
	public void finest(String s)
	{
		logMessage(s,LogLevel.FINEST);
	}
	
	/**
	 *LogLevel.SEVERE
	 */
	public void severe(String s)
	{
		logMessage(s,LogLevel.SEVERE);
	}
	
	/**
	 * LogLevel.WARNING
	 */
	public void warning(String s)
	{
		logMessage(s,LogLevel.WARNING);
	}
	
	/**
	 * LogLevel.INFO
	 */
	public void info(String s)
	{
		logMessage(s,LogLevel.INFO);
	}
	
	/**
	 * Returns true iff LogLevel.CONFIG is enabled
	 */
	public final boolean isConfigEnabled()
	{
		// A level is enabled when the current number is at or below its number. OFF disables all
		// of these checks.
		return getLogLevel().intValue()<=LogLevel.CONFIG.intValue();
	}
	
	/**
	 * Returns true iff LogLevel.FINE is enabled
	 */
	public final boolean isFineEnabled()
	{
		return getLogLevel().intValue()<=LogLevel.FINE.intValue();
	}
	
	/**
	 * Returns true iff LogLevel.FINER is enabled
	 */
	public final boolean isFinerEnabled()
	{
		return getLogLevel().intValue()<=LogLevel.FINER.intValue();
	}
	
	/**
	 * Returns true iff LogLevel.FINEST is enabled
	 */
	public final boolean isFinestEnabled()
	{
		return getLogLevel().intValue()<=LogLevel.FINEST.intValue();
	}
	
	/**
	 * Returns true iff LogLevel.INFO is enabled
	 */
	public final boolean isInfoEnabled()
	{
		return getLogLevel().intValue()<=LogLevel.INFO.intValue();
	}
	
	/**
	 * Returns true iff LogLevel.SEVERE is enabled
	 */
	public final boolean isSevereEnabled()
	{
		return getLogLevel().intValue()<=LogLevel.SEVERE.intValue();
	}
	
	/**
	 * Returns true iff LogLevel.WARNING is enabled
	 */
	public final boolean isWarningEnabled()
	{
		return getLogLevel().intValue()<=LogLevel.WARNING.intValue();
	}
	
	/**
	 * Set the level
	 */
	public void setLogLevel(LogLevel l)
	{
		set(l!=LogLevel.OFF);
		// This must come after set(), which has just written DefaultLogLevel or OFF. Swapping the
		// two lines would lose l.
		myLogLevel = l;
	}
	
	/**
	 * Set this node and all its descendants to the specified level.
	 */
	public void setLogLevelChildren(LogLevel l)
	{
		setLogLevel(l);
		Collection cc = getChildren(true);
		if (cc.size()>0)
		{
			for(Iterator i=cc.iterator();i.hasNext();)
			{
				KDebug regd = (KDebug)i.next();
				regd.setLogLevelChildren(l);
			}
		} // if there are children.
	}
	
	/**
	 * Get the level
	 */
	public LogLevel getLogLevel()
	{
		return myLogLevel;
	}
	
	/**
	 * Passes the message to the root's preLogMessage, then displays it if the level is enabled.
	 */
	public void logMessage(String s, LogLevel lvl)
	{
		// The root sees every message, even one whose level is then not displayed.
		root.preLogMessage(this,lvl,s);
		// With the level at INFO (800), warning (900) is displayed and fine (500) is not.
		if (getLogLevel().intValue()<=lvl.intValue())
		{
			root.display(fullName,s);
		}
	}
	
	/**
	 * All log messages pass through here on the root.
	 */
	protected void preLogMessage(KDebug ld, LogLevel lvl, String s)
	{
	}
	
	/**
	 * Observers are never stored, so notifications from this Observable reach no one.
	 */
	public void deleteObserver(Observer observer)
	{
	}
	
	public void addObserver(Observer observer)
	{
	}
} // KDebug ../
