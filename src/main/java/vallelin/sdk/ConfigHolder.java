/*
 * Holds one configuration ValueLookup in a final package-private field.
 */
package vallelin.sdk;

import vallelin.sdk.speech.ValueLookup;

final class ConfigHolder
{
	final ValueLookup config;

	ConfigHolder(ValueLookup config)
	{
		this.config = config;
	}
}
