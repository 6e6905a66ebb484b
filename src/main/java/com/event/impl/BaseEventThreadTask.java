/*
 * Runnable that a pool thread runs to deliver one posted event. At run time it looks up the
 * BaseEventUtil service and calls its blocking sendEvent. Any exception is logged rather than
 * rethrown, so a failing event does not propagate out of run().
 */
package com.event.impl;

import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.platform.Activator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 事件通讯总线，投递事件进线程池执行的任务类
 *
 */
public  class BaseEventThreadTask implements Runnable{

	private static final Logger log = LoggerFactory.getLogger(BaseEventThreadTask.class);

	BaseEventObject event;
	
	public BaseEventThreadTask(BaseEventObject event){
		this.event=event;
	}
	
	public void run() {
		try{
			BaseEventUtil util=(BaseEventUtil)Activator.getService(BaseEventUtil.class.getName());
			util.sendEvent(event);
		}catch(Exception ex){
			log.error("事件'"+event.getType()+"'执行失败:",ex);
		}
	}
}
