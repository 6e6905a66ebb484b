/*
 * Tests the global parameter service on a local node seeded with text, int, float and long
 * entries, plus an other.ini written into the configuration directory. It covers typed lookups
 * with and without a file name, defaults for absent keys, and writing one key while keeping the
 * rest. It also checks that lookups follow the file after it changes on disk. Finally it checks
 * that each IGlobalPath getter returns a .path value of cloud.ini with a separator appended.
 */
package com.system;

import static org.junit.Assert.*;

import com.platform.TestNode;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalParameterTest {
	static IGlobalParameter parameter;

	@BeforeClass
	public static void start() throws Exception {
		// The extra arguments are key=value entries; the spaces around "value" show that the
		// lookup without a file name trims, while the cloud.ini lookup keeps the trailing space.
		TestNode.start("local", TestNode.freePort(), "text= value ", "int=7", "float=1.5", "long=9000000000");
		parameter = TestNode.service(IGlobalParameter.class);
		Files.write(new File(TestNode.home, "configuration/other.ini").toPath(), "int=8\nfloat=2.5\nlong=-1\n".getBytes());
	}

	@Test
	public void valuesOfEachTypeWithAndWithoutFileName() {
		assertEquals("value", parameter.getProperty("text", "default"));
		assertEquals("value ", parameter.getProperty("cloud.ini", "text", "default"));
		assertEquals(7, parameter.getProperty("int", 0));
		assertEquals(1.5f, parameter.getProperty("float", 0f), 0);
		assertEquals(9000000000L, parameter.getProperty("long", 0L));
		// These values differ from the seeded ones (8 against 7, 2.5 against 1.5), so a lookup
		// that read cloud.ini instead of other.ini would fail.
		assertEquals(8, parameter.getProperty("other.ini", "int", 0));
		assertEquals(2.5f, parameter.getProperty("other.ini", "float", 0f), 0);
		assertEquals(-1L, parameter.getProperty("other.ini", "long", 0L));
		assertEquals("default", parameter.getProperty("absent", "default"));
		assertEquals(3, parameter.getProperty("other.ini", "absent", 3));
		assertEquals(new File(TestNode.home, "configuration/other.ini"), parameter.getFile("other.ini"));
		assertEquals("9000000000", parameter.getProperties("cloud.ini").getProperty("long"));
	}

	@Test
	public void setPropertiesKeepsTheOtherKeysAndReloadReadsTheFileAsItIs() throws Exception {
		File file = parameter.getFile("unread.ini");
		Files.write(file.toPath(), "a=1\nb=2\n".getBytes());
		// Adds c while a and b are already in the file; the file read back below must still hold a
		// next to c.
		parameter.setProperties("unread.ini", "c", "3");
		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			stored.load(in);
		}
		assertEquals("1", stored.getProperty("a"));
		assertEquals("3", stored.getProperty("c"));
		assertEquals("1", parameter.getProperty("unread.ini", "a", "default"));

		Files.write(file.toPath(), "a=1\nb=4\n".getBytes());
		// Moves the timestamp five seconds ahead so the file counts as changed; the lookups that
		// follow expect the file's content, b=4 and no c, rather than the value set above.
		file.setLastModified(System.currentTimeMillis() + 5000);
		assertEquals("4", parameter.getProperty("unread.ini", "b", "default"));
		assertEquals("default", parameter.getProperty("unread.ini", "c", "default"));
	}

	@Test
	public void eachPathGetterReadsItsKey() throws Exception {
		IGlobalPath path = TestNode.service(IGlobalPath.class);
		Set<String> expected = new HashSet<>();
		Properties cloud = parameter.getProperties("cloud.ini");
		for (String key : cloud.stringPropertyNames()) {
			if (key.endsWith(".path")) {
				// Each expected value is the configured path plus a separator, e.g. "/data"
				// becomes "/data/".
				expected.add(cloud.getProperty(key) + File.separator);
			}
		}
		Set<String> read = new HashSet<>();
		for (Method getter : IGlobalPath.class.getMethods()) {
			// Only getters without arguments count, so getRemoteJobPath, which takes a job id, is
			// left out.
			if (getter.getParameterCount() == 0 && getter.getName().endsWith("Path")) {
				read.add((String) getter.invoke(path));
			}
		}
		// Equal values would merge in the set, so 13 also checks that the getters return distinct
		// paths.
		assertEquals(13, read.size());
		assertEquals(expected, read);
		assertEquals("ext4", path.getAgentFileSystemType());
		assertEquals("/jobs/42/42.zip", path.getRemoteJobPath("42"));
	}
}
