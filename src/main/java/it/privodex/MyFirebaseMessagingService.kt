/*
 * Turns each incoming push message into a system notification that opens MainActivity.
 * sendNotification copies the url_android and action data values into the intent and wraps it in a
 * PendingIntent. It then builds the notification from the message's title and body, makes sure the
 * channel exists, and posts it. The builder and the channel share the id "push_notification01",
 * which the notification needs in order to show on Android 8 and later.
 */
package it.privodex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService()
{
    /**
     * Holds the url_android value of the last message that carried data; each such message
     * overwrites it.
     */
    var urlNotifica: String? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage)
    {
        Log.e("Notifica", remoteMessage.data.toString())

        val intent = Intent(this, MainActivity::class.java)

        //passo l'url e la action
        if (remoteMessage.data.values.isNotEmpty()) {
            // Reached only when the data map has at least one value. A missing key still puts a
            // null extra, so data holding only action gives url_android null.
            this.urlNotifica = remoteMessage.data["url_android"]
            val action = remoteMessage.data["action"]
            intent.putExtra("url_android", urlNotifica)
            intent.putExtra("action", action)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Log.e("URL Notifica", this.urlNotifica.toString())
        }

        //gestiamo con distinzione della versione di android
        val pendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
                // message replaces the previous extras. Android 12 and later require a mutability
                // flag to be given.
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            else PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Title and body come from the notification payload; a data-only message gives null for
        // both.
        val notificationBuilder = NotificationCompat.Builder(this, "push_notification01")
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_notification2))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(remoteMessage.notification?.body)
            .setContentTitle(remoteMessage.notification?.title)
            .setSound(defaultSoundUri).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        notificationBuilder.setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if(remoteMessage.notification?.icon != null) {
            // Both branches create the channel and post in the same way; this one also sets the
            // large icon again.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_notification2))

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel("push_notification01", "push_notification", NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }

            // Id 0 means every new notification replaces the one still shown.
            notificationManager.notify(0, notificationBuilder.build())
        }
        else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                val channel = NotificationChannel("push_notification01", "push_notification", NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }

            notificationManager.notify(0, notificationBuilder.build())
        }
    }
}
