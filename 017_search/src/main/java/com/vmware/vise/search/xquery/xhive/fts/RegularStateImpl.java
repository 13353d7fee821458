/*
 * Collects unquoted characters into one token and splits on whitespace; quotes in the stored text
 * are backslash-escaped when the token is taken.
 */
package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.StateMachine;
import com.vmware.vise.search.util.Token;
import com.vmware.vise.search.util.TokenType;

/**
 * Regular token state.
 */
final class RegularStateImpl extends BaseState {
   private static final String XHIVE_FTS_ESCAPE_QUOTE = "[\"]";
   private static final String XHIVE_FTS_ESCAPE_REPLACEMENT_PATTERN = "\\\\$0";

   private final StringBuilder _text = new StringBuilder();

   public RegularStateImpl(StateMachine stateMachine) {
      super(stateMachine);
   }

   /*
    * @see com.vmware.vise.search.util.State#getToken()
    */
   @Override
   public Token getToken() {
      // Escape quotes for the XHive FTS engine.
      final String tokenStr = xhiveFtsEscapeQuotes(_text.toString().trim());
      return new RegularXhiveFtsTokenImpl(tokenStr);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void readSymbol(String inputString, int charIndex) {
      final char ch = inputString.charAt(charIndex);
      final boolean containsQuote = containsQuoteAfter(inputString, charIndex);
      final StateMachine stateMachine = getStateMachine();

      // A quote opens a quoted token only if a closing quote follows later. A lone quote is kept
      // as text, so a"b becomes the token a\"b.
      if (ch == QUOTE && containsQuote) {
         stateMachine.transitionTo(stateMachine.getStates().get(TokenType.Quoted));
      } else if (Character.isWhitespace(ch)) {
         // Re-entering this same state fires exit, which hands the finished word to the analyzer,
         // and then enter clears the buffer. Runs of whitespace yield empty tokens, which the
         // analyzer drops.
         stateMachine.transitionTo(this);
      } else {
         _text.append(ch);
      }
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void enter() {
      _text.setLength(0);
      super.enter();
   }

   private static String xhiveFtsEscapeQuotes(String inputString) {
      return inputString.replaceAll(XHIVE_FTS_ESCAPE_QUOTE, XHIVE_FTS_ESCAPE_REPLACEMENT_PATTERN);
   }
}
