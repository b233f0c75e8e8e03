/*
 * Fills a WifiConfiguration's enterprise settings for PEAP with MSCHAPv2 inner authentication from
 * a policy DataNode, and compares the identity and password held by two configurations.
 * parseEAPNode first resolves a credential pair through getCredentials and then hands it to
 * parsePeapNode, which writes the EAP method, the phase-2 method, an optional CA certificate, an
 * optional anonymous identity, the identity and the password into the config in place.
 * parsePeapNode and mockAuthentication both branch on SDK level. From API 18 they reach
 * WifiEnterpriseConfig setters and getters by reflection through the enterpriseConfig field. On
 * API 10 to 17 they use public WifiConfiguration fields holding EnterpriseField objects with
 * setValue and value. Lower levels are rejected, and failures are logged and returned as false.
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
import java.util.Map;

/**
 * Authentication via PEAP MSCHAPV2.
 */
public class EapAuthenticationPEAPMSCHAPV2 implements EapAuthentication {

    @Override
    public boolean parseEAPNode(DataNode eapCredentials, WifiConfiguration config) {
        // getCredentials runs before parsing, so credentials held by the agent take precedence
        // over those in the node; whatever pair it yields, null included, is passed on unchanged.
        return parsePeapNode(eapCredentials, config, getCredentials(eapCredentials, config));
    }


