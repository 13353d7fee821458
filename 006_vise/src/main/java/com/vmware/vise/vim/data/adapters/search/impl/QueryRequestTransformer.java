package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryOption;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.SearchService;
import com.vmware.vise.search.impl.NamespaceUtils;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.search.transport.QueryOptions;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.data.adapters.common.ResourceAndModelNameResolver;
import com.vmware.vise.vim.data.adapters.search.QueryRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

/**
 * Transforms a {@link QuerySpec} into a {@link QueryRequest}.
 */
public class QueryRequestTransformer {

   private final ConstraintTransformer _constraintTransformer;
   private final ResultSpecTransformer _resultSpecTransformer;
   private final ObjectReferenceService _objectRefSvc;
   private final ResourceAndModelNameResolver _resourceAndModelNameResolver;

   private String _defaultProviderId = "vpx";

   /**
    * Only searchSvc is checked for null. The same objectRefSvc is shared by the constraint
    * transformer, the name resolver and the server-guid lookups below.
    */
   public QueryRequestTransformer(SearchService searchSvc, ObjectReferenceService objectRefSvc) {
      ValidationUtil.paramsNotNull(searchSvc);

      _constraintTransformer = new ConstraintTransformer(
            searchSvc.getConstraintFactory(), objectRefSvc);
      _resultSpecTransformer = new ResultSpecTransformer();
      _objectRefSvc = objectRefSvc;
      _resourceAndModelNameResolver = new ResourceAndModelNameResolver(objectRefSvc);
   }

   public String getDefaultProviderId() {
      return _defaultProviderId;
   }

   public void setDefaultProviderId(String defaultProviderId) {
      _defaultProviderId = defaultProviderId;
   }

   /**
    * The search target of the converted constraint decides which response spec is built, so the
    * constraint has to be converted first.
    */
   public QueryRequest toQueryRequest(QuerySpec querySpec) {

      Constraint constraint = null;
      if (querySpec.resourceSpec != null) {
         constraint = querySpec.resourceSpec.constraint;
      }
      com.vmware.vise.search.Constraint vCenterSearchConstraint =
            _constraintTransformer.getSearchConstraint(constraint);

      QueryOptions queryOptions = calcQueryOptions(querySpec);

      com.vmware.vise.search.QuerySpec vCenterQuerySpec = new com.vmware.vise.search.QuerySpec();
      vCenterQuerySpec.constraint = vCenterSearchConstraint;
      vCenterQuerySpec.options = queryOptions;
      vCenterQuerySpec.name = querySpec.name;

      ResponseSpec vCenterResponseSpec = _resultSpecTransformer.toResponseSpec(
            vCenterSearchConstraint.getSearchTarget(),
            querySpec.resourceSpec.propertySpecs, querySpec.resultSpec);

      return new QueryRequest(querySpec.name, vCenterQuerySpec,
            vCenterResponseSpec, querySpec);
   }

   // Query Options -----------------------------------------------

   private QueryOptions calcQueryOptions(QuerySpec querySpec) {
      assert (querySpec != null);

      Object forceSync = null;
      if (querySpec.options != null) {
         forceSync = querySpec.options.get(QueryOption.FORCE_SOURCE_SYNC.name());
      }

      QueryOptions queryOptions = new QueryOptions();
      boolean forceSyncSet = false;
      if (forceSync != null) {
         String[] explicitSyncProviders = getExplicitSyncProviders(forceSync);

         // Even an empty provider array counts as a force-sync request.
         forceSyncSet = explicitSyncProviders != null;
         if (!forceSyncSet && forceSync instanceof Boolean) {
            forceSyncSet = (Boolean) forceSync;
         }

         if (forceSyncSet) {
            applyForceSyncOptions(querySpec, queryOptions, explicitSyncProviders);
         }
      }

      // PROVIDER_SCOPE is honoured only without force sync, because the legacy force-sync path may
      // set targetSpecificProviderName itself.
      if (!forceSyncSet) {
         Object ps = MapUtils.getObject(querySpec.options, QueryOption.PROVIDER_SCOPE.name());
         if (ps instanceof String) {
            // use the old option name on the transport level for
            // legacy search service impl support
            queryOptions.targetSpecificProviderName = (String) ps;
         }
      }

      // The query is federated unless LOCAL_SCOPE is set to something other than Boolean false.
      queryOptions.federated = requestIsForFederatedQuery(querySpec.options);

      return queryOptions;
   }

