// Stand-in for the platform's HiExpBasicFunctions.
package com.brinofen.hiexpression;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;

public class HiExpBasicFunctions {

	/** the platform's success code */
	public static final String SUCC_CODE = "000000";

	/** "1" when args[0] is the success code, "0" for any other code */
	public static String IS_SUCC(HiMessageContext ctx, String[] args) throws HiException {
		if (args == null || args.length == 0 || StringUtils.isEmpty(args[0])) {
			throw new HiException("215110", "IS_SUCC: no message code");
		}
		return SUCC_CODE.equals(args[0]) ? "1" : "0";
	}
}
