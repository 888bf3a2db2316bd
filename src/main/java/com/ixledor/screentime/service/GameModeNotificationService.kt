package com.ixledor.screentime.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.ixledor.screentime.util.AppUtils

/**
 * Silences other apps while game mode is on: all of them in block-all mode, else the apps whose
 * flag the choose-apps screen stored as true.
 */
class GameModeNotificationService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != packageName && AppUtils.getBoolean(this, "GAMEMODE", false) &&
            (AppUtils.getBoolean(this, "IS_BLOCK_ALL", true) || AppUtils.getBoolean(this, sbn.packageName, false))
        ) {
            cancelNotification(sbn.key)
        }
    }
}
