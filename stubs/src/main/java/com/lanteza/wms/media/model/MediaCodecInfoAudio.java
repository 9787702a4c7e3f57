// Stand-in for the server's audio codec description.
package com.lanteza.wms.media.model;

public class MediaCodecInfoAudio
{
}
