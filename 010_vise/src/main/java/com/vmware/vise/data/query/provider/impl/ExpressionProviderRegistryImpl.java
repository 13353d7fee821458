/*
 * Collects annotated methods of expression providers into four concurrent maps and answers lookups
 * on them: type expressions keyed by a type string, and property, source-relationship and
 * target-relationship expressions keyed by a (type, property) pair. Registration runs the inner
 * annotation processor over the provider's public methods, groups those whose return type fits
 * their expression type, then inserts each with putIfAbsent, so the first registration for a key
 * wins and later ones are logged and dropped. Unregistration walks each map under its own
 * read-write lock and removes entries whose provider has exactly the given class. Property lookups
 * fall back to super types taken from the object model provider registry, and the bulk getters
 * return fresh HashMap copies.
 */
package com.vmware.vise.data.query.provider.impl;

import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.ExpressionProviderLookup;
import com.vmware.vise.data.query.provider.ExpressionProviderMethod;
import com.vmware.vise.data.query.provider.ExpressionProviderRegistry;
import com.vmware.vise.data.query.provider.ExpressionType;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TargetRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TypeExpression;
import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Implementation of {@link ExpressionProviderRegistry} that holds all
 * registered {@link ExpressionProviderMethod}
 */
public class ExpressionProviderRegistryImpl implements
      ExpressionProviderRegistry, ExpressionProviderLookup {

   private static final Logger _logger = LoggerFactory.getLogger(ExpressionProviderRegistryImpl.class);

   /**
    * Source of super-type lists, read only by getSuperTypes when a property lookup misses on the
    * exact type; the constructor rejects null, so it is always set.
    */
   private final ObjectModelProviderRegistryInternal _objectModelProviderRegistry;

   /**
    * Maps the string from TypeExpression.type() to the single method serving it; because inserts
    * use putIfAbsent, the first provider to claim a type keeps it until unregistered.
    */
   private final ConcurrentMap<String, ExpressionProviderMethod<TypeExpression>> _typeExpressionRegister =
         new ConcurrentHashMap<String, ExpressionProviderMethod<TypeExpression>>();
   /**
    * Keyed by (type, property) from PropertyExpression; lookups build the Pair with the same three
    * arguments as registration, so both sides produce equal keys.
    */
   private final ConcurrentMap<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>> _propertyExpressionRegister =
         new ConcurrentHashMap<Pair<String,String>, ExpressionProviderMethod<PropertyExpression>>();
   /**
    * Keyed by (sourceType, property) from SourceRelationshipExpression, built the same way as the
    * property keys.
    */
   private final ConcurrentMap<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>> _sourceRelationshipExpressionRegister =
         new ConcurrentHashMap<Pair<String,String>, ExpressionProviderMethod<SourceRelationshipExpression>>();
   /**
    * Keyed by (targetType, property) from TargetRelationshipExpression, built the same way as the
    * property keys.
    */
   private final ConcurrentMap<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>> _targetRelationshipExpressionRegister =
         new ConcurrentHashMap<Pair<String,String>, ExpressionProviderMethod<TargetRelationshipExpression>>();

   // Lock fields for unregistering operations
   private final ReadWriteLock _typeExpressionLock = new ReentrantReadWriteLock();
   /**
    * Each lock is taken only by the unregister method for the matching map; the register and
    * lookup methods use the concurrent maps without any of these locks.
    */
   private final ReadWriteLock _propertyExpressionLock = new ReentrantReadWriteLock();
   private final ReadWriteLock _sourceRelationshipExpressionLock = new ReentrantReadWriteLock();
   private final ReadWriteLock _targetRelationshipExpressionLock = new ReentrantReadWriteLock();

   /**
    * Processor of the expression annotations defined on the methods of an ExpressionProvider
    */
   private class ExpressionProviderAnnotationProcessor {

      /**
       * Provider whose runtime class is scanned once, in the constructor; the result is read
       * afterwards through getExpressionMethods.
       */
      private final ExpressionProvider _expressionProvider;
      // ExpressionType -> Expression Method -> List of aliases map
      private Map<ExpressionType, Map<Method, List<String>>> _expressionMethods = new HashMap<ExpressionType, Map<Method,List<String>>>();

      /**
       * Constructor
       * @param provider - ExpressionProvider
       */
      public ExpressionProviderAnnotationProcessor(ExpressionProvider provider){
         // The assert only runs when assertions are enabled; otherwise a null provider fails in
         // init at getClass() with a NullPointerException.
         assert(provider != null);

         _expressionProvider = provider;

         // Scanning in the constructor means getExpressionMethods returns a complete map as soon
         // as the object exists, with no separate call needed.
         init();
      }

      /**
       *  Gets the map of expression methods available in the current ExpressionProvider
       * @return expressionMethods map
       */
      public Map<ExpressionType, Map<Method, List<String>>> getExpressionMethods() {
         // Returns the live map, not a copy; registerExpressionProvider only reads it, and each
         // method maps to an alias list that the scan leaves empty.
         return _expressionMethods;
      }

      /**
       * It process all annotations defined in the current ExpressionProvider
       */
      private void init() {
         // Uses the runtime class of the provider, so annotations on a subclass's public methods
         // are seen rather than those of the declared type.
         processMethodAnnotations(_expressionProvider.getClass());
      }

      /**
       * Processes the expression annotations defined on each public
       * method of the given class
       */
      private void processMethodAnnotations(Class<?> c) {

         ValidationUtil.paramsNotNull(c);

         // getMethods yields only public methods, including inherited ones from superclasses and
         // interfaces; an annotated non-public method is never registered.
         Method[] methods = c.getMethods();

         // A class with no public methods leaves the map empty, and registerExpressionProvider
         // then registers nothing.
         if (!ArrayUtil.isNullOrEmpty(methods)) {
            for (Method method : methods) {
               // get method's ExpressionType
               ExpressionType methodExpressionType = getMethodExpressionType(method);

               // Only methods carrying one of the four expression annotations continue past this
               // point.
               if (methodExpressionType == null) {
                  // method doesn't have any ExpressionType defined
                  // In this case expression is not registered at all!
                  continue;
               }

               // list of aliases for the method, registered empty
               List<String> aliases = new ArrayList<String>();
               // A method passes only if its return type can be assigned to one of the types
               // described by its expression type; otherwise it is logged below and left out of
               // the map.
               boolean methodCompatible = checkMethodCompatibility(method, methodExpressionType);

               if(methodCompatible) {
                  // The inner map for an expression type is created on first use; the put at the
                  // end attaches a new map, and re-putting an existing one changes nothing.
                  Map<Method, List<String>> methods2String = _expressionMethods.get(methodExpressionType);
                  if (methods2String == null) {
                     methods2String = new HashMap<Method, List<String>>();
                  }
                  methods2String.put(method, aliases);
                  _expressionMethods.put(methodExpressionType, methods2String);
               } else {
                  // Only a warning is logged; the provider's other methods are still processed and
                  // registered.
                  _logger.warn("The return type of the method '" + c.getName() +
                         "." + method.getName() + "' does not match the type " +
                         "supported by the given expression type! The expected " +
                         "type is one of [" +
                        methodExpressionType.getDescribedTypesString() + "], " +
                        "but the defined type is '" +
                        method.getReturnType().getName() + "'. Method registration " +
                        "will be ignored!" );
               }
            }
         }

      }

      /**
       * It extracts and returns the method's ExpressionType
       * @param method - method from which the ExpressionType is extracted
       * @return ExpressionType for the given method
       */
      private ExpressionType getMethodExpressionType(Method method) {
         // Stays null when the method has none of the four annotations, which the caller treats as
         // skip.
         ExpressionType type = null;
         // If a method carries more than one of the four annotations, whichever getAnnotations
         // lists first decides its type, and the loop breaks there.
         Annotation annotations[] = method.getAnnotations();
         if (!ArrayUtil.isNullOrEmpty(annotations)) {
            for (Annotation a : annotations) {
               if (a instanceof TypeExpression) {
                  type = ExpressionType.getByType(TypeExpression.class);
                  break;
               } else if (a instanceof PropertyExpression) {
                  type = ExpressionType.getByType(PropertyExpression.class);
                  break;
               } else if (a instanceof SourceRelationshipExpression) {
                  type = ExpressionType.getByType(SourceRelationshipExpression.class);
                  break;
               } else if (a instanceof TargetRelationshipExpression) {
                  type = ExpressionType.getByType(TargetRelationshipExpression.class);
                  break;
               }
            }
         }
         return type;
      }

      /**
       * Checks if the returned type of the method conforms to types
       * supported by the given expression type
       * @param method - method to check
       * @param expressionType - ExpressionType to check conformance against
       */
      private boolean checkMethodCompatibility(Method method, ExpressionType expressionType) {
         // Stays false when describedTypes is empty, so such an expression type accepts no method
         // at all.
         boolean compatible = false;
         Class<?>[] describedTypes = expressionType.getDescribedTypes();
         for (Class<?> describedType : describedTypes) {
            // The described type must be the supertype: with a described type Number, a method
            // returning Integer passes, while one returning Object does not.
            if (describedType.isAssignableFrom(method.getReturnType())) {
               compatible = true;
               break;
            }
         }
         return compatible;
      }
   }

   /**
    * Constructor
    *
    * @param objectModelProviderRegistry - registry used to look up super types
    */
   public ExpressionProviderRegistryImpl(ObjectModelProviderRegistryInternal objectModelProviderRegistry) {
      // Rejected here, before any field is set, rather than failing later inside getSuperTypes.
      if(objectModelProviderRegistry == null){
         throw new IllegalArgumentException("objectModelProviderRegistry shouldn't be null");
      }
      _objectModelProviderRegistry = objectModelProviderRegistry;
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public void registerExpressionProvider(ExpressionProvider provider) {

      // The processor's constructor does the whole reflective scan; a null provider is caught only
      // by the assert or by the NullPointerException that follows.
      ExpressionProviderAnnotationProcessor processor = new ExpressionProviderAnnotationProcessor(provider);

      Map<ExpressionType, Map<Method, List<String>>> expressionMethods = processor.getExpressionMethods();

      // Each expression type found is routed to exactly one register method by testing its
      // annotation class; the register methods then re-read the annotation from each method to
      // build the key.
      for (ExpressionType expressionType : expressionMethods.keySet()) {
         if (TypeExpression.class.isAssignableFrom(expressionType.getType())) {
            registerTypeExpressions(provider, expressionMethods.get(expressionType));
         } else if (PropertyExpression.class.isAssignableFrom(expressionType.getType())) {
            registerPropertyExpressions(provider, expressionMethods.get(expressionType));
         } else if (SourceRelationshipExpression.class.isAssignableFrom(expressionType.getType())) {
            registerSourceRelationshipExpressions(provider, expressionMethods.get(expressionType));
         } else if (TargetRelationshipExpression.class.isAssignableFrom(expressionType.getType())) {
            registerTargetRelationshipExpressions(provider, expressionMethods.get(expressionType));
         }
      }

   }


   /**
    *{@inheritDoc}
    */
   @Override
   public void unregisterExpressionProvider(ExpressionProvider provider) {

      // Removal goes by the provider's class, not the instance, so every entry from any instance
      // of exactly this class is removed, one map after another, each under its own lock.
      unregisterTypeExpressions(provider.getClass());
      unregisterPropertyExpressions(provider.getClass());
      unregisterSourceRelationshipExpressions(provider.getClass());
      unregisterTargetRelationshipExpressions(provider.getClass());

   }

   /**
    * Registers all methods annotated with {@link TypeExpression}
    * @param provider - ExpressionProvider
    */
   private void registerTypeExpressions(ExpressionProvider provider, Map<Method, List<String>> methods) {
      // Fails if the processor produced a null method map for this type, which the dispatch loop
      // does not do for keys it found.
      ValidationUtil.paramsNotNull(provider, methods);

      // register all TypeExpressions in ExpressionProvider
      for (Method method : methods.keySet()) {

         // Re-reads the annotation to get the key; the null check skips a method classified under
         // another expression type that happens to lack this annotation.
         TypeExpression annotation = method.getAnnotation(TypeExpression.class);
         if(annotation != null){
            String key = annotation.type();

            ExpressionProviderMethod<TypeExpression> expressionProviderMethod =
                  new ExpressionProviderMethod<TypeExpression>(provider, annotation, method, methods.get(method));

            // putIfAbsent is atomic, so with two providers both annotating type X, whichever call
            // runs first keeps X, and the other gets the existing entry back and is only warned
            // about.
            ExpressionProviderMethod<?> existingProvider = _typeExpressionRegister.putIfAbsent(key, expressionProviderMethod);

            // The losing method is not queued; it stays unregistered even after the winner is
            // removed, until its provider registers again.
            if(existingProvider != null){
               _logger.warn("Did not register expression provider method '"
                     + provider.getClass().getName() + "." + method.getName()
                     + "' for type expression with type='" + key + "' because"
                     + " another expression provider with type expression for " +
               "that type is already registered!");
            }
         }
      }
   }

   /**
    * Registers all methods annotated with {@link PropertyExpression}
    * @param provider - ExpressionProvider
    */
   private void registerPropertyExpressions(ExpressionProvider provider, Map<Method, List<String>> methods) {
      ValidationUtil.paramsNotNull(provider, methods);

      // register all PropertyExpressions in ExpressionProvider
      for (Method method : methods.keySet()) {

         PropertyExpression annotation = method.getAnnotation(PropertyExpression.class);

         if(annotation != null){
            // Type and property together form the key, so one provider can serve many properties
            // of the same type through different methods.
            String type = annotation.type();
            String property = annotation.property();

            ExpressionProviderMethod<PropertyExpression> expressionProviderMethod =
                  new ExpressionProviderMethod<PropertyExpression>(provider, annotation, method, methods.get(method));

            // Uses the same Pair form as getExpressionProviderMethodForProperty, so an entry
            // stored here is found there.
            Pair<String, String> key = new Pair<String, String>(type, property, true);
            ExpressionProviderMethod<?> existingProvider = _propertyExpressionRegister.
                  putIfAbsent(key, expressionProviderMethod);

            if(existingProvider != null){
               _logger.warn("Did not register expression provider method '"
                     + provider.getClass().getName() + "." + method.getName()
                     + "' for property expression with type='" + type + "' and property='" +
               property + "' because another expression provider with property " +
               "expression for these type and property is already registered!");
            }
         }
      }
   }

   /**
    * Registers all methods annotated with {@link SourceRelationshipExpression}
    * @param provider - ExpressionProvider
    */
   private void registerSourceRelationshipExpressions(ExpressionProvider provider, Map<Method, List<String>> methods) {
      ValidationUtil.paramsNotNull(provider, methods);

      // register all SourceRelationshipExpressions in ExpressionProvider
      for (Method method : methods.keySet()) {

         SourceRelationshipExpression annotation = method.getAnnotation(SourceRelationshipExpression.class);

         if(annotation != null){
            // The source type and property form the key, and the lookup builds the same Pair form.
            String sourceType = annotation.sourceType();
            String property = annotation.property();

            ExpressionProviderMethod<SourceRelationshipExpression> expressionProviderMethod =
                  new ExpressionProviderMethod<SourceRelationshipExpression>(provider, annotation, method, methods.get(method));

            // Duplicate (sourceType, property) keys behave as with type expressions: the first one
            // stored wins.
            Pair<String, String> key = new Pair<String, String>(sourceType, property, true);
            ExpressionProviderMethod<?> existingProvider = _sourceRelationshipExpressionRegister.
                  putIfAbsent(key, expressionProviderMethod);

            if(existingProvider != null){
               _logger.warn("Did not register expression provider method '"
                     + provider.getClass().getName() + "." + method.getName()
                     + "' for source relationship expression with type='" + sourceType + "' and property='" +
               property + "' because another expression provider with source relation " +
               "expression for these type and property is already registered!");
            }
         }
      }
   }

   /**
    * Registers all methods annotated with {@link TargetRelationshipExpression}
    * @param provider - ExpressionProvider
    */
   private void registerTargetRelationshipExpressions(ExpressionProvider provider, Map<Method, List<String>> methods) {
      ValidationUtil.paramsNotNull(provider, methods);

      // register all TargetRelationshipExpressions in ExpressionProvider
      for (Method method : methods.keySet()) {

         TargetRelationshipExpression annotation = method.getAnnotation(TargetRelationshipExpression.class);

         if(annotation != null){
            // The target type and property form the key, and the lookup builds the same Pair form.
            String targetType = annotation.targetType();
            String property = annotation.property();

            ExpressionProviderMethod<TargetRelationshipExpression> expressionProviderMethod =
                  new ExpressionProviderMethod<TargetRelationshipExpression>(provider, annotation, method, methods.get(method));

            // Duplicate (targetType, property) keys behave as with type expressions: the first one
            // stored wins.
            Pair<String, String> key = new Pair<String, String>(targetType, property, true);
            ExpressionProviderMethod<?> existingProvider = _targetRelationshipExpressionRegister.
                  putIfAbsent(key, expressionProviderMethod);

            if(existingProvider != null){
               _logger.warn("Did not register expression provider method '"
                     + provider.getClass().getName() + "." + method.getName()
                     + "' for target relationship expression with type='" + targetType + "' and property='" +
               property + "' because another expression provider with target relation " +
               "expression for these type and property is already registered!");
            }
         }
      }
   }

   /**
    * Unregisters all methods annotated with {@link TypeExpression} for
    * the given providerClass
    * @param providerClass - Class type of the ExpressionProvider that is requesting unregistration
    */
   private void unregisterTypeExpressions(Class<?> providerClass){

      // The read lock is held for the scan and swapped for the write lock only around each
      // removal.
      _typeExpressionLock.readLock().lock();

      try {
         Iterator<Map.Entry<String, ExpressionProviderMethod<TypeExpression>>> it =
               _typeExpressionRegister.entrySet().iterator();

         // The ConcurrentHashMap iterator is weakly consistent, so the scan does not throw if the
         // map changes meanwhile, and it.remove deletes the entry last returned by next.
         while (it.hasNext()) {
            Map.Entry<String, ExpressionProviderMethod<TypeExpression>> entry = it.next();
            ExpressionProviderMethod<TypeExpression> expressionProviderMethod = entry.getValue();

            if (checkExpressionProviderMethodForMatch(providerClass, expressionProviderMethod)) {
               // ReentrantReadWriteLock cannot upgrade a held read lock to the write lock, so the
               // read lock must be released first or this thread would block on itself.
               _typeExpressionLock.readLock().unlock();
               _typeExpressionLock.writeLock().lock();

               it.remove();

               // Taking the read lock back before releasing the write lock is the permitted
               // downgrade, so the thread always holds exactly one read lock when the loop
               // resumes.
               _typeExpressionLock.readLock().lock();
               _typeExpressionLock.writeLock().unlock();
            }
         }
      } finally {
         // Balances the lock taken at the start and each re-lock inside the loop, even if the
         // iteration throws.
         _typeExpressionLock.readLock().unlock();
      }

   }

   /**
    * Unregisters all methods annotated with {@link PropertyExpression} for
    * the given providerClass
    * @param providerClass - Class type of the ExpressionProvider that is requesting unregistration
    */
   private void unregisterPropertyExpressions(Class<?> providerClass){

      // Same read-then-write pattern as unregisterTypeExpressions, applied to the property
      // register with its own lock.
      _propertyExpressionLock.readLock().lock();
      try {
         Iterator<Map.Entry<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>>> it =
               _propertyExpressionRegister.entrySet().iterator();

         while (it.hasNext()) {
            Map.Entry<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>> entry = it.next();
            ExpressionProviderMethod<PropertyExpression> expressionProviderMethod = entry.getValue();
            if (checkExpressionProviderMethodForMatch(providerClass, expressionProviderMethod)) {
               // Releases the read lock before taking the write lock, because this lock type
               // cannot upgrade a held read lock.
               _propertyExpressionLock.readLock().unlock();
               _propertyExpressionLock.writeLock().lock();
               it.remove();
               // Downgrades back to the read lock so the finally block releases exactly one hold.
               _propertyExpressionLock.readLock().lock();
               _propertyExpressionLock.writeLock().unlock();
            }
         }
      } finally {
         _propertyExpressionLock.readLock().unlock();
      }

   }

   /**
    * Unregisters all methods annotated with {@link SourceRelationshipExpression} for
    * the given providerClass
    * @param providerClass - Class type of the ExpressionProvider that is requesting unregistration
    */
   private void unregisterSourceRelationshipExpressions(Class<?> providerClass) {
      // Same pattern as unregisterTypeExpressions, on the source-relationship register and its
      // lock.
      _sourceRelationshipExpressionLock.readLock().lock();
      try {
         Iterator<Map.Entry<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>>> it =
               _sourceRelationshipExpressionRegister.entrySet().iterator();

         while (it.hasNext()) {
            Map.Entry<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>> entry = it.next();
            ExpressionProviderMethod<SourceRelationshipExpression> expressionProviderMethod = entry.getValue();
            if (checkExpressionProviderMethodForMatch(providerClass, expressionProviderMethod)) {
               _sourceRelationshipExpressionLock.readLock().unlock();
               _sourceRelationshipExpressionLock.writeLock().lock();
               it.remove();
               _sourceRelationshipExpressionLock.readLock().lock();
               _sourceRelationshipExpressionLock.writeLock().unlock();
            }
         }
      } finally {
         _sourceRelationshipExpressionLock.readLock().unlock();
      }

   }

   /**
    * Unregisters all methods annotated with {@link TargetRelationshipExpression} for
    * the given providerClass
    * @param providerClass - Class type of the ExpressionProvider that is requesting unregistration
    */
   private void unregisterTargetRelationshipExpressions(Class<?> providerClass) {

      // Same pattern as unregisterTypeExpressions, on the target-relationship register and its
      // lock.
      _targetRelationshipExpressionLock.readLock().lock();

      try {
         Iterator<Map.Entry<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>>> it =
               _targetRelationshipExpressionRegister.entrySet().iterator();

         while (it.hasNext()) {
            Map.Entry<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>> entry = it.next();
            ExpressionProviderMethod<TargetRelationshipExpression> expressionProviderMethod = entry.getValue();
            if (checkExpressionProviderMethodForMatch(providerClass, expressionProviderMethod)) {
               _targetRelationshipExpressionLock.readLock().unlock();
               _targetRelationshipExpressionLock.writeLock().lock();
               it.remove();
               _targetRelationshipExpressionLock.readLock().lock();
               _targetRelationshipExpressionLock.writeLock().unlock();
            }
         }
      } finally {
         _targetRelationshipExpressionLock.readLock().unlock();
      }

   }

   /**
    * Checks if the given expressionProviderMethod's class type is same
    * as the given providerClass
    *
    * @param providerClass
    * @param expressionProviderMethod
    * @return true if the provider of the method is of the given class
    */
   private boolean checkExpressionProviderMethodForMatch(Class<?> providerClass, ExpressionProviderMethod<? extends Annotation> expressionProviderMethod) {

      // Exact class equality: if B extends A, unregistering an instance of A leaves the entries
      // registered by a B instance in place.
      return providerClass.equals(expressionProviderMethod.getExpressionProvider().getClass());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ExpressionProviderMethod<TypeExpression> getExpressionProviderMethodForType(
         String type) {

      // A null or empty type returns null without touching the map, the same as a type with no
      // registration.
      if (!StringUtil.isNullOrEmpty(type)) {
         return _typeExpressionRegister.get(type);
      }

      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<String, ExpressionProviderMethod<TypeExpression>> getAllExpressionProviderMethodsForType() {

      // Copies entries into a new HashMap, so the caller can change the result without affecting
      // the register.
      Map<String, ExpressionProviderMethod<TypeExpression>> result =
            new HashMap<String, ExpressionProviderMethod<TypeExpression>>();
      Set<String> keys = _typeExpressionRegister.keySet();
      for (String key : keys) {
         result.put(key, _typeExpressionRegister.get(key));
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ExpressionProviderMethod<PropertyExpression> getExpressionProviderMethodForProperty(
         String type, String property) {

      ExpressionProviderMethod<PropertyExpression> result = null;
      // Both parts must be non-empty; otherwise the method returns null and no super-type search
      // is made.
      if (!StringUtil.isNullOrEmpty(type) && !StringUtil.isNullOrEmpty(property)) {
         result = _propertyExpressionRegister.get(new Pair<String, String>(type,
               property, true));

         // if is not found for the current type
         // try and locate the method registration
         // for the current type's super types
         if (result == null) {
            // Example: with no entry for ("B","name") and super types ["A","Object"], the key
            // ("A","name") is tried first, and if found it is returned without checking "Object";
            // array order decides which ancestor wins.
            String[] superTypes = getSuperTypes(type);
            if (superTypes != null) {
               for (int i = 0; i < superTypes.length; i++) {
                  ExpressionProviderMethod<PropertyExpression>
                     ref = _propertyExpressionRegister.get(new Pair<String, String>(superTypes[i],
                        property, true));
                  if (ref != null) {
                     result = ref;
                     break;
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>> getAllExpressionProviderMethodsForProperty(
         String type) {
      // Matches only entries whose key's first element equals the type exactly; unlike the single
      // lookup above, super types are not searched.
      if (!StringUtil.isNullOrEmpty(type)) {
         Map<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>> result =
               new HashMap<Pair<String,String>, ExpressionProviderMethod<PropertyExpression>>();
         Set<Pair<String, String>> keys = _propertyExpressionRegister.keySet();
         for (Pair<String, String> key : keys) {
            if (type.equals(key.first)) {
               result.put(key, _propertyExpressionRegister.get(key));
            }
         }
         return result;
      } else {
         // A null or empty type means no filter, so every property registration is returned.
         return getAllExpressionProviderMethodsForProperty();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>> getAllExpressionProviderMethodsForProperty() {
      Map<Pair<String, String>, ExpressionProviderMethod<PropertyExpression>> result =
            new HashMap<Pair<String,String>, ExpressionProviderMethod<PropertyExpression>>();
      Set<Pair<String, String>> keys = _propertyExpressionRegister.keySet();
      for (Pair<String, String> key : keys) {
         result.put(key, _propertyExpressionRegister.get(key));
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ExpressionProviderMethod<SourceRelationshipExpression> getExpressionProviderMethodForSourceRelation(
         String sourceType, String property) {
      // An exact-key lookup only; unlike property lookup, no super-type fallback is tried.
      if (!StringUtil.isNullOrEmpty(sourceType) &&
            !StringUtil.isNullOrEmpty(property)) {
         return _sourceRelationshipExpressionRegister.get(
               new Pair<String, String>(sourceType, property, true));
      }
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>> getAllExpressionProviderMethodsForSourceRelation(
         String sourceType) {
      // Filters by the source type in the key's first element; a null or empty source type returns
      // all source-relationship entries.
      if (!StringUtil.isNullOrEmpty(sourceType)) {
         Map<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>> result =
               new HashMap<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>>();

         Set<Pair<String, String>> keys = _sourceRelationshipExpressionRegister.keySet();
         for (Pair<String, String> key : keys) {
            if (sourceType.equals(key.first)) {
               result.put(key, _sourceRelationshipExpressionRegister.get(key));
            }
         }
         return result;
      } else {
         return getAllExpressionProviderMethodsForSourceRelation();
      }

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>> getAllExpressionProviderMethodsForSourceRelation() {
      Map<Pair<String, String>, ExpressionProviderMethod<SourceRelationshipExpression>> result =
            new HashMap<Pair<String,String>, ExpressionProviderMethod<SourceRelationshipExpression>>();
      Set<Pair<String, String>> keys = _sourceRelationshipExpressionRegister.keySet();
      for (Pair<String, String> key : keys) {
         result.put(key, _sourceRelationshipExpressionRegister.get(key));
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ExpressionProviderMethod<TargetRelationshipExpression> getExpressionProviderMethodForTargetRelation(
         String targetType, String property) {

      // An exact-key lookup only, returning null when either argument is null or empty.
      if (!StringUtil.isNullOrEmpty(targetType) &&
            !StringUtil.isNullOrEmpty(property)) {
         return _targetRelationshipExpressionRegister.get(
               new Pair<String, String>(targetType, property, true));
      }

      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>> getAllExpressionProviderMethodsForTargetRelation(
         String targetType) {

      // Filters by the target type in the key's first element; a null or empty target type returns
      // all target-relationship entries.
      if (!StringUtil.isNullOrEmpty(targetType)) {
         Map<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>> result =
               new HashMap<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>>();
         Set<Pair<String, String>> keys = _targetRelationshipExpressionRegister.keySet();
         for (Pair<String, String> key : keys) {
            if (targetType.equals(key.first)) {
               result.put(key, _targetRelationshipExpressionRegister.get(key));
            }
         }
         return result;
      } else {
         return getAllExpressionProviderMethodsForTargetRelation();
      }

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>> getAllExpressionProviderMethodsForTargetRelation() {
      Map<Pair<String, String>, ExpressionProviderMethod<TargetRelationshipExpression>> result =
            new HashMap<Pair<String,String>, ExpressionProviderMethod<TargetRelationshipExpression>>();
      Set<Pair<String, String>> keys = _targetRelationshipExpressionRegister.keySet();
      for (Pair<String, String> key : keys) {
         result.put(key, _targetRelationshipExpressionRegister.get(key));
      }
      return result;
   }

   /**
    * Returns the super types of the given type from the first object model
    * provider that knows them, or null
    */
   private String[] getSuperTypes(String type) {

      String[] superTypes = null;

      // The list comes from the object model provider registry; a null list is treated the same as
      // no providers.
      List<ObjectModelProvider> modelProviders = getAllObjectModelProviders();

      if (modelProviders != null) {
         // Holds the list's monitor while iterating, so any code that locks the same list cannot
         // modify it during the scan.
         synchronized (modelProviders) {
            for (ObjectModelProvider provider : modelProviders) {
               // The first provider returning a non-null array ends the search, even if that array
               // is empty, so later providers are not asked.
               superTypes = provider.getSuperTypes(type);
               if (superTypes != null) {
                  break;
               }
            }
         }
      }

      // Null when no provider knows the type, which makes the property lookup return null after
      // its exact-key miss.
      return superTypes;
   }

   /**
    * Asks the registry again on every call, so providers added after construction are included in
    * later super-type searches.
    */
   private List<ObjectModelProvider> getAllObjectModelProviders() {
      return _objectModelProviderRegistry.getAllObjectModelProviders();
   }

}
