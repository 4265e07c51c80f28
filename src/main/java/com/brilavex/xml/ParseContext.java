package com.brilavex.xml;

/**
 * Context of the parser that is attached to parse exceptions.
 */
public interface ParseContext {
}
