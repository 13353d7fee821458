package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.commands.impl.DefaultDataFetchCommand;

/**
 * Creates data fetch commands.
 */
public final class DataFetchCommandFactory {
   private DataFetchCommandFactory() {
   }

   /**
    * A fetch command over the data service.
    */
   public static DataFetchCommand getDataFetchCommand(DataService dataService) {
      return new DefaultDataFetchCommand(dataService);
   }
}
