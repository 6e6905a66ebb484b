/*
 * Tests the network checks on a locally started node. The checks covered are ping reachability,
 * the link state of a card, the install type, a multi-address check and a listener that waits for
 * packets from given source addresses. A failing address must raise SystemException from the
 * single checks. The multi-address check passes when any address answers, and a NETCARD_OFFLINE
 * event names an address that failed.
 */
package com.prilatia.util;

import static org.junit.Assert.*;

import com.ixdafen.RunCommandUtil;
import com.platform.TestNode;
import com.system.SystemException;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkCheckTest {
	/** ping refuses the broadcast address without -b: it fails at once and no packet leaves. */
	static final String NO_ANSWER = "255.255.255.255";

	@BeforeClass
	public static void start() throws Exception {
		// Runs once before all tests, on a free port so it does not clash with a port already in
		// use.
		TestNode.start("local", TestNode.freePort());
	}

	@Test
	public void checkUtilPingsSeesTheLinkAndTheInstallType() {
		assertTrue(CheckUtil.isIpConnected("127.0.0.1", 10000));
		assertTrue(CheckUtil.isNetCardLinked("lo"));
		assertTrue(Arrays.asList("vm", "host").contains(CheckUtil.getInstallOnType()));
		assertThrows(SystemException.class, () -> CheckUtil.isIpConnected(NO_ANSWER, 10000));
		assertThrows(SystemException.class, () -> CheckUtil.isNetCardLinked("nosuchcard0"));
	}

	@Test
	public void multiIpCheckIsTrueWhenAnyAddressAnswersAndReportsTheOthers() throws Exception {
		// One failing address next to loopback still gives true.
		assertTrue(new MultiIpCheck().multiIpCheck(Arrays.asList(NO_ANSWER, "127.0.0.1"), 5000));

		BlockingQueue<Object> offline = new LinkedBlockingQueue<>();
		// Collects the netcardIpAddres context value of each NETCARD_OFFLINE event; the key is
		// spelled as the event carries it.
		TestNode.listen("NETCARD_OFFLINE", null, e -> {
			offline.add(e.getContext().get("netcardIpAddres"));
			return null;
		});
		assertFalse(new MultiIpCheck(true).multiIpCheck(Arrays.asList(NO_ANSWER), 3000));
		// Waits up to five seconds because the event may arrive after multiIpCheck has returned.
		assertEquals(NO_ANSWER, offline.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void threadErrorEndsTheWaitAtOnce() {
		String dir = System.getProperty("user.dir");
		// Points user.dir at a directory that does not exist, so the check's thread fails; with a
		// 6000 ms limit, the result must still come back within 3 s.
		System.setProperty("user.dir", new File(dir, "missing").getPath());
		try {
			long start = System.currentTimeMillis();
			assertTrue(new MultiIpCheck().multiIpCheck(Arrays.asList("127.0.0.1"), 6000));
			assertTrue(System.currentTimeMillis() - start < 3000);
		} finally {
			// Restored in finally so later tests see the real working directory.
			System.setProperty("user.dir", dir);
		}
	}

	@Test
	public void multiSrcIpListenSeesAPacketFromTheSource() {
		// Starts pinging after one second in a background thread, so packets reach lo while the
		// listener waits.
		new Thread(() -> RunCommandUtil.exec("sleep 1; ping -c 3 127.0.0.1", 10000)).start();
		assertTrue(new MultiIpCheck().multiSrcIpListen(Arrays.asList("lo"), Arrays.asList("127.0.0.1"), 10000));
	}
}
