package com.ralrazo.ui.screens.invite

import com.ralrazo.notificationhistory.NotShown
import com.ralrazo.notificationhistory.Notice
import com.ralrazo.notificationhistory.NotificationHistory
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

/**
 * Posts [notice] as a banner and keeps it in History. A notice already marked as not shown is
 * only kept. The desktop posts banners through the system tray; where there is no tray the
 * notice is kept as not shown because notifications are off.
 */
fun showNotice(notice: Notice) {
    if (notice.notShown != null) {
        NotificationHistory.record(notice)
        return
    }
    val posted = TrayBanner.post(notice.title, notice.body)
    NotificationHistory.record(if (posted) notice else notice.copy(notShown = NotShown.NOTIFICATIONS_OFF))
}

/** The tray icon banners are posted from, added on the first banner. */
private object TrayBanner {
    private var icon: TrayIcon? = null

    @Synchronized
    fun post(title: String, body: String): Boolean = runCatching {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return false
        val tray = icon ?: TrayIcon(dot(), "Calendar").also {
            it.isImageAutoSize = true
            SystemTray.getSystemTray().add(it)
            icon = it
        }
        tray.displayMessage(title, body, TrayIcon.MessageType.INFO)
        true
    }.getOrDefault(false)

    // A filled dot, so the icon shows in the tray.
    private fun dot(): BufferedImage = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).also { image ->
        val g = image.createGraphics()
        g.color = java.awt.Color(180, 83, 9)
        g.fillOval(1, 1, 14, 14)
        g.dispose()
    }
}
