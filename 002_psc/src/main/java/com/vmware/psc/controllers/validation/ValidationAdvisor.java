/*
 * Pairs the ControllerValidator interceptor with a pointcut so that Spring AOP applies validation
 * to controller methods. A method matches when the class declaring it has a name starting with the
 * controllers package prefix and carries the Controller annotation.
 */
package com.vmware.psc.controllers.validation;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;

@Component
public final class ValidationAdvisor extends AbstractPointcutAdvisor
{
	private static final String CONTROLLER_PACKAGE = "com.vmware.psc.controllers";

	private final StaticMethodMatcherPointcut pointcut = new StaticMethodMatcherPointcut()
	{
		@Override
		public boolean matches(@Nonnull final Method method, @Nonnull final Class<?> targetClass)
		{
			// Uses the declaring class, not targetClass, so a method inherited from a class that
			// fails either test is not matched. The name test is a plain string prefix, so
			// subpackages such as controllers.validation also match.
			final Class<?> declaringClass = method.getDeclaringClass();
			if (declaringClass == null)
			{
				return false;
			}

			return declaringClass.getName().startsWith(CONTROLLER_PACKAGE)
				   && declaringClass.isAnnotationPresent(Controller.class);
		}
	};

	@Autowired
	private ControllerValidator interceptor;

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
