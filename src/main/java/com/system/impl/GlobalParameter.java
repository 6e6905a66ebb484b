/*
 * Reads and writes configuration values through one cached ConfigFileHandler per file name,
 * creating each handler on first use. The typed getters delegate to that handler, which reloads
 * its file only when the file's modification time grows. The short overloads send the lookup to
 * defaultFileName. Handlers live in a static map, so every instance shares them and their caches.
 */
package com.system.impl;

import com.platform.Activator;
import com.system.IGlobalParameter;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class GlobalParameter implements IGlobalParameter {
	
	/**
	 * Keyed by the file name as given; a handler persists for the life of the class and keeps its
	 * loaded entries and last modification time.
	 */
	static Map<String,ConfigFileHandler>  data = new Hashtable<String,ConfigFileHandler>();
	
	String defaultFileName = "cloud.ini";
	
	@Override
	public synchronized String getProperty(String domainName, String parameterName, String defaultValue) {
		if(!data.containsKey(domainName)){
			data.put(domainName, new ConfigFileHandler(domainName));
		}
		return data.get(domainName).getProperty(parameterName,defaultValue);
	}

	@Override
	public String getProperty(String parameterName, String defaultValue) {
		// Only this string overload trims, and only when the result is not null; a null default
		// passes through unchanged.
		String str = this.getProperty(defaultFileName,parameterName, defaultValue);
		if(str!=null){
			str = str.trim();
		}
		return str;
	}

	@Override
	public synchronized int getProperty(String domainName, String parameterName, int defaultValue) {
		if(!data.containsKey(domainName)){
			data.put(domainName, new ConfigFileHandler(domainName));
		}
		// A missing or empty value yields defaultValue; a non-numeric one makes Integer.parseInt
		// throw NumberFormatException.
		return data.get(domainName).getProperty(parameterName,defaultValue);
	}

	@Override
	public int getProperty(String parameterName, int defaultValue) {
		return this.getProperty(defaultFileName,parameterName, defaultValue);
	}
	
	@Override
	public synchronized float getProperty(String domainName, String parameterName, float defaultValue) {
		if(!data.containsKey(domainName)){
			data.put(domainName, new ConfigFileHandler(domainName));
		}
		return data.get(domainName).getProperty(parameterName,defaultValue);
	}

	@Override
	public float getProperty(String parameterName, float defaultValue) {
		return this.getProperty(defaultFileName,parameterName, defaultValue);
	}
	
	@Override
	public synchronized long getProperty(String domainName, String parameterName, long defaultValue) {
		if(!data.containsKey(domainName)){
			data.put(domainName, new ConfigFileHandler(domainName));
		}
		return data.get(domainName).getProperty(parameterName,defaultValue);
	}

	@Override
	public long getProperty(String parameterName, long defaultValue) {
		return this.getProperty(defaultFileName,parameterName, defaultValue);
	}

	@Override
	public Properties getProperties(String domainName) {
		// The name is trimmed before the lookup, so " app.ini " and "app.ini" share one handler
		// here.
		if(domainName!=null){
			domainName = domainName.trim();
		}
		if(!data.containsKey(domainName)){
			data.put(domainName, new ConfigFileHandler(domainName));
		}
		return data.get(domainName).getProperties();
	}
	
	@Override
	public void setProperties(String domainName, String key, String value) {
		if(domainName!=null){
			domainName = domainName.trim();
		}
		if(!data.containsKey(domainName)){
			// The handler is stored before the write, so it stays registered even if setProperty
			// throws SystemException.
			ConfigFileHandler ch = new ConfigFileHandler(domainName);
			data.put(domainName, ch);
			ch.setProperty(key, value);
		}else{
			data.get(domainName).setProperty(key, value);
		}
	}

	public String getDefaultFileName() {
		return defaultFileName;
	}

	public void setDefaultFileName(String defaultFileName) {
		this.defaultFileName = defaultFileName;
	}
	
	@Override
	public File getFile(String domainName){
		return Activator.getFile(domainName);
	}
}
