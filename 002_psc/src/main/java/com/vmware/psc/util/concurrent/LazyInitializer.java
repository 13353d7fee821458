package com.vmware.psc.util.concurrent;

import com.vmware.psc.util.ValidationUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple implementation of lazy initialization. Its {@link #get()} method
 * will call the callable provided at construction time. The first invocation
 * will result in first call of the callable. All other calls to {@link #get()}
 * will return object returned from that first invocation. The wrapper is thread safe and 
 * all {@link #get()} invocations have "happens-before" semantics.
 */
@ThreadSafe
public final class LazyInitializer <T> {
  private final static Log _logger = LogFactory.getLog(LazyInitializer.class);
  private final Callable <T> _initializeOp;
  /**
   * Holds the one Future whose result every get() returns. It is never reset, so a failure or a
   * null result is kept for good.
   */
  private final AtomicReference<Future<T> > _valueRef = new AtomicReference<Future<T>>();

  /**
   * Creates new {@link LazyInitializer} which will use {@code initializeOp}
   * as initialization function - the first call to {@link #get()} method will result
   * in call to {@code initializeOp} with the return value of that method being returned
   * to the caller. 
   * @param initializeOp - the operation that will be used as initialization point.
   *        Not allowed to be {@code null}
   * @throws IllegalArgumentException - if {@code initializeOp} is null
   */
  public LazyInitializer(@Nonnull Callable <T> initializeOp) {
    ValidationUtil.paramsNotNull(initializeOp);
    _initializeOp = initializeOp;
  }

  /**
   * Returns the object that resulted from the first call to initialization 
   * callable.
   * @return the object 
   * @throws Exception if underlying initializer callable throws {@code Exception}.
   */
  @Nullable
  public T get() throws Exception {
    try {
      // An InterruptedException from waiting on another thread's initialization reaches the caller
      // as is.
      return doGet();
    } catch (ExecutionException e) {
      _logger.error("Error while ");
      Throwable cause = e.getCause();

      if (cause instanceof Exception) {
	// Unwraps the failure so callers see the callable's own exception. Every later call rethrows
	// that same cause.
	throw (Exception)cause;
      }

      // A cause that is not an Exception, such as an Error, is wrapped unchecked so get() keeps
      // its signature.
      throw new RuntimeException(cause);
    }
  }

  @Nullable
  private T doGet() throws ExecutionException, InterruptedException {
    Future <T> value = _valueRef.get();

    if (value != null) {
      return value.get();
    }

    // Every thread that saw null builds a task, but only the one stored by compareAndSet is run.
    FutureTask<T> futureTask = new FutureTask<T>(_initializeOp);

    if (_valueRef.compareAndSet(null, futureTask)) {
      // The callable runs on the calling thread of the winning compareAndSet, and only once.
      futureTask.run();
      return futureTask.get();
    }

    // Another thread set _valueRef first; wait for its result
    return _valueRef.get().get();
  }
}
