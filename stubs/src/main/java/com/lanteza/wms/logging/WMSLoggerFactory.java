// Stand-in for the server's logger factory: one logger a class, and a root logger for null.
package com.lanteza.wms.logging;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> category)
	{
		return new WMSLogger(category == null ? "" : category.getName());
	}
}
