/*
 * Keeps X.509 CA certificates in an in-memory map that is backed by one file per certificate in
 * the app-private "CACertStore" directory. loadCertificates fills the map from that directory.
 * addCertificate names each certificate by its hex SHA-1. On API 18 and later it writes the
 * certificate to the directory and adds it to the map. On API 14 to 17 it only launches the system
 * KeyChain installer, and below API 14 it does nothing. removeCertificates empties both the map
 * and the directory.
 */
package com.selvavik.offload.agent;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selvavik.offload.agent.routing.CertificateUtils;
import com.selvavik.offload.agent.routing.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateStore {

    private static String TAG = "CertificateStore";

    /**
     * Keys are file names. For certificates added on API 18 or later the key is the hex SHA-1, so
     * adding the same certificate twice overwrites one entry instead of creating a duplicate.
     */
    private Map<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

    public CertificateStore() {
    }


    /**
     * Entries are put into the map without clearing it first. Calling this twice keeps earlier
     * entries and replaces any with the same file name. Files that fail to parse are logged by
     * readCertificate and skipped.
     */
    public void loadCertificates(Context context) {
        // Context.getDir creates the directory if it does not exist yet, so a first run sees an
        // empty listing rather than a missing folder.
        File certStore = context.getDir("CACertStore", Context.MODE_PRIVATE);
        File[] certFiles = certStore.listFiles();
        for (File certFile : certFiles) {
            Log.d(TAG, "Loading cerificate " + certFile.getPath());
            X509Certificate cert = readCertificate(certFile);
            if (cert != null) {
                certificates.put(certFile.getName(), cert);
            }
        }
    }

    /**
     * Every failure, from hashing through writing the file or launching the installer, is logged
     * and swallowed, so the caller gets no signal that the certificate was not stored.
     */
    public void addCertificate(Context context, X509Certificate cert) {
        File certStore = context.getDir("CACertStore", Context.MODE_PRIVATE);

        try {
            String certSha1Hash = StringUtils.toHex(CertificateUtils.computeSha1(cert));

            Log.d(TAG, "Addding cerificate " + certSha1Hash);

            // JELLY_BEAN_MR2 is API 18 and ICE_CREAM_SANDWICH is API 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                File certFile = new File(certStore, certSha1Hash);
                writeCertificate(certFile, cert);

                // The map is updated only after writeCertificate returns, so if the write throws,
                // the in-memory view does not gain the certificate.
                certificates.put(certSha1Hash, cert);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // On this path the certificate is neither written to disk nor put in the map, so
                // getCertificates will not return it.
                installCertificate(context, certSha1Hash, cert);
            }
        } catch (Exception e) {
            Log.e(TAG, "Filed to add certificate", e);
        }
    }

    /**
     * The list order follows HashMap iteration and is unspecified.
     */
    public List<X509Certificate> getCertificates() {
        // Return a copy of the stored certificates.
        return new ArrayList<X509Certificate>(certificates.values());
    }

    /**
     * Writes the certificate's DER encoding and replaces any existing file of the same name. The
     * stream is closed in the finally block even when encoding or writing throws.
     */
    private void writeCertificate(File certFile, X509Certificate cert) throws CertificateEncodingException,
            IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(certFile);
            outputStream.write(cert.getEncoded());
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Returns null on any failure, such as an unreadable file or content that is not a
     * certificate. loadCertificates relies on that null to skip the file.
     */
    private X509Certificate readCertificate(File certFile) {
        InputStream is = null;
        try {
            is = new FileInputStream(certFile);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(is);
        } catch (Exception e) {
            Log.e(TAG, "Filed to read certificate from file=[" + certFile + "]", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Filed to close input stream for file=[" + certFile + "]", e);
                }
            }
        }
        return null;
    }


    /**
     * KeyChain.createInstallIntent is looked up by reflection and invoked as a static method,
     * hence the null receiver. Any failure is logged here rather than thrown.
     */
    private void installCertificate(Context context, String certSha1Hash, X509Certificate cert) throws IOException {
        try {

            Class<?> classKeyChain = Class.forName("android.security.KeyChain");
            Method mehodCreateInstallIntent = classKeyChain.getMethod("createInstallIntent");
            Intent installIntent = (Intent) mehodCreateInstallIntent.invoke(null);
            // "CERT" and "name" are the extra keys the KeyChain install intent reads for the
            // encoded certificate and its display name.
            installIntent.putExtra("CERT", cert.getEncoded());
            installIntent.putExtra("name", certSha1Hash);
            // NEW_TASK is required because the context passed in may not be an Activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);

        } catch (Exception e) {
            Log.e(TAG, "Failed to install certificate", e);
        }
    }

    /**
     * Deletes the files and empties the in-memory map.
     */
    public void removeCertificates(Context context) {
        // The map is cleared before any file is deleted, so memory is empty even if a deletion
        // fails. A file that could not be deleted is loaded again by the next loadCertificates.
        certificates.clear();
        File certStore = context.getDir("CACertStore", Context.MODE_PRIVATE);
        File[] certFiles = certStore.listFiles();
        for (File certFile : certFiles) {
            Log.d(TAG, "Removing cerificate " + certFile.getPath());
            if (!certFile.delete())
                Log.e(TAG, "Failed to remove cerificate " + certFile.getPath());
        }
    }

}
