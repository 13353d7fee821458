package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.Token;
import com.vmware.vise.search.util.TokenType;

/**
 * Base class for XHive FTS tokens.
 */
abstract class XhiveFtsTokenBase implements Token {
   /**
    * Text and type are fixed at construction.
    */
   private final String _text;
   private final TokenType _tokenType;

   /**
    * Default constructor.
    *
    * @param text string containing token text.
    * @param tokenType instance of {@link TokenType} that initiated this token.
    */
   public XhiveFtsTokenBase(String text, TokenType tokenType) {
      _text = text;
      // The type selects the translation rule in XhiveFtsTranslatorImpl. The text may be empty,
      // and the analyzer drops such tokens.
      _tokenType = tokenType;
   }

   /*
    * @see com.vmware.vise.search.util.Token#getTokenType()
    */
   @Override
   public TokenType getTokenType() {
      return _tokenType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getText() {
      return _text;
   }
}
