package com.vmware.h5.sdk.plugin.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts the example plug-in of the README, and checks the options in a JVM of their own (the
 * tool ends with System.exit on a bad option).
 */
public class PluginManifestConverterTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String output;

   @Test
   public void convertsTheExamplePlugin() throws Exception {
      File out = tmp.getRoot();
      PluginManifestConverter.main(new String[] { "-p", "001_migration/example", "-o", out.getPath() });

      JsonNode json = new ObjectMapper().readTree(new File(out, "plugin.json"));
      assertEquals("app.name", json.at("/configuration/nameKey").asText());
      assertEquals("resources/main.html", json.at("/homeScope/view/uri").asText());
      assertEquals("resources/host-monitor.html",
            json.at("/objects/HostSystem/monitorCategory/views/0/uri").asText());
      JsonNode vm = json.at("/objects/VirtualMachine");
      assertEquals("summary.title", vm.at("/summary/card/titleKey").asText());
      assertEquals("separator", vm.at("/menu/actions/0/type").asText());
      assertEquals("com.acme.monitor.vm.check", vm.at("/menu/actions/1/id").asText());
      assertEquals("resources/vm-check.html", vm.at("/menu/actions/1/trigger/uri").asText());
      assertEquals(600, vm.at("/menu/actions/1/trigger/size/width").asInt());
      assertEquals("Acme-Zustand",
            json.at("/definitions/localizationData/definitions/summary.title/de-DE").asText());
      assertEquals("Acme Health",
            json.at("/definitions/localizationData/definitions/summary.title/en-US").asText());
      assertEquals(3, json.at("/definitions/iconSpriteSheet/definitions").size());

      BufferedImage sprite = ImageIO.read(new File(out, "sprite-image-dark.png"));
      assertEquals(32, sprite.getWidth());
      assertEquals(96, sprite.getHeight());

      String report = new String(Files.readAllBytes(new File(out, "report.txt").toPath()),
            StandardCharsets.UTF_8);
      assertTrue(report, report.contains("[WARN] The following extensions are not supported in the plugin "
            + "manifest version 1.0.0 for the extension type - vise.inventory.representationspecs."));
      assertTrue(report, report.contains("<extension id=\"com.acme.monitor.vm.representation\">"));
      assertTrue(report, report.contains("property conditions or privilege constraints"));
   }

   @Test
   public void skipsOtherPropertiesFilesOfTheLocaleFolder() throws Exception {
      Path from = Paths.get("001_migration/example");
      Path project = tmp.newFolder("project").toPath();
      try (Stream<Path> paths = Files.walk(from)) {
         for (Path p : (Iterable<Path>) paths::iterator) {
            Files.copy(p, project.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
         }
      }
      Files.write(project.resolve("acme-monitor-ui/locales/notes.properties"), "a=b\n".getBytes(StandardCharsets.UTF_8));
      File out = tmp.newFolder("out");
      PluginManifestConverter.main(new String[] { "-p", project.toString(), "-o", out.getPath() });

      JsonNode json = new ObjectMapper().readTree(new File(out, "plugin.json"));
      assertEquals("Acme-Zustand",
            json.at("/definitions/localizationData/definitions/summary.title/de-DE").asText());
      assertEquals(2, json.at("/definitions/localizationData/supportedLocales").size());
   }

   @Test
   public void keepsMultipleTargetsOfABridgeActionWithoutIcon() throws Exception {
      Path project = tmp.newFolder("project").toPath();
      Files.createDirectories(project.resolve("META-INF"));
      Files.copy(Paths.get("001_migration/example/acme-monitor-ui/META-INF/MANIFEST.MF"),
            project.resolve("META-INF/MANIFEST.MF"));
      Files.write(project.resolve("plugin.xml"), ("<plugin id=\"p\"><extension id=\"a\">"
            + "<extendedPoint>vise.actions.specs</extendedPoint>"
            + "<object><acceptsMultipleTargets>true</acceptsMultipleTargets><modal><url>/p/a.html</url></modal></object>"
            + "<metadata><objectType>HostSystem</objectType></metadata></extension></plugin>")
            .getBytes(StandardCharsets.UTF_8));
      File out = tmp.newFolder("out");
      PluginManifestConverter.main(new String[] { "-p", project.toString(), "-o", out.getPath() });

      JsonNode json = new ObjectMapper().readTree(new File(out, "plugin.json"));
      assertTrue(json.at("/objects/HostSystem/menu/actions/0/acceptsMultipleTargets").asBoolean());
   }

   @Test
   public void checksTheOptions() throws Exception {
      assertEquals(1, run("-p", "001_migration/example", "-o", tmp.getRoot().getPath(), "-v", "9.9.9"));
      assertTrue(output, output.contains("The specified target sdk version 9.9.9 is not supported"));

      assertEquals(1, run("-o", tmp.getRoot().getPath()));
      assertTrue(output, output.contains("Required option is not present : --projectDir or -p"));

      assertEquals(0, run("-h"));
      assertTrue(output, output.startsWith(PluginMigratorConstants.HELP_TEXT));
      assertEquals(0, tmp.getRoot().list().length);
   }

   private int run(String... args) throws Exception {
      List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            PluginManifestConverter.class.getName()));
      cmd.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return p.waitFor();
   }
}
