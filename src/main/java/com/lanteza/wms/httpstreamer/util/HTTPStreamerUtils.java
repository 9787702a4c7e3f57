package com.lanteza.wms.httpstreamer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HTTPStreamerUtils
{
	/**
	 * Encodes a value for one segment of a URL path: UTF-8, with a space as %20.
	 */
	public static String urlEncode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
