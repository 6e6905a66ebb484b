/*
 * Starts a node through TestNode and checks that Activator configured log4j from the install area
 * and registered the four services. It then stops the node and checks that the bus tracker is
 * closed, the node port refuses connections and the ExecLockedCheckTask timer thread ends.
 */
package com.platform;

import static org.junit.Assert.*;

import com.dallavan.ICommunicate;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.event.SystemEventType;
import com.system.IGlobalParameter;
import com.system.IGlobalPath;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class ActivatorTest {

	@Test
	public void startRegistersTheServicesAndStopClosesBusNodeAndTimer() throws Exception {
		int port = TestNode.freePort();
		BundleContext context = TestNode.start("node1", port);
		// configuration/log4j.properties of the install area
		assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
		assertNotNull(LogManager.getRootLogger().getAppender("stdout"));
		for (Class<?> type : new Class<?>[] { BaseEventUtil.class, IGlobalParameter.class, IGlobalPath.class, ICommunicate.class }) {
			assertNotNull(type.getName(), context.getServiceReference(type.getName()));
		}
		BaseEventUtil util = TestNode.service(BaseEventUtil.class);
		Map<String, Object> content = Collections.singletonMap("RET", "0");
		// The test expects the answer to this type to equal the context that was sent.
		assertEquals(content, util.sendEvent(new BaseEventObject(SystemEventType.REPLYEVENTTYPE, content)));
		// Found by name before stop, so that it can be joined afterwards.
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("ExecLockedCheckTask")).findFirst().get();

		TestNode.activator.stop(context);
		// A ServiceTracker reports -1 once it is closed.
		assertEquals(-1, ((ServiceTracker<?, ?>) util).getTrackingCount());
		// The node's listening socket is closed, so a connection is refused.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
		timer.join(5000);
		assertFalse(timer.isAlive());
	}
}
