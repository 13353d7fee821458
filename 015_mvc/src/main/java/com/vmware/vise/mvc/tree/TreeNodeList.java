/*
 * Builds and holds a registry of tree node definitions, each a nested subclass of TreeNodeSpec
 * whose getConstraint turns a target object into a query constraint for that node's children. The
 * constructor scans the nested classes by reflection, instantiates each one, and stores it in a
 * static map keyed by its getId value; getTreeNodeSpec then looks definitions up by that key.
 * Every definition except VcRoot and RefAsRoot chains relational constraints outward from an
 * identity constraint on the target. Many then AND that chain with a property test such as a
 * childType or @type check, and set the composite's targetType to the type being returned.
 */
package com.vmware.vise.mvc.tree;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collection of {@link TreeNodeSpec} instances
 *
 */
public class TreeNodeList {

   /**
    * Reports definitions that reflection could not instantiate; the scan continues past them.
    */
   private static final Log _logger = LogFactory.getLog(TreeNodeList.class);
   /**
    * Static, so every TreeNodeList instance reads and writes the same map. It stays empty until
    * the first constructor call, and each later construction puts a fresh instance under each key
    * again.
    */
   private static final Map<String, TreeNodeSpec> _treeNodeListMap = new HashMap<>();

   /**
    * Instantiates the tree definition collection
    */
   public TreeNodeList() {
      // The scan must finish before getTreeNodeSpec is useful; with no prior construction, every
      // lookup returns null.
      buildTreeNodeListMap();
   }

   /**
    * Returns the {@link TreeNodeSpec} object identified by the specified
    * identifier (singleton)
    *
    * @param id
    *           tree definition identifier
    * @return tree definition which is currently registered in the collection
    */
   public TreeNodeSpec getTreeNodeSpec(String id) {
      // Returns null when nothing was registered under id, including before any TreeNodeList has
      // been built. The same instance comes back on each call until a later construction replaces
      // the entry.
      return _treeNodeListMap.get(id);
   }

   /**
    * Uses reflection to search for all nested classes which extend TreeNodeSpec.
    * For each one found, creates an instance and enters it into a hash map, using
    * its identifier as the key and the instance as the value. If there are two
    * classes with the same identifier, the second one found will overwrite the
    * first one.
    */
   private void buildTreeNodeListMap() {

      // getDeclaredClasses lists every member class declared here, in no order the reflection API
      // promises. So when two definitions share an id, which one ends up in the map is not fixed.
      for (@SuppressWarnings("rawtypes")
      Class nestedClass : TreeNodeList.class.getDeclaredClasses()) {
         // Skips any nested class that is not a TreeNodeSpec subtype, so helper types declared
         // here are not instantiated.
         if (TreeNodeSpec.class.isAssignableFrom(nestedClass)) {
            try {
               // Needs a no-argument constructor the reflective call can reach; these nested
               // classes declare none, so each has the default one. An abstract subtype would fail
               // with InstantiationException and only be logged. An exception thrown inside a
               // constructor is not one of the two caught below and leaves the TreeNodeList
               // constructor.
               TreeNodeSpec spec = (TreeNodeSpec) nestedClass.newInstance();
               // The key is whatever getId returns for this instance; a repeated key replaces the
               // earlier entry without any message.
               _treeNodeListMap.put(spec.getId(), spec);
            } catch (InstantiationException | IllegalAccessException e) {
               // Logs and moves on: the failing definition is simply absent from the map, and
               // later lookups for its id return null.
               _logger.error("Cannot intstantiate a tree definition", e);
            }
         }
      }
   }

