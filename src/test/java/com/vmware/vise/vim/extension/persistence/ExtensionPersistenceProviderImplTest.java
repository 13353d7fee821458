package com.vmware.vise.vim.extension.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.vmware.vise.extensionfw.PluginPackageStateInfo;
import com.vmware.vise.store.impl.PersistenceServiceImpl;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.session.SessionUtil;

/**
 * Plug-in package states (enabled or not) kept in the store service, merged by package.
 */
public class ExtensionPersistenceProviderImplTest {

   @After
   public void leaveSession() {
      SessionUtil.setHttpSession(null);
   }

   private static PluginPackageStateInfo state(String id, String version, boolean enabled) {
      PluginPackageStateInfo state = new PluginPackageStateInfo();
      state.setPackageRef(new IdVersionPair(id, version));
      state.setState(enabled);
      return state;
   }

   @Test
   public void statesAreMergedByPackageAndReadBackInAnotherSession() throws Exception {
      ExtensionPersistenceProviderImpl provider =
            new ExtensionPersistenceProviderImpl(new PersistenceServiceImpl());

      SessionUtil.setHttpSession(new MockHttpSession());
      provider.setPackageStates(new PluginPackageStateInfo[] {
            state("com.example.a", "1.0", false), state("com.example.b", "2.0", true) });
      provider.setPackageStates(new PluginPackageStateInfo[] { state("com.example.a", "1.0", true) });

      // a new session has nothing cached and reads the stored states
      SessionUtil.setHttpSession(new MockHttpSession());
      PluginPackageStateInfo[] states = provider.getPackageStates();

      assertEquals(2, states.length);
      assertEquals(new IdVersionPair("com.example.a", "1.0"), states[0].getPackageRef());
      assertTrue(states[0].getState());
      assertEquals(new IdVersionPair("com.example.b", "2.0"), states[1].getPackageRef());
      assertTrue(states[1].getState());

      provider.setPackageStates(new PluginPackageStateInfo[] { state("com.example.b", "2.0", false) });
      SessionUtil.setHttpSession(new MockHttpSession());
      assertFalse(provider.getPackageStates()[1].getState());
   }

   @Test
   public void anEmptyListOfStatesIsSavedAndReadBack() throws Exception {
      ExtensionPersistenceProviderImpl provider =
            new ExtensionPersistenceProviderImpl(new PersistenceServiceImpl());

      SessionUtil.setHttpSession(new MockHttpSession());
      provider.setPackageStates(new PluginPackageStateInfo[0]);

      SessionUtil.setHttpSession(new MockHttpSession());
      assertEquals(0, provider.getPackageStates().length);
   }
}
