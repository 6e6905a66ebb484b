/*
 * Runs one shell command for an Exec on its own thread and reports the output, exit status and
 * wake-up back to it. run starts /bin/sh -c with the command and reads stderr and stdout, either
 * through two StreamHandlerWatchDog threads that share a latch or directly. It then waits for the
 * exit status. It always ends in close(false), which copies the buffers into the Exec, destroys
 * the process and wakes the caller waiting in Exec.execute.
 */
package com.ixdafen;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceThread extends Thread {
	private static final Logger logger = LoggerFactory
			.getLogger(ExceThread.class);
	private Process process = null;
	private StreamHandlerWatchDog error = null;
	private StreamHandlerWatchDog in = null;
	private StringBuffer errorBuffer = new StringBuffer();
	private StringBuffer outBuffer = new StringBuffer();
	/**
	 * Set only after waitFor returns; the reader threads check it so they stop appending lines
	 * once the exit status is known.
	 */
	private boolean isCmdReturn = false;
	private Exec exec = null;
	private String cmdRunDir = null;

	public ExceThread(Exec exec) {
		this.exec = exec;
		// ExecLockedCheckTask finds running command threads among all live threads by this fixed
		// name.
		this.setName("ExceThread");
	}

	public ExceThread(Exec exec, String cmdRunDir) {
		this.exec = exec;
		this.cmdRunDir = cmdRunDir;
		this.setName("ExceThread");
	}

	public boolean isCmdReturn() {
		return isCmdReturn;
	}

	/**
	 * Exec.execute passes true after its own wait has ended, so no wake-up is needed; other
	 * callers pass false, and exec.unlock then releases the waiting caller. Buffers are copied
	 * only where the Exec still holds "", so text already set by the sync path, or run's error
	 * message, is kept.
	 */
	public synchronized void close(boolean isCloseByExec) {
		try {
			if ("".equals(exec.getErrorInfo()))
				exec.setErrorInfo(errorBuffer.toString());
			if ("".equals(exec.getOutputInfo()))
				exec.setOutputInfo(outBuffer.toString());

			if (error != null) {
				error = null;
			}
			if (in != null) {
				in = null;
			}
			if (process != null) {
				process.destroy();
				process = null;
			}
		} catch (Exception e) {
			logger.error("关闭命令线程异常:" + exec.getCommand(), e);
		} finally {
			if (!isCloseByExec)
				exec.unlock();
		}
	}

	@Override
	public void run() {
		try {
			String[] cmds = { "/bin/sh", "-c", exec.getCommand() };

			if (cmdRunDir == null)
				cmdRunDir = System.getProperty("user.dir");

			// A null environment makes the child inherit this JVM's variables; the directory falls
			// back to user.dir when none was given.
			process = Runtime.getRuntime().exec(cmds, null, new File(cmdRunDir));
			if (process == null) {
				logger.error("命令调用错误:子进程未能创建" + exec.getCommand());
				return;
			}
			if (!exec.isSyncOut()) {
				CountDownLatch latch = new CountDownLatch(2);

				if (exec.getRetrunKey() != null) {
					error = new StreamHandlerWatchDog(latch, errorBuffer,
							process.getErrorStream(), this, exec.getRetrunKey());

					in = new StreamHandlerWatchDog(latch, outBuffer,
							process.getInputStream(), this, exec.getRetrunKey());
				} else {
					error = new StreamHandlerWatchDog(latch, errorBuffer,
							process.getErrorStream(), this);

					in = new StreamHandlerWatchDog(latch, outBuffer,
							process.getInputStream(), this);
				}

				error.start();
				in.start();

				// Waits at most the Exec timeout for both readers to reach end of stream; if it
				// expires, the readers keep running.
				latch.await(exec.getTimeout(), TimeUnit.MILLISECONDS);
			} else {
				// Both pipes are read to their end before waitFor, the error pipe on its own thread,
				// so a command that writes more than a pipe holds cannot block on it.
				FutureTask<byte[]> errRead = new FutureTask<byte[]>(process.getErrorStream()::readAllBytes);
				new Thread(errRead).start();
				exec.setOutputInfo(new String(process.getInputStream().readAllBytes()));
				exec.setErrorInfo(new String(errRead.get()));
			}
			int exitStatus;
			if (process != null) {
				exitStatus = process.waitFor();

				isCmdReturn = true;

				exec.setExitStatus(exitStatus);
			}

		} catch (Exception e) {
			exec.setErrorInfo("ExecThreadError命令线程运行异常:" + e.getMessage());
			logger.error("命令线程运行异常:" + exec.getCommand(), e);
		} finally {
			close(false);
		}
	}

	public String getCmdStr() {
		return exec.getCommand();
	}
}
