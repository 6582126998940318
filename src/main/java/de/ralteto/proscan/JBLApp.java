/*
 * Stores the application object when constructed, so getContext() can return it to code holding no
 * Context.
 */
package de.ralteto.proscan;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class JBLApp extends MultiDexApplication {
    private static JBLApp instance;

    public JBLApp() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
