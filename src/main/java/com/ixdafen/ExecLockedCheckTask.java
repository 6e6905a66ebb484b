/*
 * On each timer run, counts the live threads named ExceThread for each command string, so callers
 * can tell which commands still have threads running.
 */
package com.ixdafen;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecLockedCheckTask extends TimerTask {
	private static final Logger logger = LoggerFactory
			.getLogger(ExecLockedCheckTask.class);
	public static Map<String, Hashtable<String, Long>> cmdLockedInfoMap = new Hashtable<String, Hashtable<String, Long>>();

	@Override
	public void run() {
		try {
			// The map is rebuilt from scratch on each run. A command appears only while its
			// threads were alive at the latest run, and lockedtime is the time of that run.
			cmdLockedInfoMap.clear();
			Iterator<Thread> it = Thread.getAllStackTraces().keySet().iterator();
			while (it.hasNext()) {
				Thread t = it.next();
				if (t.getName().equals("ExceThread")) {
					String cmdStr = ((ExceThread) t).getCmdStr();
					Hashtable<String, Long> lockedInfo = cmdLockedInfoMap
							.get(cmdStr);
					if (lockedInfo == null) {
						lockedInfo = new Hashtable<String, Long>();
						lockedInfo.put("count", 1L);
						lockedInfo.put("lockedtime", System.currentTimeMillis());
						cmdLockedInfoMap.put(cmdStr, lockedInfo);
					} else {
						lockedInfo.put("count", lockedInfo.get("count") + 1L);
						lockedInfo.put("lockedtime", System.currentTimeMillis());
					}
				}
			}
		} catch (Exception ex) {
			logger.error("统计命令线程阻塞错误", ex);
		}
	}

	/**
	 * Returns null when the last run saw no thread for exactly this command string.
	 */
	public static Hashtable<String, Long> getCmdLockedInfo(String cmdStr) {
		return cmdLockedInfoMap.get(cmdStr);
	}
}
