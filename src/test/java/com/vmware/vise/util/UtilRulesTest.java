package com.vmware.vise.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.vise.util.concurrent.BlockingCounter;
import com.vmware.vise.util.concurrent.IdleThreadsAwareThreadPoolExecutor;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool.TaskExpirationPolicy;
import com.vmware.vise.util.concurrent.client.ClientAuthenticator;
import com.vmware.vise.util.concurrent.client.ClientMonitorImpl;
import com.vmware.vise.util.osgi.BundleProxyClassLoader;
import com.vmware.vise.util.security.CertificateUtil;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Rules of the shared util classes that plug-in deployment, actions and connections rest on.
 */
public class UtilRulesTest {

   @Test
   public void versionsCompareByComponentAndMatchSupportedPrefixes() {
      assertEquals(0, new Version("6.0").compareTo(new Version("6.0.0")));
      assertEquals(new Version("6.0"), new Version("6.0.0"));
      assertEquals(new Version("6.0").hashCode(), new Version("6.0.0").hashCode());
      assertTrue(new Version("6.10").compareTo(new Version("6.9.9")) > 0);
      assertEquals(1, new Version("5.5.1").revision);
      assertTrue(Version.isValidVersion("4.5.1.123"));
      assertFalse(Version.isValidVersion("4.5.1.2.3"));
      assertFalse(Version.isValidVersion("4.x"));

      String[] supported = { "6.5", "6.7.0" };
      assertTrue(Version.isSupportedVersion(supported, "6.5.1.1234"));
      assertTrue(Version.isSupportedVersion(supported, "6.7.0"));
      assertFalse(Version.isSupportedVersion(supported, "6.7"));
      assertFalse(Version.isSupportedVersion(supported, "6.0"));
      assertFalse(Version.isSupportedVersion(supported, null));
   }

   @Test
   public void splitAndTrimDropsBlankParts() {
      assertArrayEquals(new String[] { "a", "b", "c" },
            StringUtil.splitAndTrim(" a, b,, c ,", ","));
      // The delimiter is literal, not a regular expression.
      assertArrayEquals(new String[] { "x", "y" }, StringUtil.splitAndTrim("x.y", "."));
      assertNull(StringUtil.splitAndTrim(null, ","));
      assertNull(StringUtil.returnNullIfEmpty(""));
      assertTrue(StringUtil.parseBoolean(" TRUE ", false));
      assertTrue(StringUtil.parseBoolean("maybe", true));
   }

   @Test
   public void shutDownCounterTakesNoHoldersAndWaitsForTheCurrentOnes() throws Exception {
      BlockingCounter counter = new BlockingCounter();
      assertTrue(counter.increment());
      assertFalse(counter.blockUntilEmpty(20, TimeUnit.MILLISECONDS));
      assertFalse(counter.increment());
      new Thread(counter::decrement).start();
      assertTrue(counter.blockUntilEmpty(5, TimeUnit.SECONDS));
      assertFalse(counter.decrement());
   }

   @Test(timeout = 10000)
   public void invokeAnyRunsATaskThatExpiredInTheQueueOfABusyPool() throws Exception {
      QueuingCachedThreadPool pool = new QueuingCachedThreadPool(1, Executors.defaultThreadFactory(),
            50, TimeUnit.MILLISECONDS, 1, TimeUnit.SECONDS, TaskExpirationPolicy.CALLER_RUNS, false);
      CountDownLatch release = new CountDownLatch(1);
      pool.submit(() -> {
         release.await();
         return null;
      });
      try {
         assertEquals("done",
               pool.invokeAny(Collections.<Callable<String>>singletonList(() -> "done")));
      } finally {
         release.countDown();
         pool.shutdown();
      }
   }

   @Test
   public void idleThreadsAwarePoolRejectsATaskAfterShutdown() {
      IdleThreadsAwareThreadPoolExecutor pool = new IdleThreadsAwareThreadPoolExecutor("test", 1, 1, 1,
            TimeUnit.SECONDS, 5, Executors.defaultThreadFactory(), 50, TimeUnit.MILLISECONDS);
      pool.shutdown();
      assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> { }));
      assertTrue(pool.getQueue().isEmpty());
   }

   @Test
   public void bundleJarResourcesFindAFileAndAnAbsentNameGivesNone() throws Exception {
      URL url = new URL("file:/bundle/a/b.txt");
      // findEntries(folder, file pattern, recurse) of a bundle holding only a/b.txt
      Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
            (proxy, method, args) -> "a".equals(args[0]) && "b.txt".equals(args[1])
                  ? Collections.enumeration(Collections.singletonList(url)) : null);
      ClassLoader loader = BundleProxyClassLoader.createBundleProxyClassLoader(bundle);
      assertEquals(Collections.singletonList(url), Collections.list(loader.getResources("a/b.txt")));
      assertFalse(loader.getResources("a/none.txt").hasMoreElements());
   }

   @Test
   public void failedLoginIsReportedToTheCallerThatRanIt() throws Exception {
      ClientMonitorImpl<Object> monitor =
            new ClientMonitorImpl<Object>(new Object(), new ClientAuthenticator<Object>() {
               @Override
               public void authenticate(Object client) throws Exception {
                  throw new IOException("refused");
               }

               @Override
               public void logout(Object client) {
               }
            });
      assertEquals("refused", assertThrows(IOException.class, monitor::authenticate).getMessage());
   }

   @Test
   public void distinguishedNameIsSplitIntoNamedParts() {
      Map<String, String> parts =
            CertificateUtil.getDistinguishedNameValues("CN=host.example, OU=Dev, O=Org, C=US");
      assertEquals("[CN, OU, O, C]", parts.keySet().toString());
      assertEquals("host.example", parts.get("CN"));
      assertTrue(CertificateUtil.getDistinguishedNameValues(null).isEmpty());
   }
}
