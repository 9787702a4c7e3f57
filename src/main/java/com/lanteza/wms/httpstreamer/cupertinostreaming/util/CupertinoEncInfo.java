package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * The AES-128 key of an HLS stream, as hex and as bytes, and the URI that players fetch it from.
 * Internal when the server made the key itself.
 */
public class CupertinoEncInfo
{
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private boolean internal = false;

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
