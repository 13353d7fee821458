package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.StateMachine;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.util.Token;
import com.vmware.vise.search.util.TokenType;

/**
 * State composing quoted tokens.
 */
final class QuotedStateImpl extends BaseState {

   /**
    * The opening quote is consumed by the previous state and is not stored here; the closing quote
    * is stored.
    */
   private final StringBuilder _text = new StringBuilder();

   public QuotedStateImpl(StateMachine stateMachine) {
      super(stateMachine);
   }

   /*
    * @see com.vmware.vise.search.util.State#getToken()
    */
   @Override
   public Token getToken() {
      // Remove starting and ending quotes that belong to the token. These quotes
      // inform lexer where token starts and ends.
      final String tokenStr = Strings.trim(_text.toString(), QUOTE);
      // Empty quotes leave an empty text, which the analyzer drops.
      return new QuotedXhiveFtsTokenImpl(tokenStr);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void readSymbol(String inputString, int charIndex) {
      final char ch = inputString.charAt(charIndex);
      _text.append(ch);

      // Entry here requires a later quote, so the closing quote always ends the state, with any
      // whitespace inside kept.
      if (ch == QUOTE) {
         final StateMachine stateMachine = getStateMachine();
         stateMachine.transitionTo(stateMachine.getStates().get(TokenType.Regular));
      }
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void enter() {
      // The buffer is cleared on every entry, so each quoted token starts empty.
      _text.setLength(0);
      super.enter();
   }
}
