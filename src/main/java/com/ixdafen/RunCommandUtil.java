/*
 * Runs a shell command through Exec and returns its results in a map, unless ExecLockedCheckTask
 * has seen too many live threads for the same command. The keys are ret, stderr and stdout, plus
 * istimeout set to "true" on timeout. A refused call returns an empty map.
 */
package com.ixdafen;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunCommandUtil {
	private static final Logger logger = LoggerFactory.getLogger(RunCommandUtil.class);
	public static Map<String, Object> exec(String cmd, long timeout) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			Map<String, Long> lockedInfo = ExecLockedCheckTask.getCmdLockedInfo(cmd);
			// Refuses when more than four threads were seen and the last scan is under two hours
			// (7,200,000 ms) old; for example, five threads seen 1,000 s ago leave 6,200 s to
			// wait.
			if (lockedInfo != null && lockedInfo.get("count") > 4 && System.currentTimeMillis() - lockedInfo.get("lockedtime") < 3600 * 2 * 1000) {
				long leftLocktime = lockedInfo.get("lockedtime") + 3600 * 2 * 1000 - System.currentTimeMillis();
				logger.error("命令" + cmd + "已存在被阻塞的子进程" + lockedInfo.get("count") + "条，" + leftLocktime / 1000 + "秒后才能够再次执行该命令！");
				return resultMap;
			}
			Exec exec = new Exec();
			exec.setTimeout(timeout);
			exec.setCommand(cmd);
			exec.execute();
			if (exec.isTimeout())
				resultMap.put("istimeout", "true");
			// ret stays -100 when the command timed out or never started.
			resultMap.put("ret", exec.getExitStatus());
			resultMap.put("stderr", exec.getErrorInfo());
			resultMap.put("stdout", exec.getOutputInfo());
			return resultMap;
		} catch (Exception e) {
			logger.error("RunCommandUtil异常,'" + cmd + "':", e);
		}

		return resultMap;
	}

	/**
	 * Works like the two-argument form, except that the caller chooses how output is read.
	 */
	public static Map<String, Object> exec(String cmd, boolean isSyncOut, long timeout) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			Map<String, Long> lockedInfo = ExecLockedCheckTask.getCmdLockedInfo(cmd);
			if (lockedInfo != null && lockedInfo.get("count") > 4 && System.currentTimeMillis() - lockedInfo.get("lockedtime") < 3600 * 2 * 1000) {
				long leftLocktime = lockedInfo.get("lockedtime") + 3600 * 2 * 1000 - System.currentTimeMillis();
				logger.error("命令" + cmd + "已存在被阻塞的子进程" + lockedInfo.get("count") + "条，" + leftLocktime / 1000 + "秒后才能够再次执行该命令！");
				return resultMap;
			}

			Exec exec = new Exec();
			exec.setTimeout(timeout);
			exec.setCommand(cmd);
			// When true, the command thread reads the whole output itself instead of by reader threads.
			exec.setSyncOut(isSyncOut);
			exec.execute();

			if (exec.isTimeout())
				resultMap.put("istimeout", "true");
			resultMap.put("ret", exec.getExitStatus());
			resultMap.put("stderr", exec.getErrorInfo());
			resultMap.put("stdout", exec.getOutputInfo());

			return resultMap;
		} catch (Exception e) {
			logger.error("RunCommandUtil异常,'" + cmd + "':", e);
		}

		return resultMap;
	}
}
