/*
 * Integration tests that drive the controller through MockMvc against the configured database and
 * Redis, seeding rows and keys first and then checking fields of the JSON response. The tests
 * share the CERT table and Redis state, and two of them depend on certKey to seed tickets and
 * obtain a key.
 */
package cn.ps1.aolai;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.*;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import com.jayway.jsonpath.JsonPath;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTest {
	@Autowired
	private MockMvc mvc;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private StringRedisTemplate redis;

	/**
	 * Mirrors Digest.decrypt: the MD5 of the key string is the AES key and the output is Base64,
	 * so the server can decrypt what the requests carry.
	 */
	private static String enc(String str, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes("UTF-8")));
	}

	private String certKey() throws Exception {
		// REPLACE keeps the seed repeatable; ticket t0, with third column "0", must get status 2,
		// while t1, with "1", gets status 1 and a certKey.
		jdbc.update("REPLACE INTO CERT VALUES (?,?,?),(?,?,?)", "t1", "s1", "1", "t0", "s0", "0");
		mvc.perform(get("/getCertKey?ticket=t0")).andExpect(jsonPath("$.status").value("2"));
		return JsonPath.read(mvc.perform(get("/getCertKey?ticket=t1")).andExpect(jsonPath("$.status").value("1"))
				.andReturn().getResponse().getContentAsString(), "$.certKey");
	}

	@Test
	void getCertKey() throws Exception {
		// The key must be stored in Redis under "k." plus the certKey, with the ticket as its
		// value.
		assert "t1".equals(redis.opsForValue().get("k." + certKey()));
	}

	@Test
	void isSecretKey() throws Exception {
		String k = certKey();
		// The payload is encrypted with ticket plus certKey; a matching ticket echoes the
		// decrypted fields, and ticket t2 under the same key gives status 3. The third request
		// sends key demo-app-key with a plain-text jsonstr, which is also echoed.
		mvc.perform(get("/any").param("k", k).param("jsonstr", enc("{\"ticket\":\"t1\",\"a\":\"b\"}", "t1" + k)))
				.andExpect(jsonPath("$.a").value("b"));
		mvc.perform(get("/any").param("k", k).param("jsonstr", enc("{\"ticket\":\"t2\"}", "t1" + k)))
				.andExpect(jsonPath("$.status").value("3"));
		mvc.perform(get("/any").param("k", "demo-app-key").param("jsonstr", "{\"a\":\"c\"}"))
				.andExpect(jsonPath("$.a").value("c"));
	}

	@Test
	void authAccess(CapturedOutput out) throws Exception {
		redis.opsForHash().put("u1", "userBase", "{\"demo\":\"b1\"}");
		redis.opsForHash().put("u1", "userDuty", "{\"demo\":\"1\"}");
		redis.opsForHash().put("u2", "userDuty", "{}");
		redis.opsForValue().set("c1", "token");
		// Each row holds the userId cookie value, the request body, a JSON path and the expected
		// value. Only baseId b1 for u1 passes; an empty body, baseId b2 or u2's empty userDuty
		// give 2, and the unknown u9 gives 3.
		String[][] cases = { { "u1", "{\"userId\":\"u1\",\"baseId\":\"b1\"}", "$.userId", "u1" },
				{ "u1", "{}", "$.status", "2" }, { "u1", "{\"userId\":\"u1\",\"baseId\":\"b2\"}", "$.status", "2" },
				{ "u2", "{\"userId\":\"u2\"}", "$.status", "2" }, { "u9", "{}", "$.status", "3" } };
		for (String[] c : cases) {
			mvc.perform(get("/getUser").cookie(new Cookie("certId", "c1"), new Cookie("userId", enc(c[0], "c1")))
					.param("jsonstr", enc(c[1], "c1"))).andExpect(jsonPath(c[2]).value(c[3]));
		}
		// After all cases, the token key c1 must be gone from Redis and the captured output must
		// not contain "=b1".
		assert !redis.hasKey("c1") && !out.getOut().contains("=b1");
	}
}
