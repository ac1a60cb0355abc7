/*
 * Runs the shared start-up tests against myee's MyEE activity.
 */
package uk.co.ee.myee;

import android.app.Activity;

import uk.co.ee.StartJobs;

public class StartTest extends StartJobs {
    @Override
    protected Class<? extends Activity> activityClass() {
        return MyEE.class;
    }
}
