/*
 * Tests running shell commands through RunCommandUtil and Exec: the ret, stdout, stderr and
 * istimeout keys of the result, timeouts, returning early on a key string, cancellation, and
 * refusing a command while more than four runs of it are blocked.
 */
package com.ixdafen;

import static org.junit.Assert.*;

import com.platform.TestNode;

import java.util.Map;

import org.junit.Test;

public class RunCommandUtilTest {
	/**
	 * Writes one line to each stream and exits with 3, so every result key has its own value.
	 */
	static final String COMMAND = "echo out; echo err >&2; exit 3";

	@Test
	public void execGivesOutputErrorStatusAndTimeout() throws Exception {
		for (Map<String, Object> ret : new Map[] { RunCommandUtil.exec(COMMAND, 5000), RunCommandUtil.exec(COMMAND, true, 5000) }) {
			assertEquals(3, ret.get("ret"));
			assertEquals("out\n", ret.get("stdout"));
			assertEquals("err\n", ret.get("stderr"));
			assertNull(ret.get("istimeout"));
		}
		// istimeout holds the string "true" and is absent when the command finished in time.
		assertEquals("true", RunCommandUtil.exec("sleep 5", false, 300).get("istimeout"));

		// more output than a pipe holds, read by the command thread itself
		Map<String, Object> ret = RunCommandUtil.exec("seq 100000", true, 5000);
		assertNull(ret.get("istimeout"));
		assertEquals(0, ret.get("ret"));
		assertTrue(((String) ret.get("stdout")).endsWith("\n99999\n100000\n"));

		Exec timedOut = new Exec();
		timedOut.setCommand("sleep 5");
		timedOut.setSyncOut(true);
		timedOut.setTimeout(300);
		timedOut.execute();
		// Waits past the 300 ms timeout so the flag has been set before it is read.
		Thread.sleep(500);
		assertTrue(timedOut.isTimeout());
		assertEquals("", timedOut.getErrorInfo());
	}

	@Test
	public void returnKeyAndCancelEndTheCommand() throws Exception {
		long start = System.currentTimeMillis();
		Exec exec = new Exec();
		exec.setCommand("echo started; sleep 10");
		// execute returns once the output contains "started", long before the 10 s sleep would
		// end.
		exec.setRetrunKey("started");
		exec.execute();
		assertFalse(exec.isTimeout());
		assertEquals("started\n", exec.getOutputInfo());

		Exec cancelled = new Exec();
		cancelled.setCommand("sleep 10");
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			cancelled.cancel();
		}).start();
		cancelled.execute();
		assertFalse(cancelled.isTimeout());
		// Both commands sleep for 10 s, so finishing under 5 s shows that neither waited for its
		// command to end.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void commandWithMoreThanFourBlockedThreadsIsRefused() throws Exception {
		for (int i = 0; i < 5; i++) {
			// Five concurrent runs of the same 3 s command, which the check task should see as
			// blocked.
			new Thread(() -> RunCommandUtil.exec("sleep 3", 10000)).start();
		}
		Thread.sleep(500);
		// Activator's timer runs ExecLockedCheckTask at once, then every minute
		TestNode.start("local", TestNode.freePort());
		// Polls up to 100 times at 50 ms for the check task to record the blocked command.
		for (int i = 0; i < 100 && ExecLockedCheckTask.getCmdLockedInfo("sleep 3") == null; i++) {
			Thread.sleep(50);
		}
		// A refused run returns an empty map, while a different command string still runs.
		assertTrue(RunCommandUtil.exec("sleep 3", 10000).isEmpty());
		assertTrue(RunCommandUtil.exec("sleep 3", true, 10000).isEmpty());
		assertEquals(0, RunCommandUtil.exec("sleep 0", 10000).get("ret"));
	}
}
