/*
 * Runs the shared roaming tests against the myee app's MyEE activity.
 */
package uk.co.ee.myee;

import android.app.Activity;

import uk.co.ee.RoamingJobs;

public class RoamingTest extends RoamingJobs {
    @Override
    protected Class<? extends Activity> activityClass() {
        return MyEE.class;
    }
}
