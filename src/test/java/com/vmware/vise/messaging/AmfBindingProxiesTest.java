package com.vmware.vise.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.StandaloneDataServicesUtil;
import com.vmware.vise.messaging.amf.AmfMessageSerializer;
import com.vmware.vise.messaging.amf.CoreAmfProxyRegistrar;
import com.vmware.vise.vim.commons.i18n.CatalogManager;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.MessageBody;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The AMF endpoint's serializer writes the binding types through the proxies that the core
 * registrar registers: localized texts from the catalog, computed properties, vim faults.
 */
public class AmfBindingProxiesTest {

   private static final Map<String, String> CATALOG = new HashMap<>();

   static {
      CATALOG.put("Event.fullFormat", "{userName} logged in");
      CATALOG.put("VirtualMachine.rename.label", "Rename virtual machine");
      CATALOG.put("privilege.System.View.summary", "See the objects");
   }

   @After
   public void dropCatalog() {
      LocalizationUtil.setCatalogManager(null);
   }

   @Test
   public void bindingTypesGoOutLocalizedAndWithTheirVimFaults() throws Exception {
      LocalizationUtil.setCatalogManager(new CatalogManager() {
         public String getLocalizedMessage(String key, KeyAnyValue[] args) {
            return CATALOG.get(key);
         }

         public Map<String, String> getLocalizedMessage(String[] keys, KeyAnyValue[][] args) {
            return null;
         }
      });
      QueryUtil.setDataServiceExtensionRegistry(
            StandaloneDataServicesUtil.createDataService().getDataServiceRegistryInternal());
      CoreAmfProxyRegistrar.newInstance(null);
      Event event = new Event();
      event.setUserName("reader");
      TaskInfo task = new TaskInfo();
      task.setDescriptionId("VirtualMachine.rename");
      AuthorizationManager.Privilege privilege = new AuthorizationManager.Privilege();
      privilege.setPrivId("System.View");
      ResultSet result = new ResultSet();
      result.error = new InvocationTargetException(new MethodFault("Disk full"));

      String wire = write(event, task, privilege, new ManagedObjectReference("Folder", "group-d1", null), result);
      for (String expected : new String[] { "reader logged in", "localizedTaskName",
            "Rename virtual machine", "See the objects", "version", MethodFault.class.getName() }) {
         assertTrue(expected, wire.contains(expected));
      }
      assertFalse(wire.contains(InvocationTargetException.class.getName()));
   }

   private static String write(Object... data) throws Exception {
      ActionMessage message = new ActionMessage(ActionMessage.CURRENT_VERSION);
      message.addBody(new MessageBody("/1/onResult", null, Arrays.asList(data)));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      AmfMessageSerializer serializer = new AmfMessageSerializer();
      serializer.setVersion(ActionMessage.CURRENT_VERSION);
      serializer.initialize(SerializationContext.getSerializationContext(), bytes, null);
      serializer.writeMessage(message);
      return new String(bytes.toByteArray(), "UTF-8");
   }
}
