// Stand-in for the maker's in-house library qcommon, written from its callers.
module qcommon {
	requires transitive qutilities;
	requires EvalEx;
	exports com.quarch.qc.channelFunctions;
	exports com.quarch.qc.channelFunctions.evalex;
	exports com.quarch.qc.files.cbuffers;
	exports com.quarch.qc.files.sparse;
	exports com.quarch.qc.files.utils;
}
