package sellatix.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Gets build information from the Jar file Manifest.
 */
public final class BuildInfo
{
    /**
     * CTC version.
     */
    public static final String version;

    /**
     * CTC build date and time.
     */
    public static final String date;

    /**
     * CTC development version flag.
     */
    public static final String developmentVersion = "DEV";

    /**
     * Get the attributes and initialize class fields.
     */
    static
    {
        // Both values are read once, from the same manifest, when the class loads. A missing value
        // ends the JVM during class loading, on first use of BuildInfo.
        Attributes attrs = getAttributes();
        version = getBuildVersion(attrs);
        date = getBuildDate(attrs);
    }

    /**
     * Sanitize input string and turn it into something that is
     * readable and understandable by humans.
     *
     * @param in input to sanitize
     * @return Sanitized string
     */
    public static String sanitize(String in)
    {
        // Only the last space-separated word is reformatted; the text before it is kept. For
        // example, "Version 04.10-003C" becomes "Version 4.1.0 (04.10-003C)", and "10.50-010A"
        // becomes "10.5.0 (10.50-010A)". The input must not be null. A matching word needs a '-'
        // at index 4 or later. Non-matching input is returned unchanged.
        String prefix = "";
        String out = in;
        int p = in.lastIndexOf(" ");
        String dev = in;
        if ( p >= 0 )
        {
        	prefix = in.substring(0,p+1);
        	dev = in.substring(p+1);
        }
        if (dev.length() > 6 && dev.charAt(2) == '.' && dev.indexOf('-') >= 4)
        {
        	String v = dev.charAt(0) == '0' ? prefix + dev.substring(1,4) : prefix + dev.substring(0,4); 
        	int div = dev.indexOf('-');
        	out = v + "." + dev.substring(4,div) + 
        		" (" + dev + ")";
        }
        return out;
    }

    /**
     * Gets the version of CTC from the jar file manifest.
     * @param attrs the attributes from the jar file manifest
     * @return the version
     */
    private static String getBuildVersion(Attributes attrs)
    {
        // The version is the Specification-Version attribute; the date, below, is
        // Implementation-Version.
        String version = attrs.getValue(Attributes.Name.SPECIFICATION_VERSION);

        if (version == null)
        {
            System.err.println("Cannot find version information");
            // Exits with status 1 rather than returning null, so callers never see a null version.
            System.exit(1);
        }

        return version;
    }

    /**
     * Gets the build date of CTC from the jar file manifest.
     * @param attrs the attributes from the jar file manifest
     * @return the build date
     */
    private static String getBuildDate(Attributes attrs)
    {
        String date = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

        if (date == null)
        {
            System.err.println("Cannot find build date information");
            System.exit(1);
        }

        return date;
    }
 
    /**
     * Gets the attributes from the jar file manifest.
     * @return the attributes
     */
    private static Attributes getAttributes()
    {
        Attributes attrs = null;
        ClassLoader cl = BuildInfo.class.getClassLoader();

        // if the class has a class loader, then we read the manifest of its
        // jar file through it
        if (cl != null)
        {
            // The manifest is the one of the jar or folder that BuildInfo's own class file comes
            // from, whatever else is on the loader's path.
            URL url = cl.getResource("sellatix/util/BuildInfo.class");

            if (url != null)
            {
                InputStream is = null;
                try
                {
                    url = new URL(url, "../../META-INF/MANIFEST.MF");
                    is = url.openStream();
                    attrs = new Manifest(is).getMainAttributes();
                    
                }
                catch (java.io.IOException e)
                {
                    System.err.println(e.toString());
                    e.printStackTrace(System.err);
                    System.exit(1);  
                }
                finally
                {
                    // The stream is closed even when reading fails. A failed close also ends the
                    // JVM.
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                            
                        }
                        catch (java.io.IOException e)
                        {
                            System.err.println(e.toString());
                            e.printStackTrace(System.err);
                            System.exit(1);
                        }
                    }
                }

                if (attrs == null)
                {
                    System.err.println("Cannot get attributes for " + url.toString());
                    System.exit(1);
                }
            }
            else
            {
                System.err.println("Cannot get manifest for " + cl.toString());
                System.exit(1);
            }
        }
        else
        {
            // Without a class loader no manifest is read, and the JVM exits with status 1.
            System.err.println("No class loader for BuildInfo");
            System.exit(1);
        }

        return attrs;
    }
}
