package com.vmware.vise.util.http;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Retries a failed idempotent request up to 3 times, also when the request
 * had already been sent (which the default handler does not), so that a
 * pooled connection the server has closed meanwhile is no error.
 */
public class CustomizedDefaultHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

   private static final int RETRY_COUNT = 3;

   public CustomizedDefaultHttpRequestRetryHandler() {
      super(RETRY_COUNT, true);
   }
}
