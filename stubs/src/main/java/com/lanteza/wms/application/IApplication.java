// Stand-in for the server's application.
package com.lanteza.wms.application;

public interface IApplication
{
	IApplicationInstance getAppInstance(String name);

	String getName();
}
