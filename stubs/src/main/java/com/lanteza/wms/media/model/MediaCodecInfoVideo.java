// Stand-in for the server's video codec description.
package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo
{
}
