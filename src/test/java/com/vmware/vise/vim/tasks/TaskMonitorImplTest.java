package com.vmware.vise.vim.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.StandaloneDataServicesUtil;
import com.vmware.vise.vim.tasks.impl.TaskMonitorImpl;

/**
 * Waiting for tasks through the data service, whose task "info" property moves on each query
 * (as the server's tasks do between two polls).
 */
public class TaskMonitorImplTest {

   /** Answers the "info" of tasks; each task goes through its states, one per query. */
   private static class TaskDataService implements DataService {
      final Map<ManagedObjectReference, TaskInfo.State[]> states = new HashMap<>();
      final Map<ManagedObjectReference, Integer> polls = new HashMap<>();
      final Map<ManagedObjectReference, TaskInfo> lastInfo = new HashMap<>();
      int queries;

      @Override
      public Response getData(RequestSpec request) {
         queries++;
         List<ResultItem> items = new ArrayList<>();
         for (Object target : targets(request.querySpec[0].resourceSpec.constraint)) {
            ManagedObjectReference task = (ManagedObjectReference) target;
            int poll = polls.merge(task, 1, Integer::sum) - 1;
            TaskInfo.State[] path = states.get(task);
            TaskInfo info = new TaskInfo();
            info.task = task;
            info.state = path[Math.min(poll, path.length - 1)];
            lastInfo.put(task, info);
            PropertyValue value = new PropertyValue();
            value.resourceObject = task;
            value.propertyName = "info";
            value.value = info;
            ResultItem item = new ResultItem();
            item.resourceObject = task;
            item.properties = new PropertyValue[] { value };
            items.add(item);
         }
         ResultSet resultSet = new ResultSet();
         resultSet.items = items.toArray(new ResultItem[0]);
         resultSet.totalMatchedObjectCount = items.size();
         Response response = new Response();
         response.resultSet = new ResultSet[] { resultSet };
         return response;
      }

      private static List<Object> targets(Constraint constraint) {
         List<Object> result = new ArrayList<>();
         if (constraint instanceof ObjectIdentityConstraint) {
            result.add(((ObjectIdentityConstraint) constraint).target);
         } else if (constraint instanceof CompositeConstraint) {
            for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
               result.addAll(targets(nested));
            }
         }
         return result;
      }
   }

   @Test
   public void waitsUntilEveryTaskSucceededOrFailed() throws Exception {
      // the data service's registry, through which the query helpers resolve references
      StandaloneDataServicesUtil.createDataService().getDataService();
      TaskDataService dataService = new TaskDataService();
      ManagedObjectReference quick = new ManagedObjectReference("Task", "task-1", "vc-1");
      ManagedObjectReference slow = new ManagedObjectReference("Task", "task-2", "vc-1");
      dataService.states.put(quick, new TaskInfo.State[] { TaskInfo.State.success });
      dataService.states.put(slow,
            new TaskInfo.State[] { TaskInfo.State.running, TaskInfo.State.error });

      List<TaskInfo> done = new TaskMonitorImpl(dataService).monitorTasks(Arrays.asList(quick, slow));

      assertEquals(2, done.size());
      assertSame(dataService.lastInfo.get(quick), done.get(0));
      assertSame(dataService.lastInfo.get(slow), done.get(1));
      assertEquals(TaskInfo.State.error, done.get(1).state);
      // the finished task is not asked again
      assertEquals(2, dataService.queries);
      assertEquals(Integer.valueOf(1), dataService.polls.get(quick));
   }

   /** An interrupt while a task still runs ends the wait and stays set on the thread. */
   @Test(timeout = 5000)
   public void anInterruptEndsTheWait() throws Exception {
      StandaloneDataServicesUtil.createDataService().getDataService();
      TaskDataService dataService = new TaskDataService();
      ManagedObjectReference running = new ManagedObjectReference("Task", "task-3", "vc-1");
      dataService.states.put(running, new TaskInfo.State[] { TaskInfo.State.running });
      Thread.currentThread().interrupt();
      try {
         new TaskMonitorImpl(dataService).monitorTask(running);
         fail("the wait went on");
      } catch (InterruptedException e) {
         assertTrue(Thread.interrupted());
      }
   }
}
