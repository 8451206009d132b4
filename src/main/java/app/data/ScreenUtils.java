/*
 * Keeps the application-wide resources in step with one activity's resources. It copies whatever
 * that activity reports at the moment of the call, so it must run after the activity has its new
 * configuration.
 */
package app.data;

import android.app.Activity;
import android.content.res.Resources;

public class ScreenUtils {
    /**
     * Gives the Application's resources the activity's new configuration and metrics, so that sizes
     * read through the Application (dp conversions, is_tablet) follow a rotation.
     */
    @SuppressWarnings("deprecation")
    public static void applyConfiguration(Activity activity) {
        Resources resources = activity.getResources();
        activity.getApplicationContext().getResources()
                .updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
    }
}
