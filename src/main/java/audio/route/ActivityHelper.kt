package audio.route

import android.app.Activity

/** Holds the Activity that the controller was created for. */
class ActivityHelper(val activity: Activity)
