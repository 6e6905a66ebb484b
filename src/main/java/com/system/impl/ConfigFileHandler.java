package com.system.impl;

import com.platform.Activator;
import com.system.SystemException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one properties file and reloads it only when the file's modification time is newer than
 * the last one read. All reads and writes go through Activator.getFile with the trimmed name.
 */
public class ConfigFileHandler {
	private static final Logger logger = LoggerFactory.getLogger(ConfigFileHandler.class);

	long	lastModifiedTime = 0;
	String	filename         = "";
	Properties properties = new Properties();
	
	/**
	 * A null name is kept as null, and other names lose surrounding whitespace.
	 */
	public ConfigFileHandler(String filename){
		if(filename!=null){
			filename = filename.trim();
		}
		this.filename = filename;
	}
	
	public Properties getProperties(){
		FileInputStream fi = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		File file = Activator.getFile(filename);
		if(file.exists()){
			long time = file.lastModified();
			// The time is recorded after a load that succeeds, so a failed load is tried again on
			// the next read. The entries are cleared first, so a key removed from the file is gone.
			if(time > lastModifiedTime){
				try {
					fi = new FileInputStream(file);
					ir = new InputStreamReader(fi, "UTF-8");
					br = new BufferedReader(ir);
					properties.clear();
					properties.load(br);
					lastModifiedTime = time;
				} catch (Exception ex) {
					logger.error("",ex);
				}finally{
					if(br!=null){
						try{br.close();}catch(Exception e){logger.error("BufferedReader关闭异常:",e);}
					}
					if(ir!=null){
						try{ir.close();}catch(Exception e){logger.error("InputStreamReader关闭异常:",e);}
					}
					if(fi!=null){
						try{fi.close();}catch(Exception e){logger.error("FileInputStream关闭异常:",e);}
					}
				}
			}
			return properties;
		}else{
			// Unlike getProperty, a missing file throws here instead of falling back to a default.
			throw new SystemException(new StringBuilder("配置文件:").append(this.filename).append("不存在!").toString());
		}
	}
	
	/**
	 * 【描述】：设置属性值
	 * @param key:属性名称
	 * @param value:属性值
	 */
	public void setProperty(String key,String value){
		// The file is read first, so the keys already in it are written back with the new one.
		// The new modification time makes the next read reload the file.
		if(Activator.getFile(this.filename).exists()) getProperties();
		properties.setProperty(key, value);
		FileOutputStream fos = null;
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		try {
			fos = new FileOutputStream(Activator.getFile(this.filename));
			ow = new OutputStreamWriter(fos,"UTF-8");
			bw = new BufferedWriter(ow);
			properties.store(bw, "");
		} catch (Exception e) {
			// The next read loads the file again, so the value that was not saved is not returned.
			lastModifiedTime = 0;
			throw new SystemException(new StringBuilder("修改配置文件:").append(this.filename).append(",选项").append(key).append("失败!").toString(), e);
		}finally{
			if(bw!=null){
				try{bw.close();}catch(Exception e){logger.error("BufferedWriter关闭异常:",e);}
			}
			if(ow!=null){
				try{ow.close();}catch(Exception e){logger.error("OutputStreamWriter关闭异常:",e);}
			}
			if(fos!=null){
				try{fos.close();}catch(Exception e){logger.error("FileOutputStream关闭异常:",e);}
			}
		}
	}

	public String getProperty(String parameterName, String defaultValue){
		FileInputStream fi = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		File file = Activator.getFile(this.filename);
		if(file.exists()){
			long time = file.lastModified();
			// Same reload rule as getProperties: the time is stored after the load and entries are
			// replaced.
			if(time > lastModifiedTime){
				try {
					fi = new FileInputStream(file);
					ir = new InputStreamReader(fi, "UTF-8");
					br = new BufferedReader(ir);
					properties.clear();
					properties.load(br);
					lastModifiedTime = time;
				} catch (Exception ex) {
					logger.error("",ex);
				}finally{
					if(br!=null){
						try{br.close();}catch(Exception e){logger.error("BufferedReader关闭异常:",e);}
					}
					if(ir!=null){
						try{ir.close();}catch(Exception e){logger.error("InputStreamReader关闭异常:",e);}
					}
					if(fi!=null){
						try{fi.close();}catch(Exception e){logger.error("FileInputStream关闭异常:",e);}
					}
				}
			}
			// containsKey is checked so that a stored empty value comes back as "" rather than as
			// the default.
			if(properties.containsKey(parameterName)) return properties.getProperty(parameterName);
		}else{
			logger.error(new StringBuilder("配置文件:").append(this.filename).append("不存在!").toString());
		}
		return defaultValue;
	}
	public int getProperty(String parameterName, int defaultValue) {
		// Values are parsed as stored, without trimming. An empty or absent value gives the
		// default, and non-numeric text throws NumberFormatException.
		String strValue = this.getProperty(parameterName, null);
		if(strValue!=null && strValue.length()>0){
			return Integer.parseInt(strValue);
		}else{
			return defaultValue;
		}
	}
	public float getProperty(String parameterName, float defaultValue) {
		String strValue = this.getProperty(parameterName, null);
		if(strValue!=null && strValue.length()>0){
			return Float.parseFloat(strValue);
		}else{
			return defaultValue;
		}
	}
	public long getProperty(String parameterName, long defaultValue) {
		String strValue = this.getProperty(parameterName, null);
		if(strValue!=null && strValue.length()>0){
			return Long.parseLong(strValue);
		}else{
			return defaultValue;
		}
	}
}
