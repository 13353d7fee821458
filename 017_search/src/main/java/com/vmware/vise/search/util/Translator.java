package com.vmware.vise.search.util;

/**
 * Translates a text from one syntax into another.
 */
public interface Translator {
   String translate(String inputString);
}
