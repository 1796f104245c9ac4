// Stand-in for Unity's engine class (the engine is not rebuilt here): only the activity the bridge runs on.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Unity sets this itself; here only tests set it.
	 */
	public static Activity currentActivity;
}
