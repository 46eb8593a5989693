/*
 * Stand-in for the Windows look and feel, which only Windows JDKs ship. It is the Metal look
 * and feel under the Windows name, supported only on Windows, where the JDK's own class is
 * found first.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel
{
    public String getName()
    {
        return "Windows";
    }

    public String getID()
    {
        return "Windows";
    }

    public String getDescription()
    {
        return "Stand-in for the Windows look and feel";
    }

    public boolean isNativeLookAndFeel()
    {
        return isSupportedLookAndFeel();
    }

    public boolean isSupportedLookAndFeel()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
