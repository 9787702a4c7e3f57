// Stand-in for the server's media reader factory.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, Map<String, String> mediaReaders, String ext) throws Exception
	{
		String className = mediaReaders.get(ext);
		if (className == null)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).warn("MediaReaderFactory.getInstance: no media reader for: " + ext);
			return null;
		}
		return (IMediaReader)Class.forName(className).newInstance();
	}
}
