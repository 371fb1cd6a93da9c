package com.selroren.dsfchgktjigbf;

import android.content.Context;

/** The app's name, which the share text uses when nothing plays. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label (the manifest's application label). */
    public static int getLabelId(Context context) {
        // labelRes is 0 when the manifest label is a literal string, and getLabel then throws.
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
