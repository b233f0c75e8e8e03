/*
 * Converts SyncML messages between textual XML and WBXML using kXML2. Each direction parses the
 * input with a pull parser into a kDOM Document and writes it back out through the opposite
 * serializer. The SyncML helper class supplies the WBXML parser and serializer with the SyncML tag
 * tables. Both methods return null for null or empty input.
 */
package com.selvavik.syncml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParserException;

public class WbxmlCodec {

    /**
     * Only input whose first byte is 0x02 or 0x03 is treated as WBXML and decoded. Anything else,
     * such as a text message starting with '<', is returned as the very same array.
     */
    public static byte[] wbxmlToXml(byte[] wbxmlBytes) {
        byte[] xmlBytes = wbxmlBytes;

        if (wbxmlBytes == null || wbxmlBytes.length == 0) {
            return null;
        }

        // test for wbxml/xml encoding; anything else is returned unchanged
        if (wbxmlBytes[0] == 0x02 || wbxmlBytes[0] == 0x03) {
            try {
                // parse wbxml
                ByteArrayInputStream wbxmlBais = new ByteArrayInputStream(wbxmlBytes);
                WbxmlParser wbxmlParser = SyncML.createParser();
                wbxmlParser.setInput(wbxmlBais, "UTF-8");

                // generate dom
                Document wbxmlDomGenerator = new Document();
                wbxmlDomGenerator.setEncoding("UTF-8");
                wbxmlDomGenerator.parse(wbxmlParser);

                // out xml bytes
                ByteArrayOutputStream baosXml = new ByteArrayOutputStream();
                KXmlSerializer xmlSerializer = new KXmlSerializer();
                xmlSerializer.setOutput(baosXml, "UTF-8");
                wbxmlDomGenerator.write(xmlSerializer);
                // Flushing pushes buffered output into the byte stream, so toByteArray sees the
                // complete document.
                xmlSerializer.flush();
                xmlBytes = baosXml.toByteArray();
            }
            catch (XmlPullParserException xppEx) {
                // A parse or I/O failure silently yields null, so a caller cannot tell a bad
                // message from empty input.
                xmlBytes = null;
            }
            catch (IOException ioEx) {
                xmlBytes = null;
            }
        }
        return xmlBytes;
    }

    /**
     * There is no sniffing in this direction: the input is always parsed as XML, so passing WBXML
     * here fails to parse.
     */
    public static byte[] xmlToWbxml(byte[] xmlBytes) {
        byte[] wbxmlBytes = null;

        if (xmlBytes == null || xmlBytes.length == 0) {
            return null;
        }

        // On any parse or I/O failure, the stack trace is printed and the method returns null.
        try {
            // parse xml
            ByteArrayInputStream xmlBais = new ByteArrayInputStream(xmlBytes);
            KXmlParser xmlParser = new KXmlParser();
            xmlParser.setInput(xmlBais, "UTF-8");

            // generate dom
            Document wbxmlDomGenerator = new Document();
            wbxmlDomGenerator.setEncoding("UTF-8");
            wbxmlDomGenerator.parse(xmlParser);

            // out wbxml bytes
            ByteArrayOutputStream baosWbXml = new ByteArrayOutputStream();
            WbxmlSerializer wbxmlSerializer = SyncML.createSerializer();
            wbxmlSerializer.setOutput(baosWbXml, "UTF-8");
            wbxmlDomGenerator.write(wbxmlSerializer);
            wbxmlSerializer.flush();
            wbxmlBytes = baosWbXml.toByteArray();
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        catch (XmlPullParserException xppEx) {
            xppEx.printStackTrace();
        }
        return wbxmlBytes;
    }
}
