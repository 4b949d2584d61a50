/*
 * Keeps the tracker's state in one private preferences file; setString commits synchronously, so
 * the value is written when it returns.
 */
package storage

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

// 트래커 상태를 앱의 SharedPreferences 에 보관
class PrefsStore(application: Application) {

    val prefs: SharedPreferences =
        application.getSharedPreferences("screen_view_tracker", Context.MODE_PRIVATE)

    fun setString(key: String, value: String) {
        prefs.edit(commit = true) { putString(key, value) }
    }
}
