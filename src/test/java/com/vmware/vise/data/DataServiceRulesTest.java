package com.vmware.vise.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.data.adapters.linkedvc.VCenterObjectProviderAdapter;
import com.vmware.vise.vim.data.adapters.search.impl.MorRefTypeAdapter;

/**
 * The rules the data service jobs rest on: batch reduction, derived properties, ordering and
 * paging of merged results, and error results.
 */
public class DataServiceRulesTest {
   private final Chassis _chassis = new Chassis();

   @After
   public void tearDown() {
      _chassis.close();
   }

   private static QuerySpec allChassis(String name, String... properties) {
      Constraint byType = new Constraint();
      byType.targetType = Chassis.TYPE;
      QuerySpec spec = QueryUtil.buildQuerySpec(byType, properties);
      spec.name = name;
      return spec;
   }

   private static String[] ids(ResultSet result) {
      String[] ids = new String[result.items.length];
      for (int i = 0; i < ids.length; i++) {
         ids[i] = DefaultUriSchemeUtil.getId((URI) result.items[i].resourceObject);
      }
      return ids;
   }

   @Test
   public void equivalentQueriesOfABatchRunOnce() {
      ResultSet[] results = _chassis.run(allChassis("first", "name"), allChassis("second", "name"));

      assertEquals(1, _chassis.east.queries.get());
      assertEquals(1, _chassis.west.queries.get());
      assertEquals("first", results[0].queryName);
      assertEquals("second", results[1].queryName);
      assertArrayEquals(ids(results[0]), ids(results[1]));
      assertEquals(3, results[1].items.length);
   }

   @Test
   public void derivedPropertyIsComputedFromItsSources() {
      DerivedPropertyProviderAdapter labels = new DerivedPropertyProviderAdapter() {
         @Override
         public ResultSet getProperties(PropertyRequestSpec request) {
            List<ResultItem> items = new ArrayList<>();
            for (Object object : request.objects) {
               Map<String, Object> sources =
                     request.derivedPropertyData.getSourcePropertyValuesByObject().get(object);
               PropertyValue label = new PropertyValue();
               label.resourceObject = object;
               label.propertyName = "label";
               label.value = sources.get("name") + "/" + sources.get("vendor");
               ResultItem item = new ResultItem();
               item.resourceObject = object;
               item.properties = new PropertyValue[] {label};
               items.add(item);
            }
            ResultSet result = new ResultSet();
            result.items = items.toArray(new ResultItem[0]);
            return result;
         }
      };
      DerivedPropertyInfo label = new DerivedPropertyInfo();
      label.propertyName = "label";
      label.sourcePropertyNames = new String[] {"name", "vendor"};
      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = Chassis.TYPE;
      typeInfo.derivedProperties = new DerivedPropertyInfo[] {label};
      _chassis.container.getDataServiceRegistryInternal().registerDataAdapter(labels,
            new TypeInfo[] {typeInfo});

      ResultSet result = _chassis.run(QueryUtil.buildQuerySpec(
            new Object[] {DefaultUriSchemeUtil.createUri(Chassis.TYPE, "c3")},
            new String[] {"label"}))[0];

      assertNull(result.error);
      ResultItem item = result.items[0];
      assertEquals("rack/vendor-of-rack", Chassis.value(item, "label"));
      assertNull(Chassis.value(item, "name"));
   }

   @Test
   public void resultsOfSeveralAdaptersAreMergedInUidOrderAndPaged() {
      QuerySpec spec = allChassis("page", "name");
      spec.resultSpec = new ResultSpec();
      spec.resultSpec.offset = 1;
      spec.resultSpec.maxResultCount = 5;
      QuerySpec pastTheEnd = allChassis("pastTheEnd", "name");
      pastTheEnd.resultSpec = new ResultSpec();
      pastTheEnd.resultSpec.offset = 7;
      pastTheEnd.resultSpec.maxResultCount = 5;

      ResultSet[] results = _chassis.run(spec, pastTheEnd);

      assertArrayEquals(new String[] {"c2", "c3"}, ids(results[0]));
      assertEquals(Integer.valueOf(3), results[0].totalMatchedObjectCount);
      assertEquals(0, results[1].items.length);
   }

