/*
 * Checks single sign-on cookies and, where they hold up, logs the user in by calling a backend
 * service before the request continues. init must run first: it reads the init parameters, rejects
 * blank ones and creates the service bean by reflection. doFilter acts only when sessionName is
 * USR_INF. It reads the SSOID, SSOTIME and MD5COOKIE cookies, checks that the time is fresh
 * against maxTime and verifies an MD5 signature over time plus SSOID, then refreshes both cookies.
 * For a session without the attribute, handleSSOlogin builds a message, fills it from the form and
 * servlet objects, invokes the service and tests the result code.
 */
package com.brinofen.sso.filter;

import com.brinofen.common.HiForm2Etf;
import com.brinofen.exception.HiException;
import com.brinofen.hiexpression.HiExpBasicFunctions;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.util.HiStringManager;
import com.brinofen.web.filter.HiDataConvert;
import com.brinofen.web.service.IInvokeService;

import java.io.IOException;
import java.security.SignatureException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class HiICSPersonSSOFilter  implements Filter {
	

	private Logger log = HiLog.getLogger("WEBPAYPersonSSO.trc");
	private Logger logerr = HiLog.getErrorLogger("WEBPAYPersonSSO.log");
	protected FilterConfig filterConfig;

	/**
	 * The locals of the same names in doFilter shadow these three fields, so values from a request
	 * are never stored here.
	 */
	private String SSOID ="";
	private String TIME ="";
	private String MD5 ="";
	private String sessionName =null;
	private String maxTime =null;
	/**
	 * init overwrites this with the msgtype parameter and falls back to PLTIN0 when that is blank.
	 */
	protected String _msgType = "PLTIN0";
	protected String _encoding = null;
	protected IInvokeService _serviceBean;
	private String objSvr = null;
	private String txCod = null;
	/**
	 * Static, so it is shared by every instance of this filter, and each init call replaces it for
	 * all of them.
	 */
	public static String md5Key = null;
	
	

	protected static HiStringManager sm = HiStringManager.getManager();
	protected HiDataConvert _dataConvert ;

	/**
	 * filterConfig stays null until init runs; the single _dataConvert is reused by every
	 * handleSSOlogin call.
	 */
	public HiICSPersonSSOFilter() {
		this.filterConfig = null;
		_dataConvert = new HiDataConvert();
	}

	/**
	 * The blank checks run in the order service, txCod, objSvr, maxTime, sessionName, and the
	 * first failure aborts. md5Key is not checked; a null key makes checkKey throw
	 * SignatureException inside doFilter, which is caught there and leaves MD5bool false.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		try{ 	
			this.filterConfig = filterConfig;
			objSvr = filterConfig.getInitParameter( "objSvr" );
			txCod = filterConfig.getInitParameter( "txCod" );
			maxTime = filterConfig.getInitParameter("maxTime");
			sessionName = filterConfig.getInitParameter("sessionName");
			md5Key = filterConfig.getInitParameter("md5Key");
			String serviceName = filterConfig.getInitParameter( "service" );

			if (StringUtils.isBlank(serviceName)) {
				logerr.error("service is empty");
				throw new ServletException("service is empty"); 
			}  
			if (StringUtils.isBlank(txCod)) {
				logerr.error("txCod is empty");
				throw new ServletException("txCod is empty"); 
			} 
			if (StringUtils.isBlank(objSvr)) {
				logerr.error("objSvr is empty");
				throw new ServletException("objSvr is empty"); 
			}
			if (StringUtils.isBlank(maxTime)) {
				logerr.error("maxTime is empty");
				throw new ServletException("maxTime is empty"); 
			}
			if (StringUtils.isBlank(sessionName)) {
				logerr.error("sessionName is empty");
				throw new ServletException("sessionName is empty"); 
			}
			try {
				// The named class needs a no-argument constructor and must implement
				// IInvokeService; a load, instantiation or cast failure is wrapped in a
				// ServletException carrying the class name.
				Class clazz = Class.forName(serviceName);

				_serviceBean = (IInvokeService) clazz.newInstance();
			} catch (Exception e) {
				logerr.error(" clazz.newInstance() is failed");
				throw new ServletException(serviceName, e);
			}

			this._msgType = filterConfig.getInitParameter("msgtype");
			if(StringUtils.isBlank(this._msgType)){
				this._msgType ="PLTIN0";
			}

		} catch (Exception ex) {			
			logerr.error("HiICSBaseFilter init error");
			throw ex;
		}
		log.info("HiICSPersonSSOFilter inited");
	}

	public void destroy() {

	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
					throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		Cookie[] cookies =  request.getCookies();
		boolean MD5bool =false;
		boolean TIMEbool =false;
		boolean SSOIDbool =false;
		boolean LOGINbool =false; 
		long now = System.currentTimeMillis();

		log.info("doFileter Start");
		// Compared without regard to case; for any other configured session name, the request goes
		// straight to the chain.
		if("USR_INF".equalsIgnoreCase(sessionName)){

			// cookie values must come from this request only
			String SSOID = "";
			String TIME = "";
			String MD5 = "";

			// getSession() creates a session when none exists. A non-null attribute means the user
			// is already logged in, so the login call is skipped.
			LOGINbool = request.getSession().getValue(sessionName)!=null;

			if(cookies !=null){
				// Names match without regard to case, and if a name repeats, the last cookie wins.
				for (int i=0;i<cookies.length;i++) 
				{ 
					Cookie sCookie = cookies[i]; 
					String sname = sCookie.getName();  
					if(sname.equalsIgnoreCase("SSOID")){
						SSOID = sCookie.getValue();
					}
					if(sname.equalsIgnoreCase("SSOTIME")){
						TIME = sCookie.getValue();
					}
					if(sname.equalsIgnoreCase("MD5COOKIE")){
						MD5 = sCookie.getValue();
					} 
				} 
			}
			try{
				// A cookie with a null value makes this call throw; the exception is caught and
				// logged, and SSOIDbool stays false.
				if(!SSOID.equalsIgnoreCase("")){
					SSOIDbool = true;
				}
			}catch(Exception e){
				logerr.error("set SSOIDbool error");
			}
			if(SSOIDbool){
				// TIME must be newer than now minus maxTime, both in milliseconds: with maxTime
				// 1800000 and now 5000000, a TIME of 4000000 passes and 3000000 fails.
				// NumberUtils.toLong turns an unparsable TIME into 0, which fails the check.
				if(!TIME.equalsIgnoreCase("") && (now - Long.valueOf(maxTime)< NumberUtils.toLong(TIME))){
					// The cookie is pushed forward to now, lives only for the browser session (max
					// age -1) and is shared across the whole domain. This happens before the
					// signature check, so a bad signature still gets a refreshed time.
					Cookie timecookie = new Cookie("SSOTIME",String.valueOf(now));
					timecookie.setPath("/");
					timecookie.setMaxAge(-1);
					timecookie.setDomain(".portal.example");
					response.addCookie(timecookie);
					TIMEbool = true;		
				}
				if(!MD5.equalsIgnoreCase("") && TIMEbool){
					HiMD5SignatureService hs = new HiMD5SignatureService(md5Key);
					try {
						// The signed text is the cookie time string followed by SSOID. The new
						// signature uses now+SSOID, which gives the same digits as the refreshed
						// SSOTIME value String.valueOf(now), so the next request verifies.
						MD5bool = hs.verify(TIME+SSOID, MD5);
						// only a verified SSOID is signed anew
						if (MD5bool) {
							Cookie MD5cookie = new Cookie("MD5COOKIE",hs.signature(now+SSOID));
							MD5cookie.setPath("/");
							MD5cookie.setMaxAge(-1);
							MD5cookie.setDomain(".portal.example");
							response.addCookie(MD5cookie);
						}
					} catch (SignatureException e) {
						logerr.error("MD5 set failed!");
						e.printStackTrace();
					}

				}

			}

			log.info("SSOID:"+SSOID);
			log.info("TIME:"+TIME);
			log.info("NOW:"+now);
			log.info("MD5bool:"+MD5bool);
			log.info("LOGINbool:"+LOGINbool);
			
			// The result of handleSSOlogin is ignored; the chain continues whether or not the
			// login succeeded.
			if (SSOIDbool && MD5bool && TIMEbool && !LOGINbool) {
				handleSSOlogin(request,response);
			}
		}
		// Reached unless handleSSOlogin throws a ServletException.
		filterChain.doFilter(servletRequest, servletResponse);


	}
	/**
	 * Returns true only when IS_SUCC reports "1" for the GWA.MSG_CD value in the reply body;
	 * service and conversion failures surface as ServletException.
	 */
	protected boolean handleSSOlogin(HttpServletRequest request, HttpServletResponse response)
			throws ServletException
			{
		HiMessage msg = buildMessage(objSvr, txCod);

		HiETF requestEtf = HiETFFactory.createETF();
		HiForm2Etf form2Etf = new HiForm2Etf(_dataConvert);

		// Copies the request's form data into the new ETF body.
		try {	form2Etf.process(request, requestEtf);
		} catch (Exception e) {
			this.logerr.error("form2Etf.process(request, requestEtf) failed....." + "MsgId:[" + msg.getRequestId() + "];REQ URL:[" + request.getRequestURL().toString() + "]", e);

			throw new ServletException(e);
		}

		// Set after the form copy, from the cookie lookup in HiICSBaseSSOFilter.
		requestEtf.setChildValue("SSO_ID",HiICSBaseSSOFilter.getSSOIdCookie(request));
		// The body string is built only for this log line, so it is skipped when info logging is
		// off.
		if (this.log.isInfoEnabled())
		{
			String tmp = requestEtf.toString();

			this.log.info(sm.getString("HiPoolTcpConnector.receive00", msg.getRequestId(), request.getRemoteAddr(), request.getRequestURL().toString(), tmp.length(), tmp));
		}

		// The body must be attached before bindsRqData, which writes REQ_URL into
		// msg.getETFBody().
		msg.setBody(requestEtf);

		bindsRqData(msg, request, response);
		try
		{
			// The service returns the reply message, which replaces the request message from here
			// on.
			msg = this._serviceBean.invoke(msg);
		} catch (HiException e) {
			e.printStackTrace();
			this.logerr.error(" _serviceBean.invoke(msg) failed" );	
			throw new ServletException(e);
		}

		String msgCd = msg.getETFBody().getGrandChildValue("GWA.MSG_CD");
		try {
			String result = HiExpBasicFunctions.IS_SUCC(null, new String[] { msgCd });
			if ("1".equals(result)) 
				return true;
		} catch (HiException e) {
			this.logerr.error( " msgCd: " +msgCd );

			throw new ServletException(e);
		}
		return false;
			}

	/**
	 * Fills the routing header (schema rq, send time, service code, destination, content type); on
	 * any exception it logs and returns null.
	 */
	private HiMessage buildMessage(String serverName, String service) {
		try{
			HiMessage msg = new HiMessage(serverName, this._msgType);
			msg.setHeadItem("SCH", "rq");
			msg.setHeadItem("STM", new Long(System.currentTimeMillis()));

			msg.setHeadItem("STC", service);
			msg.setHeadItem("SDT", serverName);
			msg.setHeadItem("ECT", "text/etf");

			return msg;
		}catch (Exception  e){
			logerr.error("buildMessage  error");
		}
		return null;
	}
	/**
	 * Puts the servlet request, response, session and context into the header so the service can
	 * reach them. REQ_URL includes the query string when one exists. Any exception is logged and
	 * swallowed.
	 */
	protected void bindsRqData(HiMessage msg, HttpServletRequest request, HttpServletResponse response)
	{
		try {

			msg.setHeadItem("_WEB_REQUEST", request);
			msg.setHeadItem("_WEB_RESPONSE", response);
			msg.setHeadItem("_WEB_SESSION", request.getSession());
			msg.setHeadItem("_WEB_APPLICATION", request.getSession().getServletContext());

			HiETF root = msg.getETFBody();

			if (request.getQueryString() == null) {
				root.setChildValue("REQ_URL", request.getRequestURL().toString());
			} else
				root.setChildValue("REQ_URL", request.getRequestURL() + "?" + request.getQueryString());

			msg.setHeadItem("SIP", request.getRemoteAddr());
		} catch (Exception  ex) {
			logerr.error("bindsRqData  error");
		} 
	}



}
