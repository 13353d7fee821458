/*
 * Creates an authentication strategy for a given endpoint URI.
 */
package com.vmware.vise.vim.vapi;

import java.net.URI;

public interface VapiConnectionAuthenticationStrategyFactory {
   VapiConnectionAuthenticationStrategy createAuthenticationStrategy(URI endPointUrl);
}
