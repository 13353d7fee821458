/*
 * Fetches certificates through VMCA clients that are cached per session and keyed by server name,
 * and wraps each certificate in an X509Spec. createVmcaClient builds a client, puts it in the
 * session map and then reads the root certificate at once, so a failing connection surfaces during
 * creation. The active, revoked and expired getters all go through getCertificates, which sets a
 * filter on the client and then iterates it. Every failure is logged and rethrown as a
 * RuntimeException whose localized message names the server.
 */
package com.vmware.vise.vim.vmca;

import com.vmware.certificate.VMCAClient;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link VmcaService}
 */
public class VmcaServiceImpl implements VmcaService {
   private static final Log _logger = LogFactory.getLog(VmcaServiceImpl.class);
   /**
    * Session key under which the map from server name to VMCAClient is stored.
    */
   private static final String VMCA_CLIENTS_CACHE_KEY = "vmcaclientlist";

   @Override
   public X509Spec[] getActiveCertificates(String serverName) {
      return getCertificates(serverName, VMCAClient.certFilters.ACTIVE_CERTIFICATES);
   }

   @Override
   public X509Spec[] getRevokedCertificates(String serverName) {
      return getCertificates(serverName, VMCAClient.certFilters.REVOKED_CERTIFICATES);
   }

   @Override
   public X509Spec[] getExpiredCertificates(String serverName) {
      return getCertificates(serverName, VMCAClient.certFilters.EXPIRED_CERTIFICATES);
   }

   /**
    * Returns null when the session has no map yet or no client for serverName, and callers skip
    * fetching in that case.
    */
   private VMCAClient retrieveVMCAClient(String serverName) {
      // get vmcaclientlist from the session
      ConcurrentHashMap<String, VMCAClient> hashmap = getVmcaClientMap();
      VMCAClient vmcaclient = null;

      if(hashmap != null) {
         vmcaclient = hashmap.get(serverName);
      }
      return vmcaclient;
   }

   /**
    * Needed on the first call, when the map is new and not yet in the session.
    */
   private synchronized void saveVmcaClient(ConcurrentHashMap<String, VMCAClient> hashmap) {
      SessionUtil.setData(VMCA_CLIENTS_CACHE_KEY, hashmap);
   }

   @Override
   public synchronized ConcurrentHashMap<String, VMCAClient> getVmcaClientMap() {
      // Unchecked cast, so any other kind of value stored under the key throws ClassCastException.
      return (ConcurrentHashMap<String, VMCAClient>) SessionUtil.getData(VMCA_CLIENTS_CACHE_KEY);
   }

   @Override
   public void createVmcaClient(String serverName, String username, String password, String domain) {
      ConcurrentHashMap<String, VMCAClient> vmcaclientlist = null;
      VMCAClient vmcaclient = null;
      vmcaclientlist = getVmcaClientMap();

      // Both branches differ only in creating the map; put replaces any earlier client for the
      // same server name.
      if(vmcaclientlist == null) {
         vmcaclientlist = new ConcurrentHashMap<String, VMCAClient>();
         try{
            vmcaclient = new VMCAClient(username, domain, password, serverName);
            vmcaclientlist.put(serverName, vmcaclient);
            saveVmcaClient(vmcaclientlist);
            // The client is already stored before this check, so it stays in the map if the call
            // throws; that exception is rewrapped with the client-creation message.
            getRootCertificate(serverName);
         } catch(Exception e) {
            _logger.error("Error when getting vmca client object on  " + serverName, e);
            throw new RuntimeException(String.format(
                     VimServicesUtil.getLocalizedString("vmca.getVMCAClientError"),
                     serverName), e);
         }
      } else {
         try{
            vmcaclient = new VMCAClient(username, domain, password, serverName);
            vmcaclientlist.put(serverName, vmcaclient);
            saveVmcaClient(vmcaclientlist);
            getRootCertificate(serverName);
         } catch(Exception e) {
            _logger.error("Error when getting vmca client object on  " + serverName, e);
            throw new RuntimeException(String.format(
                     VimServicesUtil.getLocalizedString("vmca.getVMCAClientError"),
                     serverName), e);
         }
      }
   }

   @Override
   public X509Spec[][] getRootCertificate(String serverName) {
      X509Spec[][] rootCertsChain = null;

      try {
         VMCAClient vmcaclient = retrieveVMCAClient(serverName);
         if(vmcaclient != null){
            X509Certificate rootCert = vmcaclient.getRootCertificate();
            X509Spec x509certspec =  new X509Spec(rootCert);

            // The chain has one row holding one element, so the root is at rootCertsChain[0][0];
            // the next line replaces the inner array.
            rootCertsChain = new X509Spec[1][1];
            rootCertsChain[0] = new X509Spec[]{x509certspec};
         }
      } catch (Throwable e){
         _logger.error("Error when fetching root certificates from " + serverName, e);
         throw new RuntimeException(String.format(
               VimServicesUtil.getLocalizedString("vmca.fetchRootCertificateError"),
               serverName), e);
      }

      return rootCertsChain;
   }

   private X509Spec[] getCertificates(String serverName, VMCAClient.certFilters filter) {
      List<X509Spec> certificates = new ArrayList<X509Spec>();
      try {
         VMCAClient vmcaclient = retrieveVMCAClient(serverName);
         if(vmcaclient != null) {
            // The filter is state on the shared client, so setting it and iterating under one lock
            // keeps concurrent callers with different filters from mixing results.
            synchronized (vmcaclient) {
               vmcaclient.setEnumFilter(filter);
               Iterator<?> it = vmcaclient.iterator();
               while(it.hasNext()) {
                  // A non-certificate element throws ClassCastException, which is wrapped below.
                  X509Certificate x509cert = (X509Certificate) it.next();
                  X509Spec x509certspec =  new X509Spec(x509cert);
                  certificates.add(x509certspec);
               }
            }
         }
      } catch (Throwable e) {
         _logger.error("Error when fetching certificates from " + serverName, e);
         throw new RuntimeException(String.format(
               VimServicesUtil.getLocalizedString("vmca.fetchCertificatesError"),
               serverName), e);
      }
      // Gives an empty array when there is no client or it yields no certificates.
      return certificates.toArray(new X509Spec[0]);
   }
}
