/*
 * Callback for named app-wide notifications delivered by App.sendNotification.
 */
package com.obletec.utils;

public interface AppNotificationListener {

	void onAppNotification(String name, Object object);
	
}
