/*
 * Checks HiMD5SignatureService through the HiSignatureService interface: fixed hex digests for
 * short inputs, verify accepting only the exact source and signature pair, and signature throwing
 * SignatureException when the key is null.
 */
package com.brinofen.sso.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.SignatureException;

import org.junit.Test;

public class HiMD5SignatureServiceTest {

	@Test
	public void signsAndVerifies() throws SignatureException {
		HiSignatureService hs = new HiMD5SignatureService("k");
		// MD5 of "a" ^ "k" = 0x0a, and of "ab" ^ "kk" = 0x0a 0x09: the key repeats
		assertEquals("68b329da9893e34099c7d8ad5cb9c940", hs.signature("a"));
		assertEquals("b8af0084f79f1a7fd8f5e37a025c4f3f", hs.signature("ab"));
		String signed = hs.signature("1700000000000u1");
		assertTrue(hs.verify("1700000000000u1", signed));
		assertFalse(hs.verify("1700000000001u1", signed));
		// A signature of the same length, shifted by one character, is refused.
		assertFalse(hs.verify("1700000000000u1", signed.substring(1) + "0"));
	}

	@Test(expected = SignatureException.class)
	public void refusesNullKey() throws SignatureException {
		new HiMD5SignatureService(null).signature("a");
	}
}
