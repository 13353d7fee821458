/*
 * Fills the process-wide BlazeDS PropertyProxyRegistry with the proxies that control how core
 * model, VMODL and vAPI types are written to and read from AMF. newInstance builds a registrar and
 * runs the inherited init with an optional OSGi bundle context. registerCustomProxies overrides
 * the inherited hook that does the registering. The registry and the DataObjectProxy field map are
 * both static, so the mappings made here apply to every AMF conversion in the process.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ExtendedDescription;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vise.core.model.ArrayDataObject;
import com.vmware.vise.core.model.BooleanDataObject;
import com.vmware.vise.core.model.DateDataObject;
import com.vmware.vise.core.model.NumberDataObject;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.StringDataObject;
import com.vmware.vise.core.model.UriWrapper;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.messaging.amf.vapi.VapiLocalizableMessageProxy;
import com.vmware.vise.messaging.amf.vapi.VapiStructureProxy;

import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationContext;

import java.net.URI;

import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;

/**
 * Registers proxies for types part of core management plane, vim-commons library
 */
public class CoreAmfProxyRegistrar extends AmfProxyRegistrar {
   /**
    * Kept protected so callers go through newInstance, which pairs construction with init, while
    * subclasses can still extend the class.
    */
   protected CoreAmfProxyRegistrar() {
      // call newInstance()
   }

   /**
    * Creates a new instance of {@code AmfProxyRegistrar}
    * 
    * @return a new instance of this
    */
   public static CoreAmfProxyRegistrar newInstance(
         @Nullable BundleContext context) {
      CoreAmfProxyRegistrar registrar = new CoreAmfProxyRegistrar();
      registrar.init(context);
      return registrar;
   }

   /**
    * Prepares serialization thread-locals for the calling thread, then maps each class to its
    * proxy; several classes share a proxy type, but each registration gets its own instance.
    */
   @Override
   protected void registerCustomProxies() {
      // prepare for AMF serialization
      SerializationContext.createThreadLocalObjects();
      
      // registering proxies for classes that have custom (de)serialization logic
      PropertyProxyRegistry.getRegistry().register(EnumWrapper.class,
            new EnumBeanProxy());
      // Registering both Enum and EnumWrapper sends real enum values and their wire wrappers
      // through the same proxy type, which creates an EnumWrapper when an incoming class name
      // loads as an enum.
      PropertyProxyRegistry.getRegistry().register(Enum.class,
            new EnumBeanProxy());
      PropertyProxyRegistry.getRegistry().register(TypeName.class,
            new TypeNameProxy());
      // The VMODL interface and its wrapper share a proxy: TypeNameProxy swaps a TypeNameImpl for
      // a wrapper when writing and swaps it back when reading. MethodName below follows the same
      // pattern.
      PropertyProxyRegistry.getRegistry().register(TypeNameWrapper.class,
            new TypeNameProxy());
      PropertyProxyRegistry.getRegistry().register(MethodName.class,
            new MethodNameProxy());
      PropertyProxyRegistry.getRegistry().register(MethodNameWrapper.class,
            new MethodNameProxy());

      PropertyProxyRegistry.getRegistry().register(BinaryWrapper.class,
            new BinaryProxy());
      PropertyProxyRegistry.getRegistry().register(Binary.class,
            new BinaryProxy());

      // The five boxed types also use DataObjectProxy; because they are on its boxed-type list,
      // getValue returns their properties unchanged instead of boxing them again, and
      // instanceComplete unwraps them to plain values when reading.
      PropertyProxyRegistry.getRegistry().register(
               BooleanDataObject.class, new DataObjectProxy());

      PropertyProxyRegistry.getRegistry().register(
               NumberDataObject.class, new DataObjectProxy());

      PropertyProxyRegistry.getRegistry().register(
               StringDataObject.class, new DataObjectProxy());

      PropertyProxyRegistry.getRegistry().register(
               DateDataObject.class, new DataObjectProxy());

      PropertyProxyRegistry.getRegistry().register(
               ArrayDataObject.class, new DataObjectProxy());

      PropertyProxyRegistry.getRegistry().register(
            LocalizableMessage.class, new LocalizableMessageProxy());

      // This is the VMODL DataObject, which is not the core model DataObject that DataObjectProxy
      // checks for isUnset.
      PropertyProxyRegistry.getRegistry().register(
               DataObject.class, new DataObjectProxy());
      
      // The map is keyed by class name and then pairs field names with exported names; until it is
      // set, DataObjectProxy does no renaming.
      DataObjectProxy.setFieldMap(loadProperties("fieldmap.properties"));

      // binding types with localized or computed properties, and the vim faults of results
      PropertyProxyRegistry.getRegistry().register(Event.class, new EventProxy());
      PropertyProxyRegistry.getRegistry().register(TaskInfo.class, new TaskInfoProxy());
      PropertyProxyRegistry.getRegistry().register(
            AuthorizationManager.Privilege.class, new PrivilegeProxy());
      PropertyProxyRegistry.getRegistry().register(
            ExtendedDescription.class, new ExtendedDescriptionProxy());
      PropertyProxyRegistry.getRegistry().register(
            ManagedObjectReference.class, new ManagedObjectReferenceProxy());
      PropertyProxyRegistry.getRegistry().register(OperationResult.class, new VimExceptionProxy());
      PropertyProxyRegistry.getRegistry().register(ResultSet.class, new VimExceptionProxy());
      
      PropertyProxyRegistry.getRegistry().register(URI.class, new UriProxy());
      // An outgoing URI becomes a UriWrapper and an incoming UriWrapper becomes a URI again, so
      // both classes need UriProxy.
      PropertyProxyRegistry.getRegistry().register(UriWrapper.class, new UriProxy());
      
      // localizable messages used in vApi
      PropertyProxyRegistry.getRegistry().register(com.vmware.vapi.std.LocalizableMessage.class, 
            new VapiLocalizableMessageProxy());

      // Structure generated by vApi client
      PropertyProxyRegistry.getRegistry().register(Structure.class,
            new VapiStructureProxy());
   }
}
