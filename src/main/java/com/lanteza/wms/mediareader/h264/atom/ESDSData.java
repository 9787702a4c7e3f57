package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds (MPEG-4 elementary stream descriptor) of one sample description.
 */
public class ESDSData
{
}
