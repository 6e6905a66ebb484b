/*
 * Lets a caller run one command with a time limit. execute starts the ExceThread, then waits on
 * lock until that thread calls unlock or the timeout passes. If no wake-up came, it records a
 * timeout; either way it closes the thread. Output, error text and exit status arrive through the
 * setters the command thread calls.
 */
package com.ixdafen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//管理命令线程
public class Exec {
	private static final Logger logger = LoggerFactory.getLogger(Exec.class);
	private ExceThread eThread = null;
	private long timeout = 1000 * 30;
	private boolean isUnlockbySubThread = false;
	private boolean isTimeout = false;
	private String retrunKey = null;
	/**
	 * -100 remains the exit status whenever the command never reached waitFor, such as after a
	 * timeout or a start error.
	 */
	private int status = -100;
	private String errorMessage = "";
	private String outMessage = "";
	private String command = "";
	private Object lock = new Object();
	private boolean isSyncOut = false;

	public boolean isSyncOut() {
		return isSyncOut;
	}

	public void setSyncOut(boolean isSyncOut) {
		this.isSyncOut = isSyncOut;
	}

	public Exec() {
		eThread = new ExceThread(this);
	}

	public Exec(String cmdRunDir) {
		eThread = new ExceThread(this, cmdRunDir);
	}

	public void execute() {
		try {
			// The lock is held from start until wait, so the command thread's unlock blocks until
			// wait releases the lock, and its notify cannot come too early.
			synchronized (lock) {
				// 通知命令线程开始干活
				eThread.start();

				// 本线程被阻塞，等待命令线程结束或超时
				try {
					lock.wait(timeout);
				} catch (Exception ex) {
					logger.error("命令线程锁定异常:", ex);
				}
			}
		} catch (Exception ex) {
			logger.error("命令管理器运行异常:", ex);
		} finally {
			try {
				// 未被命令线程唤醒即视为超时
				if (!isUnlockbySubThread) {
					isTimeout = true;
					logger.error(command + ",命令执行超时:timeout=" + timeout);
				}

				if (eThread != null)
					eThread.close(true);

				// Dropping the thread leaves each Exec good for a single execute; a later cancel
				// does nothing.
				eThread = null;
			} catch (Exception e) {
				logger.error("命令管理器结束异常:", e);
			}
		}
	}

	public void cancel() {
		if (eThread != null) {
			logger.error("命令:" + command + "被取消");
			// close(false) calls unlock, so a caller still waiting in execute wakes without a
			// timeout being recorded.
			eThread.close(false);
			eThread = null;
		}
	}

	public int getExitStatus() {
		return status;
	}

	public void setExitStatus(int status) {
		this.status = status;
	}

	public void setCommand(String cmd) {
		command = cmd;
	}

	public String getCommand() {
		return command;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public String getOutputInfo() {
		return outMessage;
	}

	public void setOutputInfo(String outMessage) {
		this.outMessage = outMessage;
	}

	public void setRetrunKey(String retrunKey) {
		this.retrunKey = retrunKey;
	}

	public String getRetrunKey() {
		return retrunKey;
	}

	public String getErrorInfo() {
		return errorMessage;
	}

	public void setErrorInfo(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isTimeout() {
		return isTimeout;
	}

	public void unlock() {
		synchronized (lock) {
			// 记录子线程唤醒父线程状态
			isUnlockbySubThread = true;
			lock.notify();
		}
	}
}
