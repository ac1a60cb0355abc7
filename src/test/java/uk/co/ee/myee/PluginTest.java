/*
 * Runs the shared plugin tests against the myee app's MyEE activity.
 */
package uk.co.ee.myee;

import android.app.Activity;

import uk.co.ee.PluginJobs;

public class PluginTest extends PluginJobs {
    @Override
    protected Class<? extends Activity> activityClass() {
        return MyEE.class;
    }
}
