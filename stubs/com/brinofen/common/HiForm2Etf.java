// Stand-in for the platform's HiForm2Etf: a request's parameters into an ETF.
package com.brinofen.common;

import com.brinofen.message.HiETF;
import com.brinofen.web.filter.HiDataConvert;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class HiForm2Etf {

	public HiForm2Etf(HiDataConvert dataConvert) {
	}

	public void process(HttpServletRequest request, HiETF etf) {
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			etf.setChildValue(name, request.getParameter(name));
		}
	}
}
