/*
 * Stand-in for the client application that NET.jar holds on a real NE: the factory whose
 * static setters Bootstrap calls by reflection before it runs NET.jar's Main-Class. It only keeps
 * what it is given, for ClientMain to show.
 */
package sellatix.cms.loader;

import sellatix.launcher.CmsClassLoader;

public class ElementFactory
{
    private static CmsClassLoader parent;
    private static String baseUrl;

    public static void setParent(CmsClassLoader cl)
    {
        parent = cl;
    }

    public static void setBaseUrl(String url)
    {
        baseUrl = url;
    }

    public static CmsClassLoader getParent()
    {
        return parent;
    }

    public static String getBaseUrl()
    {
        return baseUrl;
    }
}
