package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.ResultSet;

/**
 * This container holds information about execution result sets.
 * It includes:
 * <li>The result set itself
 * <li>Execution information - sorted, paged
 */
public final class ResultSetInfo {

   private final ResultSet _resultSet;

   /**
    * Indicates whether the result-set is ordered.
    */
   private final boolean _sorted;

   /**
    * Indicates whether the result-set is paged.
    */
   private final boolean _paged;

   /**
    * Makes a simple containment of a result set.
    *
    * @param rs
    * @param sorted
    * @param paged
    */
   private ResultSetInfo(ResultSet rs, boolean sorted, boolean paged) {
      this._resultSet = rs;

      // A null or empty result set is forced to sorted and paged whatever the arguments say, since
      // there is nothing to order or page. For example, (emptyRs, false, false) still reports true
      // for both.
      if (rs != null && rs.items != null
            && rs.items.length != 0) {
         _sorted = sorted;
         _paged = paged;
      } else {
         // Empty result does not need processing
         _sorted = true;
         _paged = true;
      }
   }

   /**
    * Build the result information with the flags sorted and paged
    *
    * @param rs
    *           ResultSet to contain
    * @param sorted
    * @param paged
    * @return the newly created object
    */
   public static ResultSetInfo getResultSetInfo(ResultSet rs, boolean sorted,
         boolean paged) {

      return new ResultSetInfo(rs, sorted, paged);
   }

   /**
    * Build the result information with the sorted flag
    *
    * @param rs
    *           source result set to be contained
    * @param sorted
    *           Whether the result set is ordered
    * @return the newly created object
    */
   public static ResultSetInfo getResultSetInfo(ResultSet rs, boolean sorted) {
      // A non-empty result built with this overload is always reported as not paged.
      return new ResultSetInfo(rs, sorted, false);
   }

   /**
    * Builds a holder from the provided {@link ResultSet} applying all
    * information options from another holder.
    *
    * @param source
    *           the source holder to take the info from
    * @return the newly created object
    */
   public static ResultSetInfo getResultSetInfo(ResultSetInfo source,
         ResultSet newResultSet) {

      // Flags come from source but are evaluated again. An empty newResultSet still forces both to
      // true. The source must be non-null.
      return new ResultSetInfo(newResultSet, source.isSorted(), source.isPaged());
   }

   /**
    * Gets the contained result set instance
    *
    * @return the {@link ResultSet}
    */
   public ResultSet getResultSet() {
      // May be null. A null set is treated as empty.
      return _resultSet;
   }

   /**
    * A flag indicating that the actual result set is ordered.
    * <br/>
    * <b>Note:</b> An empty result set is always sorted.
    *
    * @return whether the result set is sorted
    */
   public boolean isSorted() {
      return _sorted;
   }

   /**
    * A flag indicating whether the result set is paged.
    * <br/>
    * <b>Note:</b> An empty result set is always paged.
    *
    * @return whether the result set is paged
    */
   public boolean isPaged() {
      return _paged;
   }

   /**
    * Gets the number of items in the contained result set
    *
    * @return the number of items in contained result set
    */
   public int getItemCount() {
      // A null set or null items counts as 0.
      return _resultSet != null && _resultSet.items != null
            ? _resultSet.items.length
            : 0;
   }

   /**
    * Just creates a {@link ResultSetInfo} wrapping an empty
    * (non-null, non-error) {@link ResultSet}
    *
    * @param queryName
    *           Name of the query.
    * @return the newly created object
    */
   public static ResultSetInfo newEmptyResultSetInfo(String queryName) {
      ResultSet rs = new ResultSet();
      // A null name becomes "", so queryName is never null here.
      rs.queryName = queryName != null ? queryName : "";
      return ResultSetInfo.getResultSetInfo(rs, true, true);
   }

   /**
    * Just creates a {@link ResultSetInfo} wrapping an empty
    * (non-null, non-error) {@link ResultSet}
    *
    * @return the newly created object
    */
   public static ResultSetInfo newEmptyResultSetInfo() {
      return newEmptyResultSetInfo(null);
   }

   /**
    * Creates a {@link ResultSetInfo} containing an error
    *
    * @param error
    *           to store in the {@link ResultSet}
    * @return the new object
    */
   public static ResultSetInfo createErrorResult(Exception error) {
      ResultSet rs = new ResultSet();
      rs.error = error;
      // Both flags are true, so the error result is never sorted or paged further.
      return ResultSetInfo.getResultSetInfo(rs, true, true);
   }
}
