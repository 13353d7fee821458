/*
 * Picks the next state from a single character without storing it. A quote with another quote
 * later in the string moves to Quoted, and any other character, including an unmatched quote,
 * moves to Regular.
 */
package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.StateMachine;
import com.vmware.vise.search.util.TokenType;

/**
 * Initial State.
 */
final class InitialStateImpl extends BaseState {

   public InitialStateImpl(StateMachine stateMachine) {
      super(stateMachine);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void readSymbol(String inputString, int charIndex) {
      final char ch = inputString.charAt(charIndex);
      final boolean containsQuote = containsQuoteAfter(inputString, charIndex);

      if (ch == QUOTE && containsQuote) {
         getStateMachine().transitionTo(getStateMachine().getStates().get(TokenType.Quoted));
      } else {
         getStateMachine().transitionTo(getStateMachine().getStates().get(TokenType.Regular));

      }
   }
}
