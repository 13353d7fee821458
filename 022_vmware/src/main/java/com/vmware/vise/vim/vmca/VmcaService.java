package com.vmware.vise.vim.vmca;

import com.vmware.certificate.VMCAClient;
import com.vmware.vise.vim.security.certificates.X509Spec;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The certificates of the certificate authorities (VMCA) of servers, through clients kept in the
 * user session.
 */
public interface VmcaService {

   /** The valid certificates that the authority of the server issued. */
   X509Spec[] getActiveCertificates(String serverName);

   /** The revoked certificates of the authority of the server. */
   X509Spec[] getRevokedCertificates(String serverName);

   /** The expired certificates of the authority of the server. */
   X509Spec[] getExpiredCertificates(String serverName);

   /** The root certificate chains of the authority of the server. */
   X509Spec[][] getRootCertificate(String serverName);

   /** The clients of this session, by server name. */
   ConcurrentHashMap<String, VMCAClient> getVmcaClientMap();

   /** Logs in to the authority of the server and keeps its client in the session. */
   void createVmcaClient(String serverName, String username, String password, String domain);
}
