/*
 * Tests AbstractUsageMonitor through a Monitor subclass. Its clock and version code are fields of
 * the test, so time moves only through daysPass and an upgrade happens by assigning versionCode.
 * Every Monitor persists through SharedPreferencesUsagePersistence on the Robolectric application,
 * so several monitors in one test share stored counters, as relaunches of an app would. The single
 * registered statement counts its firings in nbRatingRequests and can be made to throw. The tests
 * cover firing and quiet periods, failing events, day counting across a daylight-saving change,
 * install-date renewal, visibility durations, app-event helpers and persistence.
 */
package name.galley.android.usagemonitor;

import static name.galley.android.usagemonitor.AbstractUsageMonitor.DAY;
import static name.galley.android.usagemonitor.AbstractUsageMonitor.EVENT_CLICK_GOTO_MARKET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageMonitorTest {
	
	/**
	 * Noon keeps whole-day steps clear of midnight in the default zone.
	 */
	private long now = new Calendar.Builder().setDate(2026, Calendar.JANUARY, 5).setTimeOfDay(12, 0, 0).build().getTimeInMillis();
	private int versionCode = 3;
	private int nbRatingRequests = 0;
	private boolean ratingRequestFails = false;
	
	/** An app's monitor: after 2 days of use, ask for a rating, at most once every 3 days. */
	class Monitor extends AbstractUsageMonitor {
		Monitor() {
			// Both lambdas read test fields on each call, so changes to now and versionCode take
			// effect without building a new Monitor.
			super(new SharedPreferencesUsagePersistence(RuntimeEnvironment.getApplication()), () -> now, () -> versionCode);
		}
		
		@Override
		protected void initStatements() {
			registerStatement(usageMgr -> usageMgr.getNbDaysOfEffectivUsage() >= 2, new Event("ASK_RATING") {
				public void run() {
					nbRatingRequests++;
					if (ratingRequestFails) {
						throw new IllegalStateException("no window");
					}
				}
			}, 3, DAY);
		}
	}
	
	private void daysPass(int nbDays) {
		now += nbDays * DAY;
	}
	
	@Test
	public void statementFiresOnceItsConditionHoldsAndRespectsItsQuietPeriod() {
		Monitor monitor = new Monitor();
		// First day: one day of use is below the threshold of 2, so nothing fires.
		monitor.recordDailyExecution();
		monitor.evaluateConditions();
		assertEquals(0, nbRatingRequests);
		
		daysPass(1);
		monitor.recordDailyExecution();
		monitor.evaluateConditions();
		assertEquals(1, nbRatingRequests);
		// The request just fired, so its latest event is 0 days old.
		assertEquals(0, monitor.howLongSinceLatestEvent("ASK_RATING", DAY));
		
		// Two days after the firing is still under the 3-day quiet period, so the condition holds
		// but no request is made. On the third day the period has run out and the statement fires
		// again.
		daysPass(2);
		monitor.evaluateConditions();
		assertEquals(1, nbRatingRequests);
		daysPass(1);
		monitor.evaluateConditions();
		assertEquals(2, nbRatingRequests);
	}
	
	@Test
	public void eventThatThrowsIsNotRecordedAndFiresAgain() {
		Monitor monitor = new Monitor();
		monitor.recordDailyExecution();
		daysPass(1);
		monitor.recordDailyExecution();
		// The event throws, yet evaluateConditions returns normally. The throw leaves no record,
		// so the next evaluation runs the event again, making two requests.
		ratingRequestFails = true;
		monitor.evaluateConditions();
		assertFalse(monitor.didEventOccured("ASK_RATING"));
		monitor.evaluateConditions();
		assertEquals(2, nbRatingRequests);
	}
	
	@Test
	public void daysOfUseCountEachDayOnce() {
		Monitor monitor = new Monitor();
		assertEquals(0, monitor.getNbDaysOfEffectivUsage());
		monitor.recordVeryFirstExecution();
		// A second record on the same day doesn't add a day.
		monitor.recordDailyExecution();
		monitor.recordDailyExecution();
		daysPass(2);
		// Has no effect: the first-execution date stays at day 0, which is why 3 days since first
		// execution is expected later.
		monitor.recordVeryFirstExecution();
		monitor.recordDailyExecution();
		daysPass(1);
		// Two fresh monitors on day 3 still count that day once. The days of use are 0, 2 and 3,
		// giving 3.
		new Monitor().recordDailyExecution();
		new Monitor().recordDailyExecution();
		assertEquals(3, monitor.getNbDaysOfEffectivUsage());
		assertEquals(3, monitor.getNbDaysSinceVeryFirstExecution());
	}
	
	@Test
	public void daysSinceLastUseCountWholeDaysAcrossADaylightSavingChange() {
		TimeZone defaultZone = TimeZone.getDefault();
		// The two days in Paris time include the change to summer time, so one local day is 23
		// hours long. The expected value of 2 shows that whole days are counted across it.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			now = new Calendar.Builder().setDate(2026, Calendar.MARCH, 28).setTimeOfDay(12, 0, 0).build().getTimeInMillis();
			Monitor monitor = new Monitor();
			monitor.recordDailyExecution();
			daysPass(2);
			monitor.recordDailyExecution();
			assertEquals(2, monitor.readLong("i_NB_DAYS_SINCE_LAST_USE", -1));
		} finally {
			// Restores the JVM-wide default zone so other tests keep their own.
			TimeZone.setDefault(defaultZone);
		}
	}
	
	@Test
	public void installDateRenewsOnlyWhenTheVersionCodeRises() {
		Monitor monitor = new Monitor();
		monitor.recordDailyExecution();
		daysPass(2);
		// A lower version code than the stored 3 doesn't renew the install date, so the result is
		// 2 days. Rising to 4 renews it, giving 0.
		versionCode = 2;
		monitor.recordDailyExecution();
		assertEquals(2, monitor.getNbDaysSinceLastInstallation());
		
		versionCode = 4;
		monitor.recordDailyExecution();
		assertEquals(0, monitor.getNbDaysSinceLastInstallation());
	}
	
	@Test
	public void visibilityDurationsAddUp() {
		Monitor monitor = new Monitor();
		// 30 plus 60 minutes gives 90 minutes, and the hours are truncated to 1.
		monitor.recordEventAddVisibilityDuration(30 * AbstractUsageMonitor.MINUTE);
		monitor.recordEventAddVisibilityDuration(60 * AbstractUsageMonitor.MINUTE);
		assertEquals(1, monitor.getUsageDurationInHour());
		assertEquals(90, monitor.getUsageDurationInMinutes());
	}
	
	@Test
	public void appEventsAreDatedByTheMonitorsClock() {
		Monitor monitor = new Monitor();
		// An event that never occurred reports Long.MAX_VALUE, which is larger than any quiet
		// period.
		assertEquals(Long.MAX_VALUE, monitor.howLongSinceLatestEvent(EVENT_CLICK_GOTO_MARKET, DAY));
		monitor.eventClickGotoMarket();
		daysPass(2);
		assertTrue(monitor.didClickToMarketOccured());
		assertEquals(2, monitor.howLongSinceLatestEvent(EVENT_CLICK_GOTO_MARKET, DAY));
		
		// A canceled payment doesn't count as an attempt, while a failed one does; the persistence
		// test shows a succeeded one counts too.
		monitor.eventDonatePaymentCanceled();
		assertFalse(monitor.didPaymentTentativeOccured());
		monitor.eventDonatePaymentFailed();
		assertTrue(monitor.didPaymentTentativeOccured());
		
		monitor.eventNotificationSent();
		monitor.eventNotificationSent();
		assertEquals(2, monitor.getNbEvenNotificationFired());
	}
	
	@Test
	public void aNewMonitorReadsWhatAnEarlierOneWrote() {
		Monitor first = new Monitor();
		first.recordDailyExecution();
		first.recordEventAddVisibilityDuration(2 * AbstractUsageMonitor.HOUR);
		first.eventDonatePaymentSucceeded();
		
		// A new monitor reads the same preferences, so it sees the day, the two hours and the
		// payment written by the first.
		Monitor second = new Monitor();
		assertEquals(1, second.getNbDaysOfEffectivUsage());
		assertEquals(2, second.getUsageDurationInHour());
		assertTrue(second.didPaymentTentativeOccured());
	}

}
