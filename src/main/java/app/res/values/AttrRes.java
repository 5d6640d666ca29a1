/*
 * Holds int constants that name attribute resources, including font-provider, fast-scroll and
 * list-layout attributes. As compile-time constants, they are inlined into the code that uses
 * them, so any class that reads them must be rebuilt after a value changes.
 */
package app.res.values;

public final class AttrRes {
    public static final int alpha = 2130968616;
    public static final int fastScrollEnabled = 2130968853;
    public static final int fastScrollHorizontalThumbDrawable = 2130968854;
    public static final int fastScrollHorizontalTrackDrawable = 2130968855;
    public static final int fastScrollVerticalThumbDrawable = 2130968856;
    public static final int fastScrollVerticalTrackDrawable = 2130968857;
    public static final int font = 2130968860;
    /**
     * The six fontProvider entries have consecutive values from 2130968863 to 2130968868.
     */
    public static final int fontProviderAuthority = 2130968863;
    public static final int fontProviderCerts = 2130968864;
    public static final int fontProviderFetchStrategy = 2130968865;
    public static final int fontProviderFetchTimeout = 2130968866;
    public static final int fontProviderPackage = 2130968867;
    public static final int fontProviderQuery = 2130968868;
    public static final int fontStyle = 2130968869;
    public static final int fontVariationSettings = 2130968870;
    public static final int fontWeight = 2130968871;
    public static final int layoutManager = 2130968936;
    public static final int reverseLayout = 2130969031;
    public static final int spanCount = 2130969059;
    public static final int stackFromEnd = 2130969065;
    public static final int ttcIndex = 2130969179;
    /**
     * This field comes after ttcIndex even though its value is lower; the order of fields in the
     * class has no effect on any value.
     */
    public static final int recyclerViewStyle = 2130969030;
}
