/*
 * Stores values by string key and returns them cast to whatever type the caller expects; a missing
 * key yields null.
 */
package vallelin.sdk;

import java.util.HashMap;

import vallelin.sdk.speech.ValueLookup;

final class ParamMap implements ValueLookup
{
	private final HashMap<String, Object> values = new HashMap<>();

	@Override
	public final <T> T find(String key)
	{
		//noinspection unchecked
		return (T)values.get(key);
	}

	public final void put(String key, Object value)
	{
		values.put(key, value);
	}
}
