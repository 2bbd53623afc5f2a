// Stand-in for the platform's IInvokeService: runs a transaction message.
package com.brinofen.web.service;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;

public interface IInvokeService {

	HiMessage invoke(HiMessage msg) throws HiException;
}
