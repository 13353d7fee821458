package com.vmware.vise.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

/**
 * Exception related utility methods
 *
 */
public class ExceptionUtil {

   /**
    * Returns the stack trace of the given exception.
    * If null passed in, will return null.
    */
   public static String getStackTrace(Throwable e) {
      if (e == null) {
         return null;
      }

      // Both writers are declared outside the try so that the finally block can close them.
      StringWriter chars = null;
      PrintWriter wr = null;

      try {
         chars = new StringWriter(500);
         wr = new PrintWriter(chars);
         e.printStackTrace(wr);

      } finally {
         // The PrintWriter is closed first so that its output is flushed into the StringWriter.
         // Closing a StringWriter has no effect, so toString still works afterwards.
         StreamUtil.close(wr);
         StreamUtil.close(chars);
      }
      return chars.toString();
   }

   /**
    * Returns current stack trace, skipping the
    * java.lang.Thread.getStackTrace() frame and the frame of the filtering
    * getCurrentStackTrace method
    */
   public static String getCurrentStackTrace() {
      return getCurrentStackTrace(null);
   }

   /**
    * Returns current stack trace excluding all elements which
    * StringFilter didn't accept
    */
   public static String getCurrentStackTrace(StringFilter customFilter) {
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();

      StringBuilder strStack = new StringBuilder(2000);

      // Skip the java.lang.Thread.getStackTrace() & this(e.g. getCurrentStackTrace()) temp methods
      int elem = 2;
      for (int cnt = stack.length; elem < cnt; ++elem) {
         StackTraceElement frame = stack[elem];
         String clazz = frame.getClassName();
         // The filter sees only the frame's class name, not the method.
         if (customFilter == null || customFilter.accept(clazz)) {
            if (strStack.length() > 0) {
               strStack.append("\n");
            }

            strStack.append("\tat ").append(frame);
         }
      }

      return strStack.toString();
   }


   /**
    * Checks whether an exception in a stack is present.
    * @param ex - top exception
    * @param target - the class to check whether is present
    * @return -- true if the type is found in the exception chain
    */
   public static boolean isCausedBy(Throwable ex,
                                    Class<? extends Throwable> target) {

      if ((ex == null) || (target == null)) {
         return false;
      }

      Throwable cause = ex;
      while (cause != null) {
         // isAssignableFrom makes subclasses of target match as well.
         if (target.isAssignableFrom(cause.getClass())) {
            return true;
         }
         cause = cause.getCause();
      }
      return false;
   }

   /**
    * Strips the wrappers that reflection and executors put around an
    * exception: InvocationTargetException, UndeclaredThrowableException and
    * ExecutionException, as deep as they are nested.
    * @param ex - the exception, possibly wrapped
    * @return the innermost wrapped exception, or ex itself when it wraps
    * nothing
    */
   public static Throwable unwrap(Throwable ex) {
      Throwable result = ex;
      while ((result instanceof InvocationTargetException
                || result instanceof UndeclaredThrowableException
                || result instanceof ExecutionException)
            && result.getCause() != null) {
         result = result.getCause();
      }
      return result;
   }

   /**
    * Replaces the {@code Throwable}'s message.
    *
    * @param <T> the type of the {@code Throwable} to replace message for
    * @param throwable the throwable to replace message for
    * @param message the message to be replaced with
    * @return the new {@code Throwable} instance that has the same attributes as
    * the passed in {@code throwable} argument except for its message
    * @throws IllegalArgumentException if unable to create a new
    * {@code Throwable} instance with the specified new message
    */
   @SuppressWarnings("unchecked")
   public static <T extends Throwable> T replaceMessage(T throwable, String message) {
      if (throwable == null) {
         // because we want to not throw a NullPointerException and cannot
         // return a Throwable (because the caller may want to get another
         // subclass of the Throwable and cast the result to it) return null
         // instead
         return null;
      }

      Throwable newThrowable;
      try {
         // first try to create a copy with the cause
         Constructor<?> ctr =
            throwable.getClass().getConstructor(String.class, Throwable.class);

         Throwable cause = throwable.getCause();
         // The cause is carried over, so the copy keeps the original chain below it.
         newThrowable = (Throwable) ctr.newInstance(message, cause);

      } catch (NoSuchMethodException nsme) {
         // If we reached this state then the exception does not have a
         // constructor that takes message and cause. Try to get one that accepts
         // just the message.
         try {
            Constructor<?> ctr =
               throwable.getClass().getConstructor(String.class);
            // This fallback copy has no cause.
            newThrowable = (Throwable) ctr.newInstance(message);
         } catch (Exception e) {
            // unable to change the message for the exception
            throw new IllegalArgumentException("Can't instantiate a new " +
               "Throwable", e);
         }
      } catch (Exception e) {
         // unable to change the message for the exception
         throw new IllegalArgumentException("Can't instantiate a new " +
               "Throwable", e);
      }

      // copy the stack trace so that it looks as the original throwable object
      newThrowable.setStackTrace(throwable.getStackTrace());

      // The constructor came from throwable.getClass(), so the new object has the same runtime
      // class and the cast holds.
      return (T) newThrowable;
   }
}
