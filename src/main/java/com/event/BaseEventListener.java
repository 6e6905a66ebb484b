package com.event;

import java.util.EventListener;
import java.util.Map;

/**
 * 
 * 
 * 
 * 事件通讯总线，事件监听
 * 
 * 该接口继承 EventListener，用于作为BaseEventUtil.sendEvent方法的监听
 *
 */
public interface BaseEventListener extends EventListener {
	
	/**
	 * 事件处理方法，用于被BaseEventUtil.sendEvent方法调用
	 * 
	 * @param event 事件对象
	 * @return 执行结果 形式如下
	 * <pre>
	 *  key为RET 返回码
	 *  	为 0 成功
	 *     	非0 失败
	 *  key为MESSAGE 成功或失败的信息
	 *  其他任意KEY 返回的信息
	 * </pre>
	 * <i> BaseEventListener 需要被注册才能被定位</i><br> 
	 * 例 反射方式的注册<br>
	 * <pre>
	 * if(context!=null){
	 * 		context.registerService(BaseEventListener.class.getName(), this, props_doc);
	 *  }
	 *</pre>
	 * 请在stop方法中反注册
	 */
	public Map<String,Object> doWork(BaseEventObject event);

}
