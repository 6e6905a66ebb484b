/*
 * Handles reply events on the origin node by storing the reply's context under the original
 * message ID, waking the sendEvent caller waiting on it.
 */
package com.event.impl;

import com.event.BaseEventListener;
import com.event.BaseEventObject;

import java.util.Map;

/**
 * 基础的事件监听实现
 * 
 *用于回复事件的监听，响应事件回复后反馈给等待的事件线程
 */
public class ReplyEventListener implements BaseEventListener {

	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		Map<String,Object> content=event.getContext();
		String messageID=event.getMessageID();
		MessageLockManager.putMessage(messageID, content);
		return content;
	}	
	

}
