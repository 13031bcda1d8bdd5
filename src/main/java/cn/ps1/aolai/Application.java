/*
 * Boots the Spring application and exposes two HTTP handlers: /getCertKey is passed straight to
 * the third-party service, and every other path goes through a secret-key or cookie-based check
 * before returning the request attribute "json".
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.ThirdService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class Application {
	@Autowired
	private ThirdService third;

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	@RequestMapping("/getCertKey")
	public Object getCertKey(HttpServletRequest req) {
		return third.getCertKey(req);
	}

	//其它请求：密钥或鉴权通过后返回参数
	@RequestMapping("/**")
	public Object access(HttpServletRequest req, HttpServletResponse rsp) throws Exception {
		// Cookies are flattened into a name-to-value map, the form authAccess takes; getCookies
		// returns null when the request carries none, hence the guard.
		Map<String, String> cookies = new HashMap<String, String>();
		if (req.getCookies() != null) {
			for (Cookie c : req.getCookies()) cookies.put(c.getName(), c.getValue());
		}
		// The secret-key check runs first and short-circuits the cookie check; if neither passes,
		// the response body is null.
		if (third.isSecretKey(req) || third.authAccess(req, rsp, cookies)) {
			return req.getAttribute("json");
		}
		return null;
	}
}
