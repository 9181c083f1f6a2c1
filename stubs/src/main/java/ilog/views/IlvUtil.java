// Stand-in for the commercial ILOG JViews chart library (ilog.views.IlvUtil): it checks no licence
// key; the keys the start-up registers are accepted and ignored.
package ilog.views;

public class IlvUtil
{
    public static void registerKey(String key)
    {
    }
}
