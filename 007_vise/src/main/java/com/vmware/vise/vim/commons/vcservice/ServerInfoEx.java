/*
 * Extends ServerInfo with per-connection vCenter data: host id, vmodl version, service instance
 * reference and content, peer servers, service endpoints, an error code and an SSL trust anchor.
 * clone returns a ServerInfoEx copy, turning a clone failure into a logged unchecked exception.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection information representing a server connection or a server.
 */
public class ServerInfoEx extends ServerInfo implements Cloneable {

   private static final Log _logger =
         LogFactory.getLog(ServerInfoEx.class);

   public volatile String hostId;
   public transient Class<?> vmodlVersion = null;

   public volatile ManagedObjectReference serviceInstance;
   public volatile Object content;
   /**
    * Peers and endpoints start empty rather than null, so callers can iterate them before they are
    * filled.
    */
   public transient List<ServerInfoEx> peers = Collections.emptyList();
   public transient ServiceEndpointEx[] endpoints = new ServiceEndpointEx[0];
   public volatile String errorCode = "noError";

   public transient volatile String sslTrustAnchor;

   @Override
   public ServerInfoEx clone() {
      try {
         // The cast holds because super.clone keeps the runtime class.
         return (ServerInfoEx) super.clone();
      } catch (CloneNotSupportedException e) {
         _logger.error("ServerInfo clone failed ", e);
         throw new RuntimeException(e);
      }
   }
}
