/*
 * Servlet filter that turns a valid single-sign-on cookie set into a server-side login before the
 * request continues down the chain. init reads and checks its parameters and instantiates the
 * service bean. doFilter acts only when sessionName is MER_INF: it validates the SSOID, SSOTIME
 * and MD5COOKIE cookies as GetSSOId does and renews SSOTIME and the signature on success. When the
 * user has no session yet, it calls handleSSOlogin. That method builds a message from the request
 * form data and the SSOID cookie, binds the servlet objects into its header and invokes the
 * service bean.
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

/**
 * SSO登录Filter
 */
public class HiICSBaseSSOFilter implements Filter {
	
	private Logger log = HiLog.getLogger("WEBPAYSSO.trc");
	private Logger logerr = HiLog.getErrorLogger("WEBPAYSSO.log");
	/**
	 * FilterConfig
	 */
	protected FilterConfig filterConfig = null;

	private String SSOID = "";
	private String TIME = "";
	private String MD5 = "";
	private String sessionName = null;
	private String maxTime = null;

	// 消息类型
	protected String _msgType = "PLTIN0";
	
	/**
	 * 字符转换
	 */
	protected String _encoding = null;
	
	/**
	 * 业务处理Bean
	 */
	protected IInvokeService _serviceBean;

	private String objSvr = null;
	private String txCod = null;
	
	/**
	 * Static, so every instance of this filter class shares one key, set by whichever init ran
	 * last.
	 */
	public static String md5Key = null;
	/**
	 * StringManager
	 */
	protected static HiStringManager sm = HiStringManager.getManager();
	protected HiDataConvert _dataConvert = new HiDataConvert();

	/**
	 * constructor
	 */
	public HiICSBaseSSOFilter() {
		this.filterConfig = null;
	}

	/**
	 * 初始化Filter
	 * 
	 * @param filterConfig
	 *            FilterConfig
	 * @exception ServletException
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		try{
		this.filterConfig = filterConfig;

		objSvr = filterConfig.getInitParameter("objSvr");
		txCod = filterConfig.getInitParameter("txCod");
		// SSO
	    maxTime=filterConfig.getInitParameter("maxTime");
		sessionName=filterConfig.getInitParameter("sessionName");
		md5Key=filterConfig.getInitParameter("md5Key");
		// 目标服务Bean
		String serviceName = filterConfig.getInitParameter("service");
		// The required parameters are service, txCod, objSvr, maxTime and sessionName; each blank
		// one is logged and stops init with ServletException.
		if (StringUtils.isBlank(serviceName)) {
			logerr.error("service is empty");
			throw new ServletException("service is empty");
		}
		if(StringUtils.isBlank(txCod)){
			logerr.error("txCod is empty");
			throw new ServletException("txCod is empty");
		}
		if(StringUtils.isBlank(objSvr)){
			logerr.error("objSvr is empty");
			throw new ServletException("objSvr is empty");	
		}
		if(StringUtils.isBlank(maxTime)){
			logerr.error("maxTime is empty");
			throw new ServletException("maxTime is empty");
		}
		//sessionName
		if(StringUtils.isBlank(sessionName)){
			logerr.error("sessionName is empty");
			throw new ServletException("sessionName is empty");
		}
	
		try {
			// The service class is loaded by name and built with its no-argument constructor; if
			// it does not implement IInvokeService the cast fails and init stops.
			Class clazz = Class.forName(serviceName);

			_serviceBean = (IInvokeService) clazz.newInstance();
		} catch (Exception e) {
			logerr.error(" clazz.newInstance() is failed");
			throw new ServletException(serviceName, e);
		}

		// An absent or blank msgtype keeps the default message type PLTIN0.
		_msgType = filterConfig.getInitParameter("msgtype");

		if (StringUtils.isBlank(_msgType)) {
			_msgType = "PLTIN0";
		}
	
		}catch(Exception e){
			logerr.error("HiICSBaseFilter init error");
			throw e;
		}


	}

	/**
	 * 释放Filter
	 */
	public void destroy() {
	}

