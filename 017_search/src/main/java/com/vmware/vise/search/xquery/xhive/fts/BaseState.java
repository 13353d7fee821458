package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.State;
import com.vmware.vise.search.util.StateChangeListener;
import com.vmware.vise.search.util.StateMachine;
import com.vmware.vise.search.util.Token;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Base finite state.
 *
 */
abstract class BaseState implements State {
   private final StateMachine _stateMachine;
   /**
    * Listener lists are guarded by their own monitors, because they can change from any thread.
    */
   private final List<StateChangeListener> _enterStateListeners =
         new ArrayList<StateChangeListener>();
   private final List<StateChangeListener> _exitStateListeners =
         new ArrayList<StateChangeListener>();

   protected static final char QUOTE = '"';

   /**
    * Registers the given state change listener.
    *
    * @param listener
    *           {@link StateChangeListener}.
    */
   @Override
   public void addEnterStateListener(StateChangeListener listener) {
      synchronized (_enterStateListeners) {
         _enterStateListeners.add(listener);
      }
   }

   /**
    * Unregisters the given state change listener.
    *
    * @param listener
    *           {@link StateChangeListener}.
    */
   @Override
   public void removeEnterStateListener(StateChangeListener listener) {
      synchronized (_enterStateListeners) {
         _enterStateListeners.remove(listener);
      }
   }

   /**
    * Registers the given state change listener.
    *
    * @param listener
    *           {@link StateChangeListener}.
    */
   @Override
   public void addExitStateListener(StateChangeListener listener) {
      synchronized (_exitStateListeners) {
         _exitStateListeners.add(listener);
      }
   }

   /**
    * Unregisters the given state change listener.
    *
    * @param listener
    *           {@link StateChangeListener}.
    */
   @Override
   public void removeExitStateListener(StateChangeListener listener) {
      synchronized (_exitStateListeners) {
         _exitStateListeners.remove(listener);
      }
   }

   /**
    * Returns current state machine
    *
    * @return instance of {@link StateMachine}
    */
   protected StateMachine getStateMachine() {
      return _stateMachine;
   }

   /**
    * Base constructor.
    *
    * @param stateMachine
    *           {@link StateMachine}
    */
   public BaseState(StateMachine stateMachine) {
      _stateMachine = stateMachine;
   }

   /**
    * @return {@link Token}.
    */
   @Override
   public Token getToken() {
      // The default is no token. The analyzer skips null tokens, so states that collect nothing
      // emit nothing.
      return null;
   }

   /**
    * Processes individual symbol in the tokenized string.
    *
    * @param inputString
    *           string to be tokenized.
    * @param charIndex
    *           position index of the symbol in the string.
    */
   @Override
   public abstract void readSymbol(String inputString, int charIndex);

   /**
    * Follows common logic on state entry.
    *
    * @see com.vmware.vise.search.util.State#enter()
    */
   @Override
   public void enter() {
      notifyEnterState();
   }

   /**
    * Follows common logic on state exit.
    *
    * @see com.vmware.vise.search.util.State#exit()
    */
   @Override
   public void exit() {
      notifyExitState();
   }

   /**
    * Reports whether a closing quote exists later in the string. For example, in a"b" at index 1
    * it finds index 3 and returns true. A lone quote with no later quote returns false, so it is
    * treated as plain text.
    */
   protected static boolean containsQuoteAfter(String inputString, int charIndex) {
      final int pos = inputString.indexOf(QUOTE, charIndex + 1);
      return pos > charIndex;
   }

   private void notifyEnterState() {

      // Listeners are copied under the lock and called outside it, so a callback can add or remove
      // listeners without a ConcurrentModificationException or holding the lock.
      List<StateChangeListener> changeListeners = new ArrayList<StateChangeListener>();
      synchronized (_enterStateListeners) {
         changeListeners.addAll(_enterStateListeners);
      }

      for (StateChangeListener changeListener : changeListeners) {
         // Every listener gets its own event, with this state as the source.
         changeListener.enterPerformed(new EventObject(this));
      }
   }

   private void notifyExitState() {

      List<StateChangeListener> changeListeners = new ArrayList<StateChangeListener>();
      synchronized (_exitStateListeners) {
         changeListeners.addAll(_exitStateListeners);
      }

      for (StateChangeListener changeListener : changeListeners) {
         changeListener.exitPerformed(new EventObject(this));
      }
   }
}
