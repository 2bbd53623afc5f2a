/*
 * Decides whether a request carries a usable single-sign-on identity and writes it to
 * OUT_DAT.SSO_ID, or an empty string if not. It reads the SSOID, SSOTIME and MD5COOKIE cookies
 * from the request stored under _WEB_REQUEST. It then requires a non-empty SSOID, an SSOTIME
 * younger than MAX_TIME milliseconds, and an MD5COOKIE that verifies against SSOTIME followed by
 * SSOID under MD5_KEY. It also requires that no session attribute named SESSION_NAME exists. These
 * are the checks HiICSBaseSSOFilter makes on the cookies SetSSOId writes.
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
import javax.servlet.http.HttpServletRequest;

/**
 * 获取SSOID
 */
public class GetSSOId {
	static Logger log = HiLog.getLogger("WEBPAYSSO.trc");
	private String SSOID = "";
	private String TIME = "";
	private String MD5 = "";
	private String sessionName = null;
	private String maxTime = null;
	private static Logger logerr = HiLog.getErrorLogger("WEBPAYSSO.log");

	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException, SignatureException {
    	try {
			//--------------------------------------------------------
			// 输入输出数据
			//--------------------------------------------------------
			HiETF inpDat = getInputData(args, ctx);
			HiETF outDat = getOutputData(ctx);
			String md5Key=inpDat.getChildValue("MD5_KEY");
			String maxTime = inpDat.getChildValue("MAX_TIME");
			String sessionName = inpDat.getChildValue("SESSION_NAME");
			String SSOID = "";
			String TIME = "";
			String MD5 = "";
		
			HttpServletRequest request =  (HttpServletRequest) ctx.getCurrentMsg().getObjectHeadItem("_WEB_REQUEST");
			Cookie[] cookies =  request.getCookies();
			boolean MD5bool = false;
			boolean TIMEbool = false;
			boolean SSOIDbool = false;
			boolean LOGINbool = false;
			
			// 当前时间
			long now = System.currentTimeMillis();
			
			// request.getSession() creates a session if none exists; an attribute under
			// SESSION_NAME marks an existing login, which suppresses the SSO identity below.
			LOGINbool = request.getSession().getValue(sessionName) != null;
			log.info("cookies is not null :"+(cookies!=null));
			if (cookies != null) {
				// Names match case-insensitively, and a later cookie overwrites an earlier one of
				// the same name, so among duplicates the last one wins.
				for (int i = 0; i < cookies.length; i++) {
					
					Cookie sCookie = cookies[i];
					String sname = sCookie.getName();
					if (sname.equalsIgnoreCase("SSOID")) {
						SSOID=sCookie.getValue();
						log.info(sname+"+=====+"+sCookie.getValue());
					}
					if (sname.equalsIgnoreCase("SSOTIME")) {
						TIME=sCookie.getValue();	
						log.info(sname+"+=====+"+sCookie.getValue()+"  and nowtime is "+now);
					}
					if (sname.equalsIgnoreCase("MD5COOKIE")) {
						MD5=sCookie.getValue();	
					}
				}
			}
			//判断SSOID，TIME,MD5三个值，
			log.info("SSOID is not null :"+(!SSOID.equalsIgnoreCase("")));
			try{
				if(!SSOID.equalsIgnoreCase("")){

					SSOIDbool=true;
					}
			}catch(Exception ex){
				logerr.error( " SSOID is null");
			}
			if(SSOIDbool){
				// TIME is fresh while now - MAX_TIME < TIME, that is while its age is below
				// MAX_TIME. For example, with MAX_TIME 1800000 and TIME set 600000 ms ago,
				// now-1800000 < now-600000 holds. A non-numeric TIME or MAX_TIME throws
				// NumberFormatException and ends in -1.
				if(!TIME.equalsIgnoreCase("")){
				//判读TIME是否过期
					 if((now-Long.valueOf(maxTime))<Long.valueOf(TIME)){
						 //时间未过期 
						 TIMEbool=true;
					 } 
				}
				//MD5!=null&&TIME!=nul&&SSOID!=null时才进行MD5验证
				if(!MD5.equalsIgnoreCase("")&&TIMEbool){
				// The signature is checked only after SSOID and TIME pass, over the same
				// TIME+SSOID text SetSSOId signed; a SignatureException just leaves MD5bool false.
				HiMD5SignatureService hs = new HiMD5SignatureService(md5Key);
				try {
					MD5bool=hs.verify(TIME+SSOID, MD5);
				} catch (SignatureException e) {
					logerr.error("MD5 check failed!");
					e.printStackTrace();
				}
			}
			}

		log.info(SSOIDbool&&MD5bool&&TIMEbool&&(!LOGINbool));
			// SSO_ID is cleared first so that OUT_DAT always holds a value, which stays empty
			// unless every check passed and no login session exists.
			outDat.setGrandChildNode("SSO_ID","");
			if(SSOIDbool&&MD5bool&&TIMEbool&&(!LOGINbool)){
				outDat.setGrandChildNode("SSO_ID",SSOID);
			}
			return 0;
		} catch (Exception e) {
			logerr.error("GetSSOId  error");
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
	public HiETF getOutputData(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		if (root.getChildNode("OUT_DAT") !=null ) {
			return root.getChildNode("OUT_DAT");
		}
		HiETF outputData = root.appendNode("OUT_DAT");
		return outputData;
	}
}
