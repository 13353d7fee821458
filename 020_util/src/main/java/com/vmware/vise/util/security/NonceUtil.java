package com.vmware.vise.util.security;

import com.vmware.vise.util.session.SessionUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the capability to create nonces. A nonce is created, stored in the user's session
 * then the same value (nonce) passed as a payload to the client-side for validation purposes.
 * When the client-side code receives the nonce, the value has to be compared against the
 * stored version on the server before logic is executed.
 * The main advantage of using this framework is that a nonce can be validated only once.
 * The first time a nonce is validated, it will be automatically removed from the cache; so
 * if a second validation is done, the nonce will be invalid.
 */
public class NonceUtil {

   /**
    * This class is the object that is cached.
    */
   private static class NonceInfo {
      public String token;
      /**
       * The timestamp is taken at construction, so the lifetime counts from when the nonce is
       * created.
       */
      public long timestamp =  Calendar.getInstance().getTimeInMillis();
      public static long EXPIRATION_TIMEOUT = 60 * 1000; // 1 minute

      public NonceInfo(String value) {
         token = value;
      }

      /**
       * @return true if the current time has passed the timeout value.
       */
      public boolean isExpired(long timeoutInMs) {
         // Expiry is strict. A nonce created at t=1000 ms with a 60000 ms timeout is valid through
         // t=61000 and expired from t=61001.
         Date date = new Date(timestamp + timeoutInMs);
         return date.before(new Date());
      }

      public boolean isExpired() {
         return isExpired(EXPIRATION_TIMEOUT);
      }

      @Override
      public String toString() {
         return token;
      }
   }

   /**
    * Generating a UUID is a relatively expensive operation, so this
    * stack is pre-filled with tokens by a low priority background thread.
    */
   private static class NonceStack extends Stack<String>
      implements Runnable
   {
      private Thread _backgroundThread;
      private static final int REFILL_SIZE = 32;
      private static final int TRIGGER_THRESHOLD = 2;

      public NonceStack() {
         fillStackDeferred();
      }

      @Override
      public synchronized String pop() {

         // The loop rechecks the size after waking, because notifyAll wakes every waiter and
         // another thread may already have emptied the stack.
         while ( size() == 0 ){
            try {
               // boost the filling thread while waiting for it
               if ( _backgroundThread != null )
               {
                  _backgroundThread.setPriority( Thread.MAX_PRIORITY );
                  _logger.info("NonceStack wait() for new tokens before able to pop().");
                  this.wait();
               }
               else
               {
                  throw new IllegalStateException("A background thread is supposed to be running.");
               }
            }
            catch ( InterruptedException ex )
            {
               _logger.error("NonceStack", ex);
               // we can safely return a new token
               return createNonceToken();
            }
         }

         // Refilling starts once 2 or fewer tokens remain before this pop.
         if ( size() <= TRIGGER_THRESHOLD )
         {
            fillStackDeferred();
         }

         // The count subtracts one because the pop has not happened yet.
         _logger.debug(String.format("%s tokens still available after this pop().", size() - 1));
         return super.pop();
      }

      /**
       * run() locks the stack itself, so pop() callers block until all 32 tokens are pushed.
       * wait() in pop() releases this lock, which lets the filler get in.
       */
      public synchronized void run()
      {
         Thread.yield();
         _logger.debug(String.format("Filling stack with %s new Nonce tokens.", REFILL_SIZE));
         for( int i = 0; i < REFILL_SIZE; ++i){
            push( createNonceToken() );
         }

         notifyAll(); // wake up threads waiting in pop()
         // A null thread means no fill is in progress. An empty stack in this state makes pop()
         // throw.
         _backgroundThread = null;
      }

      private void fillStackDeferred()
      {
         _backgroundThread = new Thread(this);
         _backgroundThread.setPriority( Thread.MIN_PRIORITY );
         _backgroundThread.start();
      }
   }

