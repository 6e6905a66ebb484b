/*
 * Declares lookups of installation, resource, job, log and certificate directories, plus the agent
 * file-system type, which an implementation reads from configuration.
 */
package com.system;

import java.io.File;

public interface IGlobalPath {
	/**
	 * Job folder wrapped in separators, such as "/jobs/" where the separator is a slash;
	 * getRemoteJobPath uses it as the prefix of remote job paths.
	 */
	public static final String JOBPATH = File.separator + "jobs" + File.separator;

	public abstract String getRemoteJobPath(String jobid);

	public abstract String getEPClodInstallPath();

	public abstract String getEPClodResourcePath();

	public abstract String getServerInstallPath();

	public abstract String getServerResourcePath();

	public abstract String getServerJobPath();

	public abstract String getGridResourcePath();

	public abstract String getServerLogsPath();

	public abstract String getServerCetrificatePath();

	public abstract String getCetrificateTemplatePath();

	public abstract String getPrivateCetrificatePath();

	public abstract String getCetrificateScriptPath();

	public abstract String getAgentInstallPath();

	public abstract String getAgentResourcePath();

	public abstract String getAgentFileSystemType();
}
