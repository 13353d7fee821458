/*
 * Contract for turning a list of resource changes into one PartialUpdate.
 */
package com.vmware.vise.vim.commons.messaging;

import com.vmware.cdc.vcenter.ResourceChange;

import java.util.List;

public interface CdcProcessor<T> {

   PartialUpdate<T> process(List<ResourceChange> changesToProcess);
}
