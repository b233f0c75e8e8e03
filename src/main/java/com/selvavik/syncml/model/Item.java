package com.selvavik.syncml.model;

/**
 * Represents a sync-able item. Note that there is no relation to any particular definitions
 * of an item/syncobject, e.g. contact, ringtone etc.
 * The same Item class is used for different commands (Add, Get, Replace etc)
 *
 */
public class Item {
    /**
     * Formats that we care about
     */
    public static enum Format {
        NODE, CHR, B64, BOOL, INT, UNKNOWN
    }

    /**
     * This lone semicolon is an empty member declaration and has no effect.
     */
    ;

    /**
     * Format for the data
     */
    private Format format;

    /**
     * Content Type for the data.
     * Specified as URN format
     */
    private ContentType contentType;

    /**
     * Content on the item
     */
    private String value;

    public static enum ContentType {
        TEXTPLAIN, BIN, URNOMAATEXT3GPPANDSF10PROVISION, UNKNOWN
    }

    /**
     * New items default to an UNKNOWN format but a text/plain content type.
     */
    public Item() {
        setUri(null);
        format = Format.UNKNOWN;
        contentType = ContentType.TEXTPLAIN;
        setValue(null);
    }

    /**
     * Contruct Item based with all required fields
     *
     * @param itemUri URI of item to do operation on, see {@link #uri}
     * @param format  format to parse to, see {@link #parseFormat(String)}
     * @param data    data associated to the item
     */
    public Item(String itemUri, String format, String data) {
        // Unknown format strings become Format.UNKNOWN and do not throw.
        this();
        setUri(itemUri);
        setFormat(format);
        setValue(data);
    }

    /**
     * Contruct Item based with Format enum
     *
     * @param itemUri    URI of item to do operation on, see {@link #uri}
     * @param formatEnum enum value for how the data should be encoded
     * @param data       data associated to the item
     */
    public Item(String itemUri, Format formatEnum, String data) {
        // The content type is set again to TEXTPLAIN here, the same value this() already gave it.
        this();
        setUri(itemUri);
        this.format = formatEnum;
        this.contentType = ContentType.TEXTPLAIN;
        setValue(data);
    }

    /**
     * Constructor based on first Item Constructor but allows
     * for specification of content type
     *
     * @param itemUri         URI of the Item
     * @param contentTypeEnum data type enum value
     * @param formatEnum      format enum value
     * @param data            data associated to the item
     */
    public Item(String itemUri, ContentType contentTypeEnum, Format formatEnum, String data) {
        this();
        setUri(itemUri);
        this.contentType = contentTypeEnum;
        this.format = formatEnum;
        setValue(data);
    }

    /**
     * @return the uri of the item
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param uri set the item uri
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * @param formatString String representation of the format
     * @see {@link #parseFormat(String)}
     */
    public void setFormat(String formatString) {
        // Parsing may turn an unrecognised string into UNKNOWN, so the original text is lost.
        this.format = Item.parseFormat(formatString);
    }

    /**
     * @return format of the item
     */
    public Format getFormat() {
        return format;
    }

    /**
     * @return type of the item
     */
    public ContentType getContentType() {
        return contentType;
    }

    /**
     * @param value set the representation of the data as a string.
     *              Typically will be set by item.getData() from XML
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return string representation of the data, can used directly in Get/Replace
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Item(uri: " + uri + " type: " + Item.contentTypeName(contentType) + " format: " + Item.formatName(format) + " value: " + value + ")";
    }

    /**
     * Tries to get the format based on the string passed in.
     * Only supports subset of formats in {@link Format}
     * If no match is found UNKNOWN is returned
     *
     * @param formatString
     * @return
     */
    public static Format parseFormat(String formatString) {
        Format ret = Format.UNKNOWN;

        if (formatString == null) {
            return ret;
        }
        formatString = formatString.toUpperCase();

        if ("NODE".equals(formatString)) {
            ret = Format.NODE;
        } else if ("B64".equals(formatString)) {
            ret = Format.B64;
        } else if ("BOOL".equals(formatString)) {
            ret = Format.BOOL;
        } else if ("INT".equals(formatString)) {
            ret = Format.INT;
        } else if ("STRING".equals(formatString)) {
            ret = Format.CHR;
        } else if ("CHR".equals(formatString)) {
            ret = Format.CHR;
        }

        return ret;
    }

    /**
     * Gives the enum constant name in upper case, e.g. "B64". Callers lower-case it where the wire
     * form needs that.
     */
    public static String formatName(Format format) {
        return format.toString();
    }

    /**
     * Enum values that have no mapping, and null, both give "unknown".
     */
    public static String contentTypeName(ContentType contentType) {
        if (contentType == null) {
            return "unknown";
        } else if (contentType == ContentType.TEXTPLAIN) {
            return "text/plain";
        } else if (contentType == ContentType.URNOMAATEXT3GPPANDSF10PROVISION) {
            return "urn:oma:at:ext-3gpp-andsf:1.0:provision";
        } else if (contentType == ContentType.BIN) {
            return "application/octet-stream";
        } else {
            return "unknown";
        }
    }

    /**
     * Uses the same four fields as equals, so equal items hash alike. An item changed after being
     * put in a hashed collection will not be found again.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Item other = (Item) obj;
        // The enums are compared by identity, which also handles null on either side.
        if (format != other.format) {
            return false;
        }
        if (contentType != other.contentType) {
            return false;
        }
        if (uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!uri.equals(other.uri)) {
            return false;
        }
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }
    
    private String uri;
}
