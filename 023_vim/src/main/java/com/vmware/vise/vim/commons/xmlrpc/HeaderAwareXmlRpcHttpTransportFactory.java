package com.vmware.vise.vim.commons.xmlrpc;

import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcTransportFactory;

/**
 * An XML-RPC transport factory that adds headers to each request and keeps the response headers
 * of the last one.
 */
public interface HeaderAwareXmlRpcHttpTransportFactory extends XmlRpcTransportFactory {

   void setCustomRequestHeaders(Map<String, String> customHeaders);

   Map<String, List<String>> getLastTransactionResponseHeaders();
}
