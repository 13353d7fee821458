package com.vmware.vise.search.util;

import java.util.Map;

/**
 * A machine that moves between the states of each token type.
 */
public interface StateMachine {
   Map<TokenType, State> getStates();

   void transitionTo(State state);
}
