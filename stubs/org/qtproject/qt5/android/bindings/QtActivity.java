/*
 * Stand-in for the Qt 5 host's QtActivity, which loads the Qt libraries and runs the app's native
 * side. Here it is a plain Activity: BradavioAddons only calls the Activity methods it inherits.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
