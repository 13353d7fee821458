package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.TypeDescriptor;

/**
 * This class is intended to hold a {@link TypeDescriptor}
 * and its corresponding {@link TypeOwnership}.
 */
public class TypeDescriptorEx {
   private final TypeDescriptor _typeDescriptor;
   private final TypeOwnership _ownership;

   public TypeDescriptorEx(TypeDescriptor typeDescriptor) {
      this(typeDescriptor, null);
   }

   public TypeDescriptorEx(TypeDescriptor typeDescriptor, TypeOwnership ownership) {
      if (typeDescriptor == null) {
         throw new IllegalArgumentException("The typeDescriptor shouldn't be null");
      }
      _typeDescriptor = typeDescriptor;
      // A null ownership defaults to COMMON, so getOwnership() never returns null.
      _ownership = (ownership != null) ? ownership : TypeOwnership.COMMON;
   }

   public TypeDescriptor getTypeDescriptor() {
      return _typeDescriptor;
   }

   public TypeOwnership getOwnership() {
      return _ownership;
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("typeDescriptor: [").append(_typeDescriptor.toString()).append("], ")
         .append("ownership: ").append(_ownership);

      return sb.toString();
   }

   /**
    * A helper method that extracts the type descriptors from the given array
    * and returns them in a new array of the same length.
    *
    * @param typeDescriptorExs the array, possibly containing {@code null}s.
    *
    * @return the array with the type descriptors of the given array, with
    * {@code null} where the given array has {@code null};
    * {@code null} if {@code typeDescriptorExs == null}.
    */
   public static TypeDescriptor[] toTypeDescriptors(TypeDescriptorEx[]typeDescriptorExs) {
      // Positions are preserved: the result has the same length, with null wherever the input
      // entry was null. This lets callers match results to inputs by index.
      if (typeDescriptorExs == null) {
         return null;
      }
      int length = typeDescriptorExs.length;
      TypeDescriptor[] result = new TypeDescriptor[length];
      for (int i=0; i <length; i++) {
         TypeDescriptorEx tdEx = typeDescriptorExs[i];
         result[i] = (tdEx != null) ? tdEx.getTypeDescriptor() : null;
      }
      return result;
   }
}
