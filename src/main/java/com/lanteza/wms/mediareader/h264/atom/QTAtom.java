package com.lanteza.wms.mediareader.h264.atom;

/**
 * An atom of a QuickTime/MP4 file: its four-character type, where it starts in the file, its
 * size and the size of its header, all in bytes.
 */
public class QTAtom
{
	String type = null;
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
}
