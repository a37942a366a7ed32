// Stand-in for the retired analytics service (Google Analytics' GoogleAnalytics role): it keeps the
// app's calls running and sends nothing anywhere.
package analytics;

import android.app.Activity;
import android.content.Context;

public class AnalyticsManager {

    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
