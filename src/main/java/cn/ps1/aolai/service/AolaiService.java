/*
 * Looks up a single database row by equality on every key of a condition map and returns its
 * columns as strings.
 */
package cn.ps1.aolai.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AolaiService {
	private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);

	@Autowired
	private JdbcTemplate jdbc;

	//查询一条记录，无记录返回空 map
	public Map<String, String> findOne(String table, Map<String, Object> where, String uri) {
		// One placeholder per key, e.g. keys {ticket, state} give "WHERE ticket=? AND state=?";
		// values are bound from where.values() in the map's own iteration order, which matches
		// keySet.
		String sql = "SELECT * FROM " + table + " WHERE " + String.join("=? AND ", where.keySet()) + "=?";
		LOG.info("-> " + uri + "..." + sql);
		Map<String, String> result = new HashMap<String, String>();
		List<Map<String, Object>> rows = jdbc.queryForList(sql, where.values().toArray());
		if (rows.isEmpty()) return result;
		for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
			result.put(e.getKey(), Objects.toString(e.getValue(), null));
		}
		// "status" is set to "1" only when a row exists, possibly overwriting a column of that
		// name; callers tell found from not-found by its presence.
		result.put("status", "1");
		return result;
	}
}
