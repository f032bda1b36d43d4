/*
 * Resolves string resources through the application context, so ApplicationLoader.onCreate must
 * have set that context first.
 */
package org.telegram.messenger;

public class LocaleController {
    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatString(int res, Object... args) {
        return ApplicationLoader.applicationContext.getString(res, args);
    }
}
