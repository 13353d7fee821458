/*
 * Supplies Spring AOP with a pointcut that matches any method carrying the ExceptionHandled
 * annotation and pairs it with the injected ExceptionLocalizer as advice, so calls to those
 * methods pass through that interceptor.
 */
package com.vmware.psc.controllers.exceptions;

import java.lang.reflect.Method;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class ExceptionAdvisor extends AbstractPointcutAdvisor
{
	private final StaticMethodMatcherPointcut pointcut = new StaticMethodMatcherPointcut()
	{
		public boolean matches(Method method, Class<?> targetClass)
		{
			// Only the Method object is inspected and targetClass is ignored; @Inherited has no
			// effect on method annotations, so an overriding method must carry the annotation
			// itself.
			return method.isAnnotationPresent(ExceptionHandled.class);
		}
	};

	@Autowired
	private ExceptionLocalizer interceptor;

	@Override
	public Pointcut getPointcut()
	{
		return pointcut;
	}

	@Override
	public Advice getAdvice()
	{
		return interceptor;
	}
}
