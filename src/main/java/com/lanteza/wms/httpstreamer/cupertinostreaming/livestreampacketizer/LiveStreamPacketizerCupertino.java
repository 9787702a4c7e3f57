package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * The HLS packetizer of a live stream; the files name it as the log category of HLS encryption.
 */
public class LiveStreamPacketizerCupertino
{
}