    /**
     * credentialsToUse.first becomes the identity and .second the password. In the node, the Cert
     * and ProvisionedPseudoIdentity children are optional, and Cert children are matched on a
     * CertType child. Values already written stay in config when a later step returns false.
     */
    public boolean parsePeapNode(DataNode peapCredentials, WifiConfiguration config, Pair<String, String> credentialsToUse){

        // Starts false, so every path that does not reach a success assignment reports failure.
        boolean retVal = false;
        AgentLog.debug("EapAuthenticationPEAPMSCHAPV2::parseEAPNode");

        // API 18 and up: enterprise data lives in a WifiEnterpriseConfig object reached through
        // the enterpriseConfig field and is set through typed setters with int constants.
        if(Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            try {
                // Find the WifiEnterpriseConfig class
                Class wifiEnterpriseConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
                if(wifiEnterpriseConfigClass == null)
                {
                    AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode, failed to find android.net.wifi.WifiEnterpriseConfig");
                    retVal = false;
                }
                else
                {
                    // Class.getMethod throws NoSuchMethodException when a setter is absent, and
                    // the outer catch turns that into a false return.
                    Method setEapMethod = wifiEnterpriseConfigClass.getMethod("setEapMethod", int.class);
                    Method setIdentityMethod = wifiEnterpriseConfigClass.getMethod("setIdentity", String.class);
                    Method setAnonymousIdentity = wifiEnterpriseConfigClass.getMethod("setAnonymousIdentity", String.class);
                    Method setPasswordMethod = wifiEnterpriseConfigClass.getMethod("setPassword", String.class);
                    Method setP2Method = wifiEnterpriseConfigClass.getMethod("setPhase2Method", int.class);

                    if(setEapMethod == null || setIdentityMethod == null || setPasswordMethod == null || setP2Method == null)
                    {
                        AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode, reflection on method of WifiEnterpriseConfig failed");
                        retVal = false;
                    }
                    else
                    {
                        // Get the data member "enterpriseConfig"
                        Field enterpriseConfigField = WifiConfiguration.class.getDeclaredField("enterpriseConfig");

                        // Use it
                        try {
                            // Each call re-reads enterpriseConfigField from config, and every
                            // setter acts on the object that config holds, so config is changed in
                            // place. The EAP method is set before the phase-2 method.
                            setEapMethod.invoke(enterpriseConfigField.get(config), WifiEnterpriseConfig.Eap.PEAP);
                            setP2Method.invoke(enterpriseConfigField.get(config), WifiEnterpriseConfig.Phase2.MSCHAPV2);

                            // Certificate handling
                            DataNode eapCertificate = peapCredentials.getChild("Cert");
                            if (eapCertificate != null) {
                                // The CA setter is looked up only when a Cert node exists, so
                                // configurations without a certificate do not depend on it.
                                Method setCaCertificateMethod = wifiEnterpriseConfigClass.getMethod("setCaCertificate", X509Certificate.class);
                                if (setCaCertificateMethod == null) {
                                    AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode, reflection on method of WifiEnterpriseConfig failed, setCaCertificate is null");
                                    return false;
                                } else {
                                    X509Certificate cert = null;
                                    // Children are visited in the map's iteration order. The first
                                    // child with CertType "CA" whose certificate findCertificate
                                    // resolves is installed, and the loop stops there. A CA child
                                    // that resolves to null is passed over. For example, if child
                                    // A is "CA" but not found and child B is "CA" and found, B is
                                    // installed.
                                    for (Map.Entry<String, DataNode> entry : eapCertificate.getChildren().entrySet()) {
                                        DataNode certNode = entry.getValue();

                                        // TODO - is this actually safe to assume, we just take the first CA?
                                        if ("CA".equals((String) certNode.getChild("CertType").getValue())) {
                                            cert = CertificateUtils.findCertificate(certNode);
                                            if (cert != null) {
                                                setCaCertificateMethod.invoke(enterpriseConfigField.get(config), cert);
                                                break;
                                            }
                                        }
                                    }
                                    // The policy names the server's CA: without it the server
                                    // could not be checked, so the configuration is rejected.
                                    if (cert == null) {
                                        AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode, no CA certificate found for the Cert node");
                                        return false;
                                    }
                                }
                            }

                            // The pseudo-identity is sent as the outer, anonymous identity; when
                            // the node is absent, that setting is left as it was.
                            DataNode provisionedPseudoIdentityNode = peapCredentials.getChild("ProvisionedPseudoIdentity");
                            if(provisionedPseudoIdentityNode != null)
                            {
                                String anonymousIdentity = provisionedPseudoIdentityNode.getValue().toString();
                                setAnonymousIdentity.invoke(enterpriseConfigField.get(config), anonymousIdentity);
                            }

                            // Identity and password are written last, after the certificate
                            // checks, so a rejected certificate returns false with the EAP and
                            // phase-2 methods already set in config.
                            setIdentityMethod.invoke(enterpriseConfigField.get(config), credentialsToUse.first);
                            setPasswordMethod.invoke(enterpriseConfigField.get(config), credentialsToUse.second);

                            retVal = true;
                        }
                        catch (InvocationTargetException e){
                            // InvocationTargetException wraps whatever the invoked setter threw;
                            // the real reason is its cause, whose message is logged next.
                            AgentLog.debug("EapAuthenticationPEAPMSCHAPV2::parseEAPNode InvocationTargetException "+e);

                            AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode, InvocationTargetException cause \""+e.getCause().getMessage()+"\"");

                            retVal = false;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode, exception "+e);
                e.printStackTrace();

                retVal = false;
            }
        } else if( android.os.Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // API 10 to 17: enterprise values are EnterpriseField objects stored in public fields
            // of WifiConfiguration and written as strings through setValue.
            try {

                // Find the WifiConfiguration.EnterpriseField class
                Class enterpriseFieldClass = null;
                // Nested classes are matched by binary name, hence the '$' between outer and inner
                // class names.
                for (Class nestedClass : WifiConfiguration.class.getClasses()) {
                    if (nestedClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                        enterpriseFieldClass = nestedClass;
                        break;
                    }
                }

                // Check we found it ok
                if (enterpriseFieldClass == null) {
                    AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode (API14) no EnterpriseField");
                    return false;
                }

                // Fetch some Fields from the WifiConfiguration class
                Field anonymousIdentityField = null;
                Field eapField = null;
                Field identityField = null;
                Field passwordField = null;
                Field phase2Field = null;
                Field caCertField = null;

                // getFields returns public fields only. A wanted field that is not found stays
                // null, and dereferencing it later throws NullPointerException, which the catch
                // below turns into false.
                Field[] declaredFields = WifiConfiguration.class.getFields();
                for (Field field : declaredFields) {
                    if (field.getName().equals("anonymous_identity")) {
                        anonymousIdentityField = field;
                    } else if (field.getName().equals("eap")) {
                        eapField = field;
                    } else if (field.getName().equals("identity")) {
                        identityField = field;
                    } else if (field.getName().equals("password")) {
                        passwordField = field;
                    } else if (field.getName().equals("phase2")) {
                        phase2Field = field;
                    } else if (field.getName().equals("ca_cert")) {
                        caCertField = field;
                    }
                }

                // Ok, find the setValue method
                Method setValueMethod = null;
                // The last public method named setValue wins; with a single such method, that is
                // the one used.
                Method[] declaredMethods = enterpriseFieldClass.getMethods();
                for (Method method : declaredMethods) {
                    if (method.getName().trim().equals("setValue")) {
                        setValueMethod = method;
                    }
                }

                // Fill out our preconfigured PEAP/MSCHAPV2 key/values
                setValueMethod.invoke(eapField.get(config), "PEAP");
                // Values here are plain strings, so the methods are written as "PEAP" and
                // "MSCHAPV2" instead of the int constants used on API 18.
                setValueMethod.invoke(phase2Field.get(config), "MSCHAPV2");

                //Certificate handling, only the first CA entry is used
                DataNode eapCertificate = peapCredentials.getChild("Cert");
                // Unlike the API 18 path, only the first child with CertType "CA" is considered,
                // and only a file name is needed, not a loaded certificate. With no CA child, no
                // CA value is set and parsing continues.
                if (eapCertificate != null) {
                    for (Map.Entry<String, DataNode> entry : eapCertificate.getChildren().entrySet()) {
                        DataNode certNode = entry.getValue();

                        if ("CA".equals((String) certNode.getChild("CertType").getValue())) {
                            String fileName = CertificateUtils.getCertificateName(certNode);
                            // A CA entry whose certificate name cannot be derived aborts the whole
                            // configuration with false.
                            if (fileName == null) {
                                AgentLog.error("Native certificate location: " + fileName);
                                return false;
                            }

                            // Android OS is expected to be able to use the certificate from the keystore
                            String caCertPath = "keystore://CACERT_" + fileName;
                            AgentLog.error("Native certificate location: " + caCertPath);
                            setValueMethod.invoke(caCertField.get(config), caCertPath);
                            break;
                        }
                    }
                }

                //Anon Identity
                DataNode provisionedPseudoIdentityNode = peapCredentials.getChild("ProvisionedPseudoIdentity");
                if(provisionedPseudoIdentityNode != null)
                {
                    String anonymousIdentity = provisionedPseudoIdentityNode.getValue().toString();
                    setValueMethod.invoke(anonymousIdentityField.get(config), anonymousIdentity);
                }

                // Fill in the user credentials we want
                if(credentialsToUse == null) {
                    AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode (API14) no peap credentials");
                    return false;
                }

                // This point is reached only with a non-null pair. The null check above runs after
                // the EAP, phase-2, CA and anonymous identity values are written, so a false
                // return there leaves those values in config.
                setValueMethod.invoke(identityField.get(config), credentialsToUse.first);
                setValueMethod.invoke(passwordField.get(config), credentialsToUse.second);


                retVal = true;
            }
            catch(Exception ex)
            {
                AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode (API14), exception "+ex);
                ex.printStackTrace();
                retVal = false;
            }
        }
        else
        {
            // SDK levels below API 10 have neither enterprise API.
            AgentLog.error("EapAuthenticationPEAPMSCHAPV2::parseEAPNode, api level ("+Build.VERSION.SDK_INT+") not supported");
            retVal = false;
        }


        return retVal;
    }


    /**
     * Get the credentials to be used for this hotspot.
     */
    public Pair<String, String> getCredentials(DataNode eapCredentials, WifiConfiguration config) {
        // Null means no credentials were found; callers receive it as is.
        Pair<String, String> credentialsToUse = null;

        // The agent singleton may not exist yet, in which case only the node can supply
        // credentials.
        if(OffloadAgent.getInstance() != null)
        {
            credentialsToUse = OffloadAgent.getInstance().getPeapCredentials();
        }

        // No stored credentials, fall back to the ones in the node
        if (credentialsToUse == null) {
            // Both UserIdentity and Password must be present for the fallback. If either is
            // missing, the result stays null.
            if (eapCredentials != null && eapCredentials.getChild("UserIdentity") != null && eapCredentials.getChild("Password") != null) {
                credentialsToUse = new Pair<>(
                        (String) eapCredentials.getChild("UserIdentity").getValue(),
                        (String) eapCredentials.getChild("Password").getValue());
            }
        }
        return credentialsToUse;
    }


    /**
     * Returns true when both configurations hold exactly the same identity and password, read from
     * their enterprise data. For example, identity "user1" with password "pw" on both sides gives
     * true, while "User1" against "user1" gives false because compareTo is case-sensitive. Null
     * arguments, unsupported SDK levels and any reflection failure give false.
     */
    public boolean mockAuthentication(WifiConfiguration accessPointConfig, WifiConfiguration attemptConfig) {

        boolean ret = false;

        if(accessPointConfig == null || attemptConfig == null)
        {
            ret = false;

            AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication arg is null");
        }
        else {
            // API 18 and up: values are read through the WifiEnterpriseConfig getters on each
            // config's enterpriseConfig object.
            if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
                AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication TODO API18");

                try {
                    // Find the WifiEnterpriseConfig class
                    Class wifiEnterpriseConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
                    if (wifiEnterpriseConfigClass == null) {
                        ret = false;

                        AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API18) failed to find android.net.wifi.WifiEnterpriseConfig");
                    } else {
                        // Find the identity methods
                        Method getIdentityMethod = wifiEnterpriseConfigClass.getMethod("getIdentity");
                        Method getPasswordMethod = wifiEnterpriseConfigClass.getMethod("getPassword");

                        if (getIdentityMethod == null || getPasswordMethod == null) {
                            ret = false;

                            AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API18) failed to get declared method");
                        } else {
                            // Get the data member "enterpriseConfig"
                            Field enterpriseConfigField = WifiConfiguration.class.getDeclaredField("enterpriseConfig");
                            if (enterpriseConfigField == null) {
                                ret = false;

                                AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API18) failed to get field");
                            } else {
                                try {


                                    // Both sides are read the same way, so the comparison is
                                    // between like values.
                                    String accessPointPassword = (String) getPasswordMethod.invoke(enterpriseConfigField.get(accessPointConfig));
                                    String attemptPassword = (String) getPasswordMethod.invoke(enterpriseConfigField.get(attemptConfig));


                                    String accessPointIdentity = (String) getIdentityMethod.invoke(enterpriseConfigField.get(accessPointConfig));
                                    String attemptIdentity = (String) getIdentityMethod.invoke(enterpriseConfigField.get(attemptConfig));


                                    // Both checks must hold. String.compareTo throws
                                    // NullPointerException when either string is null, and the
                                    // catch below turns that into false.
                                    ret = attemptIdentity.compareTo(accessPointIdentity) == 0
                                            && attemptPassword.compareTo(accessPointPassword) == 0;

                                } catch (Exception ex) {
                                    ret = false;

                                    AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API18), exception " + ex);
                                    ex.printStackTrace();
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    ret = false;

                    AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API18), exception " + e);
                    e.printStackTrace();
                }
            } else if (android.os.Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // API 10 to 17: the EnterpriseField class is loaded by name here, instead of being
                // found by scanning nested classes as parsePeapNode does.
                try {

                    // Find the WifiConfiguration.EnterpriseField class
                    Class enterpriseFieldClass = Class.forName("android.net.wifi.WifiConfiguration$EnterpriseField");

                    // Check we found it ok
                    if (enterpriseFieldClass == null) {
                        ret = false;

                        AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API14) no EnterpriseField");
                    } else {
                        // Class.getField throws NoSuchFieldException when a field is absent, and
                        // the outer catch handles it.
                        Field identityField = WifiConfiguration.class.getField("identity");
                        Field passwordField = WifiConfiguration.class.getField("password");

                        if (identityField == null || passwordField == null) {
                            ret = false;

                            AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API14) failed to get field");
                        } else {
                            // Find the value getter
                            Method getValue = enterpriseFieldClass.getDeclaredMethod("value");
                            // The getter is found with getDeclaredMethod, so it must be declared
                            // on EnterpriseField itself, not inherited.
                            if (getValue == null) {
                                ret = false;

                                AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API14) failed to get declared method");
                            } else {
                                String accessPointPassword = (String) getValue.invoke(passwordField.get(accessPointConfig));
                                String attemptPassword = (String) getValue.invoke(passwordField.get(attemptConfig));

                                String accessPointIdentity = (String) getValue.invoke(identityField.get(accessPointConfig));
                                String attemptIdentity = (String) getValue.invoke(identityField.get(attemptConfig));

                                // As on API 18, an exact identity match and an exact password
                                // match are both required.
                                ret = attemptIdentity.compareTo(accessPointIdentity) == 0
                                        && attemptPassword.compareTo(accessPointPassword) == 0;

                            }
                        }

                    }
                } catch (Exception e) {
                    ret = false;

                    AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication (API14), exception " + e);
                    e.printStackTrace();
                }
            } else {
                ret = false;

                AgentLog.error("EapAuthenticationPEAPMSCHAPV2::mockAuthentication, api level (" + Build.VERSION.SDK_INT + ") not supported");
            }
        }


        return ret;
    }
}
