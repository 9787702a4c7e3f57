// Stand-in for the server's stream that has no client connection.
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStream
{
}
