package com.vmware.vise.search.util;

/**
 * A token read by a {@link LexicalAnalyzer}.
 */
public interface Token {
   TokenType getTokenType();

   String getText();
}
