package com.vmware.vise.data.query.provider;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper utility class that provides processing of constraints and extraction 
 * of specific structures from them
 */
public class ExpressionProviderUtil {

   private static final Logger _logger =
         LoggerFactory.getLogger(ExpressionProviderUtil.class);
   
   private ExpressionProviderUtil() {
   }

   /**
    * {@link ContextConstraint} is a replaceable object for all provided 
    * constraint related to &#064PropertyExpression before they reach the 
    * data providers. Therefore, they are transformed into {@link Constraint} 
    * instance with type information, if &#064PropertyExpression has no value 
    * for targetProperty or the target property name, if its targetProperty array 
    * contains only one value. If &#064PropertyExpression has more than one target 
    * properties for expression then it will be converted into 
    * {@link CompositeConstraint} where each of nested constraints is 
    * {@link PropertyConstraint} with the same type and conjoin set to "OR".
    * 
    * @param method provider method
    * @param out constraint
    * @param ctxConstraint {@link ContextConstraint}
    */
   public static Constraint replaceContextConstraint(
         ExpressionProviderMethod<? extends Annotation> method, Constraint out,
         Constraint ctxConstraint) {
      
      // Relational and composite constraints are changed in place and the same instance is
      // returned. Any other non-context constraint is returned unchanged.
      if (out instanceof ContextConstraint) {
         // Replace the ContextConstraint
         out = replaceContextConstraint(method, ctxConstraint);
      } else if (out instanceof RelationalConstraint) {
         // Check For ContextConstraint in the RelationalConstraint
         out = replaceRelationalContextConstraint(method,
               (RelationalConstraint) out, ctxConstraint);
      } else if (out instanceof CompositeConstraint) {
         // Check For ContextConstraint in the CompositeConstraint
         out = replaceCompositeContextConstraint(method,
               (CompositeConstraint) out, ctxConstraint);
      }
      return out;
   }

   /**
    * Builds the replacement for one ContextConstraint. Unless ctxConstraint is a
    * PropertyConstraint and the method carries a PropertyExpression, ctxConstraint itself is
    * returned, not a copy.
    */
   private static Constraint replaceContextConstraint(
         ExpressionProviderMethod<? extends Annotation> method,
         Constraint ctxConstraint) {
      Constraint out = ctxConstraint; 
      
      if(ctxConstraint instanceof PropertyConstraint && 
           method.getExpressionDescriptor() instanceof PropertyExpression ){
         PropertyExpression exp =
               (PropertyExpression) method.getExpressionDescriptor();
         // With no target properties only the target type is kept; the property name, comparator
         // and value are dropped.
         if (ArrayUtil.isNullOrEmpty(exp.targetProperty())){
            Constraint con = new Constraint();
            con.targetType = ctxConstraint.targetType;
            out = con;
         } else {
            PropertyConstraint propertyConstraint = (PropertyConstraint)ctxConstraint;
            // A single target property gives a new constraint with the property renamed, so
            // ctxConstraint itself is never modified.
            if(exp.targetProperty().length == 1){
               PropertyConstraint newCon = new PropertyConstraint();
               newCon.targetType = propertyConstraint.targetType;
               newCon.comparator = propertyConstraint.comparator;
               newCon.comparableValue = propertyConstraint.comparableValue;
               newCon.propertyName = exp.targetProperty()[0];
               out = newCon;
            } else {
               // An OR constraint needs to be created instead of this PropertyConstraint
               try {
                  // Example: targetProperty {"name", "key"} with value "what" gives "name = 'what'
                  // OR key = 'what'", both with the same comparator and type.
                  String[] targets = exp.targetProperty();
                  CompositeConstraint newCon = new CompositeConstraint();
                  newCon.conjoiner = Conjoiner.OR;
                  newCon.targetType = propertyConstraint.targetType;
                  newCon.nestedConstraints = new Constraint[targets.length];
                  for(int i=0; i<targets.length; i++){
                     // Each target gets its own clone, so setting one property name does not
                     // rename the others or ctxConstraint.
                     PropertyConstraint temp = propertyConstraint.clone();
                     temp.propertyName = targets[i];
                     newCon.nestedConstraints[i] = temp;
                  }
                  out = newCon;
               } catch (CloneNotSupportedException e) {
                  // If cloning fails, out is still ctxConstraint and the context constraint is
                  // returned unreplaced.
                  _logger.error("Error has occurred while replacing ContextConstraint " +
                        "for PropertyConstraint with type [" + 
                        propertyConstraint.targetType + "] and property [" + 
                        propertyConstraint.propertyName + "]!", e);
               }
            }
         }
      }
      return out;
   }

