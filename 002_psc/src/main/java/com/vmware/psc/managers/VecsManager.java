/*
 * Lists the names of certificate stores as plain strings.
 */
package com.vmware.psc.managers;

import java.util.List;

public interface VecsManager
{
    List<String> getCertStores();
}
