package com.selvavik.syncml;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a parsed SyncML 'Status' element in XML that carries an authentication challenge
 */
public class AuthChallengeXml extends StatusXml {

    private String nextNonce = null;

    public AuthChallengeXml() {
    }

    /**
     * Constructor to parse from a <Status> node
     */
    public AuthChallengeXml(Node xmlStatus) {
        // The base parse runs first, so the reference and item fields are filled before the
        // challenge is read.
        super(xmlStatus);
        
        NodeList nl = xmlStatus.getChildNodes();
        for (int idx = 0; idx < nl.getLength(); idx++) {
            Node child = nl.item(idx);
            if (child.getNodeName().equals("Chal")) {
                NodeList chalNl = child.getChildNodes();
                for (int chalIdx = 0; chalIdx < chalNl.getLength(); chalIdx++) {
                    Node chalChild = chalNl.item(chalIdx);
                    if (chalChild.getNodeName().equals("Meta")) {
                        NodeList metaNl = chalChild.getChildNodes();
                        for (int metaIdx = 0; metaIdx < metaNl.getLength(); metaIdx++) {
                            Node metaChild = metaNl.item(metaIdx);
                            if (metaChild.getNodeName().equals("NextNonce")) {
                                // The nonce is sent Base64 encoded; its bytes are kept as they
                                // came, one ISO-8859-1 char each, so a binary nonce survives. If
                                // several NextNonce elements are present, the last one wins.
                                this.nextNonce = new String(Base64.decode(metaChild.getTextContent(), Base64.DEFAULT), StandardCharsets.ISO_8859_1);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public String getNextNonce() {
        return nextNonce;
    }
}
