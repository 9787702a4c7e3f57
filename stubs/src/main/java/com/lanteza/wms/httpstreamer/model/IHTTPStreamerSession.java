// Stand-in for the server's HTTP streamer session.
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSession
{
}
