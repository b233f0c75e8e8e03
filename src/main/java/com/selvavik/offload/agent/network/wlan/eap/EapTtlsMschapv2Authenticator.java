/*
 * Fills the enterprise settings of a WifiConfiguration from an EAP policy node for TTLS with
 * MSCHAPv2 as the inner method. A user name and password are resolved first, preferring those the
 * running OffloadAgent supplies and falling back to the node's UserIdentity and Password children.
 * The configuration then gets the EAP type, the phase-2 method, a CA certificate, an optional
 * anonymous identity and the credentials. On API 18 and later this goes through
 * WifiEnterpriseConfig setters on the object held in the configuration's enterpriseConfig field.
 * On API 10 to 17 it goes through setValue on per-setting EnterpriseField objects, and the CA
 * certificate is named by keystore alias. Failures inside either branch are logged and returned as
 * false instead of thrown.
 */
package com.selvavik.offload.agent.network.wlan.eap;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.util.Pair;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.routing.CertificateUtils;
import com.selvavik.util.AgentLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

/**
 * Configures a WifiConfiguration for EAP-TTLS with MSCHAPv2 inner authentication, reaching the
 * enterprise settings through reflection so one build covers both the pre-4.3 field API and the
 * later WifiEnterpriseConfig API.
 */
public class EapTtlsMschapv2Authenticator implements EapAuthentication {

    /**
     * Resolves the credential pair with getCredentials and hands it to the three-argument
     * overload, which a caller holding its own pair can call directly.
     */
    @Override
    public boolean parseEAPNode(DataNode eap_node, WifiConfiguration config) {
        Pair<String, String> credentials = getCredentials(eap_node, config);
        return parseEapNode(eap_node, config, credentials);
    }

