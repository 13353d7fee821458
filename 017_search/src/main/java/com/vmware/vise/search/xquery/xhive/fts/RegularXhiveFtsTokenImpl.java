package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.TokenType;

/**
 * Wraps token obtained in regular state.
 */
final class RegularXhiveFtsTokenImpl extends XhiveFtsTokenBase {

   /**
    * Main constructor.
    *
    * @param text token text.
    */
   public RegularXhiveFtsTokenImpl(String text) {
      // Regular tokens are translated by the wildcard rule in XhiveFtsTranslatorImpl.
      super(text, TokenType.Regular);
   }
}
