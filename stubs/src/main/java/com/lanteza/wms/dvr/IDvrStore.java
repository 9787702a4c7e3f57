// Stand-in for the server's DVR store.
package com.lanteza.wms.dvr;

public interface IDvrStore
{
	IDvrStreamStore getStreamStore(String streamName, boolean create);
}
