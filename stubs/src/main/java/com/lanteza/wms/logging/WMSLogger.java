// Stand-in for the server's logger: hands on to java.util.logging.
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private final Logger logger;

	WMSLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public void info(String message) { logger.info(message); }

	public void warn(String message) { logger.warning(message); }

	public void error(String message) { logger.severe(message); }

	public void debug(String message) { logger.fine(message); }

	/**
	 * Logs a stream event such as publish or unpublish with its status code.
	 */
	public void info(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		logger.log(Level.INFO, category + " " + event + " " + status + " " + (stream == null ? "" : stream.getName()) + " " + context + (message == null ? "" : " " + message));
	}
}
