/*
 * Declares a service that loads classes by name, failing with a checked exception, and accepts a
 * list of package names.
 */
package com.vmware.tckiss.common;

import com.vmware.tckiss.core.ServiceException;

import java.util.List;

public interface ClassService {

	Class<?> loadClass(String className) throws ClassNotFoundException,
			ServiceException;

	void setPackages(List<String> packages);

}
