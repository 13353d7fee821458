/*
 * Identity rule: apply returns its input unchanged, and the translator falls back to it for
 * unmapped token types.
 */
package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.TranslationRule;

/**
 * Returns the same string
 */
final class DefaultTranslationRuleImpl implements TranslationRule {

   /**
    * {@inheritDoc}
    */
   @Override
   public String apply(String inputString) {
      return inputString;
   }
}
