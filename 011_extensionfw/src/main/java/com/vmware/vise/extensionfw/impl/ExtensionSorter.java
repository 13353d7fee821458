package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders extensions by placing each one right after the extension that
 * should precede it.
 * 
 * This sorter is a one time use object: create an instance of it, sort the
 * list with it and discard it. If the data set changes (extensions
 * added/removed) another instance must be created.
 */
public class ExtensionSorter {
   /**
    * Pseudo id. An extension listing it goes first, whatever other preceding ids it also lists.
    */
   private static final String FIRST_ID = "NULL";

   /**
    * This is the list that will be sorted. It is replaced in place by the
    * sorted result.
    */
   private List<ExtensionInfo> _extensions;
   
   /**
    * Lists of extensions keyed by the ID of the extension they should
    * follow. Within a bucket, extensions keep the order in which they
    * appeared in the original _extensions list.
    */
   private Map<String, List<ExtensionInfo>> _buckets = 
         new HashMap<String, List<ExtensionInfo>>();

   /**
    * Result of the sorting.
    */
   private List<ExtensionInfo> _sortedExtensions;

   /**
    * A helper set to exclude duplication in the sorting process.
    */
   private Set<String> _sortedExtensionIds;

   /**
    * Starts buckets. Extensions with preceding ID "NULL" go to the 
    * first bucket.
    * 
    * @param extensions
    */
   public void sort(List<ExtensionInfo> extensions) {
      // Sorts the caller's list in place.
      _extensions = extensions;
      // extensions that end up in no bucket
      List<ExtensionInfo> toRemove = new LinkedList<ExtensionInfo>(extensions);

      // fill-in buckets
      for (ExtensionInfo cur : _extensions) {
         Set<String> preceedingIds = cur.getPrecedingIds();
         if (preceedingIds == null)
            continue;

         // see if the preceeding is in the list
         String found = getPrecedingExtensionId(preceedingIds);
         if (found == null)
            continue;

         addToBucket(found, cur, toRemove);
      }

      // With no buckets, the list is left untouched and getSortedExtensions returns null.
      if (_buckets.isEmpty() == true)
         return;

      // OK, something is in the buckets, lets do the sorting
      int size = _extensions.size();
      _sortedExtensions = new ArrayList<ExtensionInfo>(size);
      _sortedExtensionIds = new HashSet<String>(size);

      // start with new first
      List<ExtensionInfo> firstList = _buckets.get(FIRST_ID);
      if (firstList != null) {
         // The "NULL" bucket comes first, then each root followed recursively by its bucket chain.
         addSortedExtensions(firstList);
      }

      // proceed with extensions that carried the chain of buckets
      addSortedExtensions(toRemove);

      // extensions whose predecessors only name each other go last
      addSortedExtensions(_extensions);

      // put sorted list in place
      _extensions.clear();
      _extensions.addAll(_sortedExtensions);
   }

   /**
    * @return the list with sorted extensions
    */
   public List<ExtensionInfo> getSortedExtensions() {
      return _sortedExtensions;
   }

   
   /**
    * Check if there is an extension in the pile that can be used as previous
    * extension.
    * 
    * @param preceedingIds IDs of extension that should precede the one in 
    * question
    * @return ID of a candidate extension to be considered as preceding one. 
    * The candidate could be in the list or it could be the pseudo ID "NULL" 
    * which puts extensions first.
    */
   private String getPrecedingExtensionId(Set<String> preceedingIds) {
      if (preceedingIds.contains(FIRST_ID) == true)
         return FIRST_ID;

      for (ExtensionInfo cur : _extensions) {
         // explicit predecessor notation
         if (preceedingIds.contains(cur.getId()) == true) {
            return cur.getId();
         }
      }

      // nothing is found.
      return null;
   }

   /**
    * Puts extension as a child under the extension that should precede it. 
    * 
    * @param predecessorId
    * @param extension
    * @param extensions 
    */
   private void addToBucket(String predecessorId, ExtensionInfo extension, 
         List<ExtensionInfo> extensions) {
      List<ExtensionInfo> bucketList = _buckets.get(predecessorId);
      if (bucketList == null) {
         bucketList = new ArrayList<ExtensionInfo>();
         _buckets.put(predecessorId, bucketList);
      }
      
      bucketList.add(extension);
      // Removes the first element equal to the extension.
      extensions.remove(extension);
   }

   /**
    * Helper to recursively carry the sorted extension chain. Extensions that
    * shouldn't be moved are carried "as is". If a move is needed, it goes
    * right after the extension that is designated to precede it. 
    * 
    * @param list
    */
   private void addSortedExtensions(List<ExtensionInfo> list) {
      for (ExtensionInfo cur : list) {
         // An extension reached through more than one chain is placed once, at its first position.
         // This also stops recursion on a repeated id.
         if (_sortedExtensionIds.add(cur.getId()) == false) {
            // do not duplicate
            continue;
         }
         _sortedExtensions.add(cur);

         // or follow bucket chain
         List<ExtensionInfo> next = _buckets.get(cur.getId());
         if (next != null)
            addSortedExtensions(next);
      }
   }
}
