// Stand-in for the maker's in-house library jfxutilities, written from its callers.
module jfxutilities {
	requires transitive javafx.controls;
	requires transitive javafx.graphics;
	requires transitive javafx.base;
	requires java.net.http;
	exports com.quarch.jfxutils;
}
