package com.event.impl;

import com.event.BaseEventException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 事件管理器 用于管理请求事件后的回复锁定
 * 
 * 
 *
 */
public class MessageLockManager{
	
	private static final Logger logger = LoggerFactory.getLogger(MessageLockManager.class);

	/**
	 * Static, so every waiter and caller in the process shares them. A lookup in locks holds the
	 * list's monitor, so no other thread adds or removes an ID between its contains and get.
	 */
	static Map<String,Object> content=new Hashtable<String,Object>();
	static List<String> locks=Collections.synchronizedList(new ArrayList<String>());
	public MessageLockManager(){
	}
	
	public void init(){
		locks.clear();
	}
	
	public static void initLock(String id){
		if(!locks.contains(id)){
			locks.add(id);
		}else{
			throw new BaseEventException("初始化消息锁失败，编号已被使用,编号："+id);
		}
	}
	
	/**
	 * The String held in the list for this ID, or null. Waiter and putMessage synchronize on it, so
	 * they share one monitor even when they pass equal but distinct ID strings.
	 */
	private static Object getLock(String id){
		synchronized (locks) {
			int index=locks.indexOf(id);
			return index<0?null:locks.get(index);
		}
	}
	
	public static Object getMessage(String id,long timeout){
		Object lock=getLock(id);
		if (lock != null)
		{
			synchronized (lock)
			{
				//如果已经存在值的话，直接返回，否则等待通知
				if(!(content.containsKey(id))){
					try{
						//在还未收到事件反馈的情况下，锁定等待
						lock.wait(timeout);
					}catch(Exception ex){
						logger.error("",ex);
					}
				}
				// Removed whether or not a reply came, so a late reply is dropped by putMessage.
				locks.remove(id);
				if(content.containsKey(id)){
					return content.remove(id);
				}else{
					logger.error("获取消息超时,消息编号："+id);
					throw new BaseEventException("获取消息超时,消息编号："+id);
				}
			}
		}else{
			throw new BaseEventException("消息编号未初始化,编号："+id);
		}
	}
	

	public static void putMessage(String id,Object message){
		Object lock=getLock(id);
		if (lock != null)
		{
			synchronized (lock)
			{
				content.put(id,message);
				lock.notifyAll();
			}
		}
	}

}
