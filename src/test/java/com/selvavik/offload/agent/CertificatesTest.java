/*
 * Tests that CA certificates handed to the agent are stored, survive the creation of a new agent
 * until removed, and are picked for a PEAP network whose policy names its CA by SHA-1 thumbprint
 * or by subject key ID plus signature. Each PEAP case writes the policy's certificate nodes, sets
 * the PEAP credentials and shows a matching access point before scanning, so the agent's choice
 * shows up in the joined network and its enterprise configuration.
 */
package com.selvavik.offload.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.selvavik.offload.agent.location.SystemLocationProvider;
import com.selvavik.syncml.model.Item;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import standin.WifiDevice;

/** CA certificates the app hands the agent for its 802.1x networks. */
public class CertificatesTest extends AgentTestBase {

    /**
     * Parses a new instance on each call, but certificates compare by their encoded form, so
     * copies from separate calls are equal in the assertions.
     */
    private static X509Certificate certificate() throws Exception {
        try (InputStream in = new FileInputStream("src/test/resources/certificates/eap-ca.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void addedCertificatesAreKeptAcrossRestartsUntilRemoved() throws Exception {
        X509Certificate ca = certificate();
        offload.addCertificate(ca);
        assertEquals(Collections.singletonList(ca), offload.getX509Certificates());

        // The service starts a new agent, which loads the store.
        OffloadAgent.createInstance(app, new SystemLocationProvider(app));
        // The same check after a new agent is created passes only if the certificate came back
        // from the store.
        assertEquals(Collections.singletonList(ca), offload.getX509Certificates());

        offload.removeCertificates();
        assertTrue(offload.getX509Certificates().isEmpty());
        // A second restart proves the removal reached the store as well.
        OffloadAgent.createInstance(app, new SystemLocationProvider(app));
        assertTrue(offload.getX509Certificates().isEmpty());
    }

    /** Scans with a PEAP network in range whose policy names its CA by the given B64 fields and values. */
    private void scanPeapNetworkWithCa(String... fieldsAndValues) {
        // fieldsAndValues is read in pairs, such as ("ThumbPrint", value) giving
        // Cert/1/ThumbPrint; an odd count throws ArrayIndexOutOfBoundsException.
        add("./ConnMO_EAP/eap4/Cert", Item.Format.NODE, null);
        add("./ConnMO_EAP/eap4/Cert/1", Item.Format.NODE, null);
        add("./ConnMO_EAP/eap4/Cert/1/CertType", Item.Format.CHR, "CA");
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            add("./ConnMO_EAP/eap4/Cert/1/" + fieldsAndValues[i], Item.Format.B64, fieldsAndValues[i + 1]);
        }
        offload.setPeapCredentials("peap-user", "peap-pass");
        // The last argument matches the credentials set just before, so only the CA choice decides
        // the join.
        WifiDevice.show("Corp-PEAP", "02:00:00:00:01:00", -50, "EAP", "peap-user:peap-pass");
        scan();
    }

    @Test
    public void aPeapNetworkTrustsTheCertificateItsThumbprintNames() throws Exception {
        X509Certificate ca = certificate();
        offload.addCertificate(ca);
        // The thumbprint is the SHA-1 of the DER encoding, 20 bytes, which Base64 with NO_WRAP
        // turns into 28 characters on one line.
        scanPeapNetworkWithCa("ThumbPrint", Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(ca.getEncoded()), Base64.NO_WRAP));

        assertEquals("Corp-PEAP", WifiDevice.connected.ssid);
        assertEquals(ca, configured("Corp-PEAP").enterpriseConfig.getCaCertificate());
    }

    @Test
    public void aPeapNetworkTrustsTheCertificateItsKeyIdAndSignatureName() throws Exception {
        X509Certificate ca = certificate();
        offload.addCertificate(ca);
        // Forty hex digits give 20 bytes; the leading byte 0x67 has its top bit clear, so
        // toByteArray adds no sign byte.
        byte[] keyId = new BigInteger("67603B8FCA5545BACA4F70B76BF782563F16E922", 16).toByteArray();
        scanPeapNetworkWithCa("SubjectKeyID", Base64.encodeToString(keyId, Base64.NO_WRAP),
                "Signature", Base64.encodeToString(ca.getSignature(), Base64.NO_WRAP));

        assertEquals(ca, configured("Corp-PEAP").enterpriseConfig.getCaCertificate());
    }

    @Test
    public void aPeapNetworkWhoseCertificateIsMissingIsNotJoined() throws Exception {
        // With the store empty, the thumbprint names a certificate the agent does not hold.
        offload.removeCertificates();
        scanPeapNetworkWithCa("ThumbPrint", Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate().getEncoded()), Base64.NO_WRAP));

        assertNull(WifiDevice.connected);
    }
}
