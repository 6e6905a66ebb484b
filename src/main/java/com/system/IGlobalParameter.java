/*
 * Declares typed reads of configuration values from named properties files, each with a fallback
 * default; overloads without a file name use the implementation's default file.
 */
package com.system;

import java.io.File;
import java.util.Properties;

public interface IGlobalParameter {

	String getProperty(String fileName, String parameterName, String defaultValue);

	String getProperty(String parameterName, String defaultValue);

	int getProperty(String fileName, String parameterName, int defaultValue);

	int getProperty(String parameterName, int defaultValue);

	float getProperty(String fileName, String parameterName, float defaultValue);

	float getProperty(String parameterName, float defaultValue);

	long getProperty(String fileName, String parameterName, long defaultValue);

	long getProperty(String parameterName, long defaultValue);

	/**
	 * Stores one key and value into the named file.
	 */
	void setProperties(String fileName, String parameterName, String value);

	Properties getProperties(String fileName);

	File getFile(String fileName);
}
