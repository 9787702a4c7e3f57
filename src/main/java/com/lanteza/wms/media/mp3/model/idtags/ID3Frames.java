package com.lanteza.wms.media.mp3.model.idtags;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A set of ID3v2.4 frames, written as a tag around the media of a chunk.
 */
public class ID3Frames
{
	private final ByteArrayOutputStream frames = new ByteArrayOutputStream();

	/**
	 * Adds a text information frame, such as TIT2 for the title, in UTF-8.
	 */
	public void addTextFrame(String id, String text)
	{
		byte[] value = text.getBytes(StandardCharsets.UTF_8);
		frames.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
		writeSyncSafe(frames, value.length + 1);
		frames.write(new byte[] {0, 0, 3}, 0, 3);
		frames.write(value, 0, value.length);
	}

	public boolean isEmpty()
	{
		return frames.size() == 0;
	}

	/**
	 * The length of the tag that serialize(true, true, 0) writes; 0 when there are no frames.
	 */
	public int getSize()
	{
		return isEmpty() ? 0 : frames.size() + 20;
	}

	/**
	 * The frames, with the 10-byte tag header and footer when asked for, and padding zero bytes
	 * after the frames.
	 */
	public byte[] serialize(boolean header, boolean footer, int padding)
	{
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		if (header)
			writeTagHeader(tag, "ID3", footer, padding);
		byte[] frameBytes = frames.toByteArray();
		tag.write(frameBytes, 0, frameBytes.length);
		tag.write(new byte[padding], 0, padding);
		if (footer)
			writeTagHeader(tag, "3DI", footer, padding);
		return tag.toByteArray();
	}

	private void writeTagHeader(ByteArrayOutputStream tag, String id, boolean footer, int padding)
	{
		tag.write(id.getBytes(StandardCharsets.US_ASCII), 0, 3);
		tag.write(new byte[] {4, 0, (byte)(footer ? 0x10 : 0)}, 0, 3);
		writeSyncSafe(tag, frames.size() + padding);
	}

	private static void writeSyncSafe(ByteArrayOutputStream out, int value)
	{
		for (int shift = 21; shift >= 0; shift -= 7)
			out.write(value >> shift & 0x7F);
	}
}
