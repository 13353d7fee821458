package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data model metadata parser. The purpose of this class
 * is to parse the data model descriptions including
 * related/nested data model descriptions and encapsulate
 * all metadata extracted from it. Later this metadata is used
 * to split the items into smaller groups based on the relationship
 * they require, create individual queries to get all these pieces
 * of data and re-combine individual query execution results back into
 * data model instances.
 */

public final class DataModelMetadataParser<T extends DataModel> {

   /**
    * Relationship key used to specify direct properties (i.e. accessible
    * directly on the target object without relationship resolution).
    */
   public final static String DIRECT_PROPS = "";

   /**
    * Null until parse() runs. Every getter below except getDataModelMetadata reads it, so calling
    * one before parse() throws NullPointerException.
    */
   private PropertyMap _propertyMap;

   private DataModelMetadata<T> _dataModelMetadata;

   /**
    * Parses the data model class and makes the metadata available.
    *
    * @param classDefinition DataModel class definition
    * @param constraint constraint associated with this data model request
    *        (may be null)
    * @param parameters a map of property-parameter values
    *
    */
   public void parse(Class<T> classDefinition,
      Constraint constraint, Map<String, Object> parameters) {

      // Metadata is built first, so a null class or a field with both Property and NestedModel
      // throws before the property map is replaced.
      _dataModelMetadata = new DataModelMetadata<T>(classDefinition);

      // create a map - this will provide access to the resroces found during
      // the parsing below
      _propertyMap = new PropertyMap(constraint, parameters);

      // parse DataModel fields and their related ancestors
      enumerateDataModelProperties(_dataModelMetadata);

   }

   /**
    * Provides the set of all properties found during parsing.
    * MUST be called AFTER {@link DataModelMetadataParser#parse(Class, Constraint, Map)}.
    *
    * @return set of properties
    */
   public Set<String> getAllProperties() {
      return _propertyMap.getAllProperties();
   }

   /**
    * Creates a composite constraint.
    *
    * @return constraint
    */
   public Constraint getCompositeConstraint() {
      return _propertyMap.getCompositeConstraint();
   }

   /**
    * Get constraint for the specified path.
    *
    * @param relationshipName
    * @return
    */
   public Constraint getConstraintForRelationship(String relationshipName) {
      return _propertyMap.getConstraintForRelationship(relationshipName);
   }

   /**
    * Returns relationship count.
    *
    * @return relatoinship count
    */
   public int getRelationshipCount() {
      return _propertyMap.getRelationshipCount();
   }

   /**
    * Returns this data model metadata.
    *
    * @return the data model metadata
    */
   public DataModelMetadata<T> getDataModelMetadata() {
      return _dataModelMetadata;
   }

   /**
    * Get a mapping between the parameters and its relationship path
    * for all relationships.
    *
    * @return a mapping between the parameters and its relationship path.
    */
   public Map<String, Object> getParameters() {
      return _propertyMap.getParameters();
   }

   /**
    * Get a mapping between the parameters and its relationship path
    * for a specified relationship in the model.
    *
    * @return a mapping between the parameters and its relationship path.
    */
   public Map<String, Object> getParametersForRelationship(String path) {
      return _propertyMap.getParametersForRelationship(path);
   }

   /**
    * Gets the relationship properties in a given relationship group.
    * properties.
    * @param relationshipName relationship group
    * @return the set of properties
    */
   public Set<String> getRelationshipProperties(String relationshipName) {
      return _propertyMap.getRelationshipProperties(relationshipName);
   }

   /**
    * Removes relationship and its associated property map item
    *
    * @param relationshipName name of the relationship
    */
   public void removeRelationship(String relationshipName) {
      _propertyMap.removeRelationship(relationshipName);
   }

   /**
    * Class to hold a relationship constraint along with the properties
    * that we want from that constraint.
    */
   class PropertyMapItem {
      /**
       * The properties set holds plain property names and also the names of child relationship
       * steps, because addRelationship registers each hop under its parent.
       */
      private final Constraint constraint;
      private final Set<String> properties;

      private PropertyMapItem(Constraint constraint) {
         this.constraint = constraint;
         this.properties = new HashSet<String>();
      }
   }

   /**
    * Class to hold PropertyMapItem's by their relationship.
    */
   final class PropertyMap {
      /**
       * Keys are relationship paths. A field with relationship "host,parent" and property "name"
       * produces the keys DIRECT_PROPS, "host" and "host.parent". "host" is listed under the root,
       * "parent" under "host", and "name" under "host.parent".
       */
      private final Map<String, PropertyMapItem> _propertiesByRelationship =
         new HashMap<String, PropertyMapItem>();

