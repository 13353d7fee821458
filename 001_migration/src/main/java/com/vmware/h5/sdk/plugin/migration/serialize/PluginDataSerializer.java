package com.vmware.h5.sdk.plugin.migration.serialize;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants;
import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.vise.plugin.manifest.model.PluginData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/**
 * Writes the manifest model as plugin.json into the output directory: each field of the model
 * under its own name, null fields left out.
 */
public class PluginDataSerializer {

   private final Configuration configuration;

   private final ObjectMapper objectMapper = new ObjectMapper()
         .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
         .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
         .setSerializationInclusion(JsonInclude.Include.NON_NULL)
         .enable(SerializationFeature.INDENT_OUTPUT)
         .enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);

   public PluginDataSerializer(final Configuration configuration) {
      this.configuration = configuration;
   }

   /**
    * @throws UncheckedIOException when plugin.json cannot be written.
    */
   public void serialize(final PluginData pluginData) {
      File pluginJsonFile = Paths.get(configuration.getOutputDir(),
            PluginMigratorConstants.PLUGIN_JSON_FILE).toFile();
      try {
         objectMapper.writeValue(pluginJsonFile, pluginData);
      } catch (IOException ex) {
         throw new UncheckedIOException(
               String.format("Unable to write %s: %s", pluginJsonFile, ex.getMessage()), ex);
      }
      System.out.println(String.format("%s is generated in the directory %s",
            PluginMigratorConstants.PLUGIN_JSON_FILE, configuration.getOutputDir()));
   }
}
