// Stand-in for Unity's player activity. The engine is the host that loads this plug-in and is not
// rebuilt here: this plain Activity lets the plug-in's activities start and run their own code.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
