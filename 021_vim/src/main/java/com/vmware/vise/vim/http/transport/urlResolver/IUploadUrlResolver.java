package com.vmware.vise.vim.http.transport.urlResolver;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the URL to which an upload request is forwarded.
 */
public interface IUploadUrlResolver {

   /** Whether the request carries what this resolver needs. */
   boolean canResolveUrl(HttpServletRequest request);

   /** The URL to which the request body is sent. */
   URL resolveUrl(HttpServletRequest request) throws MalformedURLException;
}