   /**
    * Ignores target: every call builds the same constraint, matching TARGET_FOLDER objects whose
    * isRootFolder property equals Boolean.TRUE. The fields are set by hand here rather than
    * through QueryUtil.
    */
   static class VcRoot extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {
         PropertyConstraint constraint = new PropertyConstraint();
         constraint.targetType = TreeManager.TARGET_FOLDER;
         constraint.propertyName = "isRootFolder";
         constraint.comparator = Comparator.EQUALS;
         constraint.comparableValue = Boolean.TRUE;
         return constraint;
      }
   }

   /**
    * Matches only the target object itself through an identity constraint, so the node's result is
    * the target rather than anything related to it.
    */
   static class RefAsRoot extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {
         return QueryUtil.createObjectIdentityConstraint(target);
      }
   }

   /**
    * Builds by hand the nesting that the QueryUtil calls below produce: an identity constraint on
    * target inside a relational constraint. For target D the result is every TARGET_FOLDER whose
    * parent relation points at D, with hasInverseRelation false.
    */
   static class DatacenterFolder extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {
         ObjectIdentityConstraint objectConstraint = new ObjectIdentityConstraint();
         objectConstraint.target = target;

         RelationalConstraint relationalConstraint = new RelationalConstraint();
         relationalConstraint.relation = "parent";
         relationalConstraint.targetType = TreeManager.TARGET_FOLDER;
         relationalConstraint.hasInverseRelation = false;
         relationalConstraint.constraintOnRelatedObject = objectConstraint;

         return relationalConstraint;
      }
   }

   /**
    * Same shape as DatacenterFolder, except that the related objects must be of TARGET_DATACENTER;
    * only targetType differs between the two.
    */
   static class Datacenter extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {
         ObjectIdentityConstraint objectConstraint = new ObjectIdentityConstraint();
         objectConstraint.target = target;

         RelationalConstraint relationalConstraint = new RelationalConstraint();
         relationalConstraint.relation = "parent";
         relationalConstraint.targetType = TreeManager.TARGET_DATACENTER;
         relationalConstraint.hasInverseRelation = false;
         relationalConstraint.constraintOnRelatedObject = objectConstraint;

         return relationalConstraint;
      }
   }

   /**
    * Two parent hops plus a property test. Tracing target D: the inner relational constraint
    * matches folders G with G.parent = D. The outer one matches folders F whose parent is in that
    * set, and the AND keeps only those F whose childType contains TARGET_COMPUTERESOURCE.
    */
   static class DcCompResFolder extends TreeNodeSpec {

      public Constraint getConstraint(Object target) {
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent",
                     QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS,
               TreeManager.TARGET_COMPUTERESOURCE);

         // Conjoiner.AND means a folder must satisfy both the parent path and the childType test;
         // either alone is not enough.
         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         // The helper returns a generic Constraint, and its targetType is set to TARGET_FOLDER so
         // the combined constraint names the same type as both of its parts.
         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   /**
    * Same two parent hops as DcCompResFolder, but the outer hop targets
    * TARGET_CLUSTERCOMPUTERESOURCE and no property test is added. It matches clusters C with
    * C.parent = G and G.parent = target.
    */
   static class DcCluster extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent",
                     QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_CLUSTERCOMPUTERESOURCE);
      }
   }

   static class DcStandaloneHost extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent",
                     QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_COMPUTERESOURCE);

         // The NOT_EQUALS test on @type drops compute resources whose type is exactly the cluster
         // type, leaving the other compute resources under those folders.
         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_COMPUTERESOURCE, "@type", Comparator.NOT_EQUALS,
               TreeManager.TARGET_CLUSTERCOMPUTERESOURCE);

         // The AND composite is the constraint on the related object of this last parent hop. So
         // the type test applies to the compute resource, not to the host being returned.
         return QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createCompositeConstraint(new Constraint[] {
                     relationalConstraint, propertyConstraint}, Conjoiner.AND),
               false, TreeManager.TARGET_HOSTSYSTEM);
      }
   }

   /**
    * One-hop form of DcCompResFolder: folders whose parent is the target itself and whose
    * childType contains TARGET_COMPUTERESOURCE.
    */
   static class CompResFolderCompResFolder extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS,
               TreeManager.TARGET_COMPUTERESOURCE);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   /**
    * Clusters whose parent is the target, with no property filter.
    */
   static class CompResFolderCluster extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target),
               false, TreeManager.TARGET_CLUSTERCOMPUTERESOURCE);
      }
   }

   /**
    * One-hop form of DcStandaloneHost. Here the inner composite is given targetType
    * TARGET_COMPUTERESOURCE before it is wrapped in the final parent hop to TARGET_HOSTSYSTEM.
    */
   static class CompResFolderStandaloneHost extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_COMPUTERESOURCE);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_COMPUTERESOURCE, "@type", Comparator.NOT_EQUALS,
               TreeManager.TARGET_CLUSTERCOMPUTERESOURCE);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_COMPUTERESOURCE;

         return QueryUtil.createRelationalConstraint("parent", compositeConstraint,
               false, TreeManager.TARGET_HOSTSYSTEM);
      }
   }

   static class ClusterResPool extends TreeNodeSpec {

      /**
       * Lists TARGET_RESOURCEPOOL and TARGET_VIRTUALAPP, while the relational constraint below is
       * typed only as TARGET_RESOURCEPOOL.
       */
      public String[] getResultTypes() {
         return new String[] { TreeManager.TARGET_RESOURCEPOOL, TreeManager.TARGET_VIRTUALAPP };
      }

      /**
       * Two parent hops through resource pools. For target K, a pool P matches when P.parent is a
       * pool Q and Q.parent = K.
       */
      public Constraint getConstraint(Object target) {

         return QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent", QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_RESOURCEPOOL),
               false, TreeManager.TARGET_RESOURCEPOOL);

      }
   }

   static class ClusterVm extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {

         // VMs reach the target through their resourcePool relation, not parent. A VM V matches
         // when V.resourcePool is a pool Q with Q.parent = target.
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "resourcePool",
               QueryUtil.createRelationalConstraint(
                     "parent", QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_RESOURCEPOOL),
               false, TreeManager.TARGET_VIRTUALMACHINE);

         // Keeps only VMs whose isNormalVMOrPrimaryFTVM equals true; the same filter recurs in
         // StandaloneHostVm, ResPoolVm, DcVm and VmFolderVm.
         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VIRTUALMACHINE, "isNormalVMOrPrimaryFTVM", Comparator.EQUALS,
               true);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_VIRTUALMACHINE;

         return compositeConstraint;
      }
   }

   /**
    * Hosts whose parent is the target: one hop, no filter.
    */
   static class ClusterHostSystem extends TreeNodeSpec {
      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint("parent",
               QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_HOSTSYSTEM);
      }
   }

   static class StandaloneHostResPool extends TreeNodeSpec {

      public String[] getResultTypes() {
         return new String[] { TreeManager.TARGET_RESOURCEPOOL, TreeManager.TARGET_VIRTUALAPP };
      }

      public Constraint getConstraint(Object target) {

         // Read from the inside out: compute resources C whose host relation points at the target,
         // then pools Q whose parent is C, then pools P whose parent is Q. P is what the
         // constraint matches.
         return QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent",
                     QueryUtil.createRelationalConstraint(
                           "host",
                           QueryUtil.createObjectIdentityConstraint(target),
                           false, TreeManager.TARGET_COMPUTERESOURCE),
                     false, TreeManager.TARGET_RESOURCEPOOL),
               false, TreeManager.TARGET_RESOURCEPOOL);
      }
   }

   static class StandaloneHostVm extends TreeNodeSpec {

      public Constraint getConstraint(Object target) {

         // Uses a standalonehost relation from the VM straight to the target, so no resource pool
         // appears in this constraint.
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "standalonehost", QueryUtil.createObjectIdentityConstraint(target),
               false, TreeManager.TARGET_VIRTUALMACHINE);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VIRTUALMACHINE, "isNormalVMOrPrimaryFTVM", Comparator.EQUALS,
               true);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_VIRTUALMACHINE;

         return compositeConstraint;
      }
   }

   /**
    * Direct child pools of the target, with the same two result types as ClusterResPool and
    * StandaloneHostResPool.
    */
   static class ResPoolResPool extends TreeNodeSpec {

      public String[] getResultTypes() {
         return new String[] { TreeManager.TARGET_RESOURCEPOOL, TreeManager.TARGET_VIRTUALAPP };
      }

      public Constraint getConstraint(Object target) {

         return QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target),
               false, TreeManager.TARGET_RESOURCEPOOL);
      }
   }

   /**
    * One-hop form of ClusterVm: VMs whose resourcePool relation points at the target, filtered on
    * isNormalVMOrPrimaryFTVM.
    */
   static class ResPoolVm extends TreeNodeSpec {

      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "resourcePool", QueryUtil.createObjectIdentityConstraint(target),
               false, TreeManager.TARGET_VIRTUALMACHINE);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VIRTUALMACHINE, "isNormalVMOrPrimaryFTVM", Comparator.EQUALS,
               true);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_VIRTUALMACHINE;

         return compositeConstraint;
      }
   }

   /**
    * Same structure as DcCompResFolder, with TARGET_VIRTUALMACHINE in the childType test: folders
    * two parent hops below the target whose childType contains that type.
    */
   static class DcVmFolder extends TreeNodeSpec {

      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint("parent", QueryUtil.createObjectIdentityConstraint(target), false,
                     TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS, TreeManager.TARGET_VIRTUALMACHINE);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   /**
    * vApps link to their folder through parentFolder rather than parent. A vApp A matches when
    * A.parentFolder is a folder G with G.parent = target.
    */
   static class DcVApp extends TreeNodeSpec {

      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint("parentFolder",
               QueryUtil.createRelationalConstraint("parent",
                     QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_FOLDER), false, TreeManager.TARGET_VIRTUALAPP);
      }
   }

   /**
    * VMs one folder below the target: V.parent is a folder G with G.parent = target, and V's
    * isNormalVMOrPrimaryFTVM equals true.
    */
   static class DcVm extends TreeNodeSpec {

      public Constraint getConstraint(Object target) {
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent",
                     QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_VIRTUALMACHINE);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VIRTUALMACHINE, "isNormalVMOrPrimaryFTVM", Comparator.EQUALS,
               true);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_VIRTUALMACHINE;

         return compositeConstraint;
      }
   }

   /**
    * Same relational path as DcVm, but the property test is config.template equal to true.
    */
   static class DcVmTemplate extends TreeNodeSpec {

      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent",
                     QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_VIRTUALMACHINE);

         // This test is the only difference from DcVm. A VM on that path with both config.template
         // and isNormalVMOrPrimaryFTVM true satisfies both definitions.
         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VIRTUALMACHINE, "config.template", Comparator.EQUALS,
               true);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_VIRTUALMACHINE;

         return compositeConstraint;
      }
   }

   /**
    * One-hop folder-in-folder definition: folders whose parent is the target and whose childType
    * contains TARGET_VIRTUALMACHINE.
    */
   static class VmFolderVmFolder extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS,
               TreeManager.TARGET_VIRTUALMACHINE);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   /**
    * vApps whose parentFolder relation points at the target, one hop, no filter.
    */
   static class VmFolderVApp extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
          return QueryUtil.createRelationalConstraint("parentFolder",
                QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_VIRTUALAPP);
      }
   }

   /**
    * VMs whose parent is the target, with the isNormalVMOrPrimaryFTVM filter.
    */
   static class VmFolderVm extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target),
               false, TreeManager.TARGET_VIRTUALMACHINE);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VIRTUALMACHINE, "isNormalVMOrPrimaryFTVM", Comparator.EQUALS,
               true);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_VIRTUALMACHINE;

         return compositeConstraint;
      }
   }

   /**
    * VMs whose parent is the target and whose config.template equals true.
    */
   static class VmFolderVmTemplate extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_VIRTUALMACHINE);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VIRTUALMACHINE, "config.template", Comparator.EQUALS,
               true);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_VIRTUALMACHINE;

         return compositeConstraint;
      }
   }

   /**
    * Datastore counterpart of DcVmFolder: two parent hops from the target, then childType must
    * contain TARGET_DATASTORE.
    */
   static class DcDatastoreFolder extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint(
                     "parent", QueryUtil.createObjectIdentityConstraint(target),
                     false, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS,
               TreeManager.TARGET_DATASTORE);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   /**
    * Storage pods two parent hops below the target: the pod's parent is a folder whose parent is
    * the target. No property filter.
    */
   static class DcStoragepod extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint("parent",
               QueryUtil.createRelationalConstraint("parent",
                     QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_FOLDER), false, TreeManager.TARGET_STORAGEPOD);
      }
   }

   /**
    * Datastores two parent hops below the target; there is no property filter, so every datastore
    * on that path matches.
    */
   static class DcDatastore extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint("parent",
               QueryUtil.createRelationalConstraint("parent",
                     QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_FOLDER), false, TreeManager.TARGET_DATASTORE);
      }
   }

   /**
    * Folders whose parent is the target and whose childType contains TARGET_DATASTORE.
    */
   static class DatastoreFolderDatastoreFolder extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS,
               TreeManager.TARGET_DATASTORE);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   /**
    * Storage pods whose parent is the target.
    */
   static class DatastoreFolderStoragepod extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint("parent",
               QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_STORAGEPOD);
      }
   }

   /**
    * Datastores whose parent is the target. The constraint is built exactly as in
    * StoragepodDatastore; the two differ only by class.
    */
   static class DatastoreFolderDatastore extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
          return QueryUtil.createRelationalConstraint("parent",
                QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_DATASTORE);
      }
   }

   /**
    * Datastores whose parent is the target; see DatastoreFolderDatastore for the same constraint.
    */
   static class StoragepodDatastore extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
          return QueryUtil.createRelationalConstraint("parent",
                QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_DATASTORE);
      }
   }

   /**
    * Starts from the target through networkFolder with the inverse flag set to true, unlike the
    * parent hops here. It then takes one parent hop to folders whose childType contains
    * TARGET_NETWORK.
    */
   static class DcNetworkFolder extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint("networkFolder", QueryUtil.createObjectIdentityConstraint(target),
                     true, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS,
               TreeManager.TARGET_NETWORK);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   /**
    * Networks whose parent is a folder reached from the target through networkFolder, with the
    * inverse flag true on that hop.
    */
   static class DcNetwork extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint("networkFolder", QueryUtil.createObjectIdentityConstraint(target),
                     true, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_NETWORK);

         // Requires @type to equal TARGET_NETWORK exactly, so the relational match on
         // TARGET_NETWORK is not enough on its own.
         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_NETWORK, "@type", Comparator.EQUALS,
               TreeManager.TARGET_NETWORK);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_NETWORK;

         return compositeConstraint;
      }
   }

   static class DcOpaqueNetwork extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent",
               QueryUtil.createRelationalConstraint("networkFolder", QueryUtil.createObjectIdentityConstraint(target),
                     true, TreeManager.TARGET_FOLDER),
               false, TreeManager.TARGET_OPAQUENETWORK);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_OPAQUENETWORK, "@type", Comparator.EQUALS,
               TreeManager.TARGET_OPAQUENETWORK);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_OPAQUENETWORK;

         return compositeConstraint;
      }
   }

   static class DcDvs extends TreeNodeSpec {

      @Override
      public String[] getResultTypes() {
         return new String[] { TreeManager.TARGET_DISTRIBUTEDVIRTUALSWITCH, TreeManager.TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH };
      }

      @Override
      public Constraint getConstraint(Object target) {

         // The outer hop passes null as its target type, leaving the type choice to typeConstraint
         // below.
         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "childEntity",
               QueryUtil.createRelationalConstraint("networkFolder", QueryUtil.createObjectIdentityConstraint(target),
                     true, TreeManager.TARGET_FOLDER),
               true, null);

         PropertyConstraint dvsConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_DISTRIBUTEDVIRTUALSWITCH, "@type", Comparator.EQUALS,
               TreeManager.TARGET_DISTRIBUTEDVIRTUALSWITCH);

         PropertyConstraint vmwareDvsConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH, "@type", Comparator.EQUALS,
               TreeManager.TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH);
         
         // An object passes when its @type equals either switch type. For example, a
         // TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH object fails dvsConstraint but passes
         // vmwareDvsConstraint, so the OR holds.
         CompositeConstraint typeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               dvsConstraint, vmwareDvsConstraint}, Conjoiner.OR);
         
         // The AND composite is returned without a targetType assignment, unlike the single-type
         // definitions in this class.
         return QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, typeConstraint}, Conjoiner.AND);
         
      }
   }

   /**
    * Folders whose parent is the target and whose childType contains TARGET_NETWORK.
    */
   static class NetworkFolderNetworkFolder extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_FOLDER);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_FOLDER, "childType", Comparator.CONTAINS,
               TreeManager.TARGET_NETWORK);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_FOLDER;

         return compositeConstraint;
      }
   }

   static class NetworkFolderNetwork extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_NETWORK);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_NETWORK, "@type", Comparator.EQUALS,
               TreeManager.TARGET_NETWORK);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_NETWORK;

         return compositeConstraint;
      }
   }

   static class NetworkFolderOpaqueNetwork extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "parent", QueryUtil.createObjectIdentityConstraint(target), false,
               TreeManager.TARGET_OPAQUENETWORK);

         PropertyConstraint propertyConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_OPAQUENETWORK, "@type", Comparator.EQUALS,
               TreeManager.TARGET_OPAQUENETWORK);

         Constraint compositeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, propertyConstraint}, Conjoiner.AND);

         compositeConstraint.targetType = TreeManager.TARGET_OPAQUENETWORK;

         return compositeConstraint;
      }
   }

   static class NetworkFolderDvs extends TreeNodeSpec {

      @Override
      public String[] getResultTypes() {
         return new String[] { TreeManager.TARGET_DISTRIBUTEDVIRTUALSWITCH, TreeManager.TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH };
      }

      @Override
      public Constraint getConstraint(Object target) {

         RelationalConstraint relationalConstraint = QueryUtil.createRelationalConstraint(
               "childEntity", QueryUtil.createObjectIdentityConstraint(target), true, null);
         
         PropertyConstraint dvsConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_DISTRIBUTEDVIRTUALSWITCH, "@type", Comparator.EQUALS,
               TreeManager.TARGET_DISTRIBUTEDVIRTUALSWITCH);

         PropertyConstraint vmwareDvsConstraint = QueryUtil.createPropertyConstraint(
               TreeManager.TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH, "@type", Comparator.EQUALS,
               TreeManager.TARGET_VMWAREDISTRIBUTEDVIRTUALSWITCH);
         
         CompositeConstraint typeConstraint = QueryUtil.createCompositeConstraint(new Constraint[] {
               dvsConstraint, vmwareDvsConstraint}, Conjoiner.OR);
         
         return QueryUtil.createCompositeConstraint(new Constraint[] {
               relationalConstraint, typeConstraint}, Conjoiner.AND);
         
      }
   }
   
   /**
    * Port groups of TARGET_DISTRIBUTEDVIRTUALPORTGROUP whose dvs relation points at the target,
    * one hop, no filter.
    */
   static class DvsDvpg extends TreeNodeSpec {

      @Override
      public Constraint getConstraint(Object target) {
         return QueryUtil.createRelationalConstraint("dvs",
            QueryUtil.createObjectIdentityConstraint(target), false, TreeManager.TARGET_DISTRIBUTEDVIRTUALPORTGROUP);
      }
   }
}
