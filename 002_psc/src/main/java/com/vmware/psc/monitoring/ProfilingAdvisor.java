/*
 * Hooks the interceptor into Spring AOP: the pointcut selects methods carrying
 * PerformanceMonitored, and the advice is the injected PerformanceMonitor, so only those methods
 * get timed and reported.
 */
package com.vmware.psc.monitoring;

import java.lang.reflect.Method;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Advisor for methods that require performance tracking.
 */
@Component
public final class ProfilingAdvisor
    extends AbstractPointcutAdvisor
{
    private final StaticMethodMatcherPointcut pointcut = new StaticMethodMatcherPointcut() {

        // The target class is ignored; the match depends only on whether the given Method object
        // has the annotation.
        public boolean matches(final Method method, final Class<?> targetClass) {
            return method.isAnnotationPresent(PerformanceMonitored.class);
        }
    };

    @Autowired
    private PerformanceMonitor interceptor;

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Advice getAdvice() {
        return interceptor;
    }
}