   @Test
   public void failingAdapterGivesErrorBesideTheOtherResults() {
      _chassis.east.failure = new IllegalStateException("east is down");
      QuerySpec unknownType = allChassis("unknownType", "name");
      unknownType.resourceSpec.constraint.targetType = "samples:Unknown";

      ResultSet[] results = _chassis.run(allChassis("all", "name"), unknownType);

      assertNotNull(results[0].error);
      assertTrue(results[0].error.toString(), results[0].error.toString().contains("east is down"));
      assertArrayEquals(new String[] {"c3"}, ids(results[0]));
      assertEquals("No data adapter is registered for the query unknownType.",
            results[1].error.getMessage());
   }

   @Test
   public void pagedQueryOverAdaptersThatAnswerNothingLeavesTheBatchWhole() {
      // Two adapters of one type that answer no query.
      for (int i = 0; i < 2; i++) {
         _chassis.container.getDataServiceRegistryInternal().registerDataAdapter(
               new DataProviderAdapter() {
                  @Override
                  public Response getData(RequestSpec request) {
                     return new Response();
                  }
               }, new String[] {"samples:Shelf"});
      }
      QuerySpec shelves = allChassis("shelves", "name");
      shelves.resourceSpec.constraint.targetType = "samples:Shelf";
      shelves.resultSpec = new ResultSpec();
      shelves.resultSpec.offset = 1;

      ResultSet[] results = _chassis.run(allChassis("all", "name"), shelves);

      assertNull(results[0].error);
      assertEquals(3, results[0].items.length);
      assertNull(results[1].error);
      assertEquals(0, results[1].items.length);
   }

   @Test
   public void notEqualsOnABroadToolsStatusExcludesTheWholeGroup() {
      Map<URI, String> statusByVm = new LinkedHashMap<>();
      statusByVm.put(DefaultUriSchemeUtil.createUri("VirtualMachine", "vm1"), "guestToolsCurrent");
      statusByVm.put(DefaultUriSchemeUtil.createUri("VirtualMachine", "vm2"), "guestToolsNeedUpgrade");
      statusByVm.put(DefaultUriSchemeUtil.createUri("VirtualMachine", "vm3"), "guestToolsTooOld");
      _chassis.container.getDataServiceRegistryInternal().registerDataAdapter(
            new DataProviderAdapter() {
               @Override
               public Response getData(RequestSpec request) {
                  List<ResultItem> items = new ArrayList<>();
                  for (Map.Entry<URI, String> vm : statusByVm.entrySet()) {
                     if (matches(request.querySpec[0].resourceSpec.constraint, vm.getValue())) {
                        ResultItem item = new ResultItem();
                        item.resourceObject = vm.getKey();
                        item.properties = new PropertyValue[0];
                        items.add(item);
                     }
                  }
                  Response response = new Response();
                  response.resultSet = new ResultSet[] {new ResultSet()};
                  response.resultSet[0].items = items.toArray(new ResultItem[0]);
                  return response;
               }

               private boolean matches(Constraint constraint, String status) {
                  if (constraint instanceof CompositeConstraint) {
                     CompositeConstraint composite = (CompositeConstraint) constraint;
                     boolean and = composite.conjoiner == Conjoiner.AND;
                     for (Constraint nested : composite.nestedConstraints) {
                        if (matches(nested, status) != and) {
                           return !and;
                        }
                     }
                     return and;
                  }
                  PropertyConstraint pc = (PropertyConstraint) constraint;
                  return status.equals(pc.comparableValue) == (pc.comparator == Comparator.EQUALS);
               }
            }, new String[] {"VirtualMachine"});

      ResultSet result = _chassis.run(QueryUtil.buildQuerySpec(QueryUtil.createPropertyConstraint(
            "VirtualMachine", "toolsVersionStatus", Comparator.NOT_EQUALS, "guestToolsTooOld"),
            new String[0]))[0];

      assertNull(result.error);
      assertArrayEquals(new String[] {"vm1"}, ids(result));
   }

