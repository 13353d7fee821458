package com.vmware.vise.extensionfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Requests wait on the not-found page until the status file .started exists, but for the
 * excluded URLs.
 */
public class DeploymentFilterTest {
   private static final String HOME = "org.eclipse.virgo.kernel.home";

   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   @After
   public void tearDown() {
      System.clearProperty(HOME);
   }

   @Test
   public void holdsRequestsUntilThePluginPackagesAreDeployed() throws Exception {
      System.setProperty(HOME, _tmp.newFolder("server").getPath());
      MockFilterConfig config = new MockFilterConfig();
      config.addInitParameter("excludeUrl.1", "/resources/.*");
      DeploymentFilter filter = new DeploymentFilter();
      filter.init(config);

      MockHttpServletResponse held = new MockHttpServletResponse();
      MockFilterChain chain = new MockFilterChain();
      filter.doFilter(new MockHttpServletRequest("GET", "/extensions/x"), held, chain);
      assertEquals("/notfound.jsp", held.getForwardedUrl());
      assertNull(chain.getRequest());

      chain = new MockFilterChain();
      filter.doFilter(new MockHttpServletRequest("GET", "/resources/a.js"),
            new MockHttpServletResponse(), chain);
      assertNotNull(chain.getRequest());

      new File(_tmp.getRoot(), ".started").createNewFile();
      chain = new MockFilterChain();
      filter.doFilter(new MockHttpServletRequest("GET", "/extensions/x"),
            new MockHttpServletResponse(), chain);
      assertNotNull(chain.getRequest());
   }
}
