/*
 * Authenticates incoming requests and exchanges tickets for temporary keys. getCertKey turns a
 * ticket into a temporary certKey and stores two Redis links between them: "a."+ticket to certKey
 * and "k."+certKey to ticket. isSecretKey later uses those links to accept a request signed with
 * either the app key or such a certKey. authAccess checks a logged-in user from cookies, required
 * parameters, baseId and duty codes. Every rejection writes a JSON status through invalidResult
 * and returns false; accepted requests carry decoded data as request attributes such as "json".
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThirdService {
	/**
	 * AppKey and Md5Key are static, so they are shared by all instances and filled lazily by the
	 * first checkAppKey call.
	 */
	private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);
	private static String AppKey = null;
	private static String Md5Key = null; 

	@Autowired
	private AolaiService aolai;
	@Autowired
	private RedisService redis;
	@Autowired
	private UtilsService utils;
	
	/**
	 * Accepts k when it equals either the configured app.key or its MD5 hex digest.
	 */
	private boolean checkAppKey(Object k) {
		if(Md5Key == null) {
			AppKey = utils.getConf("app.key");
			Md5Key = DigestUtils.md5Hex(AppKey);
		}
		return AppKey.equals(k) || Md5Key.equals(k);
	}
	//第三方系统需要或者的cookie：userId, bindId, 失败返回false
	public boolean thirdLogin(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) {
		if(cookies.containsKey("userId") && cookies.containsKey("bindId")) {
		}
		
		
		return false;
	}
	
	public boolean isSecretKey(HttpServletRequest req) {
		Object k = req.getParameter("k");
		if (k == null) return false;
		String jsonStr = req.getParameter("jsonstr");
		if (checkAppKey(k)) {		//AppKey 请求
			if (jsonStr == null) {
				return true;
			} else {			//jsonstr 检查
				return setAttr(req, utils.json2Map(jsonStr));
			}
		} else {
			// Here k is taken as a certKey issued by getCertKey, whose "k." entry maps it back to
			// its ticket.
			String ticket = redis.get("k." + k);		//密钥 certKey 存在
			if (ticket == null) return false;
			// The decryption key is the ticket followed by k, so ticket "T1" and k "abc" give
			// "T1abc".
			jsonStr = Digest.decrypt(jsonStr, ticket+k);
			Map<String, Object> map = utils.json2Map(jsonStr);
			// The payload must repeat the ticket, and the "a." entry must point back to this same
			// k.
			if (!ticket.equals(map.get("ticket"))) return false;
			String certId = redis.get("a." + ticket);
			if (certId != null && k.equals(certId)) {
				return setAttr(req, map);
			}
		}
		return false;
	}
	
	/**
	 * Always returns true, so callers can return its result directly.
	 */
	private boolean setAttr(HttpServletRequest req, Object obj) {
		req.setAttribute("json", obj);
		return true;
	}
	
	//鉴权访问: 通过-true;失败-false,
	public boolean authAccess(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) throws Exception {
		String cert = cookies.get("certId");
		// The certId cookie is the key for both the userId cookie and the jsonstr parameter.
		String userId = Digest.decrypt(cookies.get("userId"), cert);
		Map<String, String> user = redis.getUserInfo(userId);
		if (user == null) {		//Token failed
			redis.clearToken(cookies);
			return invlidToken(rsp);
		}
		
		Map<String,Object> params = decryptParams(req, user, cert);
		LOG.info("-> authAccess..." + params.keySet());
		// The URI maps to a ';'-separated list of required parameter names; an empty string skips
		// the check.
		String args = utils.getValid(utils.getRequestURI(req));
		if (args.length() > 0 && !utils.availParams(params, args.split(";"))) {
			return invlidParams(rsp);
		}
		String appCode = utils.getConf("app.code");
		// An empty app.code skips both the baseId and duty checks.
		if (appCode.length() == 0) return true;
		//base 参数校验 (认证域， baseId)
		String dbid = utils.getConf("base.dbid");
		dbid = utils.isEmpty(dbid) ? "baseId" : dbid;		//baseId or others self
		Map<String, String> userBase = utils.json2Map(user.get("userBase"));
		// The baseId is looked up in userBase under the whole app.code string.
		String baseId = userBase.get(appCode);
		//逻辑：请求参数中的 baseId 须与 token 中对应的 baseId 相等，否则参数无效
		if (params.containsKey(dbid)	//参数有 baseId
				&& !utils.isEmpty(baseId)	//非空 token配置
				&& !"0".equals(baseId)		//非系统用户: userBase 存在 0: 系统配置
				&& !baseId.equals(params.get(dbid))) {		//id 不等
			return invlidParams(rsp);
		}
		//account 权限，是否包括其中一个 appCode
		boolean isValid = false;
		Map<String, String> userDuty = utils.json2Map(user.get("userDuty"));
		// A ';'-separated app.code needs only one match, so "a;b" passes when userDuty has the key
		// "b".
		String[] keys = appCode.split(";");
		for (String key : keys) {
			if (userDuty.containsKey(key)) {
				isValid = true;
				break;
			}
		}
		return isValid ? true : invlidParams(rsp);
	}
	
	//解密参数
	private Map<String, Object> decryptParams(HttpServletRequest req, Map<String, String> user, String cert) {
		// These attributes are set even when jsonstr is absent, in which case params stays an
		// empty map.
		req.setAttribute("user", user);
		req.setAttribute("userId", user.get("userId"));
		req.setAttribute("certId", cert);
		//secret param
		String jsonStr = req.getParameter("jsonstr");
		Map<String, Object> params = new HashMap<String, Object>();
		if (jsonStr != null) {
			jsonStr = Digest.decrypt(jsonStr, cert);
			params = utils.json2Map(jsonStr);
		}
		
		LOG.info("-> jsonStr..." + params.keySet());
		req.setAttribute("json", params);
		return params;
	}
	
	/**
	 * Writes utils.result(status) as UTF-8 JSON, then closes the writer; always returns false to
	 * signal rejection.
	 */
	private boolean invalidResult(HttpServletResponse rsp, String status) throws Exception{
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setCharacterEncoding("UTF-8");
		PrintWriter out = rsp.getWriter();
		out.write(utils.obj2Str(utils.result(status)));
		out.flush();
		out.close();
		return false;
	}
	
	public boolean invlidToken(HttpServletResponse rsp) throws Exception{
		return invalidResult(rsp, "3");
	}
	
	public boolean invlidParams(HttpServletResponse rsp) throws Exception{
		return invalidResult(rsp, "2");
	}

	//根据 ticket 生成临时 certKey
	public Object getCertKey(HttpServletRequest req) {
		String ticket = req.getParameter("ticket");
		// The ticket is only served when api.open is exactly "true".
		if (!utils.isEmpty(ticket) && "true".equals(utils.getConf("api.open"))) {
			Map<String, Object> where = new HashMap<String, Object>();
			Map<String, String> result = new HashMap<String, String>();
			where.put("certState", "1");
			where.put("certId", ticket);		//密钥 (只能查询有用的)
			// Only active certs (certState "1") match; a "status" key in the result marks a hit.
			result = aolai.findOne("CERT", where, "getCertInfo");
			if (result.containsKey("status")) {
				int ms = getMsec(req.getParameter("msec"));		//存活时间
				String certKey = Digest.randStr(result.get("certKey"));
				// Both links get the same lifetime, so they expire together.
				redis.set("a." + ticket, certKey, ms);
				redis.set("k." + certKey, ticket, ms);
				result.put("certKey", certKey);
				return utils.success(result);
			}
		}
		return utils.result("2");
	}
	
	/**
	 * A missing, non-integer or unparsable value such as "99999999999" falls back to 36000.
	 */
	private int getMsec(String msec) {
		try {
			if (!utils.isInteger(msec)) {
				return 36000;
			} else {
				return Integer.parseInt(msec);
			}
		} catch (Exception e) {
			LOG.error("-> getMsec..." + e.getMessage());
			return 36000;
		}
	}
	
}
