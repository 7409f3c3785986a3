// Stand-in for the IronSource mediation SDK, which no registry here serves: it is only told of the
// activity's pause and resume, and has nothing to do with them here.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
