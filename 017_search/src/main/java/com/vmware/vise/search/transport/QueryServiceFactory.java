/*
 * Chooses and builds the QueryService implementation for a linked VC group. When the startup VC
 * and every group VC report a version ordered before 6.0, a single LinkedQueryServiceImpl over the
 * whole group is returned; otherwise an AggregatorQueryServiceImpl sends the query to each VC
 * itself. The factory owns one thread pool and hands it to every aggregator it creates, so those
 * aggregators share worker threads. A group whose startup VC is pre-6.0 but which contains a newer
 * VC is refused with IllegalArgumentException.
 */
package com.vmware.vise.search.transport;

import com.vmware.vise.search.auth.internal.AuthDataRegistryLocator;
import com.vmware.vise.search.auth.internal.HttpSessionLoginSpecRegistryLocator;
import com.vmware.vise.search.transport.impl.AggregatorQueryServiceImpl;
import com.vmware.vise.search.transport.impl.LinkedQueryServiceGroup;
import com.vmware.vise.search.transport.impl.LinkedQueryServiceImpl;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory to create {@link QueryService} instances.
 */
public final class QueryServiceFactory 
{
   private static final Logger log = 
      LoggerFactory.getLogger(QueryServiceFactory.class);
   /**
    * Versions ordered before this one are treated as supporting federated queries in the query
    * service itself.
    */
   private static final Version VERSION_QS_REMOVED_FEDERATION = 
      new Version("6.0");
   
   private final ExecutorService _queryTasksPool;
   
   public QueryServiceFactory() 
   {
      // With no core threads and a SynchronousQueue, each task is handed directly to an idle or
      // newly created thread, and idle threads end after two minutes. CallerRunsPolicy runs a
      // rejected task on the submitting thread instead of throwing.
      _queryTasksPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
         2, TimeUnit.MINUTES,
         new SynchronousQueue<Runnable>(),
         new WorkerThreadFactory("aggregator-query-service"),
         new ThreadPoolExecutor.CallerRunsPolicy());
   }
   
   /**
    * Creates an instance of {@link QueryService}.
    * @param linkedGroup the group of vCs to query
    * @param httpConfigPool the shared HTTP configuration pool
    * @param signingPrivateKey
    *    The private key if support for signing is enabled
    *    else null.
    * @return an instance of {@link QueryService}
    * @throws IllegalArgumentException when two VC services in the same
    * linked group do not agree about federated query support
    */
   public QueryService newQueryService(final LinkedVcGroup linkedGroup,
                                       final VcAwareSharedHttpConfigPool httpConfigPool,
                                       final PrivateKey signingPrivateKey) {
      Validate.notNull(linkedGroup, "linkedGroup");

      // The diagnostic string walks every VC in the group, so it is only built when info logging
      // is on.
      if (log.isInfoEnabled()) {
         final String diagnosticInfo = getVcGroupDiagnosticInfo(linkedGroup);
         log.info("Creating QueryService facade for LinkedVcGroup: " + diagnosticInfo);
      }

      QueryService queryService;
      // A new locator is created on each call and passed to whichever implementation is built.
      AuthDataRegistryLocator authDataRegistryLocator = new HttpSessionLoginSpecRegistryLocator();

      // Example: a 5.5 startup VC with members 5.5 and 5.1 gives the linked service; a 6.0 startup
      // VC gives the aggregator without looking at the members.
      if (querySvcSupportsFederation(linkedGroup)) {
         final LinkedQueryServiceGroup queryServiceGroup =
                                          LinkedQueryServiceGroup.createForLinkedGroup(linkedGroup);
         queryService = new LinkedQueryServiceImpl(queryServiceGroup, httpConfigPool, signingPrivateKey, authDataRegistryLocator);
      } else {
         queryService = new AggregatorQueryServiceImpl(linkedGroup, httpConfigPool, _queryTasksPool,
                                                       signingPrivateKey, authDataRegistryLocator);
      }

      return queryService;
   }

   /**
    * The startup VC alone decides the outcome when it is 6.0 or later. The member loop runs only
    * when it is earlier, and then a single newer member throws instead of returning false.
    */
   private static boolean querySvcSupportsFederation(LinkedVcGroup group) {
      final VcService startUpVcService = group.getStartUpVcService();
      if (!isVcServiceSupportsFederation(startUpVcService)) {
         return false;
      }

      final String groupServicesInCompatMsgPart =
         "together with vc service which doesn't.";
      for (VcService vcService : group.getVcServices()) {
         if (!isVcServiceSupportsFederation(vcService)) {
            throw new IllegalArgumentException(
               "Cannot create a query service for a linked vc group of a " +
                  "startup vc service which supports query federation " +
                  groupServicesInCompatMsgPart);
         }
      }
      return true;
   }

   private static boolean isVcServiceSupportsFederation(final VcService vcService) {
      final String vcServiceVersion = vcService.getServiceVersion();
      final Version vcServiceVer = new Version(vcServiceVersion);
      return vcServiceVer.compareTo(VERSION_QS_REMOVED_FEDERATION) < 0;
   }

   /**
    * Produces text like "startup VC => [url = u, guid = g, version = v], VC services => {[...]
    * [...] }", with each member followed by a space.
    */
   private String getVcGroupDiagnosticInfo(final LinkedVcGroup linkedGroup) {
      final StringBuilder info = new StringBuilder();

      final VcService startUpVcService = linkedGroup.getStartUpVcService();
      info.append("startup VC => ");
      addVcServiceDiagnosticInfo(info, startUpVcService);

      final Collection<VcService> vcServices = linkedGroup.getVcServices();
      info.append(", VC services => ").append("{");
      for (VcService vcService : vcServices) {
         addVcServiceDiagnosticInfo(info, vcService);
         info.append(" ");
      }
      info.append("}");

      return info.toString();
   }

   private void addVcServiceDiagnosticInfo(final StringBuilder diagnosticInfo,
                                           final VcService service) {
      diagnosticInfo.append("[url = ").append(service.getServiceUrl()).
         append(", guid = ").append(service.getServiceGuid()).
         append(", version = ").append(service.getServiceVersion()).
         append("]");

   }
}
