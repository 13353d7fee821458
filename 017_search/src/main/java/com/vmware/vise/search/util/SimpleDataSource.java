package com.vmware.vise.search.util;

/**
 * This is a simple way to obtain sequences of items from any data source. It is modeled after the
 * iterator pattern, but rather than enclosing certain collection, this is to be implemented as a wrapper
 * on any data access logic. The implementation decides how those items get stored (if at all). In case of
 * concurrent iteration via a single shared data source, the user of this mechanism should implement the
 * synchronization on {@code next()} access.
 * @param <T> the {@code SimpleDataSource}'s type
 */
public interface SimpleDataSource<T> {

   /**
    * Obtain the next item after the one obtained from the last call. It is assumed that the order of items is
    * the same between calls for a single instance of {@code SimpleDataSource<T>}. If no items are found, an
    * empty item is returned.
    * @return the next item or an empty item
    */
   T next();
}
