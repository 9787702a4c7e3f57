// Stand-in for the server's DVR player adapter: what a player format gives the DVR.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

public abstract class DvrPlayerAdapterBase
{
	public abstract String getAbsolutePlaylist(IDvrStore store, String streamName, long t);

	public abstract String getAbsolutePlaylist(String sessionId, IApplicationInstance appInstance, String dvrName, String streamName, long t);

	public abstract String getDeltaPlaylist(IDvrStore store, String streamName, long t);

	public abstract String getDeltaPlaylist(String sessionId, IApplicationInstance appInstance, String dvrName, String streamName, long delta);

	public abstract Object convertDvrChunks(DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk);
}
