// Stand-in for the server's DVR store: its stream stores by stream name.
package com.lanteza.wms.dvr;

import java.util.HashMap;
import java.util.Map;

public class DvrStore implements IDvrStore
{
	private final Map<String, DvrStreamStore> streamStores = new HashMap<String, DvrStreamStore>();

	public synchronized DvrStreamStore getStreamStore(String streamName, boolean create)
	{
		if (create && !streamStores.containsKey(streamName))
			streamStores.put(streamName, new DvrStreamStore());
		return streamStores.get(streamName);
	}
}
