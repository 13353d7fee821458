package com.vmware.vise.search.util;

/**
 * A state of a {@link StateMachine} that reads the input one symbol at a time.
 */
public interface State {
   void addEnterStateListener(StateChangeListener listener);

   void removeEnterStateListener(StateChangeListener listener);

   void addExitStateListener(StateChangeListener listener);

   void removeExitStateListener(StateChangeListener listener);

   /**
    * Reads the symbol at <code>charIndex</code> of the input.
    */
   void readSymbol(String inputString, int charIndex);

   /**
    * @return the token read while in this state
    */
   Token getToken();

   void enter();

   void exit();
}
