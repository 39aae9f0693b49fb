/** Stand-in for the in-house qutilities library: only the members the program calls. */
module qutilities {
	exports com.quarch.qc.utils;
}
