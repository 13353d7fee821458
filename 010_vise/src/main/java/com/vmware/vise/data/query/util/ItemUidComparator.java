/*
 * Orders result items by the uid that QueryUtil derives from each item's resourceObject, placing
 * items without an object or a uid before all others.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.util.ValidationUtil;

import java.util.Comparator;

/**
 * <code>Comparator</code> implementation for objects of type
 * <code>ResultItem</code> according to their
 * <code>RefrenceObject.uid</code> value
 */
public final class ItemUidComparator implements Comparator<ResultItem> {

   @Override
   public int compare(ResultItem item1, ResultItem item2) {
      // Null items are rejected by the validation call instead of being ordered.
      ValidationUtil.paramsNotNull(item1, item2);
      if (item1.resourceObject == null && item2.resourceObject == null) {
         return 0;
      }

      if (item1.resourceObject == null) {
         return -1;
      }

      if (item2.resourceObject == null) {
         return 1;
      }

      // The uids are compared with case-sensitive String.compareTo, so "B" sorts before "a".
      String uid1 = QueryUtil.getReferenceUid(item1.resourceObject);
      String uid2 = QueryUtil.getReferenceUid(item2.resourceObject);

      if (uid1 == null && uid2 == null) {
         return 0;
      }
      if (uid1 == null) {
         return -1;
      }
      if (uid2 == null) {
         return 1;
      }
      return uid1.compareTo(uid2);
   }
}
