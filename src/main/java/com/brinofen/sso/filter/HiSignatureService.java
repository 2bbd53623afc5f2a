/*
 * Contract for producing a signature from a source string and checking a given one.
 */
package com.brinofen.sso.filter;

import java.security.SignatureException;

public interface HiSignatureService {
	public String signature(String source )throws SignatureException ;
	public boolean verify(String source, String  sign) throws SignatureException ;
}
