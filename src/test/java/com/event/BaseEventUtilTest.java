/*
 * Tests the event bus on one node: finding listeners through the eventtype service property or
 * through registerEvent, the result maps of sendEvent including listener failures, the pools that
 * run posted events, and how MessageLockManager hands replies to waiting threads under
 * concurrency.
 */
package com.event;

import static com.event.BaseEventUtil.*;
import static org.junit.Assert.*;

import com.event.impl.BaseEventUtilImpl;
import com.event.impl.MessageLockManager;
import com.platform.TestNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

public class BaseEventUtilTest {
	static BaseEventUtil util;

	@BeforeClass
	public static void start() throws Exception {
		TestNode.start("local", TestNode.freePort());
		util = TestNode.service(BaseEventUtil.class);
	}

	static Object send(String type) {
		// Returns only the MESSAGEWORD payload of the result map.
		return util.sendEvent(new BaseEventObject(type, null)).get(MESSAGEWORD);
	}

	@Test
	public void listenerIsFoundByTypeUntilRemoved() {
		ServiceRegistration<?> registration = TestNode.listen("BYTYPE", null, e -> util.getResult(RET_SUCCEED, "service"));
		assertEquals("service", send("BYTYPE"));
		registration.unregister();
		// With no listener left for the type, sendEvent throws instead of returning a map.
		assertThrows(BaseEventException.class, () -> send("BYTYPE"));

		util.registerEvent("BYTYPE", e -> util.getResult(RET_SUCCEED, "registered"));
		assertEquals("registered", send("BYTYPE"));
		util.unregisterEvent("BYTYPE");
		assertThrows(BaseEventException.class, () -> send("BYTYPE"));
	}

	@Test
	public void sendEventReturnsTheListenersMapOrFailure() {
		TestNode.listen("CONTENT", null, e -> util.getResult(RET_SUCCEED, e.getContext()));
		Map<String, Object> content = Collections.singletonMap("key", "value");
		Map<String, Object> ret = util.sendEvent(new BaseEventObject("CONTENT", content));
		assertEquals(RET_SUCCEED, ret.get(RETWORD));
		assertEquals(content, ret.get(MESSAGEWORD));

		TestNode.listen("BROKEN", null, e -> {
			throw new IllegalStateException("broken");
		});
		// A listener's exception is not rethrown; it comes back as RET_FAIL with the exception
		// text in MESSAGEWORD.
		ret = util.sendEvent(new BaseEventObject("BROKEN", null));
		assertEquals(RET_FAIL, ret.get(RETWORD));
		assertTrue(ret.get(MESSAGEWORD).toString().contains("broken"));
		assertThrows(BaseEventException.class, () -> send("UNREGISTERED"));
	}

	static ThreadPoolExecutor pool(String name) throws Exception {
		// Reads a private static pool by reflection, so the name must match a field in
		// BaseEventUtilImpl.
		Field field = BaseEventUtilImpl.class.getDeclaredField(name);
		field.setAccessible(true);
		return (ThreadPoolExecutor) field.get(null);
	}

	@Test
	public void postEventRunsOnThePoolOfTheLevel() throws Exception {
		CountDownLatch ran = new CountDownLatch(2);
		TestNode.listen("BYLEVEL", null, e -> {
			ran.countDown();
			return null;
		});
		// the eventlevel property wins over the event's own level
		TestNode.listen("BYPROPERTY", "5", e -> {
			ran.countDown();
			return null;
		});
		BaseEventObject event = new BaseEventObject("BYLEVEL", null);
		event.setLevel(6);
		util.postEvent(event);
		util.postEvent(new BaseEventObject("BYPROPERTY", null));
		// The latch needs both listeners to run within 5 s before the pools are inspected.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(pool("lvmThreadPool").getTaskCount() > 0);
		assertTrue(pool("lvmCenterThreadPool").getTaskCount() > 0);
	}

	@Test
	public void repliesReachTheirWaitersWhileOthersWait() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(16);
		List<Future<?>> done = new ArrayList<>();
		// Eight requester and deliverer pairs exchange 2000 ids each, 16000 in all, on 16 threads.
		for (int t = 0; t < 8; t++) {
			String prefix = "T" + t + "-";
			BlockingQueue<String> sent = new LinkedBlockingQueue<>();
			// each requester waits for its replies while a listener thread delivers them
			done.add(threads.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					// The lock is created before the id is queued, so a deliverer only ever puts a
					// message for an id whose lock already exists.
					MessageLockManager.initLock(prefix + i);
					sent.add(prefix + i);
					assertEquals(prefix + i, MessageLockManager.getMessage(prefix + i, 5000));
				}
				return null;
			}));
			done.add(threads.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					String id = sent.take();
					MessageLockManager.putMessage(id, id);
				}
				return null;
			}));
		}
		for (Future<?> each : done) {
			// A failed assertion in a worker surfaces here as an ExecutionException and fails the
			// test; each worker gets at most 60 s.
			each.get(60, TimeUnit.SECONDS);
		}
		threads.shutdown();
	}
}
