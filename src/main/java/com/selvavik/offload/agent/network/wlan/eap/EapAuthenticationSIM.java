/*
 * Configures a WifiConfiguration for EAP-SIM and probes whether the device accepts that method.
 * supportedByDevice tries setEapMethod with SIM on a newly created WifiEnterpriseConfig, after
 * first excluding two device models. parseEAPNode branches on SDK level. From API 18 it sets SIM
 * on the config's own enterprise object and then tries to set a SIM slot. On API 14 to 17 it
 * writes "SIM" into the eap EnterpriseField, blanks anonymous_identity, identity, password and
 * phase2, and sets pcsc to "TRUE". Failures are logged and returned as false.
 */
package com.selvavik.offload.agent.network.wlan.eap;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.util.AgentLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Authentication based on SIM
 */
public class EapAuthenticationSIM implements EapAuthentication {


    /**
     * Returns true only on API 18 and up when a fresh WifiEnterpriseConfig accepts EAP method
     * WifiEnterpriseConfig.Eap.SIM; below API 18 it always returns false.
     */
    public static Boolean supportedByDevice(){
        // Stays false below API 18, for the excluded models and on any failure; only a setter call
        // that does not throw makes it true.
        Boolean supported = false;

        if(Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {

            // These API18+ device models are treated as not supporting EAP-SIM

            if(Build.MODEL.equalsIgnoreCase("Nexus 5") || Build.MODEL.equalsIgnoreCase("Nexus 6"))
            {
                supported = false;
            }
            else {
                try {
                    // Find the WifiEnterpriseConfig class
                    Class wifiEnterpriseConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
                    // newInstance needs an accessible no-argument constructor; if it fails, the
                    // catch below reports the method as unsupported.
                    Object wifiEnterpriseConfigInstance = wifiEnterpriseConfigClass.newInstance();
                    Method setEapMethod = wifiEnterpriseConfigClass.getMethod("setEapMethod", int.class);

                    try {
                        // The probe runs on a throwaway instance, so no WifiConfiguration is
                        // changed while checking support.
                        setEapMethod.invoke(wifiEnterpriseConfigInstance, WifiEnterpriseConfig.Eap.SIM);
                    }
                    catch(InvocationTargetException ex){
                        Throwable encapsulated = ex.getCause();

                        // An exact IllegalArgumentException is the expected rejection and is not
                        // logged as an error. Any other cause, including subclasses, is logged
                        // first, but both cases count as unsupported.
                        if(encapsulated.getClass() != IllegalArgumentException.class) {
                            AgentLog.debug("EapAuthenticationSIM::supportedByDevice, error InvocationTargetException " + encapsulated.getMessage());
                        }

                        AgentLog.debug("EapAuthenticationSIM::supportedByDevice, API18, device does NOT support EAP-SIM");

                        return false;
                    }

                    AgentLog.debug("EapAuthenticationSIM::supportedByDevice, API18, device does support EAP-SIM");

                    supported = true;
                } catch (Exception e) {
                    AgentLog.debug("EapAuthenticationSIM::supportedByDevice, exception " + e);

                    supported = false;
                }
            }

        }

        return supported;
    }


    @Override
    public boolean parseEAPNode(DataNode eapCredentials, WifiConfiguration config) {

        boolean retVal = false;
        AgentLog.debug("EapAuthenticationSIM::parseEAPNode");

        if(Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            try {
                // Find the WifiEnterpriseConfig class
                Class wifiEnterpriseConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
                // getMethod and getDeclaredField throw when the member is absent, and the outer
                // catch returns false.
                Method setEapMethod = wifiEnterpriseConfigClass.getMethod("setEapMethod", int.class);

                // Get the data member "enterpriseConfig"
                Field enterpriseConfigField = WifiConfiguration.class.getDeclaredField("enterpriseConfig");

                // Use it
                try {
                    // On a device that rejects EAP-SIM the method returns false.
                    setEapMethod.invoke(enterpriseConfigField.get(config), WifiEnterpriseConfig.Eap.SIM);
                }
                catch(InvocationTargetException ex){
                    Throwable encapsulated = ex.getCause();

                    // Only causes other than an exact IllegalArgumentException are logged; any
                    // exception from the setter ends parsing with false.
                    if(encapsulated.getClass() != IllegalArgumentException.class) {
                        AgentLog.error("EapAuthenticationSIM::parseEAPNode, InvocationTargetException " + encapsulated.getMessage());
                    }

                    return false;
                }

                // Set the SIM slot where the platform has such a field
                setSimSlot(config);

                // Success does not depend on setSimSlot, which handles its own failures.
                retVal = true;

            }
            catch(Exception e)
            {
                AgentLog.error("EapAuthenticationSIM::parseEAPNode, exception "+e);
                e.printStackTrace();

                retVal = false;
            }
        }
        else if(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // API 14 to 17 are covered here, so API 10 to 13 fall through to the unsupported
            // branch below.
            try {

                // Find the WifiConfiguration.EnterpriseField class
                Class enterpriseFieldClass = null;
                for(Class nestedClass : WifiConfiguration.class.getClasses())
                {
                    if(nestedClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField"))
                    {
                        enterpriseFieldClass = nestedClass;
                        break;
                    }
                }

                // Check we found it ok
                if(enterpriseFieldClass == null)
                {
                    AgentLog.error("EapAuthenticationSIM::parseEAPNode, no EnterpriseField");

                    return false;
                }

                // getDeclaredField finds eap only if WifiConfiguration declares it itself, and the
                // field is then read without setAccessible.
                Field eapField = WifiConfiguration.class.getDeclaredField("eap");


                // The exact setValue(String) signature is required here, unlike the name scan used
                // for PEAP.
                Method setValueMethod = enterpriseFieldClass.getMethod("setValue", String.class);

                // Fill out our preconfigured SIM key/values
                setValueMethod.invoke(eapField.get(config), "SIM");

                // Blank out the other enterprise fields
                for(Field field : WifiConfiguration.class.getFields())
                {
                    // Blanking these four fields clears values a previous PEAP or password setup
                    // may have left in the same config.
                    if(field.getName().equals("anonymous_identity") ||
                        field.getName().equals("identity") ||
                        field.getName().equals("password") ||
                        field.getName().equals("phase2")) {
                        setValueMethod.invoke(field.get(config), "");
                    }

                }

                Field pcsc = WifiConfiguration.class.getDeclaredField(("pcsc"));
                String pcscKey = "TRUE";
                AgentLog.debug("EapAuthenticationSIM::parseEAPNode: Setting PCSC SIM interface as "+pcscKey);
                // pcsc is an EnterpriseField, so the flag is stored as the string "TRUE" rather
                // than a boolean.
                setValueMethod.invoke(pcsc.get(config), pcscKey);

                retVal = true;
            }
            catch(Exception ex)
            {
                AgentLog.error("EapAuthenticationSIM::parseEAPNode, exception "+ex);
                ex.printStackTrace();
                retVal = false;
            }
        }
        else
        {
            AgentLog.error("EapAuthenticationSIM::parseEAPNode, api level ("+Build.VERSION.SDK_INT+") not supported");
            retVal = false;
        }

        return retVal;
    }

    /**
     * Sets a public int field named sim_slot to 1 when the platform's WifiConfiguration has one. A
     * missing field or a denied write is only logged at debug level, so parseEAPNode still returns
     * true on such platforms. For example, without sim_slot, NoSuchFieldException is caught and
     * logged.
     */
    private void setSimSlot(WifiConfiguration config){
        try {
            Field simSlot = config.getClass().getField("sim_slot");
            simSlot.setInt(config, 1);
        }
        catch (SecurityException e) {
            AgentLog.debug("EapAuthenticationSIM::setSimSlot" + e.getMessage());
        }
        catch (NoSuchFieldException e) {
            AgentLog.debug("EapAuthenticationSIM::setSimSlot"+e.getMessage());
        }
        catch (IllegalArgumentException e) {
            AgentLog.debug("EapAuthenticationSIM::setSimSlot"+e.getMessage());
        }
        catch (IllegalAccessException e) {
            AgentLog.debug("EapAuthenticationSIM::setSimSlot"+e.getMessage());
        }
    }
}
