// Stand-in for the platform's HiATLParam, the argument list the host hands an ATC.
package com.brinofen.hilib;

public class HiATLParam {
}
