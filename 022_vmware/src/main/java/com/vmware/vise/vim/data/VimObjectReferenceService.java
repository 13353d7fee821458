package com.vmware.vise.vim.data;

import com.vmware.vise.data.query.ObjectReferenceService;

/**
 * Object references of the management server: managed object references and their UIDs.
 */
public interface VimObjectReferenceService extends ObjectReferenceService {

   /** The reference of the object of the given type and value on the given server. */
   Object getReference(String resourceObjectType, String resourceId, String serverGuid);

   /** The value of a managed object reference or of its URI. */
   String getValue(Object morefOrUri);
}
