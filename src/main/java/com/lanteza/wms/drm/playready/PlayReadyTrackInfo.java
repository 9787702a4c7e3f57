package com.lanteza.wms.drm.playready;

/**
 * PlayReady information of a protected track: the data type of the track before encryption.
 */
public class PlayReadyTrackInfo
{
	private String dataType = null;

	public PlayReadyTrackInfo(String dataType)
	{
		this.dataType = dataType;
	}

	public String getDataType()
	{
		return dataType;
	}
}
