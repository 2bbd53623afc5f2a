// Stand-in for the platform's transaction engine, doing only the host's part for an ATC:
// the last segment of the request path names the ATC class in com.brinofen.sso.atc, the request's
// parameters go into INP_DAT, and the response shows the return code and OUT_DAT.
package com.brinofen.web.servlet;

import com.brinofen.common.HiForm2Etf;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.web.filter.HiDataConvert;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HiATCServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String uri = request.getRequestURI();
		String atcName = uri.substring(uri.lastIndexOf('/') + 1);
		Object atc;
		try {
			atc = Class.forName("com.brinofen.sso.atc." + atcName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "no ATC " + atcName);
			return;
		}
		HiMessage msg = new HiMessage("ATC", "PLTIN0");
		new HiForm2Etf(new HiDataConvert()).process(request, msg.getETFBody().appendNode("INP_DAT"));
		msg.setHeadItem("_WEB_REQUEST", request);
		msg.setHeadItem("_WEB_RESPONSE", response);
		msg.setHeadItem("_WEB_SESSION", request.getSession());
		Object ret;
		try {
			ret = atc.getClass().getMethod("execute", HiATLParam.class, HiMessageContext.class)
					.invoke(atc, new HiATLParam(), new HiMessageContext(msg));
		} catch (ReflectiveOperationException e) {
			throw new ServletException(atcName, e);
		}
		HiETF outDat = msg.getETFBody().getChildNode("OUT_DAT");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.println("RET=" + ret);
		out.println(outDat == null ? "OUT_DAT=" : outDat);
	}
}
