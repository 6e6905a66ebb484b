/*
 * Serializable event used on the local bus and, through CommunicateImpl, between nodes: type and
 * context carry the payload, targetID names the receiving node, and the remaining fields carry the
 * sender, message id, priority level and reply details.
 */
package com.event;

import java.io.Serializable;
import java.util.Map;

/**
 * 事件通讯总线，标准事件对象
 * 
 * 本地发送时只需type和context；targetID为其他节点时，经ICommunicate发往该节点
 */
public class BaseEventObject implements Serializable {
	/**
	 * Fixed so that nodes holding compatible versions of this class can still deserialize each
	 * other's events.
	 */
	private static final long serialVersionUID = 3962311880134586113L;

	private String type;
	private String childType;
	private Map<String, Object> context;
	private String targetID;
	private String sourceID;
	private String messageID;
	/**
	 * Level that applies unless the caller sets one with setLevel.
	 */
	private int level = SystemEventType.LEVEL_MEDIEM;
	private boolean reply = false;
	/**
	 * Never null. BaseEventUtilImpl passes it as the reply's send timeout, where 0 waits without
	 * limit.
	 */
	private Long sessionID = 0L;
	/**
	 * 异地sendEvent等待应答的超时时间(毫秒)
	 */
	private long sendEventTimeout = 30 * 1000;

	public BaseEventObject(String type, Map<String, Object> context) {
		this.type = type;
		this.context = context;
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public String getTargetID() {
		return targetID;
	}

	public void setTargetID(String targetID) {
		this.targetID = targetID;
	}

	public String getSourceID() {
		return sourceID;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setChildType(String childType) {
		this.childType = childType;
	}

	public boolean isReply() {
		return reply;
	}

	public void setReply(boolean reply) {
		this.reply = reply;
	}

	public Long getSessionID() {
		return sessionID;
	}

	public long getSendEventTimeout() {
		return sendEventTimeout;
	}
}