   private static final String NONCE_MAP = "NONCE_MAP";
   private static final String SYNC_OBJ  = NONCE_MAP + "-sync";
   private static final boolean PRECALCULATE_ENABLED = false;
   private static NonceStack _nonceStack;

   private static final Log _logger = LogFactory.getLog(NonceUtil.class);

   /**
    * Creates a nonce for the specified session and stores it in the session.
    * @return the nonce string token.
    */
   public static String createNonce(HttpSession session) {
      if (session == null) {
         throw new IllegalArgumentException(
               "A session is required to create and register a Nonce.");
      }

      String nonceToken = null;

      // A per-session lock object keyed by SYNC_OBJ serializes creating and consuming nonces on
      // the same session's map.
      synchronized (SessionUtil.getSyncObject(SYNC_OBJ, session)) {
         boolean newMap = false;

         @SuppressWarnings("unchecked")
         Map<String, NonceInfo> nonceInfoMap = (Map<String, NonceInfo>) SessionUtil
               .getData(NONCE_MAP, session);

         if (nonceInfoMap == null) {
            // no map in the session yet, create it
            nonceInfoMap = new HashMap<String, NonceInfo>();
            newMap = true;
         }

         // drop nonces that have expired so the map does not keep growing
         for (Iterator<NonceInfo> it = nonceInfoMap.values().iterator(); it.hasNext();) {
            if (it.next().isExpired()) {
               it.remove();
            }
         }

         nonceToken = createNonceToken();
         NonceInfo nonceInfo = new NonceInfo(nonceToken);

         nonceInfoMap.put(nonceToken, nonceInfo);

         _logger.debug((String.format("Nonce added: %s", nonceInfo)));

         // register the new map in the session
         if ( newMap )
         {
            // An existing map is not stored again; new nonces go into the instance read from the
            // session.
            SessionUtil.setData( NONCE_MAP, nonceInfoMap, session );
         }
      }
      return nonceToken;
   }

   /**
    * Creates a nonce for the thread's session and stores it in the session.
    * @return the nonce string token.
    */
   public static String createNonce() {
      return createNonce(SessionUtil.getHttpSession());
   }

   public static void consumeNonce(String nonceToken) {
      HttpSession session = SessionUtil.getHttpSession();
      consumeNonce(session, nonceToken);
   }

   public static void consumeNonce(HttpSession session, String nonceToken) {
      if (session == null) {
         throw new IllegalArgumentException("No session object found.");
      }

      synchronized (SessionUtil.getSyncObject(SYNC_OBJ, session)) {
         @SuppressWarnings("unchecked")
         Map<String, NonceInfo> nonceInfoMap =
            (Map<String, NonceInfo>) SessionUtil.getData(NONCE_MAP, session);

         if (nonceInfoMap == null ) {
            throw new SecurityException("No Nonce map stored in session.");
         }

         // Only a known, unexpired token is removed, so consuming the same token a second time
         // fails. Unknown and expired tokens both throw SecurityException, and an expired token is
         // not removed.
         if (!nonceInfoMap.containsKey(nonceToken)) {
            throw new SecurityException(String.format("Nonce token invalid: %s", nonceToken));
         }

         NonceInfo nonceInfo = nonceInfoMap.get(nonceToken);
         if (nonceInfo.isExpired()) {
            throw new SecurityException(String.format("Nonce has expired: %s", nonceToken));
         }

         nonceInfoMap.remove(nonceToken);

         _logger.debug(String.format("Token removed: %s", nonceToken));
      }
   }

   private static String createNonceToken() {
      if ( PRECALCULATE_ENABLED )
      {
         // Creating the stack starts its background fill immediately.
         if (_nonceStack == null) {
            _nonceStack = new NonceStack();
         }

         return _nonceStack.pop();
      }
      else
      {
         // Each token is a 36-character random UUID string.
         return UUID.randomUUID().toString();
      }
   }
}
