package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.common.XSFacetType;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.RelationDescriptor;
import com.vmware.vise.search.metadata.Restriction;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.List;

/**
 * Converts Search-side implementation of metadata descriptors to client-api
 * metadata descriptors.
 *
 * @see com.vmware.vise.search.metadata.PropertyDescriptor
 * @see PropertyDescriptor
 */
public final class DescriptorTransformer {

   private static final String ANY_TYPE = "anyType";
   private static final String UNSUPPORTED = "unsupported";

   /**
    * Uses XMLSchema 'anyType' as the name of the top-level type.
    */
   public static TypeDescriptor getTypeDescriptor(
           com.vmware.vise.search.metadata.TypeDescriptor descriptor) {
      ValidationUtil.paramsNotNull(descriptor);

      TypeDescriptor typeDescriptor = new TypeDescriptor();
      // The title is wrapped into localizable tags so that the UI can
      // get the localized title later.
      typeDescriptor.title = ResourceUtil.wrapIntoLocalizableTags(descriptor.getTitle());
      if (TypeRefUtils.ROOT_TYPEREF.getName().equals(descriptor.getType())) {
         typeDescriptor.name = ANY_TYPE;
      } else {
         typeDescriptor.name = descriptor.getType();
      }
      typeDescriptor.tags = descriptor.getTags();
      typeDescriptor.supertype = descriptor.getSupertype();

      return typeDescriptor;
   }

   /**
    * Returns a relationship descriptor populated with the given relationDescriptor
    *
    * @param relationDescriptor the input relation descriptor, not null
    * @param mdDirectory the metadata directory, not null
    *
    * @return a non-null relationship descriptor corresponding to the relation descriptor.
    *
    * @see RelationDescriptor
    * @see MetadataDirectory
    */
   public static RelationshipDescriptor getRelationshipDescriptor(
           RelationDescriptor relationDescriptor, MetadataDirectory mdDirectory) {
      ValidationUtil.paramsNotNull(relationDescriptor, mdDirectory);
      RelationshipDescriptor relationshipDescriptor = new RelationshipDescriptor();
      relationshipDescriptor.name = relationDescriptor.getId();
      relationshipDescriptor.relationship =
              DescriptorTransformer.getPropertyDescriptor(
                      MetadataUtil.getProperty(relationDescriptor, mdDirectory));
      relationshipDescriptor.sourceType =
              MetadataUtil.getSourceType(relationDescriptor, mdDirectory);
      relationshipDescriptor.targetType =
              MetadataUtil.getTargetType(relationDescriptor, mdDirectory);
      relationshipDescriptor.tags = relationDescriptor.getTags();
      return relationshipDescriptor;
   }

   /**
    * Returns a property descriptor populated with the given propertyDescriptor
    * @param propertyDescriptor the non-null search-side property descriptor
    * @return a non-null property descriptor
    * @see com.vmware.vise.search.metadata.PropertyDescriptor
    * @see PropertyDescriptor
    */
   public static PropertyDescriptor getPropertyDescriptor(
           com.vmware.vise.search.metadata.PropertyDescriptor propertyDescriptor) {
      ValidationUtil.paramsNotNull(propertyDescriptor);
      PropertyDescriptor result = new PropertyDescriptor();
      result.name = propertyDescriptor.getName();
      result.aliases = propertyDescriptor.getAliases();
      // The title is wrapped into localizable tags so that the UI can
      // get the localized title later.
      result.title = ResourceUtil.wrapIntoLocalizableTags(propertyDescriptor.getTitle());
      result.unit = propertyDescriptor.getUnit();
      result.displayForm = propertyDescriptor.getDisplayForm();
      result.description = getFullTitle(propertyDescriptor);

      if (propertyDescriptor.getProvider() != null) {
         result.providerName = propertyDescriptor.getProvider();
      }

      if (propertyDescriptor.getType() != null) {
         result.valueTypeName = propertyDescriptor.getType();
      }

      result.staticValueSpace = toStaticValueSpace(propertyDescriptor.getValueSpace());
      result.tags = propertyDescriptor.getTags();
      result.inapplicableOperators = propertyDescriptor.getInapplicableOperators();

      if (UNSUPPORTED.equalsIgnoreCase(propertyDescriptor.getStatus())) {
         if (propertyDescriptor.isUnsupportedPropertySortable()) {
             result.sortable = true;
         } else {
             result.sortable = false;
         }
      } else {
         result.sortable = true;
      }

      return result;
   }

   /**
    * Converts a list of {@link Restriction} to an array of {@link XSFacet}s.
    *
    * @see XSFacet
    */
   private static XSFacet[] toStaticValueSpace(List<Restriction> valueSpace) {
      assert valueSpace != null;

      XSFacet[] facets = new XSFacet[valueSpace.size()];
      int cnt = 0;
      for (Restriction valueSpaceItem : valueSpace) {
         facets[cnt++] = createXSFacet(valueSpaceItem);
      }
      return facets;
   }

   private static XSFacet createXSFacet(Restriction restriction) {
      assert restriction != null;

      XSFacet facet = new XSFacet();
      facet.type = XSFacetType.valueOf(restriction.getRestrictionType().toString());
      if (!StringUtil.isNullOrEmpty(restriction.getLabel())) {
         String localizableLabel = ResourceUtil.wrapIntoLocalizableTags(restriction.getLabel());
         facet.value = new NameValuePair(localizableLabel, restriction.getValue());
      } else {
         facet.value = restriction.getValue();
      }

      return facet;
   }

   /**
    * @param descriptor must not be null.
    * @pre descriptor != null
    */
   private static String getFullTitle(com.vmware.vise.search.metadata.PropertyDescriptor descriptor) {
      // The title is wrapped into localizable tags so that the UI can
      // get the localized title later.
      String title = ResourceUtil.wrapIntoLocalizableTags(descriptor.getTitle());
      String origin = descriptor.getProvider();
      return String.format("%1$s %2$s", origin, title);
   }
}
