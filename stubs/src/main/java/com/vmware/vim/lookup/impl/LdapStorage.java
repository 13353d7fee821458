// Stand-in for the lookup service's directory storage (a server that can't be had here). The
// service registrations are kept in a properties file that ServerConfiguration names, one line
// per registration: the service id as the key, the service type, endpoint URL, trust anchor,
// product and version (as the lookup service's find gives them, see InMemoryLookupService) as the
// value, e.g.
//    psc_myhost=psc-client-plugin https://myhost/psc/psc-remote-plugin.xml
package com.vmware.vim.lookup.impl;

import com.vmware.vim.lookup.ServiceRegistrationTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The service registrations of the lookup service.
 */
public class LdapStorage {

   private static final String ADMIN_USER = "Administrator";

   private final File _file;

   public LdapStorage(ServerConfiguration config) {
      _file = config.getRegistrationsFile();
   }

   /**
    * Creates the empty registrations file, and its folders, when there is none yet. The stand-in
    * keeps no users or groups, so the administrators' group name is not stored.
    */
   public void initBootstrapData(String adminGroup) throws IOException {
      if (_file.exists()) {
         return;
      }
      File dir = _file.getAbsoluteFile().getParentFile();
      if (!dir.isDirectory() && !dir.mkdirs()) {
         throw new IOException("Cannot create " + dir);
      }
      store(new Properties());
   }

   /**
    * Returns the administrator's user name in the domain of a base DN: dc=lookup,dc=local gives
    * Administrator@lookup.local. A DN without dc parts gives the bare name.
    */
   public static String getAdminUserNameFromDN(String baseDN) {
      StringBuilder domain = new StringBuilder();
      for (String rdn : baseDN.split(",")) {
         String[] pair = rdn.trim().split("=", 2);
         if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("dc")) {
            if (domain.length() > 0) {
               domain.append('.');
            }
            domain.append(pair[1].trim());
         }
      }
      return domain.length() == 0 ? ADMIN_USER : ADMIN_USER + "@" + domain;
   }

   /**
    * Deletes the registration with the given service id.
    *
    * @param ownerId the user acting, null for the service itself; the stand-in keeps no owners,
    *    so it is not checked
    * @throws IllegalArgumentException if there is no such registration
    */
   public void delete(String serviceId, String ownerId) throws IOException {
      Properties registrations = load();
      if (registrations.remove(serviceId) == null) {
         throw new IllegalArgumentException("No registration " + serviceId);
      }
      store(registrations);
   }

   /**
    * Creates the registration with the given service id, or replaces it: its service type, first
    * endpoint's URL and trust anchor, product and version.
    */
   public void create(String serviceId, ServiceRegistrationTypes.CreateSpec spec) throws IOException {
      Properties registrations = load();
      ServiceRegistrationTypes.Endpoint endpoint = spec.getServiceEndpoints().get(0);
      registrations.setProperty(serviceId, spec.getServiceType() + " " + endpoint.getUrl() + " "
            + endpoint.getSslTrust().get(0) + " " + spec.getServiceProduct() + " "
            + spec.getServiceVersion());
      store(registrations);
   }

   private Properties load() throws IOException {
      Properties registrations = new Properties();
      InputStream in = new FileInputStream(_file);
      try {
         registrations.load(in);
      } finally {
         in.close();
      }
      return registrations;
   }

   private void store(Properties registrations) throws IOException {
      OutputStream out = new FileOutputStream(_file);
      try {
         registrations.store(out, "Lookup service registrations: service id = description");
      } finally {
         out.close();
      }
   }
}
