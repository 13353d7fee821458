package com.vmware.vise.search.util;

/**
 * The kinds of tokens of a search text: a regular word, or a phrase in quotes.
 */
public enum TokenType {
   Regular,
   Quoted
}
