// Stand-in for the server's DVR time controller: the live edge of the recording.
package com.lanteza.wms.dvr;

public class DvrTimeController
{
	long currentTime = 0;

	/**
	 * The timecode (ms) of the last packet recorded.
	 */
	public long getCurrentTime() { return currentTime; }
}
