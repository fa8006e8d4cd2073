/*
 * Keeps an ongoing notification posted while the service runs: onCreate clears notifications 531
 * and 532 and then posts 531, and onDestroy clears both. Removing the app's task stops the
 * service, so onDestroy runs and the notification disappears.
 */
package com.mivivio.mivivio_mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class Notif_srv extends Service {
	
	NotificationManager notificationManager=null;
	
	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) Notif_srv.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new NotificationCompat.Builder(Notif_srv.this).setContentTitle("MIVIVIO-MOBILE")
                .setContentText("Aplikacja Mivivio jest uruchomiona")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true).build();
		// Cancelling first avoids leaving a stale 532 beside the freshly posted 531.
		if (notificationManager!=null){
			notificationManager.cancel(531);
			notificationManager.cancel(532);
			notificationManager.notify(531, notification);
		}
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    stopSelf();
	}
	
	@Override
	public void onDestroy() {
		if (notificationManager!=null){
			notificationManager.cancel(531);
			notificationManager.cancel(532);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is only started.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then posts the notification again.
		return START_STICKY;
	}
}
