package com.event;

/**
 * 
 * 系统事件类型及优先级定义
 * 
 */
public class SystemEventType {

	/**
	 * 应答消息事件类型
	 */
	public final static String REPLYEVENTTYPE = "REPLYEVENT";
	
	/**
	 * 优先级0
	 */
	public final static int LEVEL_HIGH=0;//优先级0
	
	/**
	 * 优先级1
	 */
	public final static int LEVEL_MEDIEM=1;//优先级1

	/**
	 * 优先级2
	 */
	public final static int LEVEL_LOWER=2;//优先级2

	/**
	 * 优先级3
	 */
	public final static int LEVEL_LOWERST=3;//优先级3
}
