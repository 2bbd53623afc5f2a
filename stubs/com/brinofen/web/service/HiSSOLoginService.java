// Stand-in for the platform's transaction service that runs the SSO-login transaction.
// It only logs the call and answers it: success when the body carries an SSO_ID.
package com.brinofen.web.service;

import com.brinofen.hiexpression.HiExpBasicFunctions;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;

import org.apache.commons.lang.StringUtils;

public class HiSSOLoginService implements IInvokeService {

	private static Logger log = HiLog.getLogger("SSOLOGIN.trc");

	public HiMessage invoke(HiMessage msg) {
		HiETF body = msg.getETFBody();
		String ssoId = body.getChildValue("SSO_ID");
		log.info("SSO login: server [" + msg.getObjectHeadItem("SDT") + "] transaction ["
				+ msg.getObjectHeadItem("STC") + "] SSO_ID [" + ssoId + "] REQ_URL [" + body.getChildValue("REQ_URL") + "]");
		body.setGrandChildNode("GWA.MSG_CD", StringUtils.isEmpty(ssoId) ? "999999" : HiExpBasicFunctions.SUCC_CODE);
		return msg;
	}
}
