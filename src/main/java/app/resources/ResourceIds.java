package app.resources;

/**
 * Holds a resource id as a plain constant.
 */
public final class ResourceIds
{
    public final static int resourceId;

    /**
     * Because it is assigned in a static block, callers cannot inline it as a compile-time
     * constant.
     */
    static
    {

        resourceId                                    = 2131297584;
    }
}
