package com.vmware.vise.vim.commons.messaging;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Represents an update that contains changes as well as deletions. It is
 * produced by services that process CDC and listen for changes. The main idea
 * is to batch changes and apply them together instead of after each received
 * change.
 * </p>
 *
 * {@link PartialUpdate} can be applied in two modes, depended on what the
 * properties {@link #updates} and {@link #deleted} consist of. If the
 * properties consist of entire managed objects then these entries completely
 * replace the previous objects with the same managed reference. For example if
 * {@link #deleted} stores a list of managed references these objects are removed
 * from the tree. the same applies when the updates list is specified. In order
 * to avoid some actual 'partial updates' client should send a request to the
 * server in order to update the object stored in the tree.
 *
 * As an example lets have following tuples to be the data objects under
 * consideration referenced by index: <br>
 * <i> e1 = Object Reference (1: 2: 3) <br>
 * name: "foo" - used only for printout <br>
 * prop: "original" <br>
 * </i> <br>
 * Case A: When updates contains an object e1 <br>
 * update item e2:
 *
 * <pre>
 *     objRef (1: 2: 3)
 *     prop: original
 * </pre>
 *
 * results in
 *
 * <pre>
 *    a)  objRef (1: 2: 3)
 *        prop: original
 * </pre>
 *
 * Case B: Another form is to specify only the changed properties inside the
 * managed object. the changed props are applied to the corresponding object
 *
 * <pre>
 *     update: objRef (1: 2: 3)
 *             prop: modified
 * </pre>
 *
 * results in
 *
 * <pre>
 *    a)  objRef (1: 2: 3)
 *        prop: modified
 * </pre>
 *
 * The same goes for deletions when:
 *
 * <pre>
 *     delete contains 1: 2: 3
 * </pre>
 *
 * and the item is deleted from the navigation tree indexed in the obj tree by
 * the corresponding object reference
 *
 */
public class PartialUpdate<T> {

   public String                       destination;

   public List<PartialUpdateItem<T>>   updates              = new ArrayList<>();
   public List<ManagedObjectReference> deleted     = new ArrayList<>();

   /**
    * Indicates whether the contents of {@link #updates} are parts of the
    * properties stored in the model or complete instances
    */
   public Boolean                      isDelta              = true;

   public String                       changeId;

   /**
    * Debugging info: at which time the update was sent to the stream tunnel.
    */
   public long                         timeWhenUpdateIsPushedToTheStream;

   /**
    * Debugging info: at which time the CDC change was received by the extractor
    * that will finally resulted in that update being sent to the stream.
    */
   public long                         timeWhenChangeIsReceived;

   /**
    * map containing any extra data to be sent to the ui along with the data
    */
   public Map<String, Object>   metadata = new HashMap<>();

   private PartialUpdate() {
   }

   public String getChangeId() {
      return changeId;
   }

   public void setChangeId(String changeId) {
      this.changeId = changeId;
   }

   public long getTimeWhenUpdateIsPushedToTheStream() {
      return timeWhenUpdateIsPushedToTheStream;
   }

   public void setTimeWhenUpdateIsPushedToTheStream(long timeWhenUpdateIsPushedToTheStream) {
      this.timeWhenUpdateIsPushedToTheStream = timeWhenUpdateIsPushedToTheStream;
   }

   public long getTimeWhenChangeIsReceived() {
      return timeWhenChangeIsReceived;
   }

   public void setTimeWhenChangeIsReceived(long timeWhenChangeIsReceived) {
      this.timeWhenChangeIsReceived = timeWhenChangeIsReceived;
   }

   public static <T> PartialUpdate<T> empty() {
      return new PartialUpdate<T>();
   }

   /**
    * @return true if the PartialUpdate does not specify any update.
    */
   public boolean isEmpty() {
      return updates.isEmpty() && deleted.isEmpty();
   }

   public List<PartialUpdateItem<T>> getUpdates() {
      return updates;
   }

   public void setUpdates(List<PartialUpdateItem<T>> updates) {
      this.updates = updates;
   }

   public List<ManagedObjectReference> getDeleted() {
      return deleted;
   }

   public void setDeleted(List<ManagedObjectReference> deleted) {
      this.deleted = deleted;
   }

   public String getDestination() {
      return destination;
   }

   public void setDestination(String destination) {
      this.destination = destination;
   }

   public PartialUpdate<T> duplicate() {
      final PartialUpdate<T> result = new PartialUpdate<>();
      result.updates = new ArrayList<>(updates);
      result.deleted = new ArrayList<>(deleted);
      result.destination = destination;
      result.isDelta = isDelta;
      result.changeId = changeId;
      result.timeWhenUpdateIsPushedToTheStream = timeWhenUpdateIsPushedToTheStream;
      result.timeWhenChangeIsReceived = timeWhenChangeIsReceived;
      result.metadata = new HashMap<>(metadata);
      return result;
   }

}
