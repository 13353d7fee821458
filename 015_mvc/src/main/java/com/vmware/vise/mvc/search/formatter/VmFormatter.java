package com.vmware.vise.mvc.search.formatter;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.mvc.search.SearchManager;
import com.vmware.vise.mvc.util.CommonUtils;

/**
 * VM implementation of <code>ISearchableTypeFormatter</code>.
 */
public class VmFormatter implements ISearchableTypeFormatter {

   private static final String NAME_PROP = "name";
   private static final String IS_TEMPLATE_PROP = "config.template";
   private static final String FT_PRIMARY_PROP = "primaryVM";
   private static final String VM_TEMPLATE_TYPE = "VirtualMachineTemplate";
   /**
    * This is the simple name of the VirtualMachine binding class, so getObjectType and the
    * non-template runtime type both return the same string.
    */
   private static final String VM_TYPE = VirtualMachine.class.getSimpleName();

   private PropertySpec[] _quickProperties;

   public VmFormatter(final SearchManager searchManager) {
      // registration is skipped when no search manager is given
      if(searchManager != null) {
         searchManager.registerSearchableTypeFormatter(this);
      }
   }

   @Override
   public String getObjectType() {
      return VM_TYPE;
   }

   @Override
   public PropertySpec[] getQuickProperties() {
      // The spec array is built on the first call and the same array instance is returned on every
      // later call.
      if(this._quickProperties == null) {

         //fetch name, config.template and primaryVM (if FT set up)
         final PropertySpec vmSpec = new PropertySpec();
         vmSpec.type = VirtualMachine.class.getSimpleName();
         vmSpec.propertyNames = new String[] { NAME_PROP,
                                               IS_TEMPLATE_PROP,
                                               FT_PRIMARY_PROP };

         this._quickProperties = new PropertySpec[] { vmSpec };
      }

      return this._quickProperties;
   }

   @Override
   public String getName(final ResultItem res) {
      String name = (String) getProperty(res, NAME_PROP);

      /*
       * FT set up requires both primary and secondary VMs to be searchable;
       * in such cases, we want to build into the name the differentiation
       * between the candidates
       */
      final Object primaryVM = getProperty(res, FT_PRIMARY_PROP);
      // A non-null primaryVM marks this result as an FT secondary, so its name is wrapped in the
      // "secondaryVmFormat" text to tell it apart from the primary, which shares the same name.
      if(primaryVM != null) {
         name = CommonUtils.text("secondaryVmFormat", name);
      }

      return name;
   }

   @Override
   public String getRuntimeType(final ResultItem res) {

      //retrieve the runtime type of the object
      final Boolean isTemplate = (Boolean) getProperty(res, IS_TEMPLATE_PROP);
      // A missing or null config.template counts as not a template, which also avoids unboxing
      // null.
      if(isTemplate != null && isTemplate) {
         return VM_TEMPLATE_TYPE;
      }

      return VM_TYPE;
   }

   @Override
   public Object getNavigationEntity(final ResultItem res) {
      if(res == null) {
         return null;
      }

      //return primary VM reference as navigation entity if FT secondary
      final Object primaryVM = getProperty(res, FT_PRIMARY_PROP);
      // An FT secondary navigates to its primary VM rather than to itself.
      if(primaryVM != null) {
         return primaryVM;
      }

      //return the current object reference as navigation entity
      return res.resourceObject;
   }

   /**
    * Returns the value of the first property with the given name. Returns null when the item, its
    * property array or the name is null, or when no property matches. The cast is unchecked, so a
    * value of another type fails with ClassCastException where the caller assigns it.
    */
   private static <T> T getProperty(final ResultItem res,
                                    final String propName) {
      //verify non-null inputs
      if(res == null || res.properties == null ||
            propName == null) {
         return null;
      }

      for(final PropertyValue prop : res.properties) {
         if(propName.equals(prop.propertyName)) {
            @SuppressWarnings("unchecked")
            final T propObj = (T) prop.value;
            return propObj;
         }
      }

      return null;
   }
}
