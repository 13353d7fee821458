/*
 * Takes the upload destination directly from the url request parameter. canResolveUrl accepts any
 * non-empty value, and resolveUrl parses it, throwing MalformedURLException when the text is not a
 * valid URL.
 */
package com.vmware.vise.vim.http.transport.urlResolver;

import com.vmware.vise.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public class DefaultUploadUrlResolver implements IUploadUrlResolver
{
   private static final String URL_PARAM = "url";


   @Override
   public URL resolveUrl(HttpServletRequest request) throws MalformedURLException
   {
      String urlString = request.getParameter(URL_PARAM);
      return new URL(urlString);
   }

   @Override
   public boolean canResolveUrl(HttpServletRequest request)
   {
      return !StringUtil.isNullOrEmpty(request.getParameter(URL_PARAM));
   }

}
