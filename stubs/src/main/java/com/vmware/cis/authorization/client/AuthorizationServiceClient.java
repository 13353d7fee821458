/*
 * Stand-in for the authorization service client library (outside code): the client the
 * inventory-service query client hands out. This project only passes it on.
 */
package com.vmware.cis.authorization.client;

public interface AuthorizationServiceClient {
}
