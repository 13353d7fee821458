package com.vmware.vise.util.profiling;

import java.util.Map;

/**
 * Collects the time spent in labelled steps of a piece of work.
 */
public interface ExecutionProfiler {

   /**
    * @return true if this profiler records anything
    */
   boolean isEnabled();

   /**
    * Starts timing a step.
    *
    * @return the token to pass to {@link #stopTimer(Object)}
    */
   Object startTimer(String label);

   /**
    * Stops timing the step of the token and adds its time to the step's
    * label; a null token is ignored.
    */
   void stopTimer(Object token);

   /**
    * Adds a time measured elsewhere to the label.
    */
   void putExecutionTime(String label, long timeMillis);

   /**
    * Adds all times of the other profiler to this one.
    */
   void mergeProfilingResults(ExecutionProfiler other);

   /**
    * @return the total milliseconds per label
    */
   Map<String, Long> getExecutionTimes();
}
