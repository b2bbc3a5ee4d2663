/*
 * Fixed build flags: plugin-only and standalone report true, groundschool restriction reports
 * false.
 */
package info.androidhive.speechtotext;

public class BuildConstants {
    public static boolean isPluginOnly() {
        return true;
    }

    public static boolean canStandalone() {
        return true;
    }

    public static boolean restrictGroundschool() {
        return false;
    }
}
