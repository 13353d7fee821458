/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): how a client authenticates its requests; the project
 * gives none, so the client's default (the session of its login) is used.
 */
package com.vmware.vim.query.client;

public interface AuthenticationStrategy {
}
