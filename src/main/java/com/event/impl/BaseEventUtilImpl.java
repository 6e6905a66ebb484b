/*
 * Routes events between listeners on this node and other nodes reached through ICommunicate. As an
 * OSGi ServiceTracker it indexes BaseEventListener services by their eventtype property, with an
 * optional eventlevel property that overrides an event's own priority. sendEvent runs the listener
 * directly when the event is local and, if a remote sender asked for an answer, sends the result
 * back as a reply event. For a remote target it sends the event and blocks on MessageLockManager
 * until the reply listener stores the answer. postEvent queues local events on a pool chosen by
 * priority, and each task calls sendEvent again.
 */
package com.event.impl;

import com.dallavan.ICommunicate;
import com.dallavan.NodeNotExistException;
import com.event.BaseEventException;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.event.SystemEventType;
import com.platform.Activator;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件通讯总线，事件发送的工具类
 */
@SuppressWarnings("unchecked")
public class BaseEventUtilImpl extends ServiceTracker implements BaseEventUtil{

	private static final Logger log = LoggerFactory.getLogger(BaseEventUtilImpl.class);


	
	/**
	 * 
	 * 按优先级划分的处理线程池
	 * 
	 */
	private static ThreadPoolExecutor	zeroThreadPool	= new ThreadPoolExecutor(200, 1000, 10, TimeUnit.SECONDS, 
			new ArrayBlockingQueue(10),new ThreadPoolExecutor.AbortPolicy());
	/**
	 * Each pool first fills its core threads, then its bounded queue, then grows to its maximum;
	 * beyond that AbortPolicy makes execute throw RejectedExecutionException, which leaves
	 * postEvent uncaught.
	 */
	private static ThreadPoolExecutor	oneThreadPool	= new ThreadPoolExecutor(100, 1000, 10, TimeUnit.SECONDS, 
			new ArrayBlockingQueue(10),new ThreadPoolExecutor.AbortPolicy());
	private static ThreadPoolExecutor	twoThreadPool	= new ThreadPoolExecutor(200, 1000, 60, TimeUnit.SECONDS, 
			new ArrayBlockingQueue(10),new ThreadPoolExecutor.AbortPolicy());
	private static ThreadPoolExecutor	threeThreadPool	= new ThreadPoolExecutor(30,  200, 60,  TimeUnit.SECONDS, 
			new ArrayBlockingQueue(100),new ThreadPoolExecutor.AbortPolicy());

	private static ThreadPoolExecutor	fourThreadPool	= new ThreadPoolExecutor(10,  200, 10, 
			TimeUnit.SECONDS, new ArrayBlockingQueue(10),new ThreadPoolExecutor.AbortPolicy());
	
	
	 private static ThreadPoolExecutor lvmCenterThreadPool = new ThreadPoolExecutor(10, 10,  
	         60,  TimeUnit.SECONDS,  
	        new ArrayBlockingQueue(100),new ThreadPoolExecutor.AbortPolicy());
	 
	 private static ThreadPoolExecutor lvmThreadPool = new ThreadPoolExecutor(1, 1,  
	         60,  TimeUnit.SECONDS,  
	        new ArrayBlockingQueue(100),new ThreadPoolExecutor.AbortPolicy());

	/**
	 * With a null customizer the tracker calls this class's own addingService and removedService
	 * for every BaseEventListener service.
	 */
	public BaseEventUtilImpl(BundleContext context) {
		super(context, BaseEventListener.class.getName(),null);
	}
	

	/**
	 * 该方法将会取缓存列表的优先级等级
	 * 
	 */
	public int getLevel(String eventtype,int level){
		// A level registered with the listener wins over the caller's level; for example, cached
		// "2" returns 2 whatever the event says, while unparsable "abc" is dropped from the cache
		// and the passed level is returned.
		if(level_map.containsKey(eventtype)){
			String eventlevel=level_map.get(eventtype);
			try{
				return Integer.parseInt(eventlevel);
			}catch(Exception ex){
				log.error("取得事件级别异常:",ex);
				//如果出现异常，抛弃该缓存的优先级
				level_map.remove(eventtype);
				return level;
			}
			
		}else{
			return level;
		}
	}

	/**
	 * 
	 * 事件监听按事件类型进行索引,便于定位
	 * 
	 */
	private Map<String,BaseEventListener> listener_type_map=new Hashtable<String,BaseEventListener>();
	/**
	 * 事件优先级缓存，便于快速，判断进入什么管道
	 */
	private Map<String,String> level_map=new Hashtable<String,String>();
	
