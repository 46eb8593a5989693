package sellatix.util;

/**
 * Utility class that deals with comparison of different types.
 */
public class ComparisonUtil
{
    /**
     * Compares two <code>int</code> values numerically.
     *
     * @param one  The first <code>int</code> to compare.
     * @param two  The second <code>int</code> to compare. 
     * @return An integer value as defined by java.util.Comparator#compare(Object, Object)
     */
    public static int compare(int one, int two)
    {      
        // Explicit comparisons avoid the overflow of one - two. For example, Integer.MIN_VALUE - 1
        // wraps to a positive value.
        if (one < two)
            return -1;
        else  if (one > two)
            return 1;
        else
            return 0;
    }

    /**
     * Compares two <code>long</code> values numerically.
     *
     * @param one  The first <code>long</code> to compare.
     * @param two  The second <code>long</code> to compare. 
     * @return An integer value as defined by java.util.Comparator#compare(Object, Object)
     */
    public static int compare(long one, long two)
    {      
        if (one < two)
            return -1;
        else  if (one > two)
            return 1;
        else
            return 0;
    }

    /**
     * Compares two <code>float</code> values numerically.
     *
     * @param one  The first <code>float</code> to compare.
     * @param two  The second <code>float</code> to compare. 
     * @return An integer value as defined by java.util.Comparator#compare(Object, Object)
     */
    public static int compare(float one, float two)
    {      
        // NaN fails both tests, so it compares equal (0) to anything, and -0.0f equals 0.0f. This
        // differs from the Float overload, whose compareTo orders NaN highest and -0.0f below
        // 0.0f.
        if (one < two)
            return -1;
        else  if (one > two)
            return 1;
        else
            return 0;
    }

    /**
     * Compares two <code>double</code> values numerically.
     *
     * @param one  The first <code>double</code> to compare.
     * @param two  The second <code>double</code> to compare. 
     * @return An integer value as defined by java.util.Comparator#compare(Object, Object)
     */
    public static int compare(double one, double two)
    {      
        // Same NaN and signed-zero behavior as the float overload. It differs from compare(Double,
        // Double).
        if (one < two)
            return -1;
        else  if (one > two)
            return 1;
        else
            return 0;
    }
    
    /**
     * Compares two <code>Integer</code> objects numerically.
     *
     * @param one  The first <code>Integer</code> to compare.
     * @param two  The second <code>Integer</code> to compare. 
     * @return An integer value as defined by java.util.Comparator#compare(Object, Object)
     */
    public static int compare(Integer one, Integer two)
    {      
        // A null argument throws NullPointerException.
        return one.compareTo(two);
    }

    /**
     * Compares two <code>Float</code> objects numerically.
     *
     * @param one  The first <code>Float</code> to compare.
     * @param two  The second <code>Float</code> to compare. 
     * @return An integer value as defined by java.util.Comparator#compare(Object, Object)
     */
    public static int compare(Float one, Float two)
    {      
        return one.compareTo(two);
    }

    /**
     * Compares two <code>Double</code> objects numerically.
     *
     * @param one  The first <code>Double</code> to compare.
     * @param two  The second <code>Double</code> to compare. 
     * @return An integer value as defined by java.util.Comparator#compare(Object, Object)
     */
    public static int compare(Double one, Double two)
    {      
        return one.compareTo(two);
    }
}
