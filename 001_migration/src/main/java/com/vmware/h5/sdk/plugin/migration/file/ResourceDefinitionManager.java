/*
 * Locates locale property files and builds placeholder sprite sheets for a plugin project
 * described by a Configuration. getLocalePropertiesMap splits a slash-separated folder name and
 * walks the project directory for directories that match its first segment. It appends the
 * remaining segments, picks one candidate folder holding .properties files, and loads each file
 * whose name starts with the base name, keyed by a full language tag. buildSpriteImage sizes a
 * transparent canvas from the icon coordinates and stamps a classpath placeholder at each one;
 * createSpriteImage then writes the result as PNG. Failures are printed and give empty or null
 * results, except a missing placeholder, which throws.
 */
package com.vmware.h5.sdk.plugin.migration.file;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.vise.plugin.manifest.model.i18n.LanguageTag;
import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconDefinition;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class ResourceDefinitionManager {

    /**
     * Directories with any of these exact names, and everything beneath them, are skipped during
     * the project walk, even when the name equals the searched segment.
     */
    private static final List<String> EXCLUDE_FOLDERS_LIST = Arrays.asList("target", "META-INF", "WEB-INF", "dist", "node_modules");
    private final Configuration configuration;

    public ResourceDefinitionManager(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns an empty map when the folder cannot be found. An unreadable file is reported and
     * skipped while the others still load. If two files resolve to the same language tag, the one
     * listed later replaces the earlier one, and the file system does not define listing order.
     */
    public Map<String, Properties> getLocalePropertiesMap(final String resourceFolderName, final String baseResourceFileName) {
        Map<String, Properties> propertiesMap = new HashMap<>();
        try {
            List<Path> paths = getResourceFolderPaths(resourceFolderName);
            Path resourceFolderPath = getResourceFolderContainingFilesWithSuffix(paths, "properties");
            if (resourceFolderPath != null) {
                File localesDir = resourceFolderPath.toFile();
                if (localesDir.isDirectory()) {
                    File[] files = localesDir.listFiles();
                    for (File file : files) {
                        try {
                            if (file.getName().endsWith(".properties") && file.getName().startsWith(baseResourceFileName)) {
                                Properties properties = new Properties();
                                try (FileReader reader = new FileReader(file)) {
                                    properties.load(reader);
                                }

                                String fileName = file.getName();
                                // The text between the base name and the extension becomes the
                                // locale, with underscores turned into hyphens. With base name
                                // com_vmware_samples, com_vmware_samples_de_DE.properties gives
                                // -de-DE, which resolves as de-DE. The bare
                                // com_vmware_samples.properties leaves an empty part that maps to
                                // en-US. com_vmware_samplesX.properties gives X, which has no
                                // leading hyphen and is dropped.
                                String locale = fileName.substring(baseResourceFileName.length(), fileName.lastIndexOf(".")).replace("_", "-");
                                String localePropertiesName = PluginMigrationUtils.isStringEmpty(locale) ? "en-US"
                                        : locale.startsWith("-") ? getFullLocaleString(locale.substring(1)) : null;
                                // Files with no hyphenated locale, or with a locale that has no
                                // LanguageTag match, are loaded but never stored.
                                if (localePropertiesName != null) {
                                    propertiesMap.put(localePropertiesName, properties);
                                }
                            }
                        } catch (IOException ex) {
                            System.out.printf("Unable to read file %s%n", file.getName());
                        }
                    }
                }
            }
        } catch (IOException ex) {
            System.out.printf("Unable to find resource folder %s%n", resourceFolderName);
        }

        return propertiesMap;
    }

    public BufferedImage buildSpriteImage(Map<String, SpriteSheetIconDefinition> iconDefinitionMap,
            final String placeholderIconImageName) throws SpriteImageCreationException {
        BufferedImage spriteImage = null;

        if (iconDefinitionMap.isEmpty()) {
            // No sprite image defined
            System.out.println("Unable to build a sprite image. No icon definitions found.");
            return spriteImage;
        }

        // The placeholder is only needed once icons exist, and without it nothing can be drawn, so
        // its absence is thrown rather than printed.
        BufferedImage placeholderIconImage = getClassPathImage(placeholderIconImageName);
        if (placeholderIconImage == null) {
            throw new SpriteImageCreationException("Unable to get the placeholder icon: " + placeholderIconImageName);
        }

        int maxHeight = 0;
        int maxWidth = 0;

        for (SpriteSheetIconDefinition spriteSheetIconDefinition : iconDefinitionMap.values()) {
            if (spriteSheetIconDefinition.getY() > maxHeight) {
                maxHeight = spriteSheetIconDefinition.getY();
            }

            if (spriteSheetIconDefinition.getX() > maxWidth) {
                maxWidth = spriteSheetIconDefinition.getX();
            }
        }

        // Icons are treated as 32-pixel cells, so the canvas spans the largest x and the largest y
        // plus one cell. For icons at (0,0), (32,0) and (0,64) it is 64 wide and 96 high. Both
        // maxima start at 0, so the canvas is never smaller than 32 by 32.
        maxHeight += 32;
        maxWidth += 32;
        // TYPE_INT_ARGB starts fully transparent, so only the stamped areas carry pixels.
        spriteImage = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics spritesheetImageGraphics = spriteImage.getGraphics();

        // The same placeholder is drawn at each definition's x,y origin at the placeholder's own
        // size.
        for (SpriteSheetIconDefinition spriteSheetIconDefinition : iconDefinitionMap.values()) {
            spritesheetImageGraphics.drawImage(placeholderIconImage, spriteSheetIconDefinition.getX(),
                    spriteSheetIconDefinition.getY(), null);
        }

        return spriteImage;
    }

    /**
     * The file is written to outputDir/spriteName exactly as given, so the caller supplies any
     * extension. An I/O failure is only printed, and the method returns normally.
     */
    public void createSpriteImage(final BufferedImage spriteImage, final String spriteName) {
        try {
            ImageIO.write(spriteImage, "png", Paths.get(configuration.getOutputDir(), spriteName).toFile());
            System.out.printf("%s sprite image file is generated in the directory %s%n", spriteName,
                    configuration.getOutputDir());
        } catch (IOException e) {
            System.out.printf("Unable to create sprite sheet \"%s\"", spriteName);
        }
    }

    /**
     * Scans LanguageTag constants in declaration order and returns the first whose string equals
     * the input or continues it with a hyphen. A bare language such as de therefore resolves to
     * the first de- tag, and an unmatched input gives null.
     */
    private String getFullLocaleString(final String locale) {
        for (LanguageTag tag : LanguageTag.values()) {
            String localeString = tag.getLocaleString();
            if (localeString.equals(locale) || localeString.startsWith(locale + "-")) {
                return localeString;
            }
        }

        return null;
    }

    /**
     * The name is looked up under images/ on this class's class loader. A missing resource, a read
     * error, or a format ImageIO cannot decode all give null.
     */
    private BufferedImage getClassPathImage(final String imageName) {
        BufferedImage bufferedImage = null;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("images/" + imageName)) {
            if (in != null) {
                bufferedImage = ImageIO.read(in);
            }
        } catch (IOException e) {
            System.out.printf("Unable to get the buffered image \"%s\".", imageName);
        }
        return bufferedImage;
    }

    /**
     * A single candidate is returned without looking inside it. When there are several, the first
     * directory that directly holds a file ending in a dot plus the suffix wins. A null list, an
     * empty list or no match gives null.
     */
    private Path getResourceFolderContainingFilesWithSuffix(final List<Path> paths, final String suffix) {
        if (paths != null) {
            if (paths.size() == 1) {
                return paths.get(0);
            }

            for (Path path : paths) {
                File file = path.toFile();
                if (file.isDirectory()) {
                    File[] listOfFiles = file.listFiles();
                    for (File propFile : listOfFiles) {
                        if (propFile.getName().endsWith("." + suffix)) {
                            return path;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * This method resolves a relative path to the matching java.nio.Path objects. It traverses the
     * plugin project directory and its sub directories.
     * @param filePath
     * @return
     * @throws IOException
     */
    private List<Path> getResourceFolderPaths(final String filePath) throws IOException {
        // Only the first segment is searched by name. For resources/locales, each directory named
        // resources under the project yields a candidate resources/locales, whether or not that
        // child exists.
        String[] filePaths = filePath.split("/");
        return getPaths(Paths.get(configuration.getProjectDir()), filePaths, true);
    }

    /**
     * Returns null for a null or empty segment array, which differs from the empty list returned
     * when nothing matches. The walk includes the root itself, and a matched directory is still
     * descended, so nested directories with the same name are also collected unless matchAllPaths
     * is false, which stops at the first match.
     */
    private List<Path> getPaths(final Path rootPath, final String[] folderPath, final boolean matchAllPaths) throws IOException {
        if (folderPath == null || folderPath.length == 0) {
            return null;
        }

        final List<Path> paths = new ArrayList<>();
        Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                String fileName = path.getFileName().toString();
                if (EXCLUDE_FOLDERS_LIST.contains(fileName)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                if (folderPath[0].equals(fileName)) {
                    paths.add(path);
                    if (!matchAllPaths) {
                        return FileVisitResult.TERMINATE;
                    }
                }

                return FileVisitResult.CONTINUE;
            }
        });

        final List<Path> resolvedPaths = new ArrayList<>();
        final String[] subPaths = Arrays.copyOfRange(folderPath, 1, folderPath.length);
        for (Path path : paths) {
            if (folderPath.length > 1) {
                try {
                    // The remaining segments are joined without checking that the result exists;
                    // the later isDirectory checks filter out missing folders.
                    Path childPath = Paths.get(path.toString(), subPaths);
                    if (childPath != null) {
                        resolvedPaths.add(childPath);
                    }
                } catch (InvalidPathException e) {
                    // Paths that cannot be resolved are skipped.
                }
            } else {
                resolvedPaths.add(path);
            }
        }

        return resolvedPaths;
    }
}