	@Override
	public Object addingService(ServiceReference reference) {

		String eventtype = (String) reference
				.getProperty("eventtype");
		String eventlevel = (String) reference
		.getProperty("eventlevel");
		BaseEventListener listener = (BaseEventListener) context
				.getService(reference);

		// A listener without a type is still returned and tracked, so its later removal reaches
		// the error branch of removedService.
		if (eventtype == null || eventtype.length() <= 0) {
			log.error("事件处理注册失败:" + listener + "没有指明事件类型");
		} else {
			// A second service with the same type replaces the first one in the index.
			listener_type_map.put(eventtype, listener);
			// A blank level leaves any level cached earlier for this type in place.
			if(eventlevel==null||eventlevel.trim().length()<=0){
				//不处理
			}else{
				level_map.put(eventtype, eventlevel);
			}
		}

		return listener;
	}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		BaseEventListener listener = (BaseEventListener) service;

		String eventtype = (String) reference
				.getProperty("eventtype");

		if(eventtype==null||eventtype.length()<=0){
			log.error("事件处理注销失败:"
							+ listener + "没有指明事件类型");
		}else{
			// The level is dropped together with the listener, so a later registration of the type
			// falls back to the event's level unless it brings its own.
			listener_type_map.remove(eventtype);
			level_map.remove(eventtype);
		}