    /**
     * The API level picks the branch: 18 and up (JELLY_BEAN_MR2), 10 to 17 (GINGERBREAD_MR1 up to
     * but excluding JELLY_BEAN_MR2), and anything lower is rejected. credentials.first is written
     * as the identity and credentials.second as the password; true is returned only after the last
     * setter has run.
     */
    public boolean parseEapNode(DataNode eap_node, WifiConfiguration config, Pair<String, String> credentials) {
        AgentLog.debug("EapAuthenticationTTLSMSCHAPV2::parseEAPNode");
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            try {
                Class wifiEnterpriseConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
                if (wifiEnterpriseConfigClass != null) {
                    // Each getMethod throws NoSuchMethodException when a setter is absent on this
                    // platform, and the outer catch logs that and returns false.
                    Method setEapMethod = wifiEnterpriseConfigClass.getMethod("setEapMethod", int.class);
                    Method setIdentity = wifiEnterpriseConfigClass.getMethod("setIdentity", String.class);
                    Method setAnonymousIdentity = wifiEnterpriseConfigClass.getMethod("setAnonymousIdentity", String.class);
                    Method setPassword = wifiEnterpriseConfigClass.getMethod("setPassword", String.class);
                    Method setPhase2 = wifiEnterpriseConfigClass.getMethod("setPhase2Method", int.class);
                    Method setCaCertificate = wifiEnterpriseConfigClass.getMethod("setCaCertificate", X509Certificate.class);

                    if (setEapMethod != null && setIdentity != null && setPassword != null && setPhase2 != null && setCaCertificate != null) {
                        // The field is read again before every setter call, but each read yields
                        // the same enterpriseConfig object owned by config, so every change lands
                        // in config itself.
                        Field enterpriseField = WifiConfiguration.class.getDeclaredField("enterpriseConfig");
                        try {
                            // Setting the EAP method value
                            setEapMethod.invoke(enterpriseField.get(config), WifiEnterpriseConfig.Eap.TTLS);

                            // Setting the Phase2 method value
                            setPhase2.invoke(enterpriseField.get(config), WifiEnterpriseConfig.Phase2.MSCHAPV2);

                            // CA Certificate is set to the first one found
                            DataNode n_child = eap_node.getChild("Cert");
                            // Only the first child whose CertType is CA is used, in the iteration
                            // order of the map from getChildren; other types are skipped. A Cert
                            // node without any CA child leaves the CA certificate unset and does
                            // not fail the configuration.
                            if (n_child != null) {
                                Iterator<Map.Entry<String, DataNode>> iter = n_child.getChildren().entrySet().iterator();
                                while (iter.hasNext()) {
                                    DataNode node = iter.next().getValue();

                                    // The literal sits on the left of equals, so a null CertType
                                    // value counts as not CA instead of throwing.
                                    if (!"CA".equals((String) node.getChild("CertType").getValue())) continue;

                                    // A CA entry that findCertificate cannot resolve aborts the
                                    // whole configuration with false, while a missing Cert node
                                    // does not.
                                    X509Certificate certificate = CertificateUtils.findCertificate(node);
                                    if (certificate == null) {
                                        // fatal error
                                        AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode: certificate doesn't exist");
                                        return false;
                                    }

                                    setCaCertificate.invoke(enterpriseField.get(config), certificate);
                                    AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode: setting certificate: " + certificate.toString());
                                    break;
                                }
                            }

                            // Setting the anonymous identity
                            n_child = eap_node.getChild("ProvisionedPseudoIdentity");
                            // ProvisionedPseudoIdentity is optional; when present, its value's
                            // toString becomes the anonymous outer identity.
                            if (n_child != null) {
                                String anonymousIdentity = n_child.getValue().toString();
                                setAnonymousIdentity.invoke(enterpriseField.get(config), anonymousIdentity);
                            }

                            // Setting the identity and password
                            setIdentity.invoke(enterpriseField.get(config), credentials.first);
                            setPassword.invoke(enterpriseField.get(config), credentials.second);

                            // Reaching this point means the EAP type, phase 2, any CA certificate
                            // and anonymous identity, and the credentials have all been written.
                            return true;
                        } catch (InvocationTargetException ex) {
                            // InvocationTargetException wraps an exception thrown inside a setter
                            // itself, so its cause carries the platform's own message.
                            AgentLog.debug("EapAuthenticationTTLSMSCHAPV2::parseEAPNode InvocationTargetException " + ex);
                            AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode, InvocationTargetException cause \"" + ex.getCause().getMessage() + "\"");
                            return false;
                        }
                    } else {
                        AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode, reflection on method of WifiEnterpriseConfig failed");
                        return false;
                    }
                } else {
                    AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode, failed to find android.net.wifi.WifiEnterpriseConfig");
                    return false;
                }
            } catch (Exception ex) {
                // Catches lookup failures such as a missing class, method or field and illegal
                // access, plus any runtime exception from the steps above.
                AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode, exception " + ex);
                ex.printStackTrace();
                return false;
            }
        } else if (Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before API 18, each enterprise setting is a public WifiConfiguration field holding
            // an EnterpriseField object, and its string value is set through setValue.
            try {
                // Reflection to generate Android WifiConfiguration
                Class enterpriseFieldClass = null;
                // getClasses lists public member classes, so the nested type is matched by its
                // binary name with the $ separator.
                for (Class klass : WifiConfiguration.class.getClasses()) {
                    if (klass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                        enterpriseFieldClass = klass;
                        break;
                    }
                }
                if (enterpriseFieldClass == null) {
                    AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode (API14) no EnterpriseField");
                    return false;
                }
                Field anonymousIdentityField = null;
                Field eapField = null;
                Field identityField = null;
                Field passwordField = null;
                Field phase2Field = null;
                Field caCertField = null;
                // Fields are matched by exact name. One that is not found stays null, its later
                // get call throws, and the outer catch returns false.
                Field[] wcFields = WifiConfiguration.class.getFields();
                for (Field wcField : wcFields) {
                    if (wcField.getName().equals("anonymous_identity")) {
                        anonymousIdentityField = wcField;
                    } else if (wcField.getName().equals("eap")) {
                        eapField = wcField;
                    } else if (wcField.getName().equals("identity")) {
                        identityField = wcField;
                    } else if (wcField.getName().equals("password")) {
                        passwordField = wcField;
                    } else if (wcField.getName().equals("phase2")) {
                        phase2Field = wcField;
                    } else if (wcField.getName().equals("ca_cert")) {
                        caCertField = wcField;
                    }
                }

                Method setValueMethod = null;

                // If several public methods are named setValue, the last one listed wins; below it
                // is always invoked with a single String.
                for (Method method : enterpriseFieldClass.getMethods()) {
                    if (method.getName().trim().equals("setValue")) {
                        setValueMethod = method;
                    }
                }


                // The values use the supplicant's text syntax: eap holds the bare method name, and
                // phase2 takes an auth= prefix, giving "auth=MSCHAPV2".
                try {
                    // Setting the EAP method value
                    setValueMethod.invoke(eapField.get(config), "TTLS");

                    // Setting the Phase2 method value
                    setValueMethod.invoke(phase2Field.get(config), "auth=" + "MSCHAPV2");

                    // CA Certificate is set to the first one found
                    DataNode n_child = eap_node.getChild("Cert");
                    if (n_child != null) {
                        Iterator<Map.Entry<String, DataNode>> iter = n_child.getChildren().entrySet().iterator();
                        while (iter.hasNext()) {
                            DataNode node = iter.next().getValue();
                            if (!"CA".equals((String) node.getChild("CertType").getValue())) continue;
                            String certNativeName = CertificateUtils.getCertificateName(node);
                            if (certNativeName == null) {
                                AgentLog.error("Native certificate location: " + null);
                                return false;
                            }
                            certNativeName = "keystore://CACERT_" + certNativeName;
                            AgentLog.error("Native certificate location: " + certNativeName);
                            setValueMethod.invoke(caCertField.get(config), certNativeName);
                            break;
                        }
                    }

                    // Setting the anonymous identity
                    n_child = eap_node.getChild("ProvisionedPseudoIdentity");
                    if (n_child != null) {
                        String anonymousIdentity = n_child.getValue().toString();
                        setValueMethod.invoke(anonymousIdentityField.get(config), anonymousIdentity);
                    }

                    // By this point the EAP type, phase 2, CA and anonymous identity are already
                    // written into config, so a false return here leaves them set.
                    if (credentials == null) {
                        AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode (API14) no peap credentials");
                        return false;
                    }
                    // Setting the identity and password
                    setValueMethod.invoke(identityField.get(config), credentials.first);
                    setValueMethod.invoke(passwordField.get(config), credentials.second);

                    return true;
                } catch (InvocationTargetException ex) {
                    AgentLog.debug("EapAuthenticationTTLSMSCHAPV2::parseEAPNode InvocationTargetException " + ex);
                    AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode, InvocationTargetException cause \"" + ex.getCause().getMessage() + "\"");
                    return false;
                }
            } catch (Exception ex) {
                AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode (API14), exception " + ex);
                ex.printStackTrace();
                return false;
            }
        } else {
            // Only API levels below 10 reach this branch.
            AgentLog.error("EapAuthenticationTTLSMSCHAPV2::parseEAPNode, api level (" + Build.VERSION.SDK_INT + ") not supported");
            return false;
        }
    }

    /**
     * Prefers the pair from the OffloadAgent singleton. Only when there is no agent, or it returns
     * null, are the UserIdentity and Password children of eap_node used, and both must be present.
     * Returns null when neither source yields a pair; config is not read.
     */
    public Pair<String, String> getCredentials(DataNode eap_node, WifiConfiguration config) {
        Pair<String, String> credentials = null;

        if (OffloadAgent.getInstance() != null) {
            credentials = OffloadAgent.getInstance().getPeapCredentials();
        }
        if (credentials == null) {
            if (eap_node != null && eap_node.getChild("UserIdentity") != null
                    && eap_node.getChild("Password") != null) {
                credentials = new Pair<>(
                        (String) eap_node.getChild("UserIdentity").getValue(),
                        (String) eap_node.getChild("Password").getValue());
            }
        }
        return credentials;
    }

}
