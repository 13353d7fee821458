// Stands in for the management server's client binding (outside code): the context sent with a request.
package com.vmware.vim.vmomi.core.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.SignInfo;

/**
 * A map of request context values, and the signing information of the request.
 */
public class RequestContextImpl implements RequestContext {
   private final ConcurrentHashMap<String, Object> _values = new ConcurrentHashMap<String, Object>();
   private volatile SignInfo _signInfo;

   @Override
   public Object get(String key) {
      return _values.get(key);
   }

   @Override
   public Object put(String key, Object value) {
      return value == null ? _values.remove(key) : _values.put(key, value);
   }

   @Override
   public Object remove(String key) {
      return _values.remove(key);
   }

   @Override
   public Set<String> keySet() {
      return _values.keySet();
   }

   public SignInfo getSignInfo() {
      return _signInfo;
   }

   public void setSignInfo(SignInfo signInfo) {
      _signInfo = signInfo;
   }

   @Override
   public RequestContextImpl clone() {
      RequestContextImpl copy = new RequestContextImpl();
      copy._values.putAll(_values);
      copy._signInfo = _signInfo;
      return copy;
   }
}