		// Balances the getService call made in addingService.
		context.ungetService(reference);
	}
	
	@Override
	public void registerEvent(String type,BaseEventListener listener) {
		// No level is cached here, so getLevel uses the event's own level for types registered
		// this way.
		listener_type_map.put(type, listener);
	}



	/**
	 * Only null and "" count as empty; a blank string such as " " does not.
	 */
	public static boolean isEmpty(String node) {
		if (node != null && node.length() > 0) {
			return false;
		} else {
			return true;
		}
	}


	@Override
	public Map<String, Object> sendEvent(BaseEventObject event) {
		ICommunicate commu = getCommunicate();
		String nodeID = commu.getNodeInfo();
		String targetNode = event.getTargetID();

		// Reply events are always handled locally, which routes an incoming answer to the listener
		// registered for the reply type.
		if (isEmpty(targetNode) || nodeID.equals(targetNode)
				|| event.getType().equals(SystemEventType.REPLYEVENTTYPE)) {
			//本地处理：如果本地找不到该事件类型的监听，将抛出异常
			if (listener_type_map.containsKey(event.getType())) {
				BaseEventListener listener = listener_type_map
						.get(event.getType());
				Map<String, Object> ret = null;
				try {
					ret = listener.doWork(event);
				} catch (Exception ex) {
					log.error("事件处理异常:" + event.getType(), ex);
					// Listener failures become a RET_FAIL result carrying the exception text, so
					// only a missing listener makes sendEvent throw.
					ret = this.getResult(RET_FAIL, ex.toString());
				}
				String sourceID = event.getSourceID();
				//如果需要返回应答，做远端应答处理

				if (!isEmpty(sourceID) && !nodeID.equals(sourceID)
						&& event.isReply()
						&& !event.getType().equals(
								SystemEventType.REPLYEVENTTYPE)) {
					// The reply carries the same message ID so the origin's waiting lock matches
					// it, and childType records the original event type.
					BaseEventObject replyEvent = new BaseEventObject(
							SystemEventType.REPLYEVENTTYPE, ret);
					replyEvent.setMessageID(event.getMessageID());
					replyEvent.setLevel(event.getLevel());
					replyEvent.setChildType(event.getType());
					// 设置应答事件的目标为原事件的源节点
					replyEvent.setTargetID(event.getSourceID());
					replyEvent.setSourceID(nodeID);
					try{
						commu.sendObject(replyEvent, event.getSessionID().longValue());
					}catch(NodeNotExistException e){
						log.error("响应节点"+sourceID+"的"+event.getType()+"事件时,发现该节点不在线");
					}
				}
				// The local result is returned even when the reply could not be delivered.
				return ret;
			}else{
				log.error(event.getType()+"该事件类型没有注册对应的监听处理");
				throw new BaseEventException(event.getType()+"该事件类型没有注册对应的监听处理");
			}
		}else{
			//如果是异地发送消息，则生成一个唯一编号的事件，本地进行事件锁定管理
			event.setReply(true);
			event.setSourceID(nodeID);
			String messageID = event.getType() + "_"
					+ builderMessageID();
			event.setMessageID(messageID);
			//初始化消息锁
			MessageLockManager.initLock(messageID);
			commu.sendObject(event, targetNode);
			// Blocks up to the event's timeout; no reply in time makes getMessage throw
			// BaseEventException.
			return (Map<String, Object>) MessageLockManager.getMessage(messageID, 
					event.getSendEventTimeout());
		}
		
	}
	/**
	 * 从服务中取得通讯句柄，如果取不到，每100毫秒重试一次
	 * 
	 * @return
	 */
	private ICommunicate getCommunicate() {
		// Polls until the service comes or the thread is interrupted. The counter resets after 16
		// polls, so the error repeats about every 1.6 seconds.
		ICommunicate commu = (ICommunicate) Activator
				.getService(ICommunicate.class.getName());
		int getcount = 0;
		while (commu == null) {
			if (getcount > 15) {
				getcount = 0;
				log.error("15秒内，无法取得 ICommunicate服务 !");
			}
			try {
				log.error("等待ICommunicate服务 ,等待100毫秒!");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				log.error("sleep error", e);
				// Re-setting the interrupt flag lets callers further up still see the interruption
				// after the exception.
				Thread.currentThread().interrupt();
				throw new BaseEventException("等待ICommunicate服务被中断", e);
			}
			getcount++;
			commu = (ICommunicate) Activator
					.getService(ICommunicate.class.getName());
		}
		return commu;
	}
	
	/**
	 * The static lock makes the sequence update atomic across instances; because sequence is
	 * incremented once before use and again after, values step by two, e.g. starting at 0 the call
	 * returns a suffix of 1 and leaves 2, and once sequence exceeds 10000000 it wraps to 0. A
	 * repeated ID makes initLock throw.
	 */
	public String builderMessageID(){
		synchronized(lock){
			sequence++;
			sequence=sequence>10000000?0:sequence;
			SecureRandom random=new SecureRandom();
			random.setSeed(System.currentTimeMillis());
			return String.valueOf(random.nextInt())+String.valueOf(sequence++);
		}
	}
	static int sequence=0;
	static Object lock=new Object();
	
	@Override
	public void postEvent(final BaseEventObject event) {
		ICommunicate commu = getCommunicate();
		String nodeid = commu.getNodeInfo();
		String targetNode = event.getTargetID();
		if (isEmpty(targetNode)
				|| targetNode.equals(nodeid)
				|| event.getType().equals(SystemEventType.REPLYEVENTTYPE)) {
			//优先等级
			switch(this.getLevel(event.getType(), event.getLevel())){
			case SystemEventType.LEVEL_HIGH:
				zeroThreadPool.execute(new BaseEventThreadTask(event));
				break;
			case SystemEventType.LEVEL_MEDIEM:
				oneThreadPool.execute(new BaseEventThreadTask(event));
				break;
			case SystemEventType.LEVEL_LOWER:
				twoThreadPool.execute(new BaseEventThreadTask(event));
				break;
			case SystemEventType.LEVEL_LOWERST:
				threeThreadPool.execute(new BaseEventThreadTask(event));
				break;
			case 5:
				lvmCenterThreadPool.execute(new BaseEventThreadTask(event));
				break;
			case 6:
				lvmThreadPool.execute(new BaseEventThreadTask(event));
				break;
			default:
				fourThreadPool.execute(new BaseEventThreadTask(event));
				break;
			}
		} else {
			// Remote posts get no message ID or reply flag, so nothing waits for an answer.
			event.setSourceID(nodeid);
			commu.sendObject(event, targetNode);
		}
	}


	@Override
	public void unregisterEvent(String type) {
		// The cached level for the type is kept; only the listener is removed.
		if(listener_type_map.containsKey(type)){
			listener_type_map.remove(type);
		}
		
	}


	@Override
	public Map<String, Object> getResult(String ret, String message) {
		// Hashtable rejects null values, so a null message throws NullPointerException.
		Map<String,Object> retMap=new Hashtable<String,Object>();
		retMap.put(MESSAGEWORD, message);
		retMap.put(RETWORD, ret);
		return retMap;
	}


	@Override
	public Map<String, Object> getResult(String ret, Object returnObj) {
		Map<String,Object> retMap=new Hashtable<String,Object>();
		// The returned object is stored under the MESSAGE key, the same key as a text message.
		retMap.put(MESSAGEWORD, returnObj);
		retMap.put(RETWORD, ret);
		return retMap;
	}

}
