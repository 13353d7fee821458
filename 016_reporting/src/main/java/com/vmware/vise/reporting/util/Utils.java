/*
 * Static helpers for the reporting SDK: stream copying and conversion, two-way adapters between
 * the SDK's DataSource and Field types and JasperReports' JRDataSource and JRField, collection of
 * design elements by type, and lookup of a report's localized properties. The adapters convert the
 * field on every value request, so either kind of data source can feed code written for the other.
 * Localized lookup goes through findLocalizedResource, which both createResourceBundle and
 * getLocalizedResource call before reading the returned stream into their own result type.
 */
package com.vmware.vise.reporting.util;

import com.vmware.vise.reporting.DataSource;
import com.vmware.vise.reporting.ReportDef;
import com.vmware.vise.reporting.ReportingException;
import com.vmware.vise.util.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Util for the reporting SDK
 */
public class Utils {

    /* Copy a stream bytes to another */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // read returns -1 only at end of stream, so a zero-length read writes nothing and the loop
        // keeps reading.
        while ((bytesRead = in.read(buffer)) >= 0) {
            out.write(buffer, 0, bytesRead);
        }
        out.flush();
        // Both streams are closed here, so a caller must not use either stream after copyStream
        // returns or throws midway.
        in.close();
        out.close();
    }

    /* Helper for turning a file into a byte array */
    public static byte[] file2bytes(File file) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            return Utils.inputStream2bytes(is);
        } catch (Exception e) {
            // The stream is closed only on failure; on success inputStream2bytes has already
            // closed it. Any failure, including a missing file, is rethrown wrapped in the
            // unchecked ReportingException.
            StreamUtil.close(is);
            throw new ReportingException(e);
        }
    }

    /* Helper for turning a stream into a byte array.
    * The stream is closed after reading */
    public static byte[] inputStream2bytes(InputStream is) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Utils.copyStream(is, os);
            return os.toByteArray();
        } catch (IOException e) {
            throw new ReportingException(e);
        } finally {
            // copyStream normally closes the stream already; this close also covers a failure that
            // stops copyStream before it reaches its own close.
            StreamUtil.close(is);
        }
    }

    /* Turn a stream into a string.
    * The stream is not closed after reading */
    public static String inputStream2String(InputStream in) {
        try {
            char[] inData = new char[64 * 1024]; // 64K
            StringBuilder sb = new StringBuilder();

            // No charset is given, so bytes are decoded with the platform default encoding. The
            // reader is never closed, which keeps the caller's stream open as promised.
            Reader reader = new InputStreamReader(in);
            int len;
            do {
                len = reader.read(inData, 0, inData.length);
                if (len > 0) {
                    sb.append(inData, 0, len);
                }
            } while (len >= 0);
            return sb.toString();

        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    /* Converts a jasper field to a reporting field */
    public static DataSource.Field fromJRField(JRField jrField) {
        // Properties start as null and are filled only when the Jasper field has a properties map.
        DataSource.Field field = new DataSource.Field(
                jrField.getName(),
                jrField.getValueClass(),
                jrField.getDescription(),
                null);
        JRPropertiesMap props = jrField.getPropertiesMap();
        if (props != null) {
            String[] names = props.getPropertyNames();
            // The map is sized to the property count and gets one entry per property name with its
            // value.
            field.properties = new HashMap<String, String>(names.length);
            for (String name : names) {
                field.properties.put(name, props.getProperty(name));
            }
        }
        return field;
    }

    /* Converts a reporting field to a jasper field */
    public static JRField fromField(DataSource.Field field) {
        JRDesignField jrField = new JRDesignField();
        jrField.setName(field.name);
        jrField.setDescription(field.description);
        jrField.setValueClass(field.valueClass);

        // The new design field supplies its own properties map, and the SDK properties are copied
        // into it entry by entry.
        JRPropertiesMap props = jrField.getPropertiesMap();
        // field.properties may be null, in which case no properties are copied.
        if (field.properties != null) {
            for (String name : field.properties.keySet()) {
                props.setProperty(name, field.properties.get(name));
            }
        }
        return jrField;
    }

    /* Wrap a JRDataSource as a reporting dataSource */
    public static DataSource fromJRDataSource(final JRDataSource jrDs) {
        return new DataSource() {
            @Override
            public Object getValue(Field field) {
                try {
                    // Each call builds a fresh JRField from the SDK field, so the wrapped source
                    // receives a new field object on every lookup.
                    return jrDs.getFieldValue(Utils.fromField(field));
                } catch (JRException e) {
                    throw new ReportingException(e);
                }
            }

            @Override
            public boolean nextRow() throws ReportingException {
                try {
                    // JRException is checked, so it is wrapped in the unchecked ReportingException
                    // to fit the DataSource contract.
                    return jrDs.next();
                } catch (JRException e) {
                    throw new ReportingException(e);
                }
            }
        };
    }

    /**
     * Reverse adapter: wraps an SDK DataSource so JasperReports can read it, converting each
     * requested JRField into a new SDK Field. A ReportingException thrown by the SDK source passes
     * through unwrapped.
     */
    public static JRDataSource fromDataSource(final DataSource ds) {
        return new JRDataSource() {
            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                return ds.getValue(Utils.fromJRField(jrField));
            }

            @Override
            public boolean next() throws JRException {
                return ds.nextRow();
            }
        };
    }

    /* Helper converter method */
    public static JRDataSource ensureJRDataSource(Object object) {
        // DataSource is checked first, so an object implementing both interfaces gets wrapped.
        // Null matches neither check and reaches the exception.
        if (object instanceof DataSource) {
            return Utils.fromDataSource((DataSource) object);
        } else if (object instanceof JRDataSource) {
            return (JRDataSource) object;
        } else {
            throw new RuntimeException("Object " + object + " cannot be converted into a JRDataSource");
        }
    }

    /* Helper for finding a specific element type within the design */
    public static List<JRDesignElement> findElementsByType(JasperDesign design, Class elementType) {
        // Each band is read in its own try, so a band that is absent or throws is skipped without
        // losing the others. Bands are scanned in order: background, title, page header, column
        // header, every detail band, column footer, page footer, summary, no-data.
        List<Object> elements = new ArrayList<Object>();
        try {
            elements.addAll(Arrays.asList(design.getBackground().getElements()));
        } catch (Exception ignored) {
        }
        try {
            elements.addAll(Arrays.asList(design.getTitle().getElements()));
        } catch (Exception ignored) {
        }
        try {
            elements.addAll(Arrays.asList(design.getPageHeader().getElements()));
        } catch (Exception ignored) {
        }
        try {
            elements.addAll(Arrays.asList(design.getColumnHeader().getElements()));
        } catch (Exception ignored) {
        }
        try {
            for (JRBand band : design.getDetailSection().getBands()) {
                elements.addAll(Arrays.asList(band.getElements()));
            }
        } catch (Exception ignored) {
        }
        try {
            elements.addAll(Arrays.asList(design.getColumnFooter().getElements()));
        } catch (Exception ignored) {
        }
        try {
            elements.addAll(Arrays.asList(design.getPageFooter().getElements()));
        } catch (Exception ignored) {
        }
        try {
            elements.addAll(Arrays.asList(design.getSummary().getElements()));
        } catch (Exception ignored) {
        }
        try {
            elements.addAll(Arrays.asList(design.getNoData().getElements()));
        } catch (Exception ignored) {
        }
        // Filter by type
        List<JRDesignElement> res = new ArrayList<JRDesignElement>();
        for (Object e : elements) {
            // isInstance also matches subclasses of elementType, and results keep the band scan
            // order.
            if (elementType.isInstance(e)) {
                res.add((JRDesignElement) e);
            }
        }
        return res;
    }

    /* Make a resource bundle from the localized file for a specific locale */
    public static ResourceBundle createResourceBundle(ReportDef reportDef, Locale locale) throws IOException {
        // A null stream means no bundle was found, and the caller receives null instead of an
        // exception.
        InputStream stream = findLocalizedResource(reportDef, locale);
        // The stream is closed after the bundle reads it.
        if (stream == null) {
            return null;
        }
        try {
            return new PropertyResourceBundle(stream);
        } finally {
            StreamUtil.close(stream);
        }
    }

    /**
     * Finds a resource matching the specified locale and returns
     * an input stream with the characters of the resource
     */
    public static InputStream findLocalizedResource(ReportDef reportDef, Locale locale) throws IOException {
        // The bundle base name comes from the report manifest's BundleName property.
        String baseFileName = reportDef.getManifest().getProperty("BundleName");
        InputStream istream = null;

        if (locale != null) {
            String fullLocaleString = locale.toString();
            // Fallback to a shorter name happens only when getResource throws. For locale fr_CA
            // with a variant, the candidates are BundleName_fr_CA_variant.properties, then
            // BundleName_fr_CA, then BundleName_fr, then the unsuffixed default.
            try {
                istream = reportDef.getResource(baseFileName + "_" + fullLocaleString + ".properties");
            } catch (Exception useFallbackLocale) {
                // The country is upper-cased with English rules so the file name does not depend
                // on the default locale's case mapping.
                String langAndCountry = locale.getLanguage() + "_" + locale.getCountry().toUpperCase(Locale.ENGLISH);
                try {
                    istream = reportDef.getResource(baseFileName + "_" + langAndCountry + ".properties");
                } catch (Exception usePropertyFileDerivedFromTheDefaultLocale) {
                    String langOnly = locale.getLanguage();
                    try {
                        istream = reportDef.getResource(baseFileName + "_" + langOnly + ".properties");
                    } catch (Exception useDefaultDefaultFile) {
                        // no luck, use the default PF
                    }
                }
            }
        }

        if (istream == null) {
            // This default lookup is outside any try, so its failure propagates to the caller. It
            // also runs when a localized lookup returned null without throwing.
            istream = reportDef.getResource(baseFileName + ".properties");
        }

        return istream;
    }

    /*
    * Get the resource bundle matching the locale in Properties object
    * returns null if there is no such resource
    */
    public static Properties getLocalizedResource(ReportDef reportDef, Locale locale) {
        try {
            InputStream localizedFileInputStream = findLocalizedResource(reportDef, locale);
            if (localizedFileInputStream == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(localizedFileInputStream);
            localizedFileInputStream.close();
            return properties;
        } catch (IOException e) {
            // An IOException from lookup or loading yields null, the same result as a missing
            // resource. Unchecked exceptions still propagate.
            return null;
        }
    }

    /**
     * Create a locale object from a string of the form language_country_variant
     * Returns default locale if localeStr is null.
     */
    public static Locale createLocale(String localeStr) {
        if (localeStr == null) {
            return Locale.getDefault();
        }

        // For example, en_US splits into two parts and gives Locale("en", "US"). A string with
        // four or more parts falls back to the default locale.
        String[] parts = localeStr.split("_");
        switch (parts.length) {
            case 1: // language
                return new Locale(parts[0]);
            case 2: // language_country
                return new Locale(parts[0], parts[1]);
            case 3: // language_country_variant
                return new Locale(parts[0], parts[1], parts[2]);
            default: // otherwise
                return Locale.getDefault();
        }
    }
}
