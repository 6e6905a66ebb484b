/*
 * Reads one process stream line by line on its own thread into a shared StringBuffer. It counts
 * down the shared latch whenever it stops, so ExceThread can wait for both streams.
 */
package com.ixdafen;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamHandlerWatchDog extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(StreamHandlerWatchDog.class);
	private InputStream in;
	private StringBuffer message;
	private CountDownLatch latch;
	private ExceThread exceThread;
	private String retrunKey = null;

	public StreamHandlerWatchDog(CountDownLatch latch, StringBuffer message, InputStream in, ExceThread exceThread) {
		this.message = message;
		this.in = in;
		this.latch = latch;
		this.exceThread = exceThread;
	}

	public StreamHandlerWatchDog(CountDownLatch latch, StringBuffer message, InputStream in, ExceThread exceThread, String retrunKey) {
		this.message = message;
		this.in = in;
		this.latch = latch;
		this.exceThread = exceThread;
		this.retrunKey = retrunKey;
	}

	@Override
	public void run() {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		String line = null;

		try {
			while ((line = bufferedReader.readLine()) != null) {
				// Once the exit status is set, any lines still arriving are dropped unread into
				// the buffer.
				if (exceThread.isCmdReturn() == true) {
					return;
				}
				message.append(line + "\n");
				// 判断命令是否结束并退出命令
				if (retrunKey != null && line.indexOf(retrunKey) >= 0) {
					// A line containing retrunKey, for example "done" in "job done", ends the
					// command early: close destroys the process and wakes the waiting Exec.
					exceThread.close(false);
					return;
				}
			}
		} catch (Exception ex) {
			logger.error("命命流监听异常:", ex);
		} finally {
			latch.countDown();
		}
	}
}
