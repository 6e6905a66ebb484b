/*
 * Checks in parallel whether any of several addresses can be reached, either by pinging each IP or
 * by listening on network cards with tcpdump for packets from a list of source IPs. Each public
 * method starts one worker thread per IP or per card, and all of them share this instance's lock
 * and checkResult. The caller then waits on the lock for up to timeOut. A worker that succeeds
 * calls unlock, which sets checkResult and wakes the caller, so the method returns true early. If
 * no worker succeeds, it returns false once the wait ends. checkResult is never cleared, so once
 * it is true, later calls on the same instance skip the wait and return true.
 */
package com.prilatia.util;

import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.ixdafen.Exec;
import com.platform.Activator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiIpCheck {
	
	private static final Logger logger = LoggerFactory.getLogger(MultiIpCheck.class);
	/**
	 * Monitor shared by the waiting caller and every worker thread of this instance.
	 */
	Object lock = new Object();
	/**
	 * Set only by unlock and never reset to false.
	 */
	boolean  checkResult = false;
	
	//发送IP无法访问事件
	boolean isSendIpOffEvent = false;
	
	/**
	 * With isSendIpOffEvent true, each IP that fails both ping rounds posts a NETCARD_OFFLINE
	 * event.
	 */
	public MultiIpCheck(boolean isSendIpOffEvent){
		this.isSendIpOffEvent = isSendIpOffEvent;
	}
	
	/**
	 * Leaves event posting off.
	 */
	public MultiIpCheck(){
		
	}
	
	/**
	 * 测试ip列表中所有地址，是否有能够访问的地址，返回结果<br>
	 * 此方法非同步执行，只要有一个IP可以访问，该方法就会立刻返回true<br>
	 * 只有所有的IP都不能连通，该方法才会返回false<br>
	 * 此方法检测到有一个IP连通后就会立刻返回
	 * @param ipList
	 * @param timeOut
	 * @return
	 */
	public boolean multiIpCheck(List<String> ipList,long timeOut){		
		// A null or empty list returns false at once, without starting threads or waiting.
		if(ipList != null && ipList.size() > 0){
			for(String ip : ipList){
				IpCheckThread ipCheckThread = new IpCheckThread(ip,timeOut,this);
				ipCheckThread.start();
			}
			// Returns at the first notify or after timeOut. Worker threads keep running after
			// that. When a worker succeeded before the wait begins, checkResult is already true and
			// the wait is skipped.
			synchronized (lock) {
				try {
					if(!checkResult) lock.wait(timeOut);
				} catch (Exception ex) {
					logger.error("检测ip线程锁异常:",ex);
				}
			}
			return checkResult;
		}
		return false;
	}
	
	/**
	 * 旁路监听网口是否存在来自指定源IP的数据包
	 * @param netcardNameList 旁路监听的网口
	 * @param srcIpList 源IP列表 
	 * 			只要收到列表内任意一个地址发来的任意一个数据包，<br>
	 * 			则认为存在来自此地址的数据包
	 * @param timeOut 监听超时时长
	 * @return 返回监听结果,true存在；false不存在
	 */
	public boolean multiSrcIpListen(List<String> netcardNameList,List<String> srcIpList,long timeOut){
		if(netcardNameList == null || netcardNameList.isEmpty()){
			//如果没有指定网口，则任务可以连通
			return true;
		}
		if(srcIpList == null || srcIpList.isEmpty()){
			//如果没有指定源IP，则任务可以连通
			return true;
		}
		
		for(String netcardName:netcardNameList){
			NetCardListenThread netCardListenThread = new NetCardListenThread(srcIpList,netcardName,timeOut,this);
			netCardListenThread.start();
		}
		synchronized (lock) {
			try {
				// Same wait as in multiIpCheck: the first matching packet ends it early; otherwise
				// checkResult stays false after timeOut.
				if(!checkResult) lock.wait(timeOut);
			} catch (Exception ex) {
				logger.error("旁路监听网卡线程锁异常:",ex);
			}
		}
		return checkResult;
	}
	
	/**
	 * 将参数以单引号包裹，作为单个shell参数
	 */
	private static String shellQuote(String value){
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * 解锁并将结果设置为true
	 */
	private void unlock(){
		// checkResult is set before the lock is taken. A caller that has not yet reached its wait
		// sees true and skips it, and notify wakes the one caller already waiting.
		checkResult = true;
		synchronized (lock) {
			lock.notify();
		}			
	}
	
	/**
	 * 单个IP的检测线程：先ping一个包，失败后再ping4个包
	 */
	private class IpCheckThread extends Thread {
		private String ipAddress;		
		private long timeOut;
		private MultiIpCheck multiIpCheck;
		
		public IpCheckThread(String ipAddress,long timeOut,MultiIpCheck multiIpCheck){
			this.ipAddress = ipAddress;
			this.timeOut = timeOut;
			this.multiIpCheck = multiIpCheck;
		}		
		
		@Override
		public void run() {
			try {
				// The first round sends one echo with a fixed 2000 ms limit, so an address that
				// answers quickly ends the check fast.
				int count = 1;
				Exec exec = new Exec();
				//第一次先ping一个包
				exec.setCommand("ping -c "+count+" "+shellQuote(ipAddress));
				exec.setTimeout(2000);
				exec.setRetrunKey("ttl=");
				exec.execute();
				String stdout = exec.getOutputInfo();
				if(stdout.toLowerCase().contains("ttl")){
					logger.error("IP:"+ipAddress+"能到达");
					// Only the first successful worker needs to wake the caller; later ones skip
					// the notify.
					if(!multiIpCheck.checkResult){
						try{
							multiIpCheck.unlock();
						}catch(Exception e){
							logger.error("IP检测线程唤醒multiIpCheck失败:",e);
						}
					}					
				}else if(exec.getErrorInfo().contains("ExecThreadError")){
					//线程错误，立刻返回
					multiIpCheck.unlock();
				}else{
					//第一次失败，再尝试ping4次
					Exec retryExec = new Exec();
					// The retry round sends four echoes, limited to timeOut minus 2500 ms to leave
					// room after the 2000 ms first round; for example, timeOut 10000 gives the
					// retry 7500 ms.
					count = 4;
					retryExec.setCommand("ping -c "+count+" "+shellQuote(ipAddress));
					retryExec.setTimeout(timeOut-2500);
					retryExec.setRetrunKey("ttl=");
					retryExec.execute();
					String retryStdout = retryExec.getOutputInfo();
					if(retryStdout.toLowerCase().contains("ttl")){
						logger.error("IP:"+ipAddress+"第二次尝试ping4个包,能到达:"+retryStdout);
						try{
							multiIpCheck.unlock();
						}catch(Exception e){
							logger.error("IP检测线程唤醒multiIpCheck失败:",e);
						}							
					}else{
						logger.error("IP:"+ipAddress+"第二次尝试ping4个包,无法到达:"+retryStdout);
						// checkResult is left untouched here, so a failing IP only ever adds an
						// event and never ends the caller's wait.
						if(multiIpCheck.isSendIpOffEvent){
							//发送IP无法访问事件
							netcardOfflineEvent(ipAddress);
						}
					}
				}
			} catch (Exception e) {
				//线程异常，直接返回
				logger.error("IP检测线程异常:"+ipAddress+":",e);
				// As with an ExecThreadError, an exception ends the wait with checkResult set to
				// true.
				multiIpCheck.unlock();
			}
		}
		
		/**
		 * 发送IP无法访问事件
		 */
		private void netcardOfflineEvent(String ip){
			// Looks up the event service through Activator on each call and posts an event whose
			// content maps netcardIpAddres to the unreachable IP.
			Map<String,Object> content = new HashMap<String,Object>();
			content.put("netcardIpAddres", ip);
			
			BaseEventUtil util = (BaseEventUtil)Activator.getService(BaseEventUtil.class.getName());
			BaseEventObject eventObject = new BaseEventObject("NETCARD_OFFLINE", content);
			util.postEvent(eventObject);			
		}
	}
	
	/**
	 * 旁路监听网口线程
	 */
	private class NetCardListenThread extends Thread{
		//源IP列表
		private List<String> srcIpList;
		//网口名
		private String netcardName;
		//超时时间
		private long timeOut;
		
		private MultiIpCheck multiIpCheck;
		
		public NetCardListenThread(List<String> srcIpList,String netcardName,long timeOut,MultiIpCheck multiIpCheck){
			this.srcIpList = srcIpList;
			this.netcardName = netcardName;
			this.timeOut = timeOut;
			
			this.multiIpCheck = multiIpCheck;
		}

		@Override
		public void run() {
			try{
				//拼装ip判断规则,'src host ip1 or ip2'
				String srcIpExpress = "src host ";
				for(int i=0;i<srcIpList.size();i++){
					if(i==srcIpList.size()-1){
						srcIpExpress += srcIpList.get(i);
					}else{
						srcIpExpress += srcIpList.get(i)+" or ";
					}
				}
				Exec exec = new Exec();
				// tcpdump stops after the first captured packet (-c 1) and keeps addresses numeric
				// (-nn), so the output can be matched against the list below; the whole filter is
				// quoted as one argument.
				exec.setCommand("tcpdump -i "+shellQuote(netcardName)+" -nn "+shellQuote(srcIpExpress)+" -c 1");
				// The capture runs as long as the caller's wait, so a silent card gives up at
				// about the same time the caller does.
				exec.setTimeout(timeOut);

				exec.execute();
				
				String stdout = exec.getOutputInfo();
				//没有输出，说明监听超时，目标IP隔离
				if(stdout == null || "".equals(stdout)){
					//超时无数据输出
					return ;
				}
				//有输出，说明目标IP可达，但并不能说明是否为我们需要的数据包源IP，还需要继续判断
				//判断结果中包含的源IP是否为源IP列表中的一个IP,不包含时说明不是本设备需要检测的源IP发来的数据包
				boolean isIpReceived = false;
				// The output is scanned for any listed address as a substring, and the first hit
				// is enough.
				for(String ipAddr:srcIpList){
					if(stdout.contains(ipAddr)){
						//本IP能到达
						isIpReceived = true;
						break;
					}
				}
				logger.error("旁路监听网卡"+netcardName+",来自IP:"+srcIpList+"发来的数据包情况:"+stdout);
				if(isIpReceived && !multiIpCheck.checkResult){
					//和上面的处理逻辑保持一致：只要源ip发过一个包就认为可以连通
					try{
						multiIpCheck.unlock();
					}catch(Exception e){
						logger.error("旁路监听线程唤醒multiIpCheck失败:",e);
					}
				}
			}catch(Exception e){
				// Failures are only logged here; unlike IpCheckThread, an exception does not wake
				// the caller, which then waits out the full timeOut.
				logger.error("旁路监听线程异常:netcardName="+netcardName+"srcIp="+srcIpList+":",e);
			}
		}
	}

}
