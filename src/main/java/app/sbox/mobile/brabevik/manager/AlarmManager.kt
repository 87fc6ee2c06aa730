/*
 * Each reminder is stored in the "alarms" preferences as the event's JSON. Its key is the event's
 * id, or its name when it has no id. The reminder is tied to a system alarm through a
 * PendingIntent whose request code is that key's hash, and add and remove always update both the
 * preference and the alarm.
 */
package app.sbox.mobile.brabevik.manager

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.sbox.mobile.brabevik.MainActivity
import app.sbox.mobile.brabevik.SboxApplication
import org.json.JSONObject

// Event reminders, kept by event across runs, each with a system alarm at the event's start that opens the app.
class AlarmManager private constructor() {

    private val context get() = SboxApplication.instance
    private val prefs get() = context.getSharedPreferences("alarms", Context.MODE_PRIVATE)

    private fun keyOf(event: JSONObject) = event.optString("id", event.optString("name"))

    /**
     * Building the same request code and target again yields a matching PendingIntent. That match
     * is what lets removeAlarm cancel the alarm that addAlarm set.
     */
    private fun intentFor(event: JSONObject) = PendingIntent.getActivity(
        context, keyOf(event).hashCode(), Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private val system get() = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager

    fun hasAlarm(event: JSONObject) = prefs.contains(keyOf(event))

    fun addAlarm(event: JSONObject) {
        val start = event.optLong("startUtcMs")
        prefs.edit().putString(keyOf(event), event.toString()).apply()
        system.set(android.app.AlarmManager.RTC_WAKEUP, start, intentFor(event))
    }

    fun removeAlarm(event: JSONObject) {
        prefs.edit().remove(keyOf(event)).apply()
        system.cancel(intentFor(event))
    }

    companion object {
        private val instance = AlarmManager()

        fun getInstance() = instance
    }
}
