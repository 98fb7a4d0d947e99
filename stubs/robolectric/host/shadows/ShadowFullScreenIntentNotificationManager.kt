/*
 * Stand-in for the Android host's full-screen-intent check, which Robolectric leaves unanswered
 * (always false): NotificationManager.canUseFullScreenIntent answers whether the app holds
 * USE_FULL_SCREEN_INTENT in the host's permission state. Install it with @Config(shadows = ...).
 */
package host.shadows

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class ShadowFullScreenIntentNotificationManager : ShadowNotificationManager() {
	@Implementation(minSdk = 34)
	protected fun canUseFullScreenIntent(): Boolean {
		val app = RuntimeEnvironment.getApplication()
		return app.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED
	}
}
