package com.vmware.vise.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.vmware.vise.core.model.ModelChangeMessage;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.OperationType;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.metadata.impl.MetadataServiceImpl;

/**
 * The jobs of the data service, run through the engine as the program joins it.
 */
public class DataServiceJobsTest {
   private final Chassis _chassis = new Chassis();

   @After
   public void tearDown() {
      _chassis.close();
   }

   @Test
   public void batchOfTwoQueries() {
      Constraint byType = new Constraint();
      byType.targetType = Chassis.TYPE;
      QuerySpec all = QueryUtil.buildQuerySpec(byType,
            new String[] {"name", "vendor", "memorySize.@formatted", "nobodysProperty"});
      all.name = "all";
      all.resultSpec = new ResultSpec();
      all.resultSpec.order = new OrderingCriteria();
      OrderingPropertySpec byVendor = new OrderingPropertySpec();
      byVendor.type = Chassis.TYPE;
      byVendor.propertyNames = new String[] {"vendor"};
      byVendor.orderingType = SortType.DESCENDING;
      all.resultSpec.order.orderingProperties = new OrderingPropertySpec[] {byVendor};
      all.resultSpec.offset = 1;
      all.resultSpec.maxResultCount = 1;
      QuerySpec named = QueryUtil.buildQuerySpec(QueryUtil.createPropertyConstraint(
            Chassis.TYPE, "name", Comparator.EQUALS, "rack"), new String[] {"vendor"});
      named.name = "named";

      ResultSet[] results = _chassis.run(all, named);

      assertEquals(2, results.length);
      assertEquals("all", results[0].queryName);
      assertNull(results[0].error);
      assertEquals(Integer.valueOf(3), results[0].totalMatchedObjectCount);
      assertEquals(1, results[0].items.length);
      ResultItem item = results[0].items[0];
      assertEquals("rack", Chassis.value(item, "name"));
      assertEquals("vendor-of-rack", Chassis.value(item, "vendor"));
      assertEquals("1,024.00 MB",
            ((String) Chassis.value(item, "memorySize.@formatted")).replaceAll("\\s+", " "));
      assertNull(Chassis.value(item, "nobodysProperty"));
      assertEquals("named", results[1].queryName);
      assertEquals(1, results[1].items.length);
      assertEquals("vendor-of-rack", Chassis.value(results[1].items[0], "vendor"));
   }

   @Test
   public void mutationSendsChangeNotification() throws Exception {
      URI c2 = DefaultUriSchemeUtil.createUri(Chassis.TYPE, "c2");

      OperationResult result = _chassis.mutationService.apply(c2, "tower-2");

      assertNull(result.error);
      ModelChangeMessage change = (ModelChangeMessage) _chassis.messages.get(1);
      assertEquals("operationStarted", _chassis.messages.get(0).type);
      assertEquals(OperationType.CHANGE, change.getObjectChangeInfo().operationType);
      assertEquals(c2, change.getObjectChangeInfo().object);
      assertEquals("tower-2", QueryUtil.getProperty(_chassis.dataService, c2, "name"));
   }

   @Test
   public void metadataLookup() {
      MetadataServiceImpl metadata = new MetadataServiceImpl(
            _chassis.container.getMetadataServiceRegistryInternal());

      TypeDescriptor[] types = metadata.getTypeMetadata(Chassis.TYPE);
      PropertyDescriptor[] properties = metadata.getPropertyMetadata(Chassis.TYPE);

      assertEquals(1, types.length);
      assertEquals("Chassis", types[0].title);
      assertEquals("false", types[0].tags.get("userSearchable"));
      assertEquals(1, properties.length);
      assertEquals("Memory", properties[0].title);
   }

   /** A model the fetch command fills. */
   @type(Chassis.TYPE)
   public static class ChassisModel extends DataModel {
      @Property(name = "name")
      public String name;
      @Property(name = "vendor")
      public String vendor;
   }

   @Test
   public void fetchCommandFillsAnnotatedModel() {
      URI c1 = DefaultUriSchemeUtil.createUri(Chassis.TYPE, "c1");
      URI c3 = DefaultUriSchemeUtil.createUri(Chassis.TYPE, "c3");

      Collection<ChassisModel> models = DataFetchCommandFactory
            .getDataFetchCommand(_chassis.dataService)
            .execute(ChassisModel.class, new Object[] {c1, c3});

      Map<Object, ChassisModel> byObject = new HashMap<>();
      for (ChassisModel model : models) {
         byObject.put(model.provider, model);
      }
      assertEquals(2, byObject.size());
      assertEquals("blade", byObject.get(c1).name);
      assertEquals("vendor-of-rack", byObject.get(c3).vendor);
   }

   @Test
   public void queryWithoutResourceSpecIsRejected() {
      QuerySpec noResource = new QuerySpec();
      try {
         _chassis.run(noResource);
         fail("a query without resource spec was run");
      } catch (IllegalArgumentException expected) {
         assertEquals(0, _chassis.east.queries.get() + _chassis.west.queries.get());
      }
   }
}
