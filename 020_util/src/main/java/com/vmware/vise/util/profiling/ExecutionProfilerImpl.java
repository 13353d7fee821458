package com.vmware.vise.util.profiling;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe {@link ExecutionProfiler} that sums the times per label.
 */
public class ExecutionProfilerImpl implements ExecutionProfiler {

   /**
    * A profiler that records nothing; used where profiling is off.
    */
   public static final ExecutionProfiler PASS_THROUGH_PROFILER = new ExecutionProfiler() {
      @Override
      public boolean isEnabled() {
         return false;
      }

      @Override
      public Object startTimer(String label) {
         return null;
      }

      @Override
      public void stopTimer(Object token) {
      }

      @Override
      public void putExecutionTime(String label, long timeMillis) {
      }

      @Override
      public void mergeProfilingResults(ExecutionProfiler other) {
      }

      @Override
      public Map<String, Long> getExecutionTimes() {
         return Collections.emptyMap();
      }

      @Override
      public String toString() {
         return "PASS_THROUGH_PROFILER";
      }
   };

   private final String _name;

   private final Map<String, Long> _timesByLabel = new LinkedHashMap<String, Long>();

   /**
    * @param name the name shown when the profiler is logged
    */
   public ExecutionProfilerImpl(String name) {
      _name = name;
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public Object startTimer(String label) {
      return new Timer(label, System.nanoTime());
   }

   @Override
   public void stopTimer(Object token) {
      if (!(token instanceof Timer)) {
         return;
      }
      Timer timer = (Timer) token;
      putExecutionTime(timer.label, (System.nanoTime() - timer.startNanos) / 1000000L);
   }

   @Override
   public synchronized void putExecutionTime(String label, long timeMillis) {
      Long total = _timesByLabel.get(label);
      _timesByLabel.put(label, total == null ? timeMillis : total + timeMillis);
   }

   @Override
   public void mergeProfilingResults(ExecutionProfiler other) {
      if (other == null || other == this) {
         return;
      }
      for (Map.Entry<String, Long> entry : other.getExecutionTimes().entrySet()) {
         putExecutionTime(entry.getKey(), entry.getValue());
      }
   }

   @Override
   public synchronized Map<String, Long> getExecutionTimes() {
      return new LinkedHashMap<String, Long>(_timesByLabel);
   }

   @Override
   public synchronized String toString() {
      return "Profiler " + _name + ": " + _timesByLabel;
   }

   private static final class Timer {
      final String label;
      final long startNanos;

      Timer(String label, long startNanos) {
         this.label = label;
         this.startNanos = startNanos;
      }
   }
}
