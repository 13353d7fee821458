package com.vmware.vise.data.query.provider;

import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TargetRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TypeExpression;
import com.vmware.vise.util.Pair;

import java.util.Map;

/**
 * Looks up the registered ExpressionProvider descriptor methods by type,
 * property and relation.
 *
 * @see ExpressionProviderRegistry
 * @see ExpressionProviderMethod
 */
public interface ExpressionProviderLookup {


   /**
    * Gets an optional ExpressionProvider descriptor method defined for the
    * expressions (matching the expression method return type), associated with
    * the given type.
    *
    * @param type The type within the expression to return the configured
    * methods for.
    * @return ExpressionProvider descriptor method for the specified type.
    *    If none was found for the specified type and no default methods are
    *    configured, null is returned.
    */
   ExpressionProviderMethod<TypeExpression> getExpressionProviderMethodForType(
      final String type);

   /**
    * Gets all the registered ExpressionProvider descriptor methods described
    * for expressions (matching the expression method return type), associated
    * with a given type in a map with the type as the key.
    * <p>
    *    IMPORTANT:It is the responsibility of the implementation to provide an
    * unmodifiable map.
    * </p>
    * @return a map with the ExpressionProvider descriptor methods.
    */
   Map<String, ExpressionProviderMethod<TypeExpression>>
      getAllExpressionProviderMethodsForType();


   /**
    * Gets an optional ExpressionProvider descriptor method defined for the
    * expression (matching the expression method return type), associated with
    * the given Property.
    *
    * @param typeName The type within the expression to return the configured
    * method for.
    * @param propertyName The property within the expression to return the
    * configured method for.
    *
    * @return ExpressionProvider descriptor method for the specified property
    * name. If none was found for the specified type and no default methods are
    * configured, null is returned
    */
   ExpressionProviderMethod<PropertyExpression>
      getExpressionProviderMethodForProperty(final String typeName,
         final String propertyName);

   /**
    * Gets all the registered ExpressionProvider descriptor methods described 
    * for expressions (matching the expression method return type), associated 
    * with a given Property in a map with the property name as the key.
    * <p>
    *    IMPORTANT:The implementation of this method must return an unmodifiable
    * map.
    * </p>
    * @param typeName The type within the expression to return the configured
    * methods for.
    *
    * @return ExpressionProvider descriptor methods for the specified property
    */
   Map<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>>
      getAllExpressionProviderMethodsForProperty(
         final String typeName);

   /**
    * Gets all the registered ExpressionProvider descriptor methods described 
    * for expressions (matching the expression method return type), associated 
    * with a given Properties in a map with the property name as the key.
    * <p>
    *    IMPORTANT:The implementation of this method must return an unmodifiable
    * map.
    * </p>
    *
    * @return ExpressionProvider descriptor methods for the specified property
    */
   Map<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>>
      getAllExpressionProviderMethodsForProperty();

   /**
    * Gets an optional ExpressionProvider descriptor method defined for the
    * expression (matching the expression method return type), associated with
    * the given Property's SourceRelationship
    *
    * @param sourceType   - The source type within a SourceRelationship
    * expression to return the configured methods for.
    * @param relationName The relation within the SourceRelationship expression
    * to return the configured method for.
    *
    * @return ExpressionProvider descriptor method for the specified source
    * type + relation name. If none was found for the specified parameters and
    * no default methods are configured, null is returned.
    */
   ExpressionProviderMethod<SourceRelationshipExpression>
      getExpressionProviderMethodForSourceRelation(final String sourceType,
         final String relationName);

   /**
    * Gets all the registered ExpressionProvider descriptor methods described
    * for expressions (matching the expression method return type), associated
    * with a given Properties' SourceRelationship in a map with the relation
    * name as the key.
    *
    * @param sourceType - The source type within a SourceRelationship
    * expression to return the configured methods for.
    *
    * @return ExpressionProvider descriptor methods for the specified
    * sourceType's property
    */
   Map<Pair<String, String>,
      ExpressionProviderMethod<SourceRelationshipExpression>>
      getAllExpressionProviderMethodsForSourceRelation(
         final String sourceType);

   /**
    * Gets all the registered ExpressionProvider descriptor methods
    * for expressions (matching the expression method return type), associated
    * with all  Properties' SourceRelationship in a map with the relation
    * name as the key.
    *
    * @return ExpressionProvider descriptor methods for the specified
    * sourceType's property
    */
   Map<Pair<String, String>,
         ExpressionProviderMethod<SourceRelationshipExpression>>
      getAllExpressionProviderMethodsForSourceRelation();


   /**
    * Gets an optional ExpressionProvider descriptor method defined for the
    * expression (matching the expression method return type), associated with
    * the given Property's TargetRelationship
    *
    * @param targetType   - The target type within a TargetRelationship
    * expression to return the configured methods for.
    * @param relationName The relation within the TargetRelationship expression
    * to return the configured method for.
    *
    * @return ExpressionProvider descriptor method for the specified target
    * type + relation name. If none was found for the specified parameters and
    * no default methods are configured, null is returned.
    */
   ExpressionProviderMethod<TargetRelationshipExpression>
      getExpressionProviderMethodForTargetRelation(final String targetType,
         final String relationName);

   /**
    * Gets all the registered ExpressionProvider descriptor methods described
    * for expressions (matching the expression method return type), associated
    * with a given Properties' TargetRelationship in a map with the relation
    * name as the key.
    *
    * @param targetType - The target type within a TargetRelationship
    * expression to return the configured methods for.
    *
    * @return ExpressionProvider descriptor methods for the specified
    * targetType's property
    */
   Map<Pair<String, String>,
      ExpressionProviderMethod<TargetRelationshipExpression>>
      getAllExpressionProviderMethodsForTargetRelation(
         final String targetType);

   /**
    * Gets all the registered ExpressionProvider descriptor methods
    * for expressions (matching the expression method return type), associated
    * with a given  Properties' TargetRelationship in a map with the relation
    * name as the key.
    *
    * @return ExpressionProvider descriptor methods for the specified
    * targetType's property
    */
   Map<Pair<String, String>,
         ExpressionProviderMethod<TargetRelationshipExpression>>
      getAllExpressionProviderMethodsForTargetRelation();

}
