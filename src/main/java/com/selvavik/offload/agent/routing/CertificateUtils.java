/*
 * Finds an X.509 certificate that matches the criteria in a policy DataNode, and derives names and
 * hashes from certificates. findCertificate reads the optional Issuer, ThumbPrint, SubjectKeyID
 * and Signature children. It then scans certificates from the Android CA store, plus any the agent
 * supplies, and returns the first one that satisfies every criterion given. Issuer matching splits
 * distinguished names into RDN strings and compares C, O, ST and CN without regard to case. The
 * thumbprint is a SHA-1 over the certificate's DER encoding. getCertificateName reuses
 * findCertificate and returns that digest as upper-case hex.
 */
package com.selvavik.offload.agent.routing;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.andsf.policy.DataNode;
import com.selvavik.util.AgentLog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class CertificateUtils {

	/**
	 * Returns null in three cases: the node is null, the node has none of the four children, or no
	 * loaded certificate matches. Every criterion that is present must agree; for example, with
	 * Issuer and Signature both given, a certificate matching only the issuer is rejected.
	 */
	public static X509Certificate findCertificate(DataNode node) {

		X509Certificate certificate = null;
		if (node != null) {

			String issuerDn = null;
			byte[] thumbPrint = null;
			byte[] subjectKeyId = null;
			byte[] signature = null;
			DataNode issuer = node.getChild("Issuer");
			DataNode thumbPrintDataNode = node.getChild("ThumbPrint");
			DataNode ski = node.getChild("SubjectKeyID");
			DataNode signatureDataNode = node.getChild("Signature");

			if (issuer != null) {
				issuerDn = (String) issuer.getValue();
				AgentLog.debug("CertificateUtils::issuer= " + issuerDn);
			}

			if (thumbPrintDataNode != null) {
				String thumbPrintStr = (String) thumbPrintDataNode.getValue();

				// Thumbprint, key ID and signature are Base64 values; the thumbprint is compared to
				// the SHA-1 of the whole encoded certificate.
				thumbPrint = Base64.decode(thumbPrintStr.getBytes(), Base64.DEFAULT);
				AgentLog.debug("CertificateUtils::getCertificate: thumbPrint = " + StringUtils.toHex(thumbPrint));
				AgentLog.debug("CertificateUtils::getCertificate: thumbPrint base64 decoded= " + thumbPrint);
			}

			if (ski != null) {
				String skiStr = (String) ski.getValue();
				subjectKeyId = Base64.decode(skiStr.getBytes(), Base64.DEFAULT);
				AgentLog.debug("CertificateUtils::getCertificate: subjectKeyId = " + StringUtils.toHex(subjectKeyId));
				AgentLog.debug("CertificateUtils::getCertificate: bytesSki base64 decoded= " + subjectKeyId);
			}

			if (signatureDataNode != null) {
				String signatureStr = (String) signatureDataNode.getValue();
				signature = Base64.decode(signatureStr.getBytes(), Base64.DEFAULT);
				AgentLog.debug("CertificateUtils::getCertificate: signature = " + StringUtils.toHex(signature));
				AgentLog.debug("CertificateUtils::getCertificate: bytesSignature base64 decoded= " + signature);
			}

			// related stays false when no criterion was given, which keeps an empty node from
			// matching the first certificate in the list.
			for (X509Certificate cert : loadCertificates()) {

				boolean matchFound = true;
				boolean related = false;
				if (issuerDn != null) {
					matchFound &= matchesIssuer(issuerDn, cert);
					related = true;
				}

				if (thumbPrint != null) {
					matchFound &= matchesSha1(thumbPrint, cert);
					related = true;
				}

				if (subjectKeyId != null) {
					// The extension holds the key identifier as an octet string inside an octet string.
					byte[] skiExtension = cert.getExtensionValue("2.5.29.14");
					// Dropping the first 4 bytes removes both octet-string headers, so a 24-byte
					// extension value yields a 20-byte identifier. This works only when both
					// lengths use the short DER form.
					matchFound &= skiExtension != null && Arrays.equals(subjectKeyId, Arrays.copyOfRange(skiExtension, 4, skiExtension.length));
					related = true;
				}

				if (signature != null) {
					matchFound &= Arrays.equals(signature, cert.getSignature());
					related = true;
				}

				if (related && matchFound) {
					AgentLog.debug("CertificateUtils::getCertificate: found a match:cert= " + cert.toString());
					certificate = cert;
					break;
				}
			}
			if (certificate == null) {
				AgentLog.debug("CertificateUtils::getCertificate: Matching certificate is not found");
			}
		}
		return certificate;

	}

	/**
	 * Loads CA store certificates first and agent certificates after them, so when both match, the
	 * CA store entry is returned. A keystore failure is logged and keeps whatever was loaded so
	 * far; the agent's certificates are still appended.
	 */
	private static List<X509Certificate> loadCertificates() {

		ArrayList<X509Certificate> certificateList = new ArrayList<X509Certificate>();

		try {

			KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
			// AndroidCAStore must be loaded with load(null, null) before its aliases can be
			// listed.
			keyStore.load(null, null);
			Enumeration<String> mykeyStore = keyStore.aliases();
			while (mykeyStore.hasMoreElements()) {
				String certAlias = mykeyStore.nextElement();
				if (isAliasUsable(certAlias)) {
					X509Certificate X509Cert = (X509Certificate) keyStore.getCertificate(certAlias);
					certificateList.add(X509Cert);
				}
			}

		} catch (KeyStoreException ke) {
			AgentLog.error("CertificateUtils::getX509CertificateAvailable exception " + ke);
		} catch (NoSuchAlgorithmException ne) {
			AgentLog.error("CertificateUtils::getX509CertificateAvailable exception " + ne);
		} catch (CertificateException ce) {
			AgentLog.error("CertificateUtils::getX509CertificateAvailable exception " + ce);
		} catch (IOException ioe) {
			AgentLog.error("CertificateUtils::getX509CertificateAvailable exception " + ioe);
		}

		OffloadAgent agent = OffloadAgent.getInstance();
		if (agent != null) {
			List<X509Certificate> agentCerts = agent.getCertificates();
			if (agentCerts != null) {
				for (X509Certificate cert : agentCerts) {
					certificateList.add(cert);
				}
			}
		}
		return certificateList;
	}

	@SuppressLint("NewApi")
	private static boolean isAliasUsable(String certAlias) {
		// On API level 18 and later every alias is accepted; on older versions only non-null
		// aliases are.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 || certAlias != null);
	}

	public static String getCertificateName(DataNode node) {
		X509Certificate cert = findCertificate(node);
		String certName = null;
		if (cert != null) {
			try {
				// The name is the hex SHA-1 of the encoded certificate, which is always 40
				// characters for the 20-byte digest.
				certName = StringUtils.toHex(computeSha1(cert));
			} catch (Exception e) {
				AgentLog.error("Failed to get certificate name. " + e.getMessage());
			}
		}
		return certName;
	}

	private static boolean matchesIssuer(String issuerDn, X509Certificate certificate) {

		List ipList = splitDn(issuerDn);
		List certIssuerDNList = splitDn((certificate.getIssuerDN().getName()));
		boolean match = false;
		// All four RDNs must pass compareRdn. Any other RDN, such as OU, is ignored, so issuers
		// that differ only there still match.
		if (compareRdn(certIssuerDNList, ipList, "C=") && compareRdn(certIssuerDNList, ipList, "O=")
				&& compareRdn(certIssuerDNList, ipList, "ST=") && compareRdn(certIssuerDNList, ipList, "CN=")) {
			AgentLog.debug("CertificateUtils::getAliasForX509CertBasedOnIssuerDN: found a match "
					+ certificate.getIssuerDN().getName());
			match = true;
		}
		return match;
	}

	/**
	 * A digest failure is logged and reported as a mismatch instead of being thrown.
	 */
	public static boolean matchesSha1(byte[] data, X509Certificate cert) {

		try {
			byte[] dataToCompare = computeSha1(cert);
			AgentLog.debug("CertificateUtils:findX509CertBasedOnSHA1EncryptedField:data= " + dataToCompare);
			if (Arrays.equals(dataToCompare, data)) {
				AgentLog.debug("CertificateUtils:findX509CertBasedOnSHA1EncryptedField: SHA1 Encrypted Field match confirmed ");
				return true;
			}
		} catch (NoSuchAlgorithmException e) {
			AgentLog.error("CertificateUtils::findX509CertBasedOnSHA1EncryptedField exception " + e);
			e.printStackTrace();

		} catch (CertificateEncodingException e) {
			AgentLog.error("CertificateUtils::ffindX509CertBasedOnSHA1EncryptedField exception " + e);
			e.printStackTrace();
		}
		AgentLog.debug("CertificateUtils::findX509CertBasedOnSHA1EncryptedField= SHA1 Encrypted Field mismatch  ");
		return false;
	}

	public static byte[] computeSha1(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(cert.getEncoded());
		return sha1.digest();
	}

	protected static List splitDn(String dn) {

		// Splits on slash, comma and backslash, so both /C=US/O=Example and C=US, O=Example give
		// [C=US, O=Example]. Values that contain an escaped comma are split apart.
		StringTokenizer st = new StringTokenizer(dn, "/,\\");
		List result = new ArrayList();

		// Collect the "x=y" parts of the DN
		while (st.hasMoreTokens()) {

			result.add(st.nextToken().trim());
		}

		return result;
	}

	protected static boolean compareRdn(List certList, List ipList, String rdnName) {
		String certRdn = null;
		String ipRdn = null;
		boolean result = false;

		// If a prefix occurs more than once, the last occurrence wins. The test is plain
		// startsWith, so C= does not match CN=, but spacing matters: "C =US" is never found.
		for (int i = 0; i < certList.size(); i++) {
			certRdn = ((String) certList.get(i)).startsWith(rdnName) ? (String) certList.get(i) : certRdn;
		}

		for (int i = 0; i < ipList.size(); i++) {
			ipRdn = ((String) ipList.get(i)).startsWith(rdnName) ? (String) ipList.get(i) : ipRdn;
		}

		// An RDN present on one side and missing on the other is a mismatch.
		if ((certRdn != null && ipRdn != null) && certRdn.equalsIgnoreCase(ipRdn)) {
			AgentLog.debug("CertificateUtils::compareRDNs:Matching :" + rdnName);
			result = true;
		} else if (certRdn == null && ipRdn == null) {
			// field missing in both counts as a match
			AgentLog.debug("CertificateUtils::compareRDNs:Skipping :" + rdnName);
			result = true;
		}

		return result;

	}

}
