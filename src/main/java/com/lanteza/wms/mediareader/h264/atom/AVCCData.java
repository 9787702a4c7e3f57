package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC (H.264 decoder configuration) of one sample description.
 */
public class AVCCData
{
}
