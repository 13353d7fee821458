package com.vmware.vise.search.util;

/**
 * One rule of a {@link Translator}, applied to a piece of the input.
 */
public interface TranslationRule {
   String apply(String inputString);
}
