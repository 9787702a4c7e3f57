// Stand-in for the server's HTTP streamer context: 16 random key bytes a stream, kept.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerContext
{
	private final Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();

	public synchronized byte[] getEncKey(IApplicationInstance appInstance, String requestPath)
	{
		String stream = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + requestPath;
		byte[] encKey = encKeys.get(stream);
		if (encKey == null)
		{
			random.nextBytes(encKey = new byte[16]);
			encKeys.put(stream, encKey);
		}
		return encKey;
	}
}
