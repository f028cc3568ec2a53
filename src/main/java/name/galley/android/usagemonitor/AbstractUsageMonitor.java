package name.galley.android.usagemonitor;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps usage counters and event timestamps in UsagePersistence. Registered events fire when their
 * condition holds and their quiet period has passed. Times are millisecond longs, and -1 means
 * "never recorded" on every read.
 */
public abstract class AbstractUsageMonitor {
	
	String LOG_TAG = "UsageMonitor";
	
	private UsagePersistence mUsagePersistence;
	private TimeProvider mTimeProvider;
	private AppDataProvider mAppDataProvider;
	
	public static final long MILLISECOND=1;
	public static final long SECOND=MILLISECOND*1000;
	public static final long MINUTE=SECOND*60;
	public static final long HOUR=MINUTE*60;
	public static final long DAY=HOUR*24;

	//--------------------------------------------------------------------------
	// Counters names 
	private static final String CURRENT_DAY_OF_USE = "i_CURRENT_DAY_OF_USE";
	private static final String LAST_DAY_OF_USE = "i_LAST_DAY_OF_USE";
	private static final String NB_DAYS_OF_EFFECTIVE_USE = "i_NB_DAYS_OF_EFFECTIVE_USE ";
	private static final String VERSION_CODE = "i_VERSION_CODE";
	private static final String VERSION_INSTALL_DATE = "i_VERSION_INSTALL_DATE";
	private static final String COUNTER_VISIBILITY_TIME = "COUNTER_VISIBILITY_TIME";
	private static final String NB_DAYS_SINCE_LAST_USE = "i_NB_DAYS_SINCE_LAST_USE";
	private static final String VERY_FIRST_EXECUTION_DATE = "i_VERY_FIRST_EXECUTION_DATE";
	
	// Events
	public static final String COUNTER_NB_NOTIFICATIONS = "COUNTER_NB_NOTIFICATIONS";
	public static final String EVENT_CLICK_GOTO_MARKET = "EVENT_CLICK_GOTO_MARKET";
	public static final String EVENT_DONATE_PAYMENT_CANCELED = "EVENT_DONATE_PAYMENT_CANCELED";
	public static final String EVENT_DONATE_PAYMENT_FAILED = "EVENT_DONATE_PAYMENT_FAILED";
	public static final String EVENT_DONATE_PAYMENT_SUCCEEDED = "EVENT_DONATE_PAYMENT_SUCCEEDED";
	
	//--------------------------------------------------------------------------
	// Cache variables to improve performances
	private long cacheLastRecordedUsageDate = -1;
	private long cacheVeryFirstExecutionDate = -1;
	
	//--------------------------------------------------------------------------
	// Statements (related to events, conditions and time rates)
	private List<Statement> mListOfStatements = new ArrayList<Statement>();
	
	//==========================================================================
	
	protected abstract void initStatements();
		
	
	//Constructor=================================================================
	public AbstractUsageMonitor(UsagePersistence usagePersistence, TimeProvider timeProvider, AppDataProvider appDataProvider) {
		mUsagePersistence = usagePersistence;
		mTimeProvider = timeProvider;
		mAppDataProvider = appDataProvider;
		// This runs from the superclass constructor, so subclass fields are not yet initialised.
		// mListOfStatements already exists, because field initialisers run first.
		initStatements();
	}
	
	
	
	//==évaluate conditions========================================================
	
	public void evaluateConditions() {
		
		debug("evaluateConditions - called");
		
		// Statements are evaluated in registration order. If run() throws, the fire date is not
		// recorded, so the event can fire again on the next pass.
		for (Statement st : mListOfStatements) {
			Event event = st.event;
			
			//Test the fire rate condition (do we respect the quiet time
			if (doWeRespectMaxFireRate(st)) {
				
				//evaluate the statement's condition
				debug("evaluateConditions - evaluate condition");
				
				if(st.condition.fulfilled(this) ) {
					
					debug("Firing event:"+event.getName());
					
					try {
						event.run();
						// condition has been met => record the date
						eventFired(event);
					} catch (RuntimeException re) {
						Log.e(LOG_TAG, "Error while firing event e="+re);
						Log.e(LOG_TAG, "Event causing the error was: "+event);
					}
				}
				
			}
		}
		
		debug("evaluateConditions - end");
		
	}
	