      private final Map<String, Object> _parameters;
      /**
       * _count mirrors the number of entries: it starts at 1 for the direct entry, grows by one
       * per new path and shrinks by one per removal.
       */
      private int _count;

      private PropertyMap(Constraint constraint,
         Map<String, Object> parameters) {

         // The direct entry exists from the start, so the parent of a first hop is always found.
         this._propertiesByRelationship.put(DIRECT_PROPS,
            new PropertyMapItem(constraint));
         this._count = 1;

         _parameters = parameters;
      }

      private void addParametersForRelationship(String relationship,
         Map<String, Object> parameterValues) {

         PropertyMapItem item =
            this._propertiesByRelationship.get(relationship);

         if (item == null) {
            return;
         }

         // find parameter values associated with this relationship
         for (String name : item.properties) {
            // Parameters are looked up by full path, for example "host.name", but stored under the
            // short name. A short name that appears under several relationships keeps whichever
            // value comes last in map iteration order.
            String localRelationship = joinRelations(relationship, name);

            // A null value and a missing key are treated alike: neither is copied.
            if (_parameters.get(localRelationship) != null) {

               parameterValues.put(name, _parameters.get(localRelationship));
            }
         }
      }

      /**
       * Associate a relationship with the property.
       */
      private void addProperty(String relationshipName, String propertyName) {
         // The relationship must already be registered; otherwise item is null and this throws
         // NullPointerException.
         PropertyMapItem item =
            this._propertiesByRelationship.get(relationshipName);

         item.properties.add(propertyName);
      }


      /**
       * Registers single relationship into map. If relationship is met for the
       * first time, association with its ancestor and parent's constraint is
       * established; if relationship is not the first time met, the parent
       * relationship becomes an ancestor of this relationship.
       *
       * @param rootRelationship relationship where property belongs (or direct
       * property)
       * @param relation
       */
      private String addRelationship(String rootRelationship,
         RelationshipMetadata relation) {

         // this is the name of THIS relationship
         String currentRelationship =
            joinRelations(rootRelationship, relation.getRelation());

         // A path seen before reuses its entry and constraint, and _count grows only for new
         // paths.
         PropertyMapItem existingProperties =
            this._propertiesByRelationship.get(currentRelationship);

         if (existingProperties == null) {

            // find parent's properties
            PropertyMapItem parentProperties =
               this._propertiesByRelationship.get(rootRelationship);

            // construct the constraint for current relationship
            PropertyMapItem properties =
               new PropertyMapItem(createChildConstraint(
                  parentProperties.constraint, relation));

            // associate current relationship with its constraint
            this._propertiesByRelationship.put(currentRelationship, properties);
            this._count += 1;
         }

         // always add a reference to current relationship under its parent
         addProperty(rootRelationship, relation.getRelation());

         return currentRelationship;
      }

      /**
       * Helper to create relational constraint for one relation step in the
       * path.
       *
       * @return
       */
      private Constraint createChildConstraint(Constraint parent,
         RelationshipMetadata relation) {
         return QueryUtil.createRelationalConstraint(relation.getRelation(),
               parent, true, relation.getTargetType());
      }

      /**
       * Retrieve a set of requested relationship properties.
       *
       * @return a set of properties.
       */
      private Set<String> getAllProperties() {
         Set<String> properties = new HashSet<String>();

         for (PropertyMapItem item : this._propertiesByRelationship.values()) {

            properties.addAll(item.properties);
         }

         return properties;
      }

      /**
       * Returns a composite constraint based on all relationship constraints:
       * <ul>
       * <li> if only one constraint exists, it's returned as is
       * <li> if more than one constraints exists, a composite is created with
       * the given list of constraints combined with 'or'
       * <li> null is returned if no constraints are found.
       * </ul>
       *
       * @return
       */
      private Constraint getCompositeConstraint() {
         // _count reaches zero only after every entry, the direct one included, has been removed.
         if (this._count == 0) {
            return null;
         }

         List<Constraint> list = new ArrayList<Constraint>(this._count);

         for (PropertyMapItem item : this._propertiesByRelationship.values()) {
            list.add(item.constraint);
         }

         Constraint[] constraints = list.toArray(new Constraint[0]);

         // A single constraint is returned as is. Several are combined with OR in map iteration
         // order.
         return (constraints.length > 1)
            ? QueryUtil.createCompositeConstraint(constraints, Conjoiner.OR)
            : list.get(0);
      }

