package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.TokenType;

/**
 * Wraps token obtained in quoted state.
 */
final class QuotedXhiveFtsTokenImpl extends XhiveFtsTokenBase {

   /**
    * Main constructor.
    *
    * @param text token text.
    */
   public QuotedXhiveFtsTokenImpl(String text) {
      // Quoted tokens are translated by the exact-match rule in XhiveFtsTranslatorImpl.
      super(text, TokenType.Quoted);
   }
}
