package com.vmware.psc.monitoring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that method performance should be tracked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
public @interface PerformanceMonitored {
    /**
     * The maximum desired execution time in milliseconds. Any method
     * taking longer than this time will have its runtime logged at the WARN level.
     */
    long maxExecutionTime() default Long.MAX_VALUE;
}