   private static Constraint replaceRelationalContextConstraint(
         ExpressionProviderMethod<? extends Annotation> method, 
         RelationalConstraint rc, Constraint ctxConstraint) {
      
      // Only constraintOnRelatedObject is inspected, recursing through chains of relational
      // constraints.
      if (rc.constraintOnRelatedObject instanceof ContextConstraint) {
         rc.constraintOnRelatedObject =
               replaceContextConstraint(method, ctxConstraint);
      } else if (rc.constraintOnRelatedObject instanceof RelationalConstraint) {
         rc.constraintOnRelatedObject =
               replaceRelationalContextConstraint(method, (RelationalConstraint) rc.constraintOnRelatedObject,
               ctxConstraint);
      } else if (rc.constraintOnRelatedObject instanceof CompositeConstraint) {
         rc.constraintOnRelatedObject =
               replaceCompositeContextConstraint(method,
                     (CompositeConstraint) rc.constraintOnRelatedObject,
                     ctxConstraint);
      }
      return rc;
   }

   private static Constraint replaceCompositeContextConstraint(
         ExpressionProviderMethod<? extends Annotation> method, 
         CompositeConstraint cc, Constraint ctxConstraint) {
      
      // Each slot is overwritten in place. nestedConstraints must not be null.
      for (int i = 0; i < cc.nestedConstraints.length; i++) {
         cc.nestedConstraints[i] =
               replaceContextConstraint(method, cc.nestedConstraints[i],
                     ctxConstraint);
      }
      return cc; 
   }
   
   /**
    * Extracts all {@link PropertySpec} objects from the given 
    * {@link Constraint}, merged by type. Nested constraints of 
    * CompositeConstraint objects are analyzed as well.
    * 
    * @param clz the class of the structures to extract
    * @param obj object
    */
   @SuppressWarnings("unchecked")
   public static <T> List<T> extractStructuresOfType(Class<T> clz, Object obj) {
      // A fresh empty list is returned for null input, for a non-Constraint object, or when clz is
      // not PropertySpec or a subtype.
      List<T> out = new ArrayList<>();
      if (null == obj) {
         return out;
      }
      
      if (obj instanceof Constraint && PropertySpec.class.isAssignableFrom(clz)) {  
      List<PropertySpec> propSpecs =
            getPropertiesForConstraintEvaluation((Constraint) obj);
         if (!ArrayUtil.isNullOrEmpty(propSpecs)) {
            propSpecs = mergePropertySpecs(propSpecs);
            out = (List<T>) propSpecs;
         }
         
         return out;
      }
      
      return out;
   }

   private static List<PropertySpec> getPropertiesForConstraintEvaluation(
         Constraint constraint) {
      List<PropertySpec> out = new ArrayList<>();
      // Context constraints yield a spec with no property names, and property constraints yield
      // one spec each. Relational constraints yield nothing, and composites are walked
      // recursively. Duplicates are kept here and collapsed by the merge.
      if (constraint instanceof ContextConstraint) {
         PropertySpec ps =
               generatePropertySpecFromContextConstraint((ContextConstraint) constraint);
         if (null != ps) {
            out.add(ps);
         }
      } else if (constraint instanceof PropertyConstraint) {
         PropertySpec ps =
               getPropertyForConstraintEvaluation((PropertyConstraint) constraint);
         if (null != ps) {
            out.add(ps);
         }
      } else if (constraint instanceof RelationalConstraint) {
         // do nothing. No properties are listed from this type of constraints.
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         for (Constraint tempConstraint : cc.nestedConstraints) {
            List<PropertySpec> innerValues = getPropertiesForConstraintEvaluation(tempConstraint);
            if (null == innerValues) {
               return null;
            }
            
            if (!innerValues.isEmpty()) {
               out.addAll(innerValues);
            }
         }
      }
      
      return out;
   }

