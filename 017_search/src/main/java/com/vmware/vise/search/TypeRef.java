package com.vmware.vise.search;

import com.vmware.vise.metadata.ObjectModelProvider;

/**
 * An interface to the type of an object in the search model.
 *
 */
public final class TypeRef {
   private static final String[] EMPTY_TYPE_ARRAY = new String[]{};
   private final ObjectModelProvider _provider;
   private final String _name;
   
   /**
    * Creates a new TypeRef based on an object type name, and an ObjectModelProvider.
    * 
    * @param name
    * @param provider
    */
   public TypeRef(String name, ObjectModelProvider provider) {
      // Both arguments are required. Equality and hashing later rely on a non-null name.
      if (name == null) {
         throw new IllegalArgumentException("name param cannot be null");
      }
      if (provider == null) {
         throw new IllegalArgumentException("provider param cannot be null");
      }
      _name = name;
      _provider = provider;
   }
   
   /**
    * Returns the name of this TypeRef.
    */
   public String getName() {
      return _name;
   }
   
   /**
    * Tests whether the type referenced by the given TypeRef is assignable to this type.
    * 
    * Note as a side-effect that all types are assignable to themselves.
    * 
    * Example 1:
    * If "B" extends "A", "B" is assignable to "A".
    * 
    * Example 2:
    * If "A" extends "B":
    * (single inheritance)
    * "A" is NOT assignable to "B".
    * 
    * @param toType the TypeRef to test for assignability to this type
    * @return true if the given TypeRef is this type or one of its subtypes
    */
   public boolean isAssignableFrom(TypeRef toType) {
      if (toType == null) {
         return false;
      }
      
      // Equality is by name only, so a type with the same name but a different provider still
      // counts as assignable.
      if (this.equals(toType)) {
         return true;
      }
      
      // Super types come from the argument's provider, not from this one. If "B" reports super
      // types ["A"], then A.isAssignableFrom(B) is true.
      final String[] superTypes = toType._provider.getSuperTypes(toType.getName());
      if (superTypes == null) {
         return false;
      }
      
      //if this == superType: good
      for (String superType : superTypes) {
         if (_name.equals(superType)) {
            return true;
         }
      }
      
      //no superType matched
      return false;
   }
   
   /**
    * Tests whether this type reference is an instance of the given type, i.e. if they are of the same type
    * or if this type is a descendant of the given type.
    * 
    * @param givenTypeName the type to test against
    * @return true if this type is "givenTypeName",
    * or if it is a subtype of it; false otherwise
    */
   public boolean isInstanceOf(String givenTypeName) {
      if (givenTypeName == null) {
         return false;
      }
      
      if (givenTypeName.equals(_name)) {
         return true;
      }
      
      // Uses this type's own provider, so the result depends on which provider the TypeRef was
      // built with.
      final String[] superTypes = getSuperTypes();
      if (superTypes == null) {
         return false;
      }
      
      for (String s : superTypes) {
         if (givenTypeName.equals(s)) {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Returns the super types for this TypeRef.
    */
   public String[] getSuperTypes() {
      // Never returns null. A provider returning null is mapped to an empty array.
      final String superTypes[] = _provider.getSuperTypes(_name);
      if (superTypes != null) {
         return superTypes;
      } else {
         return EMPTY_TYPE_ARRAY;
      }
   }
   
   /**
    * Returns the immediate super type for this TypeRef.
    */
   public String getImmediateSuperType() {
      return _provider.getImmediateSuperType(_name);
   }
   
   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      
      if (obj instanceof TypeRef) {
         final TypeRef rhs = (TypeRef)obj;
         // Providers are ignored. Two TypeRefs with equal names are equal, matching hashCode.
         return _name.equals(rhs.getName());
      }
      
      return false;
   }
   
   /**
    * Acts as {@link #equals} except case-insensitive.
    * @param obj
    */
   public boolean equalsIgnoreCase(Object obj) {
      // This is not matched by hashCode, so names that differ only in case stay distinct in hashed
      // collections.
      if (obj == this) {
         return true;
      }
      
      if (obj instanceof TypeRef) {
         final TypeRef rhs = (TypeRef)obj;
         return _name.equalsIgnoreCase(rhs.getName());
      }
      
      return false;
   }
   
   @Override
   public int hashCode() {
      return _name.hashCode();
   }
   
   @Override
   public String toString() {
      return _name;
   }
}
