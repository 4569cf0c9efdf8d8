/*
 * Declares a debug sink that records log, warning and error text and exposes its state and log
 * text.
 */
package com.rentavik.lib.debugging;

public interface IDebugBridge {

	void log(String text);
	void error(String text);
	void warn(String text);
	void clearLog();
	void reset();
	void flush();
	
	boolean isEnabled();
	Mapping getMapping();
	String getLogText();
}
