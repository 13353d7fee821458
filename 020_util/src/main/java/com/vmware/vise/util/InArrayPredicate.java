package com.vmware.vise.util;

import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>A predicate which tests if its input is contained in a specified set of targets
 * according to an {@linkplain Equivalence equivalence} relation.</p>
 *
 * @param <T> the input type of this predicate
 */

public class InArrayPredicate<T> implements com.google.common.base.Predicate<T> {
   private final Equivalence<Object> _equivalence;
   /**
    * The array is stored as given, not copied, so later changes to it by the caller change what
    * apply, equals, hashCode and toString see.
    */
   private final T[] _targets;

   /**
    * <p>Creates a new predicate.</p>
    * 
    * @param equivalence the equivalence relation for evaluating equivalence between
    * this predicate's input and its targets.
    * @param targets the targets to evaluate this predicate against.
    * 
    * @throws IllegalArgumentException if {@code equivalence} or {@code targets}
    * is {@code null}.
    */
   @SafeVarargs
   public InArrayPredicate(@Nonnull final Equivalence<Object> equivalence,
         @Nonnull final T... targets) {
      Preconditions.checkArgument(equivalence != null, "equivalence is null");
      Preconditions.checkArgument(targets != null, "targets is null");
      _targets = targets;
      _equivalence = equivalence;
   }

   /**
    * Returns {@code true} if {@code input} is in the set of this predicate's targets
    * previously given; otherwise returns {@code false}.
    * 
    * @param input the input to evaluate this predicate for. May be {@code null}.
    * @return {@code true} iff {@code input} is in the set of this predicate's targets;
    * {@code false} otherwise.
    */
   @Override
   public boolean apply(@Nullable final T input) {
      // An empty targets array makes every input fail. A null input is passed on to the
      // equivalence, and Guava's Equivalence treats null as equivalent only to null.
      for (final Object target : _targets) {
         if (_equivalence.equivalent(input, target)) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Compares the specified object with this predicate for equality.
    * Returns {@code true} if and only if the specified object is also
    * a predicate of this class, the two predicates have equal equivalences
    * and the same targets array (compared by reference).  Note that this
    * predicate's input type is <em>not</em> taken into account.
    */
   @Override
   public boolean equals(@Nullable final Object object) {
      if (this == object) {
         return true;
      }
      if (object instanceof InArrayPredicate<?>) {
         final InArrayPredicate<?> that = (InArrayPredicate<?>) object;
         // Objects.equal on two arrays compares them by reference. Two predicates built from
         // separate arrays with equal contents are therefore unequal.
         return _equivalence.equals(that._equivalence) &&
            Objects.equal(_targets, that._targets);
      }
      return false;
   }

   /**
    * Returns the hash code for this predicate.
    * 
    * <p>The implementation adheres to the typical idioms for defining hash
    * codes and uses calls to {@link Objects#hashCode(Object...)} for hashing
    * the input parameters.</p>
    * 
    * @return the aforementioned hash code
    */
   @Override
   public int hashCode() {
      // Array hashCode is identity-based, which keeps this consistent with equals comparing the
      // targets array by reference.
      return Objects.hashCode(_equivalence, _targets);
   }

   /**
    * <p>Returns a string representation of the predicate.</p>
    * 
    * <p>The returned string is formatted as follows:
    * <pre>
    *    {@link #_equivalence}.equivalentTo({@link Arrays#toString _targets})
    * </pre>
    * , where both parameters are represented as computed from an invocation to
    * {@link String#valueOf(Object)}.</p>
    * 
    * @return the string representation
    */
   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      // Arrays.toString prints the elements, for example "[a, null]", rather than the array's
      // identity.
      sb.append(_equivalence).append(".equivalentTo(")
         .append(Arrays.toString(_targets)).append(")");
      return sb.toString();
   }
}
