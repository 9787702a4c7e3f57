// Stand-in for the server's DVR stream store.
package com.lanteza.wms.dvr;

public interface IDvrStreamStore
{
	DvrManifest getManifest();

	DvrTimeController getTimeController();
}
