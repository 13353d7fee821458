/*
 * Splits text into Regular and Quoted tokens with a small state machine in which the analyzer is
 * both the machine and the exit listener. analyze starts a fresh Regular state and token list,
 * feeds every character to the active state and exits the last state at the end. Each state exit
 * calls exitPerformed, which takes the active state's token and keeps it if its text is non-empty.
 * For example, ab "c d" e yields Regular ab, Quoted c d and Regular e.
 */
package com.vmware.vise.search.xquery.xhive.fts;

import com.vmware.vise.search.util.LexicalAnalyzer;
import com.vmware.vise.search.util.State;
import com.vmware.vise.search.util.StateChangeListener;
import com.vmware.vise.search.util.StateMachine;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.util.Token;
import com.vmware.vise.search.util.TokenType;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits free text into tokens that are sensitive to XHive Full Text Search syntax.
 */
final class XhiveFtsTextLexicalAnalyzerImpl implements LexicalAnalyzer, StateMachine, StateChangeListener {

   private final Map<TokenType, State> _states = new HashMap<TokenType, State>();

   private State _activeState;

   private List<Token> _tokens;

   /**
    * Default constructor.
    */
   public XhiveFtsTextLexicalAnalyzerImpl() {
      _states.put(TokenType.Quoted, new QuotedStateImpl(this));
      _states.put(TokenType.Regular, new RegularStateImpl(this));
   }

   /**
    * Returns the tokens collected by the last analysis.
    */
   public Token[] getTokens() {
      // _tokens is null until analyze has run once.
      return _tokens.toArray(new Token[_tokens.size()]);
   }

   /*
    * @see com.vmware.vise.search.util.StateMachine#getStates()
    */
   @Override
   public Map<TokenType, State> getStates() {
      return _states;
   }

   /*
    * @see com.vmware.vise.search.util.StateMachine#transitionTo(com.vmware.vise.search.util.State)
    */
   @Override
   public void transitionTo(State state) {
      // The old state exits before _activeState changes, so exitPerformed still reads the token of
      // the state being left.
      if (_activeState != null) {
         _activeState.exit();
         _activeState.removeExitStateListener(this);
      }

      _activeState = state;
      _activeState.addExitStateListener(this);

      _activeState.enter();
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public Token[] analyze(String inputString) {
      initialize();
      run(inputString);
      return getTokens();
   }

   /*
    * @see com.vmware.vise.search.util.StateChangeListener#enterPerformed(java.util.EventObject)
    */
   @Override
   public void enterPerformed(EventObject eventObject) {
   }

   /*
    * @see com.vmware.vise.search.util.StateChangeListener#exitPerformed(java.util.EventObject)
    */
   @Override
   public void exitPerformed(EventObject eventObject) {
      final Token token = _activeState.getToken();
      if (token != null && !Strings.isNullOrEmpty(token.getText())) {
         _tokens.add(token);
      }
   }

   private void run(String inputString) {
      // Exit if no input string provided
      if (Strings.isNullOrEmpty(inputString)) {
         return;
      }
      for (int i = 0; i < inputString.length(); i++) {
         _activeState.readSymbol(inputString, i);
      }
      // The last word has no trailing whitespace or quote to close it, so the final state is
      // exited here explicitly.
      _activeState.exit();
      _activeState.removeExitStateListener(this);
   }

   private void initialize() {
      // Analysis starts in a new Regular state rather than the instance kept in _states.
      transitionTo(new RegularStateImpl(this));
      _tokens = new ArrayList<Token>();
   }
}
