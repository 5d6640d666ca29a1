/*
 * Supplies this device's identifier to IdProvider callers by asking DeviceUtil once with the given
 * Context and returning that stored result on every later getId call.
 */
package app.identity;

import android.content.Context;

import app.util.DeviceUtil;

public class DeviceIdentity implements IdProvider 
{
	private boolean loaded = false;
	private String cachedId;
	private final Context context;

	public DeviceIdentity(Context context) 
	{
		this.context = context;
	}

	@Override
    public String getId() 
    {
		// the id is looked up once and cached, even when it is null
		if (!loaded) 
		{
			cachedId = DeviceUtil.getDeviceId(context);
			loaded = true;
		}
		return cachedId;
	}
}
