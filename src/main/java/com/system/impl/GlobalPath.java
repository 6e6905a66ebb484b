/*
 * Builds directory paths from keys in a configuration file, cloud.ini by default, and appends the
 * platform separator to each. Each getter goes through getProperty, which creates or reuses a
 * ConfigFileHandler for the file name and asks it for the key with an empty-string default. These
 * handlers sit in a static map separate from GlobalParameter's, so the same file read through both
 * classes is loaded and cached twice.
 */
package com.system.impl;

import com.platform.Activator;
import com.system.IGlobalPath;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class GlobalPath implements IGlobalPath {
	
	/**
	 * Property keys read from the default file; each getter below uses one of them.
	 */
	static final String EPCLOUD_INSTALL_KEY    = "epcloud.install.path";
	static final String EPCLOUD_RESOURCE_KEY   = "epcloud.resource.path";
	
	static final String SERVER_RESOURCE_KEY    = "server.resource.path";
	static final String SERVER_INSTALL_KEY    = "server.install.path";
	static final String SERVER_JOB_KEY         = "server.job.path";
	static final String SERVER_LOGS_KEY        = "server.logs.path";
	
	static final String GRID_RESOURCE_KEY      = "grid.resource.path";
	
	static final String SERVER_CERTI_KEY       = "server.certi.path";
	static final String CERTI_TEMPLATE_KEY     = "certi.template.path";
	static final String PRIVATE_CERTI_KEY      = "private.certi.path";
	static final String CERTI_SCRIPT_KEY       = "certi.script.path";

	static final String AGENT_INSTALL_KEY      = "agent.install.path";
	static final String AGENT_RESOURCE_KEY     = "agent.resource.path";
	static final String AGENT_FILESYSTEM_KEY   = "agent.filesystem.type";
	
	
	/**
	 * Shared by every GlobalPath instance and keyed by the untrimmed file name.
	 */
	static Map<String,ConfigFileHandler>  data = new Hashtable<String,ConfigFileHandler>();
	
	/**
	 * Changed through setDefaultFileName, this name controls which file every path getter of this
	 * instance reads.
	 */
	String defaultFileName = "cloud.ini";
	
	@Override
	public String getRemoteJobPath(String jobid) {
		// For jobid "42" with a slash separator, this yields "/jobs/42/42.zip"; the id is inserted
		// as given.
		return new StringBuilder(JOBPATH).append(jobid).append(File.separator).append(jobid).append(".zip").toString();
	}

	/**
	 * When the file is missing, the handler logs it and returns defaultValue; an existing file is
	 * reloaded only if its modification time has grown.
	 */
	public synchronized String getProperty(String domainName, String parameterName, String defaultValue) {
		if(!data.containsKey(domainName)){
			data.put(domainName, new ConfigFileHandler(domainName));
		}
		return data.get(domainName).getProperty(parameterName,defaultValue);
	}

	public String getDefaultFileName() {
		return defaultFileName;
	}

	public void setDefaultFileName(String defaultFileName) {
		this.defaultFileName = defaultFileName;
	}
	
	public File getFile(String domainName){
		// Turning the name into a File is left to Activator.
		return Activator.getFile(domainName);
	}
	/**
	 * 云安装路径获取
	 */
	@Override
	public String getEPClodInstallPath(){
		// A missing key gives only the separator, for example "/"; trailing spaces that
		// Properties.load keeps in a value stay before the separator.
		return new StringBuilder(this.getProperty(this.defaultFileName, EPCLOUD_INSTALL_KEY, "")).append(File.separator).toString();
	}
	/**
	 * 云资源文件路径获取
	 */
	@Override
	public String getEPClodResourcePath(){
		return new StringBuilder(this.getProperty(this.defaultFileName, EPCLOUD_RESOURCE_KEY, "")).append(File.separator).toString();
	}

	@Override
	public String getServerInstallPath() {
		return new StringBuilder(this.getProperty(defaultFileName, SERVER_INSTALL_KEY, "")).append(File.separator).toString();
	}
	@Override
	public String getServerResourcePath() {
		return new StringBuilder(this.getProperty(defaultFileName, SERVER_RESOURCE_KEY, "")).append(File.separator).toString();
	}

	@Override
	public String getServerJobPath() {
		// Base directory for jobs; getRemoteJobPath does not use it and builds its path from
		// JOBPATH instead.
		return new StringBuilder(this.getProperty(defaultFileName, SERVER_JOB_KEY, "")).append(File.separator).toString();
	}

	@Override
	public String getGridResourcePath() {
		return new StringBuilder(this.getProperty(defaultFileName, GRID_RESOURCE_KEY, "")).append(File.separator).toString();
	}

	@Override
	public String getServerLogsPath() {
		return new StringBuilder(this.getProperty(defaultFileName, SERVER_LOGS_KEY, "")).append(File.separator).toString();
	}

	@Override
	public String getServerCetrificatePath() {
		return new StringBuilder(this.getProperty(this.defaultFileName, SERVER_CERTI_KEY, "")).append(File.separator).toString();
	}
	@Override
	public String getCetrificateTemplatePath() {
		return new StringBuilder(this.getProperty(this.defaultFileName, CERTI_TEMPLATE_KEY, "")).append(File.separator).toString();
	}
	@Override
	public String getPrivateCetrificatePath() {
		return new StringBuilder(this.getProperty(this.defaultFileName, PRIVATE_CERTI_KEY, "")).append(File.separator).toString();
	}
	@Override
	public String getCetrificateScriptPath() {
		return new StringBuilder(this.getProperty(this.defaultFileName, CERTI_SCRIPT_KEY, "")).append(File.separator).toString();
	}

	@Override
	public String getAgentInstallPath() {
		return new StringBuilder(this.getProperty(this.defaultFileName, AGENT_INSTALL_KEY, "")).append(File.separator).toString();
	}
	@Override
	public String getAgentResourcePath() {
		return new StringBuilder(this.getProperty(this.defaultFileName, AGENT_RESOURCE_KEY, "")).append(File.separator).toString();
	}
	@Override
	public String getAgentFileSystemType() {
		// Unlike the other getters, this one appends no separator, so a missing key returns the
		// empty string.
		return this.getProperty(this.defaultFileName, AGENT_FILESYSTEM_KEY, "");
	}
}
