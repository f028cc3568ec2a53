package name.galley.android.usagemonitor;

import java.util.Map;

/**
 * Object able to save and retrieve long (integer) in a persistent way.
 * 
 *
 */
public interface UsagePersistence { 
	
	public void updateMultipleValues(Map<String, ? extends Long> map);
	
	/**
	 * Returns defaultValue when no value is stored; the monitor passes -1 as "never recorded".
	 */
	public long getLong(String id, long defaultValue);

	public void writeLong(String id, long value);

}
