package com.event;

import java.util.Map;

/**
 * 事件通讯总线，事件发送的接口
 */
public interface BaseEventUtil {

	/**
	 * Return codes are strings, so compare them with equals against the value stored under
	 * RETWORD, not with ==.
	 */
	public String RET_SUCCEED = "0";// 同步成功返回码

	public String RET_FAIL = "1";// 同步失败返回码

	/**
	 * Keys of the map built by getResult. Listeners should use the same keys so callers of
	 * sendEvent can read the code and message the same way.
	 */
	public String RETWORD = "RET";// 返回内容中代表返回码的关键字

	public String MESSAGEWORD = "MESSAGE";// 返回内容中代表返回信息的关键字
	
	/**
	 * 发送一个BaseEventObject事件到一个BaseEventListener处理时。该方法会阻塞，直到返回结果 <br>
	 * <b>注意：</b>该方法在被调用时，参数BaseEventObject对象的type属性在注册列表中必须存在。<br>
	 * 
	 * @param event
	 *            标准事件对象
	 * @return 执行结果 形式如下
	 * <pre>
	 *  key为RET(RET_SUCEED)  返回码
	 *  	为 0 成功
	 *     	非0 失败
	 *  key为MESSAGE	成功或失败的信息
	 *  其他任意KEY 返回的信息
	 * </pre>
	 * 例如
	 * 	<pre>
	 * 	Map<String,Object> retMap=this.sendEvent(event);
	 * 	String retcode=(String)retMap.get(RETWORD);
	 * 	String message=(String)retMap.get(MESSAGEWORD);
	 * 	if(RET_SUCCEED.equals(retcode)){
	 * 		do()...}
	 * </pre>
	 * @throws BaseEventException
	 * @see BaseEventListener
	 */
	public Map<String, Object> sendEvent(BaseEventObject event);
	
	/**
	 * 发送一个BaseEventObject事件到一个BaseEventListener处理时。不会阻塞等待
	 * <br>
	 * 
	 * @param event
	 *            标准事件对象
	 * @see BaseEventListener
	 */
	public void postEvent(BaseEventObject event);
	

	
	/**
	 * 注册一个自定义的事件到事件列表
	 * <br>
	 * 
	 * @param type
	 *            事件类型
	 * @param listener
	 *            事件监听
	 */
	public void registerEvent(String type,BaseEventListener listener);
	
	/**
	 * 从事件列表注销一个自定义的事件
	 * <br>
	 * 
	 * @param type
	 *            事件类型
	 */
	public void unregisterEvent(String type);
	
	/**
	 * 组装返回结果的Map对象
	 */
	public Map<String,Object> getResult(String ret,String message);
	
	/**
	 * 组装返回结果的Map对象
	 */
	public Map<String,Object> getResult(String ret,Object returnObj);
	
}
