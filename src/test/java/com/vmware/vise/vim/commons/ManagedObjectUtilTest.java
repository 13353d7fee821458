package com.vmware.vise.vim.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * References of the VC objects go to the client as "urn:vmomi:type:value:serverGuid" and back.
 */
public class ManagedObjectUtilTest {

   @Test
   public void referenceRoundTripsThroughItsUri() {
      ManagedObjectReference moref =
            new ManagedObjectReference("Folder", "group-v1028", "9a1b-vc");
      String uri = ManagedObjectUtil.morefToString(moref);
      assertEquals("urn:vmomi:Folder:group-v1028:9a1b-vc", uri);

      ManagedObjectReference back = ManagedObjectUtil.stringToMoref(uri);
      assertEquals("Folder", back.getType());
      assertEquals("group-v1028", back.getValue());
      assertEquals("9a1b-vc", back.getServerGuid());
   }

   @Test
   public void emptyServerPartAndForeignUris() {
      ManagedObjectReference noGuid = ManagedObjectUtil.stringToMoref("urn:vmomi:Datastore:ds-12:");
      assertEquals("ds-12", noGuid.getValue());
      assertNull(noGuid.getServerGuid());
      assertEquals("urn:vmomi:Datastore:ds-12:", ManagedObjectUtil.morefToString(noGuid));

      assertNull(ManagedObjectUtil.stringToMoref("urn:cis:Datastore:ds-12:guid"));
      assertEquals("", ManagedObjectUtil.morefToString(null));
   }
}