	/**
	 * 执行Filter
	 * 
	 * @param servletRequest
	 *            ServletRequest
	 * @param servletResponse
	 *            ServletResponse
	 * @param filterChain
	 *            FilterChain
	 * @exception IOException
	 * @exception ServletException
	 */
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		//--------------------------------------------------------
		// 输入输出数据
		//--------------------------------------------------------
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		Cookie[] cookies =  request.getCookies();
		boolean MD5bool = false;
		boolean TIMEbool = false;
		boolean SSOIDbool = false;
		boolean LOGINbool = false;
		
		// 当前时间
		long now = System.currentTimeMillis();
		
		//--------------------------------------------------------
		// 获取sessionName
		//--------------------------------------------------------
		
			if("MER_INF".equalsIgnoreCase(sessionName)){//pltform用户登录检查
			// 本次请求的cookie值
			String SSOID = "";
			String TIME = "";
			String MD5 = "";
			// A session attribute under sessionName marks an existing login. In that case the
			// cookies may still be renewed below, but no SSO login runs. getSession() creates a
			// session when none exists.
			LOGINbool = request.getSession().getValue(sessionName) != null;
			// Names match case-insensitively, and the last matching cookie of each name wins.
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					
					Cookie sCookie = cookies[i];
					String sname = sCookie.getName();
					if (sname.equalsIgnoreCase("SSOID")) {
						SSOID=sCookie.getValue();

					}
					if (sname.equalsIgnoreCase("SSOTIME")) {
						TIME=sCookie.getValue();	

					}
					if (sname.equalsIgnoreCase("MD5COOKIE")) {
						MD5=sCookie.getValue();	
					}
				}
			}

			//判断SSOID，TIME,MD5三个值，
			try{
				if(!SSOID.equalsIgnoreCase("")){
					SSOIDbool=true;
					}
			}catch(Exception ex){
				logerr.error("set SSOIDbool error");
			}
			if(SSOIDbool){
				// The age check is the same as in GetSSOId: TIME passes while now - maxTime <
				// TIME. NumberUtils.toLong turns a non-numeric TIME into 0, which fails whenever
				// maxTime is below now. When the check passes, SSOTIME is reset to now, so the
				// maxTime window runs from the latest request rather than the original login.
				if(!TIME.equalsIgnoreCase("")){
				//判读TIME是否过期
					 if((now-Long.valueOf(maxTime))<NumberUtils.toLong(TIME)){
						 //时间未过期,
						 Cookie timecookie =  new Cookie("SSOTIME", String.valueOf(now));
							timecookie.setPath("/");
							timecookie.setMaxAge(-1);
							timecookie.setDomain(".portal.example");
							response.addCookie(timecookie);
							TIMEbool=true;	
							 
					 } 
				}
				//MD5!=null&&TIME!=nul&&SSOID!=null时才进行MD5验证
				if(!MD5.equalsIgnoreCase("")&&TIMEbool){
				// Verifies against the received TIME, then re-signs now+SSOID to match the renewed
				// SSOTIME. The two cookies must stay in step because every later check rebuilds
				// the signed text from both.
				HiMD5SignatureService hs = new HiMD5SignatureService(md5Key);
				try {
					
					MD5bool=hs.verify(TIME+SSOID, MD5);
					// only a verified SSOID is signed anew
					if(MD5bool){
						Cookie MD5cookie =  new Cookie("MD5COOKIE", hs.signature(now+SSOID));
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
			// SSO login runs only when all three checks pass and there is no login session yet.
			if(SSOIDbool&&MD5bool&&TIMEbool&&(!LOGINbool)){

				handleSSOlogin(request, response);
			}

		}
	
			// Reached for every request, including those whose sessionName is not MER_INF, unless
			// an exception escaped above.
			filterChain.doFilter(servletRequest, servletResponse);

	}

	/**
	 * SSO登录处理
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return boolean
	 */
	protected boolean handleSSOlogin(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		// 构造消息头
		HiMessage msg = buildMessage(objSvr, txCod);

		// The body comes from the request form fields converted by HiForm2Etf, with SSO_ID added
		// from the SSOID cookie. A conversion failure is logged with the request id and URL and
		// rethrown as ServletException.
		HiETF requestEtf = HiETFFactory.createETF();

		HiForm2Etf form2Etf = new HiForm2Etf(_dataConvert);

		try {
			form2Etf.process(request, requestEtf);
		} catch (Exception e) {
			logerr.error("form2Etf.process(request, requestEtf) failed.....MsgId:["
					+ msg.getRequestId() + "];REQ URL:["
					+ request.getRequestURL().toString() + "]", e);

			throw new ServletException(e);
		}
	
		// 设置SSO_ID
		requestEtf.setChildValue("SSO_ID", getSSOIdCookie(request));

		// 通讯记录
		if (log.isInfoEnabled()) {
			String tmp = requestEtf.toString();

			log.info(sm.getString("HiPoolTcpConnector.receive00",
					msg.getRequestId(), request.getRemoteAddr(), request
							.getRequestURL().toString(), tmp.length(), tmp));
		}

		// 将Etf加入到msg中
		msg.setBody(requestEtf);

		// 数据绑定
		bindsRqData(msg, request, response);

		// 调用服务
		try {
			// bindsRqData has already run after setBody, as it must, because it writes REQ_URL
			// into the body. The servlet objects it places under _WEB_REQUEST and _WEB_RESPONSE
			// are what the atc actions read to reach cookies. A HiException from the service
			// becomes a ServletException.
			msg = _serviceBean.invoke(msg);
		} catch (HiException e) {
			e.printStackTrace();
			logerr.error(" _serviceBean.invoke(msg) failed");
			throw new ServletException(e);
		}

		// 返回判断
		String msgCd = msg.getETFBody().getGrandChildValue("GWA.MSG_CD");

		try {
			
			// Success is reported only when IS_SUCC yields "1" for the returned GWA.MSG_CD; an
			// error from that check is logged with the code and rethrown.
			return "1".equals(HiExpBasicFunctions.IS_SUCC(null, 
					new String[] { msgCd }));
		} catch (HiException e) {
			logerr.error(" msgCd: " + msgCd);

			throw new ServletException(e);
		}
	}

	/**
	 * 取当前请求的SSOID cookie
	 */
	static String getSSOIdCookie(HttpServletRequest request) {
		// Returns the value of the last cookie named SSOID (compared case-insensitively), or an
		// empty string when there is none or the request has no cookies.
		String ssoId = "";
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equalsIgnoreCase("SSOID")) {
					ssoId = cookies[i].getValue();
				}
			}
		}
		return ssoId;
	}

	/**
	 * 生成消息对象
	 * 
	 * @param serverName
	 *            String
	 * @param service
	 *            String
	 * @return HiMessage
	 */
	private HiMessage buildMessage(String serverName, String service) {

		try {
			// 生成消息对象
			HiMessage msg = new HiMessage(serverName, _msgType);

			// 消息头预置
			msg.setHeadItem("SCH", "rq");

			// The header holds the send time in milliseconds as STM, the service code as STC, the
			// target server as SDT and the content type text/etf. Any failure is logged, and null
			// is returned.
			msg.setHeadItem("STM",
					new Long(System.currentTimeMillis()));

			msg.setHeadItem("STC", service);

			msg.setHeadItem("SDT", serverName);

			msg.setHeadItem("ECT", "text/etf");

			return msg;
		} catch (Exception ex) {
			logerr.error("buildMessage  error");

		}
		return null;

	}

	/**
	 * 设置请求对象
	 * 
	 * @param msg
	 *            HiMessage
	 * @param request
	 *            HttpServletRequest
	 */
	protected void bindsRqData(HiMessage msg, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			msg.setHeadItem("_WEB_REQUEST", request);

			msg.setHeadItem("_WEB_RESPONSE", response);

			msg.setHeadItem("_WEB_SESSION", request.getSession());

			msg.setHeadItem("_WEB_APPLICATION", request
					.getSession().getServletContext());

			HiETF root = msg.getETFBody();

			// REQ_URL is the full request URL, with "?" and the query string appended only when a
			// query string exists. Failures in this method are logged but not rethrown, so the
			// service call still proceeds.
			if (request.getQueryString() == null) {

				root.setChildValue("REQ_URL", request
						.getRequestURL().toString());

			} else {
				root.setChildValue("REQ_URL", request
						.getRequestURL()
						+ "?" + request.getQueryString());
			}

			msg.setHeadItem("SIP", request.getRemoteAddr());
		} catch (Exception ex) {
			logerr.error("bindsRqData  error");

		}

	}

}
