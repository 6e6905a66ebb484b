package com.platform;

import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Test helper: one node a JVM, an embedded Equinox started by Activator on an install area laid
 * out from the shipped configuration/. main starts the second node of the remote tests.
 */
public class TestNode {
	public static Activator activator = new Activator();
	public static BundleContext context;
	public static File home;

	/** settings are cloud.ini lines appended after node.name and node.port; later keys win. */
	public static BundleContext start(String name, int port, String... settings) throws Exception {
		home = Files.createTempDirectory(name).toFile();
		File conf = new File(home, "configuration");
		conf.mkdir();
		for (String file : new String[] { "log4j.properties", "cloud.ini" }) {
			Files.copy(Paths.get("configuration", file), new File(conf, file).toPath());
		}
		try (FileWriter w = new FileWriter(new File(conf, "cloud.ini"), true)) {
			w.write("\nnode.name=" + name + "\nnode.port=" + port + "\n" + String.join("\n", settings) + "\n");
		}
		Map<String, String> config = new HashMap<>();
		config.put("osgi.install.area", home.toURI().toString());
		config.put(Constants.FRAMEWORK_STORAGE, new File(home, "storage").getPath());
		org.osgi.framework.launch.Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		activator.start(context);
		return context;
	}

	public static <T> T service(Class<T> type) {
		return type.cast(Activator.getService(type.getName()));
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Registers a listener service the way another bundle does. */
	public static ServiceRegistration<?> listen(String type, String level, BaseEventListener listener) {
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("eventtype", type);
		if (level != null) {
			props.put("eventlevel", level);
		}
		return context.registerService(BaseEventListener.class.getName(), listener, props);
	}

	/**
	 * Second node: name, port, cloud.ini lines. Its ECHO listener answers with its node name and,
	 * when no reply is asked for, posts that answer back to the sender as ECHOED.
	 */
	public static void main(String[] args) throws Exception {
		start(args[0], Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
		BaseEventUtil util = service(BaseEventUtil.class);
		listen("ECHO", null, event -> {
			Map<String, Object> ret = util.getResult(BaseEventUtil.RET_SUCCEED, args[0]);
			if (!event.isReply()) {
				BaseEventObject back = new BaseEventObject("ECHOED", ret);
				back.setTargetID(event.getSourceID());
				util.postEvent(back);
			}
			return ret;
		});
		System.out.println("ready");
	}
}
