package com.vmware.vise.search.transport;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.concurrent.ExecutionException;

/**
 * Tag service API.
 */
public interface TagService {

   /**
    * Create a new tag.
    *
    * @param categoryObj
    *           category of the new tag
    * @param tagSpec
    *           the spec for creating the new tag
    * @return the {@link ManagedObjectReference} of the created tag
    * @throws InterruptedException
    * @throws ExecutionException
    */
   ManagedObjectReference createTag(ManagedObjectReference categoryObj,
      TagInfo tagSpec) throws InterruptedException, ExecutionException;

   /**
    * Create a new category.
    *
    * @param categorySpec
    *           the spec for creating the new category
    * @return the {@link ManagedObjectReference} of the created category
    * @throws InterruptedException
    * @throws ExecutionException
    */
   ManagedObjectReference createCategory(CategoryInfo categorySpec)
      throws InterruptedException, ExecutionException;

   /**
    * Update the specified category.
    *
    * @param categoryObj
    *           category to be updated
    * @param categorySpec
    *           the spec for updating the category
    * @throws InterruptedException
    * @throws ExecutionException
    */
   void updateCategory(ManagedObjectReference categoryObj,
      CategoryInfo categorySpec) throws InterruptedException,
      ExecutionException;

   /**
    * Attach the specified tags on the specified objects.
    *
    * @param objectArray
    *           list of ManagedObjectReference to attach the tags to
    * @param tagUris
    *           URI of the tags to attach
    * @return Errors if any during the operation
    * @throws InterruptedException
    * @throws ExecutionException
    */
   TagManager.AttachTagsResult[] attachTags(ManagedObjectReference[] objectArray,
      URI[] tagUris) throws InterruptedException, ExecutionException;

   /**
    * Detach the specified tags on the specified objects.
    *
    * @param objectArray
    *           list of ManagedObjectReference to detach the tags from
    * @param tagUris
    *           URI of the tags to detach
    * @return Errors if any during the operation
    * @throws InterruptedException
    * @throws ExecutionException
    */
   TagManager.DetachTagsResult[] detachTags(ManagedObjectReference[] objectArray,
      URI[] tagUris) throws InterruptedException, ExecutionException;

   /**
    * Update the specified tag.
    *
    * @param tagObj
    *           tag to be updated
    * @param tagSpec
    *           the spec for updating the tag
    * @throws InterruptedException
    * @throws ExecutionException
    */
   void updateTag(ManagedObjectReference tagObj, TagInfo tagSpec)
      throws InterruptedException, ExecutionException;

   /**
    * Delete the specified tag.
    *
    * @param tagObj
    *           the tag to be deleted
    * @throws InterruptedException
    * @throws ExecutionException
    */
   void deleteTag(ManagedObjectReference tagObj) throws InterruptedException,
      ExecutionException;

   /**
    * Delete the specified category.
    *
    * @param categoryObj
    *           the category to be deleted
    * @throws InterruptedException
    * @throws ExecutionException
    */
   void deleteCategory(ManagedObjectReference categoryObj)
      throws InterruptedException, ExecutionException;
}
