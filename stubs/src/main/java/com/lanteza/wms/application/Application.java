// Stand-in for the server's application: makes its instances on first ask, then keeps them.
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class Application implements IApplication
{
	private final IVHost vhost;
	private final String name;
	private final Map<String, IApplicationInstance> instances = new HashMap<String, IApplicationInstance>();

	public Application(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public synchronized IApplicationInstance getAppInstance(String name)
	{
		IApplicationInstance appInstance = instances.get(name);
		if (appInstance == null)
			instances.put(name, appInstance = new ApplicationInstance(vhost, this, name));
		return appInstance;
	}

	public String getName() { return name; }
}
