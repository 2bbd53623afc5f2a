/*
 * Clears the three single-sign-on cookies by sending SSOID, SSOTIME and MD5COOKIE back with empty
 * values on the servlet response held in the request message header. GetSSOId and the login filter
 * skip every other check when SSOID is empty. execute returns 0 once all three are added and -1
 * after logging any exception, including a missing INP_DAT node.
 */
package com.brinofen.sso.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.security.SignatureException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * 清除SSO相关cookie
 */
public class DelSSOId {
	private static Logger logerr = HiLog.getErrorLogger("WEBPAYSSO.log");
	
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException, SignatureException {
		try {
			//--------------------------------------------------------
			// 输入数据格式
			//--------------------------------------------------------
			HiETF inpDat = getInputData(args, ctx);
			
			//--------------------------------------------------------
			// 设置cookie
			//--------------------------------------------------------
			
			Cookie cmpaycookie = new Cookie("SSOID", "");

			// The response is read from header key _WEB_RESPONSE, the key under which
			// HiICSBaseSSOFilter.bindsRqData stores it.
			HttpServletResponse response = (HttpServletResponse) ctx.getRequestMsg().getObjectHeadItem("_WEB_RESPONSE");
			
			// Name, path and domain match the values SetSSOId writes, so the browser replaces the
			// existing cookie instead of keeping a second one.
			cmpaycookie.setPath("/");
			cmpaycookie.setMaxAge(-1);
			cmpaycookie.setDomain(".portal.example");

			response.addCookie(cmpaycookie);
			
			Cookie SSOTIME = new Cookie("SSOTIME", "");

			SSOTIME.setPath("/");
			SSOTIME.setMaxAge(-1);
			SSOTIME.setDomain(".portal.example");

			response.addCookie(SSOTIME);
			
			Cookie MD5cookie =  new Cookie("MD5COOKIE", "");
			MD5cookie.setPath("/");
			MD5cookie.setMaxAge(-1);
			MD5cookie.setDomain(".portal.example");
			response.addCookie(MD5cookie);
		
			return 0;
		} catch (Exception e) {
			logerr.error("DelSSOID  error");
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
		// A missing INP_DAT node is logged and raised as HiException code 213307, which execute
		// turns into -1.
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		HiETF inputData = root.getChildNode("INP_DAT");
		
		if (inputData == null) {
			logerr.error( "DelSSOId getInputData  error");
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
		// Reuses OUT_DAT when present and appends it only otherwise, so repeated calls share one
		// output area.
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		if (root.getChildNode("OUT_DAT") !=null ) {
			return root.getChildNode("OUT_DAT");
		}
		HiETF outputData = root.appendNode("OUT_DAT");
		return outputData;
	}
}
