package com.brilavex.xml;

/**
 * Marker interface for a receiver of the error messages the parser reports
 * while it discards erroneous XML.
 */

public interface ErrorReporter {
}
