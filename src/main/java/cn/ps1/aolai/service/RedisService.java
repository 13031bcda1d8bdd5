/*
 * Thin wrapper over Redis: expiring string values, a user's hash of fields, and deletion of the
 * entry named by the certId cookie.
 */
package cn.ps1.aolai.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RedisService {
	@Autowired
	private StringRedisTemplate redis;

	public String get(String key) {
		return redis.opsForValue().get(key);
	}

	public void set(String key, String value, int ms) {
		redis.opsForValue().set(key, value, ms, TimeUnit.MILLISECONDS);
	}

	//用户信息，不存在返回 null
	public Map<String, String> getUserInfo(String userId) {
		Map<String, String> user = redis.<String, String>opsForHash().entries(userId);
		// Redis gives an empty map for a missing hash, so emptiness is turned into null.
		return user.isEmpty() ? null : user;
	}

	public void clearToken(Map<String, String> cookies) {
		String certId = cookies.get("certId");
		if (certId != null) redis.delete(certId);
	}
}