   /**
    * Returns null when the value is not a provider list, for example a Boolean. "a" gives ["a"],
    * and Object[]{"a","b"} gives a new String[]{"a","b"}. A String[] is returned as given. A
    * non-String element raises IllegalArgumentException.
    */
   private static String[] getExplicitSyncProviders(Object forceSync) {
      if (forceSync instanceof String) {
         return new String[] { (String) forceSync };
      } else if (forceSync instanceof String[]) {
         return (String[]) forceSync;
      } else if (forceSync instanceof Object[]) {
         Object[] forceSyncObjectArray = (Object[]) forceSync;
         String[] forceSyncStringArray = new String[forceSyncObjectArray.length];
         try {
            for (int i = 0; i < forceSyncObjectArray.length; i++) {
               forceSyncStringArray[i] = (String) forceSyncObjectArray[i];
            }

         } catch (ClassCastException e) {
            throw new IllegalArgumentException("The provided query option "
                  + QueryOption.FORCE_SOURCE_SYNC.name()
                  + " contains a value, which is not of type String.", e);
         }
         return forceSyncStringArray;
      }
      return null;
   }

   /**
    * providersToSync is set only when there is at least one provider. The legacy options are added
    * only when the constraint pins one server ref, that server has a session service, and the
    * model has no vmodl2 name.
    */
   private void applyForceSyncOptions(QuerySpec querySpec, QueryOptions queryOptions,
         String[] flatExplicitSyncProviders) {
      assert (querySpec != null);
      assert (queryOptions != null);

      Set<String> providerUUIDs = getSyncProviders(querySpec, flatExplicitSyncProviders);
      if (providerUUIDs.isEmpty()) {
         return; // don't do anything in this case :)
      }
      queryOptions.providersToSync = providerUUIDs
            .toArray(new String[providerUUIDs.size()]);

      // resourceSpec is non-null here, because getSyncProviders returns an empty set when it is
      // null, and that returns above.
      Object objectRef = getConstrainedServerRef(querySpec.resourceSpec.constraint);
      if (objectRef == null) {
         return;
      }

      // Legacy sync options apply only to a known service whose model has no
      // vmodl2 name.
      Object sc = VimSessionUtil.getService(_objectRefSvc.getServerGuid(objectRef));
      if (sc != null) {
         String modelName = _resourceAndModelNameResolver.resolve(querySpec.resourceSpec.constraint);
         if (!ModelUtils.isVmodl2Name(modelName)) {
            setLegacyForceSyncOptions(queryOptions, objectRef);
         }
      }
   }

   /**
    * Returns the union of the explicit providers and the guids found in the constraint. The set
    * removes duplicates, and null guids from the constraint are dropped.
    */
   private Set<String> getSyncProviders(QuerySpec querySpec, String[] flatExplicitSyncProviders) {
      assert (querySpec != null);

      if (querySpec.resourceSpec == null) {
         return Collections.emptySet();
      }

      Set<String> providerUUIDs = new HashSet<>();

      // providers specified as a mandatory query option shall additionally
      // be forced to sync
      if (flatExplicitSyncProviders != null) {
         for (String providerUUID : flatExplicitSyncProviders) {
            providerUUIDs.add(providerUUID);
         }
      }

      Set<String> guidsFromConstraint = harvestConstrainedServerGuids(querySpec.resourceSpec.constraint);
      for (String guid : guidsFromConstraint) {
         if (guid != null) {
            providerUUIDs.add(guid);
         }
      }

      return providerUUIDs;
   }

   private void setLegacyForceSyncOptions(QueryOptions queryOptions,
         Object objectRef) {
      assert (queryOptions != null);
      assert (objectRef != null);

      // Objects outside the default namespace get no legacy options, and only providersToSync
      // stays set.
      String refObjType = _objectRefSvc.getResourceObjectType(objectRef);
      if (!isInDefaultNamespace(refObjType)) {
         return;
      }

      queryOptions.targetSpecificProviderUuid =
            _objectRefSvc.getServerGuid(objectRef);
      queryOptions.forceProviderSync = Boolean.TRUE;

      queryOptions.targetSpecificProviderName = _defaultProviderId;
   }

   private static boolean isInDefaultNamespace(String objType) {
      String nameSpace = NamespaceUtils.getNamespace(objType);

      return (NamespaceUtils.DEFAULT_NAMESPACE.equals(nameSpace));
   }

   /**
    * A null map, a missing LOCAL_SCOPE or Boolean false gives true. Boolean true, or any other
    * value such as the String "false", gives false.
    */
   private boolean requestIsForFederatedQuery(Map<String, Object> overriddenProperties) {
      if (overriddenProperties == null) {
         return true;
      }
      Object localScope = overriddenProperties.get(QueryOption.LOCAL_SCOPE.name());
      return localScope == null || localScope.equals(false);
   }

