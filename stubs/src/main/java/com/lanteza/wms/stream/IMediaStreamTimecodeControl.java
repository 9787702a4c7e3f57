// Stand-in for the server's stream timecode control.
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	void resetTimecodes();
}
