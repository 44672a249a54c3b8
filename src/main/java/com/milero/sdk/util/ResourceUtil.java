/*
 * Looks up a resource id by name and type in the running app's package through
 * Resources.getIdentifier; each typed getter only fixes the type string.
 */
package com.milero.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, so the SDK needs no R class.
 */
public class ResourceUtil {

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return get(context, name, "style");
    }

    public static int getColorId(Context context, String name) {
        return get(context, name, "color");
    }

    public static int getAnimId(Context context, String name) {
        return get(context, name, "anim");
    }

    private static int get(Context context, String name, String type) {
        // Gives 0 when no resource of that name and type exists, for example getLayoutId with a
        // missing layout name, and callers must not use that 0 as an id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
