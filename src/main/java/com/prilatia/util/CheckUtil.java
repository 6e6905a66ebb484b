/*
 * Runs shell commands to check host and network state: whether an IP answers ping, whether a
 * network card reports a link through ethtool, and whether the OS runs in a virtual machine
 * through virt-what. The ping and ethtool checks build their command lines with shellQuote so each
 * argument stays one shell word, and they throw SystemException when the command exits with an
 * error. The virtualization result is cached in a public static field after the first successful
 * run.
 */
package com.prilatia.util;

import com.ixdafen.Exec;
import com.ixdafen.RunCommandUtil;
import com.system.SystemException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUtil {
	
	
	private static final Logger logger = LoggerFactory.getLogger(CheckUtil.class);
	
	/**
	 * IP检测
	 * @param ip
	 * @param timeOut
	 * @return
	 * @throws SystemException
	 */
	public static boolean isIpConnected(String ip,long timeOut) {
		boolean res = false;
		Exec e = new Exec();		
		e.setCommand("ping -c 4 "+shellQuote(ip));
		e.setTimeout(timeOut);
		e.execute();
		int status = e.getExitStatus();
		String stdout = e.getOutputInfo();
		// ping exits 1 when no reply came, which returns false. Any other nonzero exit throws.
		// SystemException is unchecked here, so callers must catch it themselves.
		if(status != 0 && status != 1){
			throw new SystemException("ip检测命令执行失败:"+stdout);
		}else{						
			// A ping reply line carries a TTL, so finding "ttl" in any case means at least one
			// echo reply came back.
			if(stdout != null && stdout.toLowerCase().contains("ttl")){
				res = true;
			}					
		}		
		return res;
	}
	
	/**
	 * 根据网卡名检测网卡是否有链接
	 * @param netCardName
	 * @return
	 * @throws SystemException
	 */
	public static boolean isNetCardLinked(String netCardName) {
		boolean res = false;
		Exec e = new Exec();
		e.setCommand("ethtool "+shellQuote(netCardName)+" | grep detected");
		e.setTimeout(1000);
		e.execute();
		int status = e.getExitStatus();
		String stdout = e.getOutputInfo();
		// grep exits nonzero when no "detected" line is printed, so a missing line throws here
		// rather than returning false.
		if(status !=0 ){
			throw new SystemException("网卡检测命令执行失败:"+e.getErrorInfo());
		}else{
			if(stdout != null && stdout.toLowerCase().contains("yes")){
				res = true;
			}
		}	
		
		return res;
	}
	
	/**
	 * 将参数以单引号包裹，作为单个shell参数
	 */
	private static String shellQuote(String value){
		// Each single quote closes the quoting, adds an escaped quote and reopens it; for example
		// a'b becomes 'a'\''b', and null becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	public static String installEnvType = "";
	/**
	 * 获取OS的安装环境类型(物理机或是虚拟机)
	 *@return
	 * "host":物理机，没有检测到具体的安装环境肯定在物理机上安装
	 * "vm":虚拟机
	 */
	public static String getInstallOnType(){
		//没有获取过，重新执行命令获取
		if("".equals(installEnvType)){
			Map<String,Object> retMap = RunCommandUtil.exec("virt-what",3000);
			Integer ret = (Integer) retMap.get("ret");
			// A failed run returns an empty string and leaves installEnvType empty, so the next
			// call runs virt-what again.
			if(ret == null || ret != 0){
				//执行命令失败
				return "";
			}else{
				String stdout = (String)retMap.get("stdout");
				if(stdout != null && 
						(stdout.contains("kvm") || 
						stdout.contains("xen") || 
						stdout.contains("vmware") ||
						stdout.contains("virtualbox") ||
						stdout.contains("hyperv"))){
					//是虚拟机环境
					installEnvType = "vm";
				}else{
					installEnvType = "host";
				}
			}
		}
		return installEnvType;
	}
}
