package com.platform;

import com.dallavan.ICommunicate;
import com.dallavan.impl.CommunicateImpl;
import com.event.BaseEventUtil;
import com.event.SystemEventType;
import com.event.impl.BaseEventUtilImpl;
import com.event.impl.ReplyEventListener;
import com.ixdafen.ExecLockedCheckTask;
import com.system.IGlobalParameter;
import com.system.IGlobalPath;
import com.system.impl.GlobalParameter;
import com.system.impl.GlobalPath;

import java.io.File;
import java.util.Timer;

import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 引擎Activator类.
 * 引擎的初始类, 每个bundle一个
 * 1、加载log4j配置
 * 2、订阅事件服务
 * @see BaseEventUtil
 */
public class Activator implements BundleActivator {

	/** logger. */
	public static final Logger logger = LoggerFactory
			.getLogger(Activator.class);
	
	/** context. */
	static BundleContext contxt = null;
	
	/** 引擎部署的绝对路径. */
	private static String installpath = null;

	// 事件订阅服务.
	/** util. */
	BaseEventUtilImpl util;

	/** 节点通信服务. */
	CommunicateImpl communicate;

	/** 命令线程阻塞统计定时器. */
	Timer timer;

	/**
	 * 启动函数.
	 *
	 * @param context 相当于spring中的ctx
	 * @throws Exception Exception
	 */
	public void start(BundleContext context) throws Exception {
		// The context is stored first because loadLog4jProperties reads the install area through
		// it.
		contxt = context;
		// Logging is configured before the event service opens; configureAndWatch also re-reads
		// the file when it changes.
		loadLog4jProperties();
		util = new BaseEventUtilImpl(context);
		util.open();
		util.registerEvent(SystemEventType.REPLYEVENTTYPE, new ReplyEventListener());
		context.registerService(BaseEventUtil.class.getName(), util, null);
		GlobalParameter parameter = new GlobalParameter();
		contxt.registerService(IGlobalParameter.class.getName(), parameter, null);
		contxt.registerService(IGlobalPath.class.getName(), new GlobalPath(), null);
		communicate = new CommunicateImpl(parameter);
		contxt.registerService(ICommunicate.class.getName(), communicate, null);
		// RunCommandUtil refuses a command by the counts this task gathers, once a minute.
		timer = new Timer("ExecLockedCheckTask", true);
		timer.schedule(new ExecLockedCheckTask(), 0, 60 * 1000);
	
		// Same normalization as in getFile; whichever runs first fills the static cache.
		if(installpath==null){
			installpath = contxt.getProperty("osgi.install.area");
			// Example: "file:/opt/engine/" has no leading slash, so one is added and "file:/"
			// removed, giving "/opt/engine/".
			installpath = (installpath.substring(0, 1).equals("/")?"":"/") + installpath.replaceAll("file:\\\\", "").replaceAll("file:/", "");
		}
		
	}
	
	
	/**
	 * Load log4j properties.
	 */
	private void loadLog4jProperties(){
		String filePath = getFilePath("configuration"+File.separator+"log4j.properties");
		PropertyConfigurator.configureAndWatch(filePath);
	}
	
	/**
	 * Gets the file path.
	 *
	 * @param filename filename
	 * @return the file path
	 */
	private String getFilePath(String filename){
		String path = contxt.getProperty("osgi.install.area");
		String prefix = "file:";
		if (path!=null) {
			if (-1 < path.indexOf(prefix)) {
				// Drops the leading "file:", e.g. "file:/opt/engine/" becomes "/opt/engine/".
				path = path.substring(prefix.length());
			}
			path += File.separator + filename;
		}
		// Null when the install area property is unset.
		return path;
	}

	/**
	 * 停止函数.
	 *
	 * @param context 相当于ctx，停止服务用
	 * @throws Exception Exception
	 */
	public void stop(BundleContext context) throws Exception {
		contxt = null;
		// Services registered in start are unregistered by the framework when the bundle stops;
		// the event util, the node and the timer are closed here.
		if (util != null) {
			util.close();
		}
		if (communicate != null) {
			communicate.close();
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 *获取 configuration目录下的配置文件 .
	 *
	 * @param filename
	 *            配置文件名字
	 * @return 文件 file
	 */
	public static File getFile(String filename) {
		if(installpath==null){
			installpath = contxt.getProperty("osgi.install.area");
			installpath = (installpath.substring(0, 1).equals("/")?"":"/") + installpath.replaceAll("file:\\\\", "").replaceAll("file:/", "");
		}
		
		// The file name is appended directly, so installpath is expected to end with a separator.
		return new File(installpath+"configuration"+File.separator+filename);
	}
	
	/**
	 * 获取服务.
	 *
	 * @param classname className
	 * @return object
	 */
	public static Object getService(String classname){
		
		// Returns the highest-ranked registration; null when none exists, which callers must
		// check.
		ServiceReference serviceRef = contxt.getServiceReference(classname);
		if(serviceRef!=null){
			return contxt.getService(serviceRef);
		}else{
			logger.error("获取服务为空:"+classname);
			return null;
		}
		
	}
}
