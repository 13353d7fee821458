package com.vmware.vise.search.util;

/**
 * Splits an input text into tokens.
 */
public interface LexicalAnalyzer {
   Token[] analyze(String inputString);
}
