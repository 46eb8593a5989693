/*
 * Stand-in for a class of IF.jar, the interface jar of the client application on a real NE.
 * NET.jar's ClientMain uses it, so the NET -> IF loader chain is really crossed.
 */
package sellatix.cms.iface;

import java.util.Vector;

public class LoaderChain
{
    /** The loader of c, then each parent up to the bootstrap loader, one line each. */
    public static Vector describe(Class c)
    {
        Vector lines = new Vector();
        lines.add(c.getName() + " loaded by:");
        for (ClassLoader cl = c.getClassLoader(); cl != null; cl = cl.getParent())
            lines.add("  " + cl);
        lines.add("  " + LoaderChain.class.getName() + " loaded by " + LoaderChain.class.getClassLoader());
        return lines;
    }
}
