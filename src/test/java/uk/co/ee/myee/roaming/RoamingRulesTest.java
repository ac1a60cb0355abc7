/*
 * Checks how BundleUsageItem counts usage against a bundle's allowance and repeats. One test goes
 * through CostHandler: it sends two call bundles and a five-minute call cost, waits for a usage
 * query's answer, then reads the stored items back through BundleUsageDAO. The other two call
 * addUsage on a single item, for renewal past expiry and for an expired bundle with no repeats.
 */
package uk.co.ee.myee.roaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ee.myee.roaming.database.BundleUsageDAO;
import uk.co.ee.myee.roaming.model.BundleUsageItem;
import uk.co.ee.myee.roaming.model.CallCostItem;
import uk.co.ee.myee.roaming.model.CostItem;

/** The bundle rules that cost tracking rests on. */
@RunWith(RobolectricTestRunner.class)
public class RoamingRulesTest {
    private static final long DAY = RoamingUtils.DAY_MS;

    /**
     * Current time in milliseconds from a default Calendar, passed as the time of each usage.
     */
    private static long localNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    @Test
    public void usageRollsOverIntoRepeatsThenIntoTheNextBundle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CostHandler earlier = CostHandler.getCostHandler(context);
        // Stops any handler already running and waits up to 10 seconds for its looper thread to
        // end before new work is sent.
        earlier.stop();
        earlier.getLooper().getThread().join(10000);

        long now = RoamingUtils.getBundleComparisonTime();
        // The first bundle allows 2 with 1 repeat; the second allows 10 with none and expires a
        // day later.
        BundleUsageItem first = new BundleUsageItem(1, BundleUsageItem.TYPE_CALLS, 7, now + DAY, 2, 1);
        BundleUsageItem next = new BundleUsageItem(2, BundleUsageItem.TYPE_CALLS, 7, now + 2 * DAY, 10, 0);
        CostHandler.sendNewBundles(context, new BundleUsageItem[] {first, next});
        CostHandler.sendNewCostItems(context, new CostItem[] {new CallCostItem(localNow(), "+33612345678", true, 300)});
        final CountDownLatch counted = new CountDownLatch(1);
        // The test relies on this query being answered only after the bundles and cost sent above
        // are handled.
        CostHandler.getBundleUsage(context, aUsage -> counted.countDown());
        assertTrue(counted.await(10, TimeUnit.SECONDS));

        BundleUsageItem[] voice = new BundleUsageDAO(context).getActiveUsageItem(BundleUsageItem.TYPE_CALLS, now);
        // Traced: 300 seconds make 5 minutes; 2 fill the first bundle, its repeat renews it and
        // takes 2 more, so used reads 2 and repeatUsed 1, and the fifth minute goes to the next
        // bundle.
        assertEquals("5 minutes: 2, a repeat of 2, then 1 into the next bundle", 1, voice[0].getRepeatUsed());
        assertEquals(2, voice[0].getUsed());
        assertEquals(1, voice[1].getUsed());
        CostHandler.getCostHandler(context).stop();
    }

    @Test
    public void aRepeatingBundleRenewsPastTheCostTimeAndKeepsCounting() {
        long now = RoamingUtils.getBundleComparisonTime();
        BundleUsageItem voice = new BundleUsageItem(3, BundleUsageItem.TYPE_CALLS, 1, now - DAY * 3 / 2, 10, 1);
        voice.addUsage(2, localNow());
        assertTrue("renewed expiry lies after the cost time", voice.getExpiry() > now);
        // Expiry starts a day and a half back; renewal moves it 2 days on, to half a day ahead of
        // now.
        assertEquals(now - DAY * 3 / 2 + 2 * DAY, voice.getExpiry());
        assertEquals("it fits, none left over", 0, voice.addUsage(3, localNow()));
        assertEquals(5, voice.getUsed());
    }

    @Test
    public void anExpiredBundleWithoutRepeatsCountsNothing() {
        long now = RoamingUtils.getBundleComparisonTime();
        BundleUsageItem voice = new BundleUsageItem(4, BundleUsageItem.TYPE_CALLS, 1, now - DAY, 10, 0);
        assertFalse(voice.withinExpiry(now));
        // With no repeat to renew it, the 5 are neither counted nor returned as left over.
        assertEquals(0, voice.addUsage(5, localNow()));
        assertEquals(0, voice.getUsed());
    }
}
