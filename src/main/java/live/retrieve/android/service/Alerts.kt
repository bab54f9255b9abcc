/*
 * Posts notifications on the alerts channel when collection has stopped or the server rejects the
 * device token, and clears the stopped one. Both public alerts go through post, which builds the
 * notification and uses open for the tap action that launches MainActivity. Each alert kind has
 * one fixed id, so posting it again replaces the earlier one instead of stacking.
 */
package live.retrieve.android.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import live.retrieve.android.MainActivity
import live.retrieve.android.R
import live.retrieve.android.RetrieveApp
import live.retrieve.android.setup.Perms

/**
 * User-facing alerts when collection has stopped or the device token was
 * rejected by the server. Tapping the notification opens the app (optionally
 * asking it to resume collection).
 */
object Alerts {
    /**
     * Fixed ids mean a repeated alert updates the existing notification, and setOnlyAlertOnce
     * keeps that update silent.
     */
    private const val ID_STOPPED = 7201
    private const val ID_AUTH = 7202

    /**
     * Request codes 11 and 12 keep the resume and non-resume intents as separate PendingIntents,
     * so FLAG_UPDATE_CURRENT on one does not overwrite the other's resume extra.
     */
    private fun open(context: Context, resume: Boolean): PendingIntent = PendingIntent.getActivity(
        context, if (resume) 11 else 12,
        Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_RESUME_COLLECTION, resume)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun post(context: Context, id: Int, title: String, text: String, resume: Boolean) {
        // Without notification permission the alert is dropped silently, with no other fallback.
        if (!Perms.notifications(context)) return
        val n = NotificationCompat.Builder(context, RetrieveApp.CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open(context, resume))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A failing notify is swallowed, so callers never see an exception.
        runCatching { NotificationManagerCompat.from(context).notify(id, n) }
    }

    fun collectionStopped(context: Context, text: String) {
        post(context, ID_STOPPED, "retrieve: сбор остановлен", text, resume = true)
    }

    fun authFailed(context: Context, detail: String) {
        post(
            context, ID_AUTH,
            "retrieve: токен отклонён",
            "Сервер не принимает токен устройства ($detail). Создайте новый токен в веб-приложении → Интеграции.",
            resume = false,
        )
    }

    /**
     * Only the stopped alert is cancelled; the token alert stays until the user taps or dismisses
     * it.
     */
    fun clear(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context).cancel(ID_STOPPED)
        }
    }
}