	//---------------------
	public long getNbDaysSinceVeryFirstExecution() {
		// Returns 0 when no first-execution date is stored.
		return readNbDaysBetween(mTimeProvider.currentTimeMillis(), VERY_FIRST_EXECUTION_DATE, 0);
	}
	
	public long getNbDaysSinceLastInstallation() {
		return readNbDaysBetween(mTimeProvider.currentTimeMillis(), VERSION_INSTALL_DATE, 0);
	}
	
	public long getNbDaysOfEffectivUsage() {
		// The counter grows by DAY per day of use, so dividing by DAY gives a count of days.
		return readDays(NB_DAYS_OF_EFFECTIVE_USE, 0);
	}
	
	public long getUsageDurationInHour() {
		// COUNTER_VISIBILITY_TIME holds total milliseconds and is truncated here. For example,
		// 5,400,000 ms reads as 1 hour or 90 minutes.
		return readHours(COUNTER_VISIBILITY_TIME, 0);
	}	
	
	public long getUsageDurationInMinutes() {
		return readMinutes(COUNTER_VISIBILITY_TIME, 0);
	}

	//=============================================================
	
	/**
	 * Returns true if the Condition respects the max fire rate 
	 * defined for this event.
	 * 
	 * @param st Statement
	 * @return true if the Condition respects the max fire rate 
	 */
	private boolean doWeRespectMaxFireRate(Statement st) {
		
		boolean respectsRate = true;
		
		final String name = st.event.getName();
		debug("doWeRespectMaxFireRate - for " + name);
		
		//check if we respect the statement's time limit
		long lastEventDate = readMilliseconds(name, -1);
		if (lastEventDate == -1)  {
			debug("doWeRespectMaxFireRate - "+name+" was never fired");
			respectsRate = true;
		} else {
			debug("doWeRespectMaxFireRate - "+name +" was fired at "+ new Date(lastEventDate) );
			
			long now = mTimeProvider.currentTimeMillis();
			
			// Example: maxFireRate 3 with unit DAY lets the event fire again 3 × 86,400,000 ms
			// after it last fired.
			long deadline = lastEventDate + st.maxFireRate * st.maxFireRateUnit;
			debug("doWeRespectMaxFireRate - now      = " + new Date(now));
			debug("doWeRespectMaxFireRate - deadline = " + new Date(deadline));
			
			if ( now < deadline) {
				respectsRate = false;
			}
		}
		
		return respectsRate;
	}
	
	
	/**
	 * This method is supposed to be called during the initStatements()
	 * method.
	 * 
	 * @param cond Condition
	 * @param event Event
	 * @param maxFireRate number of units
	 * @param maxFireRateUnit Unit for the fireRate (e.g. DAY)
	 */
	protected void registerStatement(Condition cond, Event event, long maxFireRate, long maxFireRateUnit) {
		Statement statement = new Statement();
		statement.event = event;
		statement.condition = cond;
		statement.maxFireRate = maxFireRate;
		statement.maxFireRateUnit = maxFireRateUnit;
		
		mListOfStatements.add(statement);
	}
	
	
	
	//==========================================================================
	//== counters recording======================================================
	//==========================================================================
	
	protected void incrementCounter(String counterId, long inc) {
		
		// A counter that is missing starts from 0.
		long currentValue = readLong(counterId, 0);
		currentValue += inc;
		mUsagePersistence.writeLong(counterId, currentValue);
		
		debug("incrementCounter["+counterId+"] ="+currentValue);
	}
	
	//------------
	protected void recordEventAddVisibilityDuration(long durationInMillis) {
		incrementCounter(COUNTER_VISIBILITY_TIME, durationInMillis);
	}
	

