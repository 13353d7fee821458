package com.vmware.vise.search.metadata;

import com.vmware.vise.core.model.optional;

import java.util.List;

/**
 * MetadataUtil passes a MetadataDirectory wherever this interface is expected, so every
 * MetadataDirectory is one. getProperty looks up the relation's property name under the relation's
 * source type with the two-argument getPropertyDescriptor. getSourceType, getTargetType and
 * isMultiCardinality dereference that result, so a relation whose property is absent here makes
 * them throw NullPointerException. getRelationshipHops resolves each hop name against the current
 * type the same way and passes the result on unchecked.
 */
public interface PropertyDescriptorDirectory {

   /**
    * Determines if for the provided {@code namespaceQualifiedType}
    * the set of provided {@code PropertyDescriptor} provided.
    *
    * @param namespaceQualifiedPropertyName The unique namespace qualified
    * name of the {@code PropertyDescriptor} to check if for it a
    * {@code PropertyDescriptor} is provided. Must not be {@code null}.
    *
    * @param namespaceQualifiedType The unique namespace qualified type of the
    * {@code TypeDescriptor} to check if for it a {@code PropertyDescriptor}
    * is provided. Must not be {@code null}.
    *
    * @return {@code true} if this {@code MetadataDirectory} has provided
    * {@code PropertyDescriptor} pre-defined for the provided
    * {@code namespaceQualifiedType} and
    * {@code false} otherwise.
    */
   boolean hasPreDefinedDescriptor(String namespaceQualifiedPropertyName,
         String namespaceQualifiedType);

   /**
    * Get a {@code PropertyDescriptor} of the given name associated with the
    * given type provider id.
    *
    * @param propName Name of the property with namespace. Must not be
    * {@code null}.
    * @param providerId The provider id. Must not be {@code null}
    * @return The property descriptor or null if there is no
    * {@code PropertyDescriptor} of the given {@code propName} and
    * {@code providerId}.
    */
   PropertyDescriptor getPropertyDescriptor(String propName, String providerId);


   /**
    * Gets a {@code PropertyDescriptor} designated by the given property name
    * associated with the given resource model name having a specific
    * associated property type name.
    * @param propName Name of the property with namespace. Must not be
    * {@code null}.
    * @param providerId The provider id. Must not be {@code null}
    * @param modelCanonicalName The canonical name of the model that the descriptor names.
    * @return The {@code PropertyDescriptor} or null if there is no
    * {@code PropertyDescriptor} of the given property name associated with
    * the given resource model name and having the given propertyType.
    */
   PropertyDescriptor getPropertyDescriptor(String propName, String providerId, String modelCanonicalName);

   /**
    * Gets a {@code PropertyDescriptor} designated by the given property name
    * associated with the given resource model name if it has a computed
    * provider.
    * @param propName Name of the computed property with namespace. Must not be
    * {@code null}.
    * @param resourceModelId The provider name of the resource model to which
    * this property belongs. Must not be
    * {@code null}
    * @return The {@code PropertyDescriptor} or null if there is no
    * {@code PropertyDescriptor} computed of the given property name associated
    * with the given resource model name.
    */
   PropertyDescriptor getPropertyDescriptorIfComputed(String propName, String resourceModelId);

   /**
    * Get all property descriptors under the given namespace qualified type.
    *
    * @param propSourceType The namespace qualified type of properties.
    * Maybe {@code null}.
    * @return {@code Collection} of {@code PropertyDescription} under the given
    * property source type. If property source type is {@code null},
    * return all the {@code PropertyDescriptor}.
    */
   List<PropertyDescriptor> getPropertyDescriptors(@optional String propSourceType);

   /**
    * Get all textual property descriptors regardless of being computed or not
    * under the given namespace qualified type.
    *
    * @param propSourceType The namespace qualified type of properties.
    * Must not be {@code null}.
    * @return {@code Collection} of {@code PropertyDescription} under the given
    * property source type. Return an empty {@code Collection} if there is no
    * {@code PropertyDescriptor} of the given {@code propSourceType}.
    */
   List<PropertyDescriptor> getTextualPropertyDescriptors(String propSourceType);

   /**
    * Sets the {@code PropertyDescriptor} query expression.
    *
    * @param descriptor The {@code PropertyDescriptor} instance.
    * Must not be {@code null}.
    *
    * @param expression The new expression to set. Must not be {@code null}.
    */
   void setQueryExpression(PropertyDescriptor descriptor, String expression);
}
