/*
 * Holds three string constants that name the events for physical unit registration, file download
 * and file upload.
 */
package com.dallavan;

public class CommunicateEvent {

	/**
	 * 物理注册单元注册事件
	 */
	public static final String PHYSICALREGISTEREVENT = "PHYSICALREGISTER";
	
	/**
	 * 文件下载事件
	 */
	public static final String DOWNLOADFILEEVENT = "DOWNLOADFILEEVENT";
	
	/**
	 * 文件上传事件
	 */
	public static final String UPLOADFILEEVENT = "UPLOADFILEEVENT";
}