   private static PropertySpec generatePropertySpecFromContextConstraint(
         ContextConstraint tempConstraint) {
      PropertySpec ps = new PropertySpec();
      // The type is the Java class name of the ContextConstraint, not a data type, so it forms its
      // own group when merged.
      ps.type = tempConstraint.getClass().getName();
      ps.propertyNames = new String[]{};
      return ps;
   }

   private static PropertySpec getPropertyForConstraintEvaluation(
         PropertyConstraint tempConstraint) {
      PropertySpec out = null;
      // A constraint with a null or empty target type yields no spec, only a warning.
      if (!StringUtil.isNullOrEmpty(tempConstraint.targetType)) {
         out = new PropertySpec();
         out.type = tempConstraint.targetType;
         // propertyName is copied as is, even if null.
         out.propertyNames = new String[] { tempConstraint.propertyName };
      } else {
         _logger.warn("Empty type was provided in the PropertyConstraint and the " +
               "transform process will be skipped!");
      }
      return out;
   }
   
   /**
    * Merges the given {@link PropertySpec} objects into a list, where each 
    * object represents only one type and all its property names are combined into
    * one {@link PropertySpec} object.
    *  
    * @param specs the list of provided {@link PropertySpec}s
    */
   public static List<PropertySpec> mergePropertySpecs(List<PropertySpec> specs) {
      List<PropertySpec> out = new ArrayList<>();
      if (ArrayUtil.isNullOrEmpty(specs)) {
         return out;
      }
      
      // Specs are grouped by type and names by set, so duplicate names collapse and output order
      // is unspecified. Example: [A:{x}, A:{y,x}, B:{z}] gives A:{x,y} and B:{z}, in any order.
      Map<String,Set<String>> grouping = new HashMap<>();
      for (PropertySpec spec : specs) {
         Set<String> propertyNamesCollection = grouping.get(spec.type);
      
         if (null == propertyNamesCollection) {
            propertyNamesCollection = new HashSet<String>();
         }
         
         // Every spec must have a non-null propertyNames array.
         for (String singlePropertyName : spec.propertyNames) {
            propertyNamesCollection.add(singlePropertyName);
         }
         
         grouping.put(spec.type, propertyNamesCollection);
      }
      
      Set<String> keys = grouping.keySet();
      for (String key : keys) {
         PropertySpec newSpec = new PropertySpec();
         newSpec.type = key;
         Set<String> temp = grouping.get(key);
         
         String[] properties = new String[(null != temp) ? temp.size() : 0];
         int i = 0;
         for (String newProp : temp) {
            properties[i++] = newProp;
         }
         
         newSpec.propertyNames = properties;
         out.add(newSpec);
      }
      
      return out;
   }
  
   /**
    * Check provided constraint traversing through the whole received tree, if there is any 
    * {@link RelationalConstraint} referenced in any of the {@link CompositeConstraint}s.
    * 
    * @param topLevel the top level constraint
    */
   public static boolean checkForRelationalConstraint(
         Constraint topLevel) {
      // True if the top level is relational or any composite at any depth holds one. Once true,
      // later nested constraints are not visited, and relational constraints are not searched
      // inside.
      boolean transformToContain = false;
      if (topLevel instanceof RelationalConstraint) {
         transformToContain = true;
      } else if (topLevel instanceof CompositeConstraint) {
         CompositeConstraint currentCompositeConstraint = (CompositeConstraint) topLevel;
         for (Constraint nested : currentCompositeConstraint.nestedConstraints) {
            transformToContain = transformToContain || checkForRelationalConstraint(nested);
         }
      }
      
      return transformToContain;
   }
}
