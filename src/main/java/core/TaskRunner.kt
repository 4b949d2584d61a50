/*
 * Runs the tracker's background work on one HandlerThread and posts its reports as JSON to the
 * configured server. Callers queue jobs through worker(). sendPages and sendAdAttached post first
 * and change the tracker's preferences only after a 2xx answer, so a failed send leaves them for a
 * later try.
 */
package core

import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.edit
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import tracking.ScreenViewTracker

// 트래커의 작업 스레드와 광고 서버 전송을 맡는 싱글톤
class TaskRunner private constructor() {

    // 광고 서버 주소 (앱이 설정)
    var serverUrl = "http://127.0.0.1:8080"

    private val thread = HandlerThread("TaskRunner").apply { start() }
    private val handler = Handler(thread.looper)

    fun worker(): Handler = handler

    // 페이지 뷰 리포트 전송, 성공 시 전송 시각과 백그라운드 시각을 저장하고 보류분 삭제
    fun sendPages(pages: String, tracker: ScreenViewTracker) {
        if (!post("/pages", pages)) return
        val now = System.currentTimeMillis()
        val prefs = tracker.store.prefs
        // Appends this send's time to the stored list, so "[]" becomes "[now]". The edit below
        // writes the list, stores the same time as the background time and removes the deferred
        // report, all in one synchronous commit.
        val invokeList = JSONArray(prefs.getString("adrop_pages_invoke_list", "[]") ?: "[]").put(now)
        prefs.edit(commit = true) {
            putString("adrop_pages_invoke_list", invokeList.toString())
            putLong("adrop_background_at", now)
            remove("adrop_pages")
        }
    }

    // 광고가 붙은 화면 전송, 성공 시 유닛ID별 화면 목록 저장
    fun sendAdAttached(data: JSONObject, tracker: ScreenViewTracker, attached: JSONObject) {
        if (!post("/ad-attached", data.toString())) return
        tracker.store.setString("adrop_ad_attached", attached.toString())
    }

    /**
     * True only for a 2xx status. Any IOException, including a malformed URL, gives false.
     */
    private fun post(path: String, body: String): Boolean = try {
        val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        false
    }

    companion object {
        /**
         * lazy is synchronized by default, so there is one instance, created by the first
         * getInstance call, and that call also starts the thread.
         */
        private val runner by lazy { TaskRunner() }

        fun getInstance(): TaskRunner = runner
    }
}