   /**
    * Collects every server guid that the constraint references, whatever the conjoiner. A null
    * constraint matches no branch and gives an empty set.
    */
   private Set<String> harvestConstrainedServerGuids(Constraint constraint) {
      /*
       * Because property constraints doesn't reference any particular vc
       * service instance we may just ignore them. They will be evaluated
       * against all targeted by the query vc service instances.
       */
      if (constraint instanceof PropertyConstraint) {
         return Collections.emptySet();
      }

      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
         // The guid may be null. getSyncProviders filters it out.
         String guid = _objectRefSvc.getServerGuid(oic.target);
         Set<String> guidSet = new HashSet<>(1);
         guidSet.add(guid);
         return guidSet;
      }

      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint rc = (RelationalConstraint) constraint;
         return harvestConstrainedServerGuids(rc.constraintOnRelatedObject);
      }

      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         return harvestCompositeConstraint(cc);
      }

      // at this point we are in the presence of a custom constraint and there
      // is nothing valuable we could do to screen the custom constraint for a
      // server guid or similar, and thus the only safe bet is to say that we
      // couldn't find any suitable guid
      return Collections.emptySet();
   }

   private Set<String> harvestCompositeConstraint(CompositeConstraint cc) {
      assert (cc != null);

      if (cc.nestedConstraints == null) {
         return Collections.emptySet();
      }

      Set<String> retVal = new HashSet<>();

      for (Constraint nestedConstraint : cc.nestedConstraints) {
         retVal.addAll(harvestConstrainedServerGuids(nestedConstraint));
      }

      return retVal;
   }

   /**
    * Returns the one object ref that pins the query to a single server, or null when there is none
    * or there are several.
    */
   private Object getConstrainedServerRef(Constraint constraint) {
      /*
       * Because property constraints doesn't reference any particular vc
       * service instance we may just ignore them. They will be evaluated
       * against all targeted by the query vc service instances.
       */
      if (constraint instanceof PropertyConstraint) {
         return null;
      }

      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
         return oic.target;
      }

      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint rc = (RelationalConstraint) constraint;
         return getConstrainedServerRef(rc.constraintOnRelatedObject);
      }

      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         return handleCompositeConstraint(cc);
      }

      // at this point we are in the presence of a custom constraint and there
      // is nothing valuable we could do to screen the custom constraint for a
      // server guid or similar.
      return null;
   }

   private Object handleCompositeConstraint(CompositeConstraint cc) {
      assert (cc != null);

      if (cc.nestedConstraints == null) {
         return null;
      }

      List<Object> objectRefs = new ArrayList<>(cc.nestedConstraints.length);
      for (Constraint nestedConstraint : cc.nestedConstraints) {
         objectRefs.add(getConstrainedServerRef(nestedConstraint));
      }

      return getServerRefFromCompositeConstraint(cc.conjoiner, objectRefs);
   }

   /**
    * For OR, any child without a server makes the whole composite unpinned, so the result is null.
    * For AND, such children are skipped. Children on two different guids give null. Otherwise the
    * last ref on the common guid is returned, and an empty list gives null. Example: AND(ref on A,
    * property, ref on A) gives the second ref, while AND(ref on A, ref on B) gives null.
    */
   private Object getServerRefFromCompositeConstraint(
         Conjoiner conjoiner, List<Object> objectRefs) {
      assert (conjoiner != null);
      assert (objectRefs != null);

      Object prevObjectRef = null;
      for (Object currentObjectRef : objectRefs) {
         String currentServerGuid = getServerGuidSafely(currentObjectRef);
         if (StringUtil.isNullOrEmpty(currentServerGuid)) {
            if (conjoiner.equals(Conjoiner.OR)) {
               /*
                * from now on, we don't want to care for any constraint as it
                * would match results from any service instance
                */
               return null;
            }
            continue;
         }

         String prevServerGuid = getServerGuidSafely(prevObjectRef);
         // On the first pinned child prevObjectRef is still null, so there is nothing to compare
         // yet.
         if (prevObjectRef != null && !currentServerGuid.equals(prevServerGuid)) {
            /*
             * Because we were capable of detecting more than one ids of the
             * Inventory Services that will be queried (constrained by the
             * query), preventing to sync all of the services' metadata while
             * executing the query could result in collection of inadequate or
             * imbalanced provider metadata.
             */
            return null;
         }
         prevObjectRef = currentObjectRef;
      }
      return prevObjectRef;
   }

   /**
    * A null ref gives a null guid without calling the reference service.
    */
   private String getServerGuidSafely(Object objectRef) {
      String serverGuid = null;
      if (objectRef != null) {
         serverGuid = _objectRefSvc.getServerGuid(objectRef);
      }
      return serverGuid;
   }
}
