/*
 * Runs the shared plugin tests against mytmo's MyEE, plus a check that copyFiles refuses a target
 * outside the cache folder.
 */
package uk.co.ee.mytmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.junit.Test;

import uk.co.ee.PluginJobs;

public class PluginTest extends PluginJobs {
    @Override
    protected Class<? extends Activity> activityClass() {
        return MyEE.class;
    }

    @Test
    public void copiesNothingOutsideTheCacheFolder() throws Exception {
        // The target resolves to escaped/placeholder.png beside the external cache folder;
        // deleting it first means any file found afterwards came from this call.
        File outside = new File(activity.getExternalCacheDir(), "../escaped/placeholder.png");
        outside.delete();
        PluginResult result = exec("AppUtilsPlugin", "copyFiles", "[\"/img\", \"/../escaped\"]").await(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertFalse(outside.exists());
    }
}
