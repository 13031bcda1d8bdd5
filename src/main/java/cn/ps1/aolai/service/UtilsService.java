/*
 * Shared helpers for config lookup, request paths, parameter checks, JSON conversion and result
 * maps carrying a "status" field; one static ObjectMapper serves all callers.
 */
package cn.ps1.aolai.service;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

@Service
public class UtilsService {
	private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);
	private static ObjectMapper JSON = new ObjectMapper();

	@Autowired
	private Environment env;

	public String getConf(String key) {
		return env.getProperty(key, "");
	}

	public String getRequestURI(HttpServletRequest req) {
		// Strips the context path, e.g. context "/app" and URI "/app/getUser" give "/getUser".
		return req.getRequestURI().substring(req.getContextPath().length());
	}

	//路径的必需参数
	public String getValid(String uri) {
		// The property name is "valid" followed directly by the path, so "/getUser" looks up
		// "valid/getUser"; a missing property yields an empty string.
		return getConf("valid" + uri);
	}

	public boolean availParams(Map<String, Object> params, String[] keys) {
		for (String key : keys) {
			// A key that is absent, mapped to null or mapped to an empty string fails the check;
			// an empty keys array passes.
			if (isEmpty(params.get(key))) return false;
		}
		return true;
	}

	public boolean isEmpty(Object obj) {
		return obj == null || "".equals(obj);
	}

	public boolean isInteger(String str) {
		return str != null && str.matches("-?\\d+");
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> json2Map(String str) {
		try {
			return JSON.readValue(str, Map.class);
		} catch (Exception e) {
			LOG.error("-> json2Map..." + e.getMessage());
			// Malformed or null input is logged and returned as an empty map rather than thrown.
			return new HashMap<String, T>();
		}
	}

	public String obj2Str(Object obj) throws Exception {
		return JSON.writeValueAsString(obj);
	}

	public Map<String, String> result(String status) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", status);
		return map;
	}

	public Map<String, String> success(Map<String, String> map) {
		map.put("status", "1");
		return map;
	}
}
