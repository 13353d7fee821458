/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). Reads a SAML 2.0 assertion:
 * ID, subject (NameID name@domain), validity (Conditions NotBefore / NotOnOrAfter), audience,
 * group attribute values (domain\name), delegation (ProxyRestriction), renewal (RenewRestriction)
 * and confirmation method. The signature is not checked against the trusted roots.
 */
package com.vmware.vim.sso.client;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

public final class DefaultTokenFactory {

    private DefaultTokenFactory() {
    }

    public static SamlToken createToken(final String xml, java.security.cert.X509Certificate[] trustedRoots) {
        final Element assertion;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            assertion = doc.getDocumentElement();
        } catch (Exception e) {
            throw new InvalidTokenException("Not a SAML assertion", e);
        }
        if (!"Assertion".equals(assertion.getLocalName())) {
            throw new InvalidTokenException("Not a SAML assertion: " + assertion.getLocalName());
        }
        final String id = assertion.getAttribute("ID");
        final PrincipalId subject = principal(text(assertion, "NameID"), '@');
        Element conditions = first(assertion, "Conditions");
        final Date start = conditions == null ? null : time(conditions.getAttribute("NotBefore"));
        final Date end = conditions == null ? null : time(conditions.getAttribute("NotOnOrAfter"));
        final Set<String> audience = new LinkedHashSet<String>(texts(assertion, "Audience"));
        final boolean delegable = first(assertion, "ProxyRestriction") != null;
        final boolean renewable = first(assertion, "RenewRestriction") != null;
        Element confirmation = first(assertion, "SubjectConfirmation");
        final ConfirmationType confirmationType = confirmation != null
                && confirmation.getAttribute("Method").endsWith("holder-of-key")
                ? ConfirmationType.HOLDER_OF_KEY : ConfirmationType.BEARER;
        final List<PrincipalId> groups = new ArrayList<PrincipalId>();
        NodeList attrs = assertion.getElementsByTagNameNS("*", "Attribute");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element attr = (Element) attrs.item(i);
            if (attr.getAttribute("Name").toLowerCase().contains("groups")) {
                for (String value : texts(attr, "AttributeValue")) {
                    groups.add(principal(value, '\\'));
                }
            }
        }
        return new SamlToken() {
            public String getId() { return id; }
            public PrincipalId getSubject() { return subject; }
            public List<PrincipalId> getGroupList() { return Collections.unmodifiableList(groups); }
            public Date getStartTime() { return start; }
            public Date getExpirationTime() { return end; }
            public boolean isDelegable() { return delegable; }
            public boolean isRenewable() { return renewable; }
            public Set<String> getAudience() { return Collections.unmodifiableSet(audience); }
            public List<String> getAdvice() { return Collections.emptyList(); }
            public ConfirmationType getConfirmationType() { return confirmationType; }
            public String toXml() { return xml; }
            @Override
            public String toString() { return "SAML token " + id + " of " + subject; }
        };
    }

    private static PrincipalId principal(String value, char separator) {
        if (value == null) {
            return null;
        }
        int at = value.indexOf(separator);
        if (at < 0) {
            return new PrincipalId(value, null);
        }
        return separator == '@' ? new PrincipalId(value.substring(0, at), value.substring(at + 1))
                : new PrincipalId(value.substring(at + 1), value.substring(0, at));
    }

    private static Element first(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String localName) {
        Element e = first(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    private static List<String> texts(Element parent, String localName) {
        List<String> result = new ArrayList<String>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent().trim());
        }
        return result;
    }

    private static Date time(String value) {
        return value == null || value.isEmpty() ? null : DatatypeConverter.parseDateTime(value).getTime();
    }
}