	//-------------
	protected void recordDailyExecution() {
	
		recordInstallationDate();
		
		final long dateTimeNow = mTimeProvider.currentTimeMillis();
		final long today = removeTimeFromDate(dateTimeNow);
		
		// Do not check the DB if the value of today is the same as the one from
		// the last call
		if (cacheLastRecordedUsageDate != today) {
			
			// update latest day of use
			
			long latestDayOfUse = readLong(CURRENT_DAY_OF_USE, -1);

			final long currentDayOfUse = today;
			
			long nbDaysSinceLatestUse = 0;
			if (latestDayOfUse != -1) {
				// Both values are local midnights, so rounding gives whole days even when a
				// daylight-saving change makes a day 23 or 25 hours. For example,
				// Monday midnight to Thursday midnight gives 3.
				nbDaysSinceLatestUse = Math.round((currentDayOfUse - latestDayOfUse) / (double) DAY);
			}
			debug("recordDailyExecution latestDayOfUse=" + latestDayOfUse);
			debug("recordDailyExecution currentDayOfUse=" + currentDayOfUse);
			debug("recordDailyExecution latestDayOfUse  (d)=" + new Date(latestDayOfUse));
			debug("recordDailyExecution currentDayOfUse (d)=" + new Date(currentDayOfUse));
			
			// new day of use => increment the number of days of effective use
			if (latestDayOfUse != currentDayOfUse) {
				debug("incrementCounter(NB_DAYS_OF_EFFECTIVE_USE)");
				incrementCounter(NB_DAYS_OF_EFFECTIVE_USE, DAY);
			}

			debug("recordDailyExecution - nbDaysSinceLatestUse:"
					+ nbDaysSinceLatestUse);
			debug("recordDailyExecution - today (date)     :"+ new Date(today));
			debug("recordDailyExecution - latestDayOfUse (date)  :"+ new Date(latestDayOfUse));
			Map<String, Long> mapOfValuesToUpdate = new HashMap<String, Long>();
			mapOfValuesToUpdate.put(CURRENT_DAY_OF_USE, currentDayOfUse);
			// Receives the previous day of use, or -1 on the first run.
			mapOfValuesToUpdate.put(LAST_DAY_OF_USE, latestDayOfUse);
			mapOfValuesToUpdate.put(NB_DAYS_SINCE_LAST_USE, nbDaysSinceLatestUse);
			// All three values are committed together in one write.
			mUsagePersistence.updateMultipleValues(mapOfValuesToUpdate);
			
			cacheLastRecordedUsageDate = today;
		}
	}

	/**
	 * Truncates to midnight in the device's default time zone.
	 */
	private long removeTimeFromDate(long dateTimeInMillisec) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTimeInMillisec);

		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);

		return cal.getTimeInMillis();

	}

	//------------
	protected void recordVeryFirstExecution() {
		
		
		final long now = mTimeProvider.currentTimeMillis();
		
		// -1 means the store has not yet been checked in this process.
		if (cacheVeryFirstExecutionDate == -1) {
			
			// The very first execution date wasn't recorded yet
			// Let's see if the app was already run before.
			long previousRecord = readLong(VERY_FIRST_EXECUTION_DATE, -1);
			cacheVeryFirstExecutionDate = previousRecord;
			
			if (previousRecord == -1) {
				// => record the first execution date
				writeMillisecond(VERY_FIRST_EXECUTION_DATE, now);
				// cache the value to avoid future DB query
				cacheVeryFirstExecutionDate = now;
			}
			
		}		
	}
	
	
	//-----------
	protected void recordInstallationDate() {
		
		final int currentAppVersionCode = mAppDataProvider.getVersionCode();
		final long previousAppVersionCode = mUsagePersistence.getLong(VERSION_CODE, -1);
		
		// Only a higher version code counts as a new install. A downgrade keeps the stored version
		// and date.
		if (previousAppVersionCode == -1 || currentAppVersionCode > previousAppVersionCode) {
			// it's a new version => record its version code and install date
			mUsagePersistence.writeLong(VERSION_CODE, currentAppVersionCode);
			mUsagePersistence.writeLong(VERSION_INSTALL_DATE, mTimeProvider.currentTimeMillis());
		}
	} 

	
