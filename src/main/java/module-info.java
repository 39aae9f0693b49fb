/**
 * Defines the modular dependencies of the QPS application.
 * <p>
 * This module enables access to:
 * <ul>
 *   <li>Core JavaSE modules for basic functionality, I/O, networking, and logging.</li>
 *   <li>JavaFX modules for GUI components and graphics.</li>
 *   <li>External libraries for controls, JAXB, Netty networking, Log4j2, and additional utilities.</li>
 *   <li>Custom modules for QPS functionality.</li>
 * </ul>
 */
@SuppressWarnings({"requires-automatic", "requires-transitive-automatic"})
open module qpowerstudio
{
	// Core Java Modules
	requires java.base;          // Core Java functionality
	// The Log4j2 core and JSON template modules required below also rely on this module.
	requires java.logging;       // Logging API
	requires java.sql;           // SQL API support
	requires java.management;    // Monitoring and management
	requires java.net.http;      // HTTP client API
	requires java.desktop; //Desktop utilities

	// JavaFX Modules
	requires javafx.base;        // Base classes for JavaFX
	requires javafx.controls;    // JavaFX controls
	requires javafx.fxml;        // FXML loader
	requires javafx.graphics;    // Graphics API for rendering and styling
	requires javafx.swing;       // Swing integration

	// External Libraries
	requires jakarta.xml.bind;               // Jakarta XML Binding API
	// The module is declared open so that Jakarta XML Binding, required above, can reach private
	// annotated fields such as ChannelInfoRecord.channelDataSpec by reflection.
	requires org.controlsfx.controls;        // ControlsFX library
	requires netty.all;                      // Netty core library
	requires io.netty.transport;             // Netty transport layer
	requires io.netty.handler;               // Netty handler library
	requires io.netty.codec;                 // Netty codec library
	requires io.netty.common;                // Netty common library
	requires io.netty.codec.http;            // Netty HTTP codec
	requires io.netty.buffer;                // Netty buffer management
	requires net.sourceforge.argparse4j;     // Argument parsing library
	requires org.apache.commons.io;          // Apache Commons IO
	requires org.apache.commons.lang3;       // Apache Commons Lang
	// Supplies the AtomicDouble that ChannelInfoRecord uses to publish its most recent value.
	requires com.google.common;              // Google Guava core library
	requires com.google.gson;                // Google GSON library for JSON
	requires nsmenufx;                       // macOS global menu support library
	requires EvalEx;                         // Expression evaluation library
	requires org.slf4j;                      // SLF4J logging API
	requires org.apache.logging.log4j.core;  // Log4j2 core
	requires org.apache.logging.log4j.layout.template.json; // Log4j2 JSON template
	requires org.apache.logging.log4j;       // Log4j2 API
	// Calls made through the SLF4J API are carried out by Log4j2. Without a provider, SLF4J 2
	// falls back to a no-op logger.
	requires org.apache.logging.log4j.slf4j2.impl; // Log4j2 SLF4J bridge

	// Custom Modules
	requires qcommon;                        // QPS common module
	requires jfxutilities;                   // QPS JavaFX utilities
	requires qutilities;                     // QPS general utilities

	// Exported Packages
	exports application;                     // Export application package
}
