/*
 * Integration tests with two nodes: nodeA runs inside this JVM, and nodeB runs in a child JVM
 * started through TestNode.main; an embedded FTP server serves a temp directory. start waits for
 * nodeB to print ready, because the remote tests need its ECHO listener. nodeB answers ECHO with
 * its own name and, for posted events, sends that answer back as ECHOED, which nodeA collects in
 * echoed. The FTP tests drive upload, download, mkdir and rmdir into each status code they can
 * return.
 */
package com.dallavan;

import static com.dallavan.ICommunicate.*;
import static org.junit.Assert.*;

import com.dallavan.impl.CommunicateImpl;
import com.event.BaseEventException;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.platform.TestNode;
import com.system.IGlobalParameter;
import com.system.impl.GlobalParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommunicateTest {
	static Process nodeB;
	static int portA;
	static FtpServer ftp;
	static File ftpHome, local;
	static ICommunicate communicate;
	static BaseEventUtil util;
	/**
	 * Filled asynchronously by nodeA's ECHOED listener, so tests poll it with a timeout.
	 */
	static BlockingQueue<Object> echoed = new LinkedBlockingQueue<>();

	/** Waits 1.5 s for an answer instead of the default. */
	static class ShortWait extends BaseEventObject {
		ShortWait(String type) {
			super(type, new HashMap<>());
		}

		@Override
		public long getSendEventTimeout() {
			return 1500;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		portA = TestNode.freePort();
		int portB = TestNode.freePort(), ftpPort = TestNode.freePort();
		ftpHome = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Loopback only, so CommunicateImpl's default ftp.host must reach this address.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.getPath());
		// Write permission is what lets upload and mkdir create files and directories.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();

		File log = Files.createTempFile("nodeB", ".log").toFile();
		// Child JVM on the same classpath; its output goes to a file so start can poll for
		// "ready".
		nodeB = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				TestNode.class.getName(), "nodeB", "" + portB, "member.nodeA=127.0.0.1:" + portA).redirectErrorStream(true)
				.redirectOutput(log).start();
		// nodeC is configured with a free port that no one listens on, so it cannot be reached;
		// nodeX is not configured at all.
		TestNode.start("nodeA", portA, "member.nodeB=127.0.0.1:" + portB, "member.nodeC=127.0.0.1:" + TestNode.freePort(),
				"ftp.port=" + ftpPort, "ftp.user=user", "ftp.password=secret");
		communicate = TestNode.service(ICommunicate.class);
		util = TestNode.service(BaseEventUtil.class);
		TestNode.listen("ECHOED", null, e -> {
			echoed.add(e.getContext().get(BaseEventUtil.MESSAGEWORD));
			return null;
		});
		local = Files.createTempDirectory("local").toFile();
		// Polls up to 300 times at 100 ms, about 30 s, and then continues even without "ready".
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(log.toPath())).contains("ready"); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() {
		nodeB.destroy();
		ftp.stop();
	}

	static BaseEventObject echo(BaseEventObject event) {
		event.setTargetID("nodeB");
		return event;
	}

	@Test
	public void remoteSendEventReturnsTheOtherNodesResult() {
		// sendEvent blocks until nodeB's answer map arrives; its MESSAGEWORD is nodeB's name.
		assertEquals("nodeB", util.sendEvent(echo(new BaseEventObject("ECHO", null))).get(BaseEventUtil.MESSAGEWORD));
	}

	@Test
	public void remotePostEventRunsTheOtherNodesListener() throws Exception {
		util.postEvent(echo(new BaseEventObject("ECHO", null)));
		// postEvent does not wait, so the answer is observed only through the ECHOED event nodeB
		// sends back.
		assertEquals("nodeB", echoed.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void sendObjectDeliversToTheOtherNodesBus() throws Exception {
		assertEquals("nodeA", communicate.getNodeInfo());
		BaseEventObject event = echo(new BaseEventObject("ECHO", null));
		// nodeB addresses ECHOED to getSourceID, so the source must be set when the bus is
		// bypassed.
		event.setSourceID("nodeA");
		communicate.sendObject(event, "nodeB");
		assertEquals("nodeB", echoed.poll(10, TimeUnit.SECONDS));
		// This overload takes the receiver from targetID (nodeB) and allows 5000 ms to connect.
		communicate.sendObject(event, 5000);
		assertEquals("nodeB", echoed.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void missingAnswerOrNodeFails() {
		// nodeB has no listener for SILENT, so no answer comes
		assertThrows(BaseEventException.class, () -> util.sendEvent(echo(new ShortWait("SILENT"))));
		for (String node : new String[] { "nodeC", "nodeX" }) {
			BaseEventObject event = new BaseEventObject("ECHO", null);
			event.setTargetID(node);
			// The unreachable node and the unknown node fail in the same way.
			assertThrows(NodeNotExistException.class, () -> util.sendEvent(event));
		}
	}

	@Test
	public void uploadNewResumedAndRefused() throws Exception {
		File file = new File(local, "up.txt");
		Files.write(file.toPath(), "0123456789".getBytes());
		File remote = new File(ftpHome, "a/b/up.txt");
		// The call creates the missing a/b directories on the server first.
		assertEquals(Upload_New_File_Success, communicate.upload(file.getPath(), "/a/b/up.txt"));
		assertEquals("0123456789", new String(Files.readAllBytes(remote.toPath())));
		assertEquals(File_Exits, communicate.upload(file.getPath(), "/a/b/up.txt"));
		// Cutting the remote copy to 4 bytes makes the next upload append the remaining 6.
		Files.write(remote.toPath(), "0123".getBytes());
		assertEquals(Upload_From_Break_Success, communicate.upload(file.getPath(), "/a/b/up.txt"));
		assertEquals("0123456789", new String(Files.readAllBytes(remote.toPath())));
		// 12 remote bytes against 10 local bytes is refused rather than overwritten.
		Files.write(remote.toPath(), "0123456789AB".getBytes());
		assertEquals(Remote_Bigger_Local, communicate.upload(file.getPath(), "/a/b/up.txt"));
		// up.txt is a file, so no directory can be created under it.
		assertEquals(Create_Directory_Fail, communicate.upload(file.getPath(), "/a/b/up.txt/c/up.txt"));
	}

	@Test
	public void downloadNewResumedAndRefused() throws Exception {
		Files.write(new File(ftpHome, "down.txt").toPath(), "0123456789".getBytes());
		File file = new File(local, "down.txt");
		assertEquals(Download_New_Success, communicate.download("/down.txt", file.getPath()));
		assertEquals(File_Exits, communicate.download("/down.txt", file.getPath()));
		// A 4-byte local copy makes the next download resume from offset 4.
		Files.write(file.toPath(), "0123".getBytes());
		assertEquals(Download_From_Break_Success, communicate.download("/down.txt", file.getPath()));
		assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));
		Files.write(file.toPath(), "0123456789AB".getBytes());
		assertEquals(Local_Bigger_Remote, communicate.download("/down.txt", file.getPath()));
		assertEquals(Remote_File_Noexist, communicate.download("/none.txt", file.getPath()));
	}

	@Test
	public void mkdirRmdirAndConnectError() {
		assertEquals(Create_Directory_Success, communicate.mkdir("/x/y"));
		assertTrue(new File(ftpHome, "x/y").isDirectory());
		assertEquals(Delete_Directory_Success, communicate.rmdir("/x/y"));
		assertFalse(new File(ftpHome, "x/y").exists());
		assertEquals(Delete_Directory_Fail, communicate.rmdir("/x/y"));

		IGlobalParameter parameter = TestNode.service(IGlobalParameter.class);
		// A wrong password makes every FTP login fail; it is restored in finally so the other FTP
		// tests still connect.
		parameter.setProperties("cloud.ini", "ftp.password", "wrong");
		try {
			// The connection is checked first, so neither local file needs to exist.
			assertEquals(Connect_Error, communicate.upload(new File(local, "none").getPath(), "/none"));
			assertEquals(Connect_Error, communicate.download("/none", new File(local, "none").getPath()));
		} finally {
			parameter.setProperties("cloud.ini", "ftp.password", "secret");
		}
	}

	@Test
	public void nodeNeedsItsNameAndAPortItCanOpen() throws Exception {
		GlobalParameter parameter = new GlobalParameter();
		parameter.setDefaultFileName("noname.ini");
		Files.write(parameter.getFile("noname.ini").toPath(), ("node.port=" + TestNode.freePort()).getBytes());
		// The file has a port but no node.name.
		assertThrows(NodeInitException.class, () -> new CommunicateImpl(parameter));
		parameter.setDefaultFileName("used.ini");
		// portA is held by nodeA's listener, so opening it again fails.
		Files.write(parameter.getFile("used.ini").toPath(), ("node.name=n\nnode.port=" + portA).getBytes());
		assertThrows(ServiceStartException.class, () -> new CommunicateImpl(parameter));
	}
}
