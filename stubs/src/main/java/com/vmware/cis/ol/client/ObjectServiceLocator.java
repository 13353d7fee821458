/*
 * Stand-in for the object-locator client library (outside code): the locator the
 * inventory-service query client hands out. This project only passes it on.
 */
package com.vmware.cis.ol.client;

public interface ObjectServiceLocator {
}
