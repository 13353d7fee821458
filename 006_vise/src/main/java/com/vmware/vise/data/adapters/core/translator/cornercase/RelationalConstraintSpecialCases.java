package com.vmware.vise.data.adapters.core.translator.cornercase;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.translator.ConstraintTranslator;
import com.vmware.vise.data.adapters.core.translator.TranslationResult;
import com.vmware.vise.data.adapters.core.translator.TranslatorResolver;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryOption;
import com.vmware.vise.data.query.RelationalConstraint;

import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Examines the relation in a given {@link RelationalConstraint}
 * and potentially replaces it with a different relation, if the original
 * relation is not supported by the core vApi, and a different relation gets
 * the same result. In addition, handles some cases where a set of properties 
 * needs to be mapped to a different relation (i.e. to handle the CustomFields
 * relation)
 */
public final class RelationalConstraintSpecialCases implements
                 ConstraintTranslator<RelationalConstraint> {

   public final static String TYPE_MANAGED_ENTITY = "ManagedEntity";
   public final static String TYPE_CUSTOM_FIELD_STRING_VALUE = "CustomFieldStringValue";
   public final static String TYPE_CUSTOM_FIELD_DEF  = "CustomFieldDef";
   public final static String TYPE_RESOURCE_POOL = "ResourcePool";
   public final static String TYPE_VAPP = "VirtualApp";
   public final static String TYPE_VM = "VirtualMachine";

   public final static String RELATION_CUSTOM_STRING_VALUE = "customStringValue";
   public final static String RELATION_CUSTOM_FIELD_DEF = "fieldDef";
   public final static String RELATION_VAPP_CONTENTS = "vappcontents";
   public final static String RELATION_RESOURCE_POOL = "resourcePool";
   public final static String RELATION_PARENT_VAPP = "parentVApp";
   public final static String RELATION_VM = "vm";

   public final static String PROPERTY_NAME = "name";
   public final static String PROPERTY_VALUE = "value";
   public final static String PROPERTY_ENTITY = "entity";
   public final static String PROPERTY_IS_NORMAL_VM = "isNormalVM";


   /**
    * The {@link TranslatorResolver} which this translator uses to look up
    * the translator for the composite constraint that replaces a given
    * {@link RelationalConstraint}.
    */
   private final TranslatorResolver _translatorResolver;

   /**
    * The translator to which this instance delegates work which it
    * cannot or does not need to handle itself.
    */
   private final ConstraintTranslator<RelationalConstraint> _relationTranslator;


   /**
    * Constructor for this wrapper to add special cases for relations
    * in the WebClient data model which cannot be represented simply by 
    * some crawl through relation(s) in the vAPI model
    * 
    * @param translatorResolver            The translator resolver that will be consulted for translating
    *                                      the constraints that replace a special relation.
    * @param relationTranslator            the delegate which the instance of this class
    *                                      defers to for actual relational work
    */
   public RelationalConstraintSpecialCases(TranslatorResolver translatorResolver,
                                       ConstraintTranslator<RelationalConstraint> relationTranslator) {
      // This is checked only when assertions are enabled; otherwise a null is stored and fails on
      // first use.
      assert translatorResolver != null;
      assert relationTranslator != null;
      _translatorResolver = translatorResolver;
      _relationTranslator = relationTranslator;
   }

   @Override
   public Map<String, TranslationResult> translate(CoreQueryService queryService, RelationalConstraint constraint,
         Map<String, Object> queryOptions) {
      // queryOptions may be null; only the service and the constraint are required here.
      Validate.notNull(queryService);
      Validate.notNull(constraint);

      // Only the vappcontents relation, taken inversely and with the related object on VirtualApp,
      // bypasses intercept and the delegate. It is rebuilt as an OR composite and sent through the
      // resolver instead.
      if (TYPE_VAPP.equals(constraint.constraintOnRelatedObject.targetType)
            && RELATION_VAPP_CONTENTS.equals(constraint.relation) && constraint.hasInverseRelation) {
         return translateVappContentsRelation(queryService, constraint, queryOptions);
      }
      // intercept returns the same constraint when no special case applies, so the delegate
      // receives either the original or one rewritten RelationalConstraint.
      return _relationTranslator.translate(queryService, intercept(constraint, queryOptions), queryOptions);
   }

   /**
    * At most one rewrite applies, and the checks run in this order. A constraint whose relation is
    * inventoryservice:tag never reaches the entity or custom field checks.
    */
   private static RelationalConstraint intercept(RelationalConstraint constraint, Map<String, Object> queryOptions) {
      String relation = constraint.relation;
      // Only the InventoryServiceTag entity branch uses this type; the tag branch matches on the
      // relation name alone, whatever the types involved.
      String typeThatDefinesRelation = getTypeThatDefinesRelation(constraint);

      if ("inventoryservice:tag".equals(relation)) {
         return interceptTagRelation(constraint);
      } else if (PROPERTY_ENTITY.equals(relation) 
            && "inventoryservice:InventoryServiceTag".equals(typeThatDefinesRelation)) {
         return interceptEntityRelation(constraint);
      } else if (RELATION_CUSTOM_STRING_VALUE.equals(relation) && !constraint.hasInverseRelation) {
         return interceptCustomStringValueRelation(constraint, queryOptions);
      }
      return constraint;
   }

   /**
    * Gets the type defined by the relation in the associationConstraint.
    *
    * @param associationConstraint A {@link RelationalConstraint} which
    *                              defines a relation that does not map directly
    *                              from the target type to the related type.
    * @return  the type defined by the relation in the associationConstraint
    */
   private static String getTypeThatDefinesRelation(RelationalConstraint associationConstraint) {
      assert associationConstraint != null;

      // An inverse relation is declared on the related object's type, so the defining type comes
      // from constraintOnRelatedObject. A forward relation is declared on targetType itself.
      return associationConstraint.hasInverseRelation
            ? associationConstraint.constraintOnRelatedObject.targetType
            : associationConstraint.targetType;
   }

   /**
    * Converts a relation to an InventoryServiceTag to an equivalent association
    * that the core vAPI model supports. This can be done by doing a "double
    * relation" over the InventoryServiceTagAssociation type that is involved
    * for relations from a managed entity to a tag. The method cannot verify
    * that its conversion is semantically equivalent to the given constraint,
    * so it is the caller's responsibility to determine whether it truly has
    * a tag relation.
    *
    * @param tagAssociationConstraint A {@link RelationalConstraint} on
    *                                 the tag relationship between an entity
    *                                 and tag in either direction. It must NOT
    *                                 have a unary relation with tag.
    * @return a {@link RelationalConstraint} that uses the InventoryServiceTagAssociation
    *         type to model the given relationship instead.
    */
   private static RelationalConstraint interceptTagRelation(RelationalConstraint tagAssociationConstraint) {
      assert tagAssociationConstraint != null;

      // The direction is deliberately swapped. An inverse tag relation is rebuilt as a chain from
      // the tag side, a forward one as a chain from the entity side. interceptEntityRelation uses
      // the mirror mapping.
      return (tagAssociationConstraint.hasInverseRelation)
            ? tagToAssociationToEntity(tagAssociationConstraint)
            : entityToAssociationToTag(tagAssociationConstraint);
   }

   /**
    * Converts a relation to an InventoryServiceTagAssociation to an equivalent
    * tag constraint that the core vAPI model supports. The method cannot verify
    * that its conversion is semantically equivalent to the given constraint,
    * so it is the caller's responsibility to determine whether it truly has
    * an entity relation.
    *
    * @param entityAssociationConstraint A {@link RelationalConstraint} on
    *                                    the tag relationship between an entity
    *                                    and tag in either direction. It must NOT
    *                                    have a unary relation with entity.
    * @return a {@link RelationalConstraint} that uses the InventoryServiceTag
    *         type to model the given relationship instead.
    */
   private static RelationalConstraint interceptEntityRelation(RelationalConstraint entityAssociationConstraint) {
      assert entityAssociationConstraint != null;

      // This mirrors interceptTagRelation: here the inverse case becomes the entity-to-tag chain
      // and the forward case the tag-to-entity chain.
      return (entityAssociationConstraint.hasInverseRelation)
            ? entityToAssociationToTag(entityAssociationConstraint)
            : tagToAssociationToEntity(entityAssociationConstraint);
   }

   /**
    * Converts a tag relationship between an entity and tag,
    * from an association from an entity toward a tag to an
    * association from tag toward the entity. The method
    * cannot verify that its conversion is semantically equivalent
    * to the given constraint, so it is the caller's responsibility
    * to determine whether it truly has an entityToAssociationToTag relation.
    *
    * @param entityAssociationConstraint A {@link RelationalConstraint} on
    *                                    the tag relationship between an entity
    *                                    and tag in either direction. It must NOT
    *                                    have a unary relation with entity.
    * @return a {@link RelationalConstraint} that uses the InventoryServiceTag
    *         type to model the given relationship instead.
    */
   private static RelationalConstraint entityToAssociationToTag(RelationalConstraint entityAssociationConstraint) {
      assert entityAssociationConstraint != null;

      // This builds two hops through InventoryServiceTagAssociation. The outer one keeps the
      // original targetType and follows the association's entity relation inversely. The inner one
      // follows the association's tag relation forward to the original related constraint.
      RelationalConstraint tagAssociation = new RelationalConstraint();
      tagAssociation.targetType = "inventoryservice:InventoryServiceTagAssociation";
      tagAssociation.relation = "tag";
      tagAssociation.hasInverseRelation = false;
      // The original related constraint object is reused, not copied, so the input and the result
      // share that instance.
      tagAssociation.constraintOnRelatedObject = entityAssociationConstraint.constraintOnRelatedObject;

      RelationalConstraint tagEntityAssociation = new RelationalConstraint();
      tagEntityAssociation.targetType = entityAssociationConstraint.targetType;
      tagEntityAssociation.relation = "entity";
      tagEntityAssociation.hasInverseRelation = true;
      tagEntityAssociation.constraintOnRelatedObject = tagAssociation;

      return tagEntityAssociation;
   }

   /**
    * Converts a tag relationship between an entity and tag,
    * from an association from tag towards the entity to an
    * association from an entity towards a tag. The method
    * cannot verify that its conversion is semantically equivalent
    * to the given constraint, so it is the caller's responsibility
    * to determine whether it truly has a tagToAssociationToEntity relation.
    *
    * @param tagAssociationConstraint A {@link RelationalConstraint} on
    *                                 the tag relationship between an entity
    *                                 and tag in either direction. It must NOT
    *                                 have a unary relation with tag.
    * @return a {@link RelationalConstraint} that uses the InventoryServiceTag
    *         type to model the given relationship instead.
    */
   private static RelationalConstraint tagToAssociationToEntity(RelationalConstraint tagAssociationConstraint) {
      assert tagAssociationConstraint != null;

      // This has the same two-hop shape as entityToAssociationToTag with tag and entity swapped:
      // the outer hop follows tag inversely and the inner hop follows entity forward.
      RelationalConstraint tagEntityAssociation = new RelationalConstraint();
      tagEntityAssociation.targetType = "inventoryservice:InventoryServiceTagAssociation";
      tagEntityAssociation.relation = "entity";
      tagEntityAssociation.hasInverseRelation = false;
      tagEntityAssociation.constraintOnRelatedObject = tagAssociationConstraint.constraintOnRelatedObject;

      RelationalConstraint entityTagAssociation = new RelationalConstraint();
      entityTagAssociation.targetType = tagAssociationConstraint.targetType;
      entityTagAssociation.relation = "tag";
      entityTagAssociation.hasInverseRelation = true;
      entityTagAssociation.constraintOnRelatedObject = tagEntityAssociation;

      return entityTagAssociation;
   }

   /**
    * Converts a composite of two filters on CustomFieldStringValue.
    * The two filters will be of the following form. Potentially name and value
    * may be swapped.
    * <pre>
    * "Composite(AND,
    *     Conditional(name,=,"myCustomField"),
    *     Conditional(value,=,"xxx")"
    * </pre>
    * <p/>
    * The name is constrained by a fieldDef relation as follows:.
    * <pre>
    * "Conditional(fieldDef,
    *     Conditional(name,=,"myCustomField")"
    * </pre>
    *
    * @param customStringValueRelation A {@link RelationalConstraint} that constrains
    *                                  that hops from Managed Entity to CustomFieldStringValue
    *                                  in order to constrain on both the name and value. This
    *                                  relation is originally constructed on a composite constraint
    *                                  that must be on CustomFieldStringValue.
    * @param queryOptions              query options passed to the adapter which are NOT
    *                                  in the WebClient Query Service specification
    * @return a {@link RelationalConstraint} that uses the CustomFieldAssociation
    *         type to model the given relationship instead.
    */
   private static RelationalConstraint interceptCustomStringValueRelation(
                                       RelationalConstraint customStringValueRelation,
                                       Map<String, Object> queryOptions) {
      assert customStringValueRelation != null;

      // Under strict mode this relation cannot be translated, so it is rejected before the
      // constraint's shape is inspected.
      if (isClientSideFilteringDisabled(queryOptions)) {
         throw new UnsupportedOperationException(
               "Cannot filter by non-filterable property: " + RELATION_CUSTOM_STRING_VALUE);
      }

      // This throws unless the related constraint is an AND composite holding exactly two nested
      // constraints.
      CompositeConstraint customFieldValueCompositeConstraint = getCustomValueRelationConstraintOnRelated(
            customStringValueRelation.constraintOnRelatedObject);
      Constraint[] customNameAndValueConstraints = customFieldValueCompositeConstraint.nestedConstraints;

      // The two nested constraints may come in either order: the name is taken from the first
      // RelationalConstraint and the value from the first PropertyConstraint. Two constraints of
      // the same kind make one of these lookups fail with IllegalArgumentException.
      PropertyConstraint customFieldNamePropertyConstraint = getCustomFieldNamePropertyConstraint(
            customNameAndValueConstraints);
      PropertyConstraint customFieldValuePropertyConstraint = getCustomFieldValuePropertyConstraint(
            customNameAndValueConstraints);

      PropertyConstraint customFieldAssociationNameConstraint = new PropertyConstraint();
      customFieldAssociationNameConstraint.targetType = "CustomFieldAssociation";
      customFieldAssociationNameConstraint.propertyName = PROPERTY_NAME;
      // Comparator and comparable value are carried over unchanged. For example, fieldDef name =
      // "myCustomField" and value = "xxx" become CustomFieldAssociation name = "myCustomField" and
      // value = "xxx".
      customFieldAssociationNameConstraint.comparator = customFieldNamePropertyConstraint.comparator;
      customFieldAssociationNameConstraint.comparableValue = customFieldNamePropertyConstraint.comparableValue;

      PropertyConstraint customFieldAssociationValueConstraint = new PropertyConstraint();
      customFieldAssociationValueConstraint.targetType = "CustomFieldAssociation";
      customFieldAssociationValueConstraint.propertyName = PROPERTY_VALUE;
      customFieldAssociationValueConstraint.comparator = customFieldValuePropertyConstraint.comparator;
      customFieldAssociationValueConstraint.comparableValue = customFieldValuePropertyConstraint.comparableValue;

      CompositeConstraint customFieldAssociationCompositeConstraint = new CompositeConstraint();
      customFieldAssociationCompositeConstraint.targetType = "CustomFieldAssociation";
      customFieldAssociationCompositeConstraint.conjoiner = Conjoiner.AND;
      customFieldAssociationCompositeConstraint.nestedConstraints = new Constraint[] { customFieldAssociationNameConstraint,
            customFieldAssociationValueConstraint };

      RelationalConstraint entityCustomFieldAssociationConstraint = new RelationalConstraint();
      // The result always targets ManagedEntity, whatever targetType the incoming constraint had.
      // It reaches CustomFieldAssociation by following that type's entity relation inversely.
      entityCustomFieldAssociationConstraint.targetType = TYPE_MANAGED_ENTITY;
      entityCustomFieldAssociationConstraint.relation = "entity";
      entityCustomFieldAssociationConstraint.hasInverseRelation = true;
      entityCustomFieldAssociationConstraint.constraintOnRelatedObject = customFieldAssociationCompositeConstraint;

      return entityCustomFieldAssociationConstraint;
   }

   /**
    * Extracts the custom field value composite constraint on CustomFieldStringValue
    * 
    * <pre>
    * "Composite(AND,
    *     Conditional(name,=,"myCustomField"),
    *     Conditional(value,=,"xxx")"
    * </pre>
    *
    * @param customFieldStringValueConstraint  the constraint that gets a CustomFieldStringValue from
    *                                       an entity, which should constraint on name and value using
    *                                       the usual conventions of the web client.
    * @return the constraint
    * 
    * @throws UnsupportedOperationException if the constraint is not a composite, its conjoiner is not AND
    *                                       or it does not have exactly two nested constraints.
    * @throws IllegalArgumentException when the field value composite constraint itself or its nested
    *                                  constraints are null.
    */
   private static CompositeConstraint getCustomValueRelationConstraintOnRelated(
                                       Constraint customFieldStringValueConstraint) {
      // A null constraint fails with IllegalArgumentException; every wrong shape below fails with
      // UnsupportedOperationException instead.
      Validate.notNull(customFieldStringValueConstraint, "Custom field constraint must not be null");
      if (!(customFieldStringValueConstraint instanceof CompositeConstraint)) {
         throw new UnsupportedOperationException(
               String.format("Expected custom field CompositeConstraint but found %s",
                     customFieldStringValueConstraint.getClass().getSimpleName()));
      }

      CompositeConstraint customFieldValueCompositeConstraint = (CompositeConstraint) customFieldStringValueConstraint;
      // A null conjoiner is not AND and is rejected here as well.
      if (!Conjoiner.AND.equals(customFieldValueCompositeConstraint.conjoiner)) {
         throw new UnsupportedOperationException(String.format(
               "Expected custom field CompositeConstraint.conjoiner to be AND but found %s",
               customFieldValueCompositeConstraint.conjoiner));
      }
      // This is checked before length is read, so a null array gives IllegalArgumentException
      // rather than a NullPointerException.
      Validate.notNull(customFieldValueCompositeConstraint.nestedConstraints,
            "Custom field CompositeConstraint.nestedConstraints is null");
      if (customFieldValueCompositeConstraint.nestedConstraints.length != 2) {
         throw new UnsupportedOperationException(
               String.format("Expected custom field CompositeConstraint with two nested constraints but found %s",
                  customFieldValueCompositeConstraint.nestedConstraints.length));
      }
      return customFieldValueCompositeConstraint;
   }

   /**
    * Pulls custom field value property constraint out of the customNameAndValueConstraints
    * pair.
    *
    * @param customNameAndValueConstraints  array of constraints
    * @return a {@link PropertyConstraint} that constraints on the CustomFieldStringValue property
    *         value with SDK specific assumptions about the name of the property and Target Type.
    * @throws UnsupportedOperationException if the property constraint does not have the expected
    *                                       targetType or propertyName.
    * @throws IllegalArgumentException if there is no property constraint on value.
    */
   private static PropertyConstraint getCustomFieldValuePropertyConstraint(Constraint[] customNameAndValueConstraints) {
      assert customNameAndValueConstraints != null;

      PropertyConstraint customFieldValuePropertyConstraint = null;
      // The first PropertyConstraint wins; null entries and other constraint kinds are skipped by
      // the instanceof test.
      for (Constraint constraint : customNameAndValueConstraints) {
         if (constraint instanceof PropertyConstraint) {
            customFieldValuePropertyConstraint = (PropertyConstraint) constraint;
            break;
         }
      }
      Validate.notNull(customFieldValuePropertyConstraint, "Could not find PropertyConstraint on custom field value");
      if (!TYPE_CUSTOM_FIELD_STRING_VALUE.equals(customFieldValuePropertyConstraint.targetType)) {
         throw new UnsupportedOperationException(String.format(
               "Expected PropertyConstraint on custom field value with targetType '%s' but found '%s'",
               TYPE_CUSTOM_FIELD_STRING_VALUE, customFieldValuePropertyConstraint.targetType));
      }
      if (!PROPERTY_VALUE.equals(customFieldValuePropertyConstraint.propertyName)) {
         throw new UnsupportedOperationException(String.format(
               "Expected PropertyConstraint on custom field value with propertyName '%s' but found '%s'",
               PROPERTY_VALUE, customFieldValuePropertyConstraint.propertyName));
      }
      return customFieldValuePropertyConstraint;
   }

   /**
    * Pulls custom field name property constraint out of the customNameAndValueConstraints
    * pair.
    *
    * @param customNameAndValueConstraints  array of constraints
    * @return a {@link PropertyConstraint} that constraints on the CustomFieldDef property
    *         name with SDK specific assumptions about the name of the property and Target Type.
    * @throws UnsupportedOperationException if the fieldDef relation or the property constraint on name
    *                                       does not have the expected form.
    * @throws IllegalArgumentException if there is no relation for custom field name.
    */
   private static PropertyConstraint getCustomFieldNamePropertyConstraint(
                                       Constraint[] customNameAndValueConstraints) {
      assert customNameAndValueConstraints != null;

      RelationalConstraint customFieldDefRelationalConstraint = null;
      // The first RelationalConstraint is taken as the fieldDef hop. The checks below pin it to
      // exactly CustomFieldStringValue, forward fieldDef, then a property constraint on
      // CustomFieldDef name.
      for (Constraint constraint : customNameAndValueConstraints) {
         if (constraint instanceof RelationalConstraint) {
            customFieldDefRelationalConstraint = (RelationalConstraint) constraint;
            break;
         }
      }
      Validate.notNull(customFieldDefRelationalConstraint,
            "Could not find RelationalConstraint on custom field definition");
      if (!TYPE_CUSTOM_FIELD_STRING_VALUE.equals(customFieldDefRelationalConstraint.targetType)) {
         throw new UnsupportedOperationException(String.format(
               "Expected RelationalConstraint on custom field definition with targetType '%s' but found '%s'",
               TYPE_CUSTOM_FIELD_STRING_VALUE, customFieldDefRelationalConstraint.targetType));
      }
      if (!RELATION_CUSTOM_FIELD_DEF.equals(customFieldDefRelationalConstraint.relation)) {
         throw new UnsupportedOperationException(String.format(
               "Expected RelationalConstraint on custom field definition with relation '%s' but found '%s'",
               RELATION_CUSTOM_FIELD_DEF, customFieldDefRelationalConstraint.relation));
      }
      if (customFieldDefRelationalConstraint.hasInverseRelation) {
         throw new UnsupportedOperationException(
               "Expected RelationalConstraint on custom field definition to be forward and not inverse");
      }
      // The fieldDef hop must end directly in a property constraint; a nested composite or a
      // further relation is rejected.
      if (!(customFieldDefRelationalConstraint.constraintOnRelatedObject instanceof PropertyConstraint)) {
         throw new UnsupportedOperationException(String.format(
               "Expected RelationalConstraint on custom field definition to have constraintOnRelatedObject that is PropertyConstraint and not %s",
               customFieldDefRelationalConstraint.constraintOnRelatedObject.getClass().getSimpleName()));
      }
      PropertyConstraint customFieldNamePropertyConstraint = (PropertyConstraint) customFieldDefRelationalConstraint.constraintOnRelatedObject;
      if (!TYPE_CUSTOM_FIELD_DEF.equals(customFieldNamePropertyConstraint.targetType)) {
         throw new UnsupportedOperationException(String.format(
               "Expected PropertyConstraint on custom field name with targetType '%s' but found '%s'",
               TYPE_CUSTOM_FIELD_DEF, customFieldNamePropertyConstraint.targetType));
      }
      if (!PROPERTY_NAME.equals(customFieldNamePropertyConstraint.propertyName)) {
         throw new UnsupportedOperationException(String.format(
               "Expected PropertyConstraint on custom field name with propertyName '%s' but found '%s'",
               PROPERTY_NAME, customFieldNamePropertyConstraint.propertyName));
      }
      return customFieldNamePropertyConstraint;
   }

   /**
    * <p>Translates the VAppContents relation in the web client data model.
    * The VAppContents relation is special in the sense that its variants
    * are not functionally equivalent in the core vAPI data model, so it cannot
    * be directly aliased to a single relation.</p>
    *
    * <p>Instead, it is decomposed into a disjunction of resource pool(s), vm(s), and vapp(s) that
    * are under the virtual app.</p>
    *
    * @param queryService   the service which this database adapter uses
    *                       to expose queryable objects from the inventory
    *                       to released clients
    * @param constraint     a {@link RelationalConstraint} which expects the VAppContents relation
    * @param queryOptions   query options passed to the adapter which are NOT
    *                       in the WebClient Query Service specification
    * @return               a Map from TargetObjectTypes to TranslationResults for the RelationalConstraint at hand
    */
   private Map<String, TranslationResult> translateVappContentsRelation(
                                          CoreQueryService queryService, RelationalConstraint constraint,
                                          Map<String, Object> queryOptions) {
      assert queryService != null;
      assert constraint != null;
      assert RELATION_VAPP_CONTENTS.equals(constraint.relation);
      assert constraint.hasInverseRelation;

      // This is the same strict mode rejection as for customStringValue, and nothing is built when
      // it applies.
      if (isClientSideFilteringDisabled(queryOptions)) {
         throw new UnsupportedOperationException(
               "Cannot filter by non-filterable property: " + RELATION_VAPP_CONTENTS);
      }

      // decompose vappcontents into the disjunction of resource pool(s), vm(s), and vapp(s)
      // that == vapp.vappcontents
      RelationalConstraint resourcePoolConstraint = new RelationalConstraint();
      // First branch: objects whose resourcePool relation leads to a vApp matching the original
      // related constraint.
      resourcePoolConstraint.targetType = TYPE_RESOURCE_POOL;
      resourcePoolConstraint.relation = RELATION_RESOURCE_POOL;
      resourcePoolConstraint.hasInverseRelation = true;
      resourcePoolConstraint.constraintOnRelatedObject = constraint.constraintOnRelatedObject;

      PropertyConstraint isResourcePoolPropertyConstraint = new PropertyConstraint();
      isResourcePoolPropertyConstraint.targetType = TYPE_RESOURCE_POOL;
      // This restricts the first branch to objects whose @type is exactly ResourcePool; child
      // vApps are matched by the parentVApp branch instead.
      isResourcePoolPropertyConstraint.propertyName = "@type";
      isResourcePoolPropertyConstraint.comparator = Comparator.EQUALS;
      isResourcePoolPropertyConstraint.comparableValue = TYPE_RESOURCE_POOL;

      // resourcePool == vapp AND resourcePool is-type "ResourcePool"
      CompositeConstraint resourcePoolCompositeConstraint = new CompositeConstraint();
      resourcePoolCompositeConstraint.conjoiner = Conjoiner.AND;
      resourcePoolCompositeConstraint.nestedConstraints = new Constraint[] {
            resourcePoolConstraint, isResourcePoolPropertyConstraint };

      RelationalConstraint parentVAppConstraint = new RelationalConstraint();
      parentVAppConstraint.targetType = TYPE_VAPP;
      parentVAppConstraint.relation = RELATION_PARENT_VAPP;
      parentVAppConstraint.hasInverseRelation = false;
      // Second branch: VirtualApps whose parentVApp matches the original related constraint.
      parentVAppConstraint.constraintOnRelatedObject = constraint.constraintOnRelatedObject;

      RelationalConstraint vappToVmConstraint = new RelationalConstraint();
      vappToVmConstraint.targetType =  TYPE_VM;
      vappToVmConstraint.relation = RELATION_VM;
      vappToVmConstraint.hasInverseRelation = true;
      vappToVmConstraint.constraintOnRelatedObject = constraint.constraintOnRelatedObject;

      // Third branch: VMs reached by the vm relation taken inversely, kept only when isNormalVM
      // equals true.
      PropertyConstraint normalVmPropertyConstraint = new PropertyConstraint();
      normalVmPropertyConstraint.targetType =  TYPE_VM;
      normalVmPropertyConstraint.propertyName = PROPERTY_IS_NORMAL_VM;
      normalVmPropertyConstraint.comparator = Comparator.EQUALS;
      normalVmPropertyConstraint.comparableValue = true;

      // vm == vapp AND vm is-normal
      CompositeConstraint vqCompositeConstraint = new CompositeConstraint();
      vqCompositeConstraint.conjoiner = Conjoiner.AND;
      vqCompositeConstraint.nestedConstraints = new Constraint[] { vappToVmConstraint, normalVmPropertyConstraint };

      CompositeConstraint isInVAppConstraint = new CompositeConstraint();
      // OR means an object belongs to the vApp contents as soon as any one of the three branches
      // matches it.
      isInVAppConstraint.conjoiner = Conjoiner.OR;
      isInVAppConstraint.nestedConstraints = new Constraint[] { resourcePoolCompositeConstraint, parentVAppConstraint,
            vqCompositeConstraint };

      // The composite goes to whichever translator the resolver picks for it, not to the wrapped
      // relation translator, and that result is returned unchanged.
      return _translatorResolver.getTranslator(isInVAppConstraint).translate(queryService, isInVAppConstraint,
            queryOptions);
   }

   /**
    * Determines if the strict translator mode option is enabled in the query options.
    *
    * @param queryOptions optional map of query options
    * @return  {@code true} if the option is set, {@code false}, otherwise.
    */
   private static boolean isClientSideFilteringDisabled(Map<String, Object> queryOptions) {
      // A null options map means no options, so strict mode is off.
      if (queryOptions == null) {
         return false;
      }
      final Object value = queryOptions.get(QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name());
      // Only a Boolean TRUE stored under the enum constant's name turns strict mode on. A String
      // "true" or any other value leaves it off.
      return Boolean.TRUE.equals(value);
   }
}
