package com.vmware.vise.plugin.manifest.model;

import com.vmware.vise.plugin.manifest.model.i18n.LocalizationData;
import com.vmware.vise.plugin.manifest.model.icon.CompositeIconSpriteSheet;

/**
 * The localized texts and the icon sprite sheet that the manifest refers to by key.
 */
public class Definitions {

   public LocalizationData localizationData;

   public CompositeIconSpriteSheet iconSpriteSheet;
}
