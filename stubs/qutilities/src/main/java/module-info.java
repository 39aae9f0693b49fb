// Stand-in for the maker's in-house library qutilities, written from its callers.
module qutilities {
	requires java.management;
	requires java.logging;
	exports com.quarch.qc.utils;
	exports com.quarch.qc.utils.arrays;
	exports com.quarch.qc.utils.pairs;
}
