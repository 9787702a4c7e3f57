// Stand-in for the server's HLS session.
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class HTTPStreamerSessionCupertino implements IHTTPStreamerSession
{
}
