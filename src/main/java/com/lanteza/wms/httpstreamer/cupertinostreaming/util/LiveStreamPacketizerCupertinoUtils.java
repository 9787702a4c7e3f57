package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	public static double millisToSecondsDuration(long millis)
	{
		return millis / 1000.0;
	}

	/**
	 * Encrypts the chunk's bytes in place with AES-128-CBC and PKCS7 padding; the IV is the chunk's
	 * media sequence number as a 128-bit big-endian number, as HLS players take it.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = ByteBuffer.allocate(16).putLong(8, chunk.getChunkIndex()).array();
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"), new IvParameterSpec(iv));
			chunk.setBytes(cipher.doFinal(chunk.getBytes()));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("LiveStreamPacketizerCupertinoUtils.encryptChunk: " + e, e);
		}
	}

	/**
	 * The key of a stream from its key file, REQUESTPATH.key in the storage folder, with the lines
	 * key=32 hex digits and url=the key URI. Null when there is no such file.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String requestPath)
	{
		File keyFile = new File(appInstance.getStreamStoragePath(), requestPath + ".key");
		if (!keyFile.isFile())
			return null;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(keyFile))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertinoUtils.class).error("LiveStreamPacketizerCupertinoUtils.getEncInfo: " + e);
			return null;
		}
		String encKey = properties.getProperty("key").trim();
		byte[] encKeyBytes = new byte[16];
		for (int i = 0; i < encKeyBytes.length; i++)
			encKeyBytes[i] = (byte)Integer.parseInt(encKey.substring(2 * i, 2 * i + 2), 16);
		return new CupertinoEncInfo(encKey, encKeyBytes, properties.getProperty("url"));
	}
}
