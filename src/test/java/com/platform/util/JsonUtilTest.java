/*
 * Tests JsonUtil conversions between JSON text, json-lib objects, maps, lists and beans, and the
 * results it gives for empty and malformed input.
 */
package com.platform.util;

import static org.junit.Assert.*;

import com.system.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class JsonUtilTest {

	/**
	 * Public and static with a getter and setter so that bean conversion can reach the name
	 * property.
	 */
	public static class Bean {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Test
	public void convertsEachWay() {
		Map<String, Object> map = new HashMap<>();
		map.put("size", 1);
		map.put("list", Arrays.asList("x", "y"));
		String json = JsonUtil.fromMap(map);
		// A map must survive a round trip both from text and from a JSONObject.
		assertEquals(map, JsonUtil.toMap(json));
		assertEquals(map, JsonUtil.toMap(JSONObject.fromObject(json)));

		Bean bean = new Bean();
		bean.setName("n");
		assertEquals("{\"name\":\"n\"}", JsonUtil.fromObject(bean));
		assertEquals("n", ((Bean) JsonUtil.toBean(JSONObject.fromObject("{\"name\":\"n\"}"), Bean.class)).getName());

		// Mixes a nested map with a plain string to check that each element is serialized in
		// order.
		List<Object> list = new ArrayList<>(Arrays.asList(map, "s"));
		assertEquals("[" + json + ",\"s\"]", JsonUtil.fromList(list));
		assertEquals(Arrays.asList(map), JsonUtil.toList("[" + json + "]"));
		assertEquals(Arrays.asList(1, 2), JsonUtil.toList(JSONArray.fromObject("[1,2]")));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stdout so the single line main prints can be compared; the original stream is
		// restored in finally.
		System.setOut(new PrintStream(printed));
		try {
			JsonUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("00-00-5E-00-53-01", printed.toString().trim());
	}

	@Test
	public void emptyInputGivesEmptyOrNullAndBadInputFails() {
		// Empty or null input gives "" on output and null on input, not an empty collection.
		assertEquals("", JsonUtil.fromObject(null));
		assertEquals("", JsonUtil.fromMap(Collections.emptyMap()));
		assertEquals("", JsonUtil.fromList(new ArrayList<>()));
		assertNull(JsonUtil.toBean(new JSONObject(), Bean.class));
		assertNull(JsonUtil.toMap(" "));
		assertNull(JsonUtil.toMap("null"));
		assertNull(JsonUtil.toList(""));
		// An empty array gives null rather than an empty list.
		assertNull(JsonUtil.toList("[]"));
		assertNull(JsonUtil.toList(new JSONArray()));
		// A malformed object throws SystemException, while the malformed array on the next line
		// yields null.
		assertThrows(SystemException.class, () -> JsonUtil.toMap("{"));
		assertNull(JsonUtil.toList("[1,"));
	}
}
