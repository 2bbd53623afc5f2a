/*
 * Issues a fresh single-sign-on cookie set for the SSO_ID given in INP_DAT and echoes that id to
 * OUT_DAT.SSO_ID. It writes three cookies to the response stored under _WEB_RESPONSE: SSOID,
 * SSOTIME (the current time in milliseconds) and MD5COOKIE. MD5COOKIE is an MD5 signature, under
 * MD5_KEY, of the time string followed by the id. GetSSOId and HiICSBaseSSOFilter verify these by
 * rebuilding the same concatenation, and DelSSOId blanks them. execute returns 0 on success and -1
 * after logging any exception.
 */
package com.brinofen.sso.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.sso.filter.HiMD5SignatureService;

import java.security.SignatureException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 *  设置SSO相关cookie
 */
public class SetSSOId {
	private static Logger logerr = HiLog.getErrorLogger("WEBPAYSSO.log");
	
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException, SignatureException {
		try {
			//--------------------------------------------------------
			// 输入输出数据,设置MD5KEY
			//--------------------------------------------------------
			HiETF inpDat = getInputData(args, ctx);
			HiETF outDat = getOutputData(ctx);
			String ssoId = inpDat.getChildValue("SSO_ID");
			String md5Key=inpDat.getChildValue("MD5_KEY");
			
			//--------------------------------------------------------
			// 设置cookie
			//--------------------------------------------------------
			Cookie cmpaycookie = new Cookie("SSOID", ssoId);

			HttpServletResponse response = (HttpServletResponse) ctx.getRequestMsg().getObjectHeadItem("_WEB_RESPONSE");
			
			cmpaycookie.setPath("/");
			cmpaycookie.setMaxAge(-1);
			cmpaycookie.setDomain(".portal.example");
			// The time is read once and used both as the SSOTIME value and in the signed text, so
			// the pair verifies later; for example, time "1000" and id "ABC" sign "1000ABC".
			String time = String.valueOf(System.currentTimeMillis());
			Cookie timecookie = new Cookie("SSOTIME", time);
			timecookie.setPath("/");
			timecookie.setMaxAge(-1);
			timecookie.setDomain(".portal.example");
			//生成MD5
			HiMD5SignatureService hs = new HiMD5SignatureService(md5Key);
			String MD5=hs.signature(time+ssoId);
			Cookie MD5cookie =  new Cookie("MD5COOKIE", MD5);
			MD5cookie.setPath("/");
			MD5cookie.setMaxAge(-1);
			MD5cookie.setDomain(".portal.example");
			// Cookies are added only after the signature is computed, so a signing failure leaves
			// the response without any of the three.
			response.addCookie(cmpaycookie);
			response.addCookie(timecookie);
			response.addCookie(MD5cookie);
			//--------------------------------------------------------
			// 输出SSO_ID
			//--------------------------------------------------------
			outDat.setGrandChildNode("SSO_ID", ssoId);
			return 0;
		} catch (Exception e) {
			logerr.error("SetSSOId  error");
		}
		return -1;
	}

	/**
	 * 获取INP_DAT信息
	 * @param argsMap
	 * @param ctx
	 * @return
	 * @throws HiException 
	 */
	public static HiETF getInputData(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		HiETF inputData = root.getChildNode("INP_DAT");
		
		if (inputData == null) {
			logerr.error( "SetSSOId getInputData  error");
			throw new HiException("213307", "INP_DAT");
		}
		return inputData;
	}
	
	
	/**
	 * 获取输出区
	 * @param ctx
	 * @return
	 * @throws HiException 
	 */
	public static HiETF getOutputData(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		if (root.getChildNode("OUT_DAT") !=null ) {
			return root.getChildNode("OUT_DAT");
		}
		HiETF outputData = root.appendNode("OUT_DAT");
		return outputData;
	}
}