      private Constraint getConstraintForRelationship(String relationshipName) {
         PropertyMapItem item =
            this._propertiesByRelationship.get(relationshipName);

         // The name must be a registered path; an unknown one throws NullPointerException.
         return item.constraint;
      }

      private int getRelationshipCount() {
         return this._count;
      }

      /**
       * Get a mapping between the parameters and its relationship path for all
       * relationships.
       *
       * @return a mapping between the parameters and its relationship path.
       */
      private Map<String, Object> getParameters() {

         // Null parameters give a null result, not an empty map, so callers must check for null.
         if (_parameters == null) {
            return null;
         }

         Map<String, Object> parametersMap = new HashMap<String, Object>();

         // go through relationships and parse each relationship
         // and find its parameter values
         for (String relationship : this._propertiesByRelationship.keySet()) {
            addParametersForRelationship(relationship, parametersMap);
         }

         return parametersMap;
      }

      /**
       * Get a mapping between the parameters and its relationship path for a
       * specified relationship in the model.
       *
       * @return a mapping between the parameters and its relationship path.
       */
      private Map<String, Object> getParametersForRelationship(String path) {

         if (_parameters == null) {
            return null;
         }

         Map<String, Object> parametersMap = new HashMap<String, Object>();

         addParametersForRelationship(path, parametersMap);

         return parametersMap;
      }

      /**
       * Gets the relationship properties in a given relationship path.
       *
       * @param path the relationship path
       * @return the set of properties
       */
      private Set<String> getRelationshipProperties(String path) {
         PropertyMapItem item = this._propertiesByRelationship.get(path);

         return item.properties;
      }

      /**
       * Concatenate a set of relations.
       */
      private String joinRelations(String base, String next) {
         String result = base;
         // The dot is skipped only for the DIRECT_PROPS constant itself, compared by reference.
         // For example, DIRECT_PROPS plus "host" gives "host", and "host" plus "parent" gives
         // "host.parent".
         if (result != DIRECT_PROPS) {
            result += ".";
         }

         return result + next;
      }

      private void removeRelationship(String relationshipName) {
         // Only this exact path is removed. Longer paths beneath it and its name in the parent's
         // property set stay in place.
         this._propertiesByRelationship.remove(relationshipName);
         this._count--;
      }
   }

   /**
    * Fills in property map with relationship semantics.
    *
    * @param metadata data model description
    */
   private void enumerateDataModelProperties(DataModelMetadata<T> metadata) {
      enumerateDataModelProperties(DIRECT_PROPS, metadata);
   }

   /**
    * Fills in property map with relationship semantics.
    *
    * @param relation the current relation root (or {@link #DIRECT_PROPS} for
    * direction properties)
    *
    * @param metadata the data model description
    *
    */
   private void enumerateDataModelProperties(String relation,
      DataModelMetadata<T> metadata) {

      // process current fields (relation is inherited)
      for (FieldMetadata fieldMetadata : metadata.getFieldMatadata()) {

         // each field starts from the inherited relation
         String fieldRelation = relation;

         // better add all relationships with multi-jops into a linked
         // list and iterate later; we need this list of relationship when we
         // run query, but now we want to add them only once and not multiple
         // times

         if (fieldMetadata.getRelationships() != null) {
            // Each hop is appended to the path built so far, so fieldRelation ends as the path to
            // the last hop. The property and any nested model attach there.
            for (RelationshipMetadata relationshipMetadata : fieldMetadata
               .getRelationships()) {

               fieldRelation =
                  _propertyMap.addRelationship(fieldRelation, relationshipMetadata);
            }
         }

         // retrieve property name (empty for fields without Property
         // annotation)
         String propertyName = fieldMetadata.getPropertyName();

         // check is name is not empty (case when field has annotations
         // with no property name in them)
         if (!StringUtil.isNullOrEmpty(propertyName)) {
            // The property is registered under the deepest relationship path of the field, or
            // under the root when the field has none.
            _propertyMap.addProperty(fieldRelation, propertyName);
         }

         // finally parse embedded object
         // enumerate the data model described by the field as having nested
         // model
         DataModelMetadata<?> nestedModel = fieldMetadata.getNestedModel();
         if (nestedModel != null) {
            DataModelMetadata<DataModel> nestedMetadata =
               (DataModelMetadata<DataModel>) nestedModel;

            // Nested fields start from this field's path, and their own relationships extend it
            // further.
            enumerateDataModelProperties(fieldRelation, (DataModelMetadata<T>) nestedMetadata);
         }
      }

   }

}
