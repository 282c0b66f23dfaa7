// Stand-in for androidx.activity.result.ActivityResult (Jetpack activity, Android only): the result
// code and Intent that an activity started for a result hands back.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)
