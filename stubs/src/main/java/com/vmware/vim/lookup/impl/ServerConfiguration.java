// Stand-in for the lookup service's server configuration (a server that can't be had here).
// Its settings come from system properties: lookup.registrations.file names the file that
// LdapStorage keeps the registrations in (default stubs/data/lookup/registrations.properties,
// under the working folder), lookup.ldapBaseDN the directory's base DN (default
// dc=lookup,dc=local).
package com.vmware.vim.lookup.impl;

import java.io.File;

/**
 * The lookup service's settings, read once per process.
 */
public final class ServerConfiguration {

   public static final String REGISTRATIONS_FILE_PROPERTY = "lookup.registrations.file";
   public static final String LDAP_BASE_DN_PROPERTY = "lookup.ldapBaseDN";

   private static ServerConfiguration _instance;

   private final File _registrationsFile;
   private final String _ldapBaseDN;

   private ServerConfiguration() {
      _registrationsFile = new File(System.getProperty(REGISTRATIONS_FILE_PROPERTY,
            "stubs/data/lookup/registrations.properties"));
      _ldapBaseDN = System.getProperty(LDAP_BASE_DN_PROPERTY, "dc=lookup,dc=local");
   }

   /**
    * Returns the process's configuration, reading the system properties on first use.
    */
   public static synchronized ServerConfiguration getInstance() {
      if (_instance == null) {
         _instance = new ServerConfiguration();
      }
      return _instance;
   }

   /**
    * The directory's base DN, such as dc=lookup,dc=local.
    */
   public String getLdapBaseDN() {
      return _ldapBaseDN;
   }

   /**
    * The file that holds the service registrations.
    */
   public File getRegistrationsFile() {
      return _registrationsFile;
   }
}
