/*
 * Declares a locale-aware message lookup by key and arguments, which may throw Spring's
 * NoSuchMessageException when a key has no message.
 */
package com.vmware.tckiss.common;

import java.util.Locale;

import org.springframework.context.NoSuchMessageException;

public interface MessageService {

	String getMessage(String key, Object[] args, Locale locale)
			throws NoSuchMessageException;

}
