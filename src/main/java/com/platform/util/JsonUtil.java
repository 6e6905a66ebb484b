package com.platform.util;

import com.system.SystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json转换工具类.
 * 只做JSON对象转换
 */
public class JsonUtil {

	/** 日志 */
	private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

	/**
	 * 静态工具方法: 将传入对象直接转JSON字符串.
	 *
	 * @param obj obj
	 * @return the string
	 */
	public static String fromObject(Object obj) {
		// Null gives an empty string rather than JSON text.
		if (obj == null) {
			return "";
		}
		return String.valueOf(JSONObject.fromObject(obj));
	}

	/**
	 * 静态工具方法 :Map直接转JSON字符串.
	 *
	 * @param map map
	 * @return the string
	 */
	public static String fromMap(Map<String, Object> map) {
		// An empty map also gives "" rather than "{}".
		if (map == null || map.isEmpty()) {
			return "";
		}
		return String.valueOf(JSONObject.fromObject(map));
	}
	
	/**
	 * 静态工具方法 :List直接转JSON字符串.
	 *
	 * @param list list
	 * @return the string
	 */
	public static String fromList(List<Object> list) {
		// An empty list also gives "" rather than "[]".
		if (list == null || list.isEmpty()) {
			return "";
		}
		return String.valueOf(JSONArray.fromObject(list));
	}

	/**
	 * 静态工具方法: JSONObject转为bean.
	 *
	 * @param jsonObject jsonObject
	 * @param beanClass beanClass
	 * @return Object 成功的JavaBean 失败是null
	 */
	public static Object toBean(JSONObject jsonObject, Class beanClass) {
		// An empty object gives null, so "{}" never yields an empty bean.
		if (jsonObject == null || jsonObject.isEmpty()) {
			return null;
		} else {
			return JSONObject.toBean(jsonObject, beanClass);
		}

	}

	/**
	 * 将JSONOBject转为Map对象 . 如果JSONObject为空，则返回NULL
	 *
	 * @param jsonObject JSONObject
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> toMap(JSONObject jsonObject) {
		if (jsonObject == null || jsonObject.isEmpty()) {
			return null;
		} else {
			// Goes through toBean with Map as the target class, so the same empty check applies.
			return (Map<String, Object>) toBean(jsonObject, Map.class);
		}
	}

	/**
	 * 将JSON字符串转为Map对象 .
	 *
	 * @param jsonStr json字符串
	 * @return Map<String, Object> 参数为空返回null, 转换异常抛出SystemException
	 */
	public static Map<String, Object> toMap(String jsonStr) {
		// Blank or whitespace-only input returns null after logging, while parse failures throw.
		if (jsonStr == null || "".equals(jsonStr.trim())) {
			logger.error("ToMap异常, 参数为空");
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = JSONObject.fromObject(jsonStr);
		} catch (Exception e) {
			logger.error("Json转Json对象异常:", e);
			logger.error("Json转Json对象异常,Json串为:" + jsonStr);
			// The cause is only logged and is not chained into the thrown exception.
			throw new SystemException("Json转Json对象异常!");
		}
		// isNullObject covers the JSON text "null".
		if (jsonObject == null || jsonObject.isNullObject()) {
			logger.error("ToMap异常, 参数转换为JSONObject后为空, JSON:" + jsonStr);
			return null;
		} else {
			Map<String, Object> map = null;
			try {
				map = JsonUtil.toMap(jsonObject);
			} catch (Exception e) {
				logger.error("JesonToMap异常", e);
				throw new SystemException("JsonToMap转换异常!");
			}
			return map;
		}
	}

	/**
	 * 将JSONArray对象转换为List. 如果JSONArray为空,则返回NULL,不做异常处理
	 *
	 * @param jsonArray JSONArray
	 * @return List<Object> list
	 */
	public static List<Object> toList(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.isEmpty()) {
			logger.error("toList异常, 参数为空");
			return null;
		}
		// Each element is converted with Map as its target class, so object elements come back as
		// maps.
		return (List<Object>) JSONArray.toCollection(jsonArray, Map.class);
	}

	/**
	 * Json格式的字符串转为List对象 . 异常,或者为空,返回NULL
	 *
	 * @param jsonStr Json格式的字符串
	 * @return List<Object> the list
	 */
	public static List<Object> toList(String jsonStr) {
		if (jsonStr == null || "".equals(jsonStr.trim())) {
			logger.error("toList异常, 参数为空");
			return null;
		}
		// Parse errors are logged and give null, unlike toMap(String), which throws.
		JSONArray jsonArray = null;
		try {
			jsonArray = JSONArray.fromObject(jsonStr);
		} catch (Exception e) {
			logger.error("toList异常,Json串为:" + jsonStr, e);
			return null;
		}
		if (jsonArray == null || jsonArray.isEmpty()) {
			logger.error("toList异常, 参数转换为JSONObject后为空, JSON:" + jsonStr);
			return null;
		} else {
			List<Object> list = null;
			try {
				list = JsonUtil.toList(jsonArray);
			} catch (Exception e) {
				// The error is logged and not rethrown, so the method returns null.
				logger.error("toList异常", e);
			}
			return list;
		}
	}
	public static void main(String[] args) {
		List<String> list = new ArrayList<String>();
		list.add("00-00-5E-00-53-01");		
		
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("cpunum", "4");
		jsonObject.put("customer", "示例客户");
		jsonObject.put("createtime", "2016-12-20");
		jsonObject.put("host_uniquecode_list",list);
		// Putting "cpunum" a second time replaces the first value.
		jsonObject.put("cpunum", "4");
		
		Map<String,Object> map=toMap(jsonObject);
		List<String> uniquecodeList=(List<String>) map.get("host_uniquecode_list");
		for (String string : uniquecodeList) {
			System.out.println(string);
		}
		
	}
}
