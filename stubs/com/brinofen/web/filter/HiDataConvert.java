// Stand-in for the platform's HiDataConvert, handed to HiForm2Etf.
package com.brinofen.web.filter;

public class HiDataConvert {
}
