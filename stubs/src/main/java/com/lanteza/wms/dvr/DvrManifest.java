// Stand-in for the server's DVR manifest: the recorded chunk entries in order.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

public class DvrManifest
{
	final List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();

	/**
	 * The entries of the type from the one that holds time t (ms) on.
	 */
	public synchronized List<DvrManifestEntry> getDvrEntriesAtTime(int type, long t)
	{
		List<DvrManifestEntry> found = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : entries)
			if (entry.getType() == type && entry.getStopTimecode() > t)
				found.add(entry);
		return found;
	}
}
