// Stand-in for the server's media reader.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.IOException;

public interface IMediaReader
{
	void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderContentType, String basePath, String streamName);

	void open(String basePath, String streamName) throws IOException;

	void close();
}
