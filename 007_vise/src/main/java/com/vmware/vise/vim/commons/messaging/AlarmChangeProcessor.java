/*
 * Contract for turning a batch of alarm changes into one PartialUpdate aimed at the given
 * destination.
 */
package com.vmware.vise.vim.commons.messaging;

import com.vmware.cdc.vcenter.AlarmChange;

import java.util.Collection;

public interface AlarmChangeProcessor<T> {

   PartialUpdate<T> process(Collection<AlarmChange> changesToProcess,
         String destination);
}