   @Test
   public void sameNamedPropertiesOfSeveralRelatedObjectsAreAllKept() {
      URI rack = DefaultUriSchemeUtil.createUri("samples:Rack", "r1");
      PropertyValue[] hostNames = new PropertyValue[2];
      for (int i = 0; i < 2; i++) {
         hostNames[i] = new PropertyValue();
         hostNames[i].resourceObject = DefaultUriSchemeUtil.createUri("samples:Host", "h" + i);
         hostNames[i].propertyName = "name";
         hostNames[i].value = "host-" + i;
      }
      _chassis.container.getDataServiceRegistryInternal().registerDataAdapter(
            new DataProviderAdapter() {
               @Override
               public Response getData(RequestSpec request) {
                  Response response = new Response();
                  response.resultSet = new ResultSet[] {new ResultSet()};
                  response.resultSet[0].items = new ResultItem[] {new ResultItem()};
                  response.resultSet[0].items[0].resourceObject = rack;
                  response.resultSet[0].items[0].properties = hostNames;
                  return response;
               }
            }, new String[] {"samples:Rack"});
      QuerySpec hostsOfRack = QueryUtil.buildQuerySpec(new Object[] {rack}, new String[0]);
      PropertySpec names = new PropertySpec();
      names.type = "samples:Host";
      names.relation = "host";
      names.propertyNames = new String[] {"name"};
      hostsOfRack.resourceSpec.propertySpecs = new PropertySpec[] {names};

      ResultItem item = _chassis.run(hostsOfRack)[0].items[0];

      assertEquals(2, item.properties.length);
   }

   @Test
   public void linkedVCentersAreSortedThenPaged() {
      // the queried vCenter (root 0) and three linked ones, named "vc-c", "vc-b" and "vc-a"
      ManagedObjectReference[] roots = new ManagedObjectReference[4];
      List<VcService> vcs = new ArrayList<>();
      ResultSet names = new ResultSet();
      names.items = new ResultItem[3];
      for (int i = 0; i < roots.length; i++) {
         roots[i] = new ManagedObjectReference("Folder", "group-d" + i, "vc" + i);
         ServiceInstanceContent content = new ServiceInstanceContent();
         content.setRootFolder(roots[i]);
         vcs.add(stub(VcService.class, "getServiceInstanceContent", content));
         if (i > 0) {
            PropertyValue name = new PropertyValue();
            name.resourceObject = roots[i];
            name.propertyName = "name";
            name.value = "vc-" + (char) ('d' - i);
            names.items[i - 1] = new ResultItem();
            names.items[i - 1].resourceObject = roots[i];
            names.items[i - 1].properties = new PropertyValue[] {name};
         }
      }
      VimSessionUtil.getLinkedVcGroupRegistry().addLinkedVcGroup(stub(LinkedVcGroup.class,
            "getVcServices", vcs, "getServiceEndPoints", new ServiceEndpointEx[0]));
      _chassis.container.getDataServiceRegistryInternal().registerObjectRefTypeAdapter(
            new MorRefTypeAdapter(), ManagedObjectReference.class, "urn:vmomi");
      DataService dataService = request -> {
         Response response = new Response();
         response.resultSet = new ResultSet[] {names};
         return response;
      };
      QuerySpec linked = QueryUtil.buildQuerySpec(
            QueryUtil.createConstraintForRelationship(roots[0], "linkedVCenter", "Folder"),
            new String[] {"name"});
      OrderingPropertySpec byName = new OrderingPropertySpec();
      byName.propertyNames = new String[] {"name"};
      linked.resultSpec = new ResultSpec();
      linked.resultSpec.order = new OrderingCriteria();
      linked.resultSpec.order.orderingProperties = new OrderingPropertySpec[] {byName};
      linked.resultSpec.offset = 1;
      linked.resultSpec.maxResultCount = 1;
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] {linked};

      ResultSet result =
            new VCenterObjectProviderAdapter(dataService).getData(request).resultSet[0];

      assertEquals(Integer.valueOf(3), result.totalMatchedObjectCount);
      assertEquals(1, result.items.length);
      assertEquals(roots[2], result.items[0].resourceObject);
   }

   /** An object of the interface that answers the named methods with the given values. */
   private static <T> T stub(Class<T> type, Object... answers) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
               if (method.getName().equals("hashCode")) {
                  return System.identityHashCode(proxy);
               }
               if (method.getName().equals("equals")) {
                  return proxy == args[0];
               }
               for (int i = 0; i < answers.length; i += 2) {
                  if (method.getName().equals(answers[i])) {
                     return answers[i + 1];
                  }
               }
               return null;
            }));
   }
}