//-----------------------------------
	// counters reading
	// FIXME not so clean to expose them in public.. even though this class is abstract
	public long readLong(String id, long defaultValue) {
		return mUsagePersistence.getLong(id, defaultValue);
	}
	
	protected long readMilliseconds(String id, long defaultValue) {
		return readLong(id, defaultValue);
	}

	protected long readSeconds(String id, long defaultValue) {
		// -1 marks absence here, so a stored -1 also reads as defaultValue.
		long value = readLong(id, -1);
		if (value != -1) {
			return value / SECOND;
		}
		return defaultValue;
	}
	protected long readMinutes(String id, long defaultValue) {
		long value = readLong(id, -1);
		if (value != -1) {
			return value / MINUTE;
		}
		return defaultValue;
	}

	protected long readHours(String id, long defaultValue) {
		long value = readLong(id, -1);
		if (value != -1) {
			return value / HOUR;
		}
		return defaultValue;
	}
	
	/**
	 * Returns the number of days between the given time and the time stored in
	 * the app preferences for a given identifier
	 * 
	 * @return the number of days between the given time and time stored in the app 
	 * preferences for a given identifier
	 */
	protected long readNbDaysBetween(long timeInMillisec, String id, long defaultValue) {
		long oldDate = readMilliseconds(id, -1);
		if (oldDate != -1) {
			// Integer division truncates, e.g. 47 hours gives 1 day.
			return (timeInMillisec - oldDate) / DAY;
		}
		return defaultValue;
	}
	
	protected long readDays(String id, long defaultValue) {
		long l = readLong(id, -1);
		debug("readDays["+id+"] l = "+l);
		if (l != -1) {
			return l / DAY;
		}
		return defaultValue;
	}
	
	
	
	//=======================
	protected void writeMillisecond(String id, long timeInMs) {
		mUsagePersistence.writeLong(id, timeInMs);
	}
	
	protected void recordNowEvent(String id) {
		writeMillisecond(id, mTimeProvider.currentTimeMillis());
	}
	
	public boolean didEventOccured(String id) {
		final long eventDate = readMilliseconds(id, -1);
		// Any stored value other than -1 counts as having occurred.
		return eventDate == -1 ? false : true;
	}
	
	
	protected void eventFired(String eventName) {
		
		writeMillisecond(eventName, mTimeProvider.currentTimeMillis());
	}

	protected void eventFired(Event event) {
		eventFired(event.getName());
	}
	
	/**
	 * Returns the number of "units" between the latest execution of the
	 * given event identifier and the current time. If the event was never
	 * fired, then Long.MAX_VALUE is returned.
	 * 
	 * @param unit Eg. 'DAY' (constant defined in this helper)
	 * @return the number of "units" between the latest execution of the
	 * given event identifier and the current time
	 */
	protected long howLongSinceLatestEvent(String eventName, long unit) {
		long valueInMillisec = readLong(eventName, -1);
		if (valueInMillisec == -1) {
			// Long.MAX_VALUE makes an event that never fired pass any "at least N units since"
			// test.
			return Long.MAX_VALUE;
		}
		return (mTimeProvider.currentTimeMillis() - valueInMillisec) / unit;
	}

	//==========================================================================
	// Logging (disabled)
	private void debug(String message) {
	}
	
	
	//==========================================================================
	// Helper methods for usual interesting metrics
	//--------------------------------------------------------------------------
	// click
	public boolean didClickToMarketOccured() {
		return this.didEventOccured(EVENT_CLICK_GOTO_MARKET);
	}
	
	
	//--------------------------------------------------------------------------
	// notifications
	public long getNbEvenNotificationFired() {
		return readLong(COUNTER_NB_NOTIFICATIONS, 0);
	}
	
	public void eventClickGotoMarket() {
		recordNowEvent(EVENT_CLICK_GOTO_MARKET);
	}

	public void eventNotificationSent() {
		incrementCounter(COUNTER_NB_NOTIFICATIONS, 1);
	}
	
	//--------------------------------------------------------------------------
	// donation screen
	public boolean didPaymentTentativeOccured() {
		// A canceled payment does not count as an attempt.
		return (didEventOccured(EVENT_DONATE_PAYMENT_SUCCEEDED) || didEventOccured(EVENT_DONATE_PAYMENT_FAILED));
	}
	
	
	public void eventDonatePaymentFailed() {
		recordNowEvent(EVENT_DONATE_PAYMENT_FAILED);
	}

	public void eventDonatePaymentSucceeded() {
		recordNowEvent(EVENT_DONATE_PAYMENT_SUCCEEDED);
	}

	public void eventDonatePaymentCanceled() {
		recordNowEvent(EVENT_DONATE_PAYMENT_CANCELED);
	}
	
}
