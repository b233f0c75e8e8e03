/*
 * Holds a circular geographic anchor from policy and tests whether the device's last known
 * position falls inside it. The constructor Base64-decodes "AnchorLatitude" and "AnchorLongitude"
 * as 24-bit fixed-point values and turns "Radius" into an accuracy in metres. matches then
 * compares the distance against both accuracies. The static helpers convert between degrees and
 * 3-byte arrays, latitude as sign plus magnitude and longitude as a two's-complement 24-bit value,
 * sharing toSignedInt and toFixedBytes.
 */
package com.selvavik.offload.agent.f.location;

import android.location.Location;
import android.util.Base64;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.device.Device;

import java.math.BigInteger;

public class GeoLocationCriteria implements LocationCriteria
{
    /**
     * Anchor point with its radius stored as accuracy; it stays null unless all three nodes exist,
     * and a null anchor matches everywhere.
     */
    private Location location;
  
    public Location getLocation()
    {
        return location;
    }

    @Override
    public String toString()
    {
        return "GeoLocation [geoLocation=" + location + "]";
    }
    
    /**
     * The full 23-bit magnitude 8388607 maps to 90 degrees of latitude, or to 180 degrees of
     * longitude on the next line.
     */
    private static final double LAT_SCALE = (Math.pow(2,23)-1) / 90.0;
    private static final double LON_SCALE = (Math.pow(2,23)-1) / 180.0;
    /**
     * Radius unit in metres: Radius 20 gives an accuracy of 100 m.
     */
    private static final double METERS_PER_RADIUS = 5.0;
    
    public GeoLocationCriteria(DataNode node)
    {
        DataNode latitudeNode  = node.getChild("AnchorLatitude");
        DataNode longitudeNode = node.getChild("AnchorLongitude");
        DataNode radiusNode = node.getChild("Radius");
        
        if (latitudeNode != null && longitudeNode != null && radiusNode != null) {
            location = new Location("");
            try {
                // Base64.decode throws IllegalArgumentException for malformed input, and empty
                // decoded bytes make toSignedInt throw one too; neither is a
                // NumberFormatException, so both leave the constructor.
                byte[] latbytes = Base64.decode((String) latitudeNode.getValue(), Base64.DEFAULT);
                location.setLatitude(decodeLatitude(latbytes));
                byte[] lonbytes = Base64.decode((String) longitudeNode.getValue(), Base64.DEFAULT);
                location.setLongitude(decodeLongitude(lonbytes));
                location.setAccuracy(((Integer) radiusNode.getValue()).floatValue() * (float)METERS_PER_RADIUS);       
            }
            catch(NumberFormatException nfe) {
                
            }
        }
    }
    
    @Override
    public boolean matches()
    {
        // True when there is no anchor, no agent or no last device location.
        boolean result = true;
        if (location != null) {
            Location deviceLocation = null;
            OffloadAgent offloadAgent = OffloadAgent.getInstance();
            if (offloadAgent != null) {
                Device deviceObj = offloadAgent.getDeviceInfo();
                deviceLocation = deviceObj.getLastLocation();
            }
            
            if (deviceLocation != null) {
                double maxDistance = deviceLocation.getAccuracy();
                // Example: anchor accuracy 100 m, fix accuracy 30 m and distance 120 m give true,
                // since 120 <= 130.
                result = location.distanceTo(deviceLocation) <= (maxDistance + location.getAccuracy());
            }
        }
        return result;
     }

	public static double decodeLatitude(byte[] encodedLatitude) {
		final long MASK = 0x800000;
		// Example: bytes C0 00 00 sign-extend to -4194304; bit 23 is set, so s is -1, the low 23
		// bits are 4194304, and the result is about -45.0 degrees.
		long longWord = toSignedInt(encodedLatitude);
		final long S = longWord & MASK;
		double s = (S != 0) ? -1.0 : 1.0;
		return ((longWord & (MASK - 1)) * s) / LAT_SCALE;
	}

	public static byte[] encodeLatitude(double latitude) {
		if (latitude > 90.0)
			throw new IllegalArgumentException("Latitude cannot be greater than 90 degrees");
		if (latitude < -90.0)
			throw new IllegalArgumentException("Latitude cannot be less than -90 degrees");
		// The magnitude is rounded and bit 23 marks the sign: -45 gives round(4194303.5) =
		// 4194304, plus the sign bit, 0xC00000.
		long longWord = Math.round(Math.abs(LAT_SCALE * latitude));
		if (latitude < 0.0d)
			longWord = longWord | 0x800000;

		return toFixedBytes(longWord);
	}

    public static double decodeLongitude(byte[] encodedLongitude) {
        long longWord = toSignedInt(encodedLongitude);
        // The 24-bit value is read as two's complement and the quotient is narrowed to float
        // before return; 0x400000 gives about 90.0.
        return (float) (longWord / LON_SCALE);
    }

	public static byte[] encodeLongitude(double longitude) {
		if (longitude > 180.0)
			throw new IllegalArgumentException("Longitude cannot be greater than 180 degrees");
		if (longitude < -180.0)
			throw new IllegalArgumentException("Longitude cannot be less than -180 degrees");
		long longWord = Math.round(LON_SCALE * longitude);

		if (longitude < 0.0d)
			longWord = longWord - 1; // Negative values are offset by one before masking

		longWord = longWord & 0x00FFFFFF; // Ensure the long word is a 24 bit number

		return toFixedBytes(longWord);
	}

    private static int toSignedInt(byte[] signedIntBytes) {
        int restored = 0;
        try {
            // BigInteger reads the bytes as big-endian two's complement and throws
            // NumberFormatException for an empty array, which is rethrown below as
            // IllegalArgumentException.
            final BigInteger n = new BigInteger(signedIntBytes);
            restored = n.intValue();

            // Sign-extend the 24 bit value to fill all the bits of the int
            final int negNumber = 0x800000;
            // When bit 23 is set the top eight bits are forced on, so a 24-bit value with its high
            // bit set reads as negative.
            restored = (restored & negNumber) > 0 ? restored | 0xFF800000 : 0xFFFFFFFF & restored;
        }
        catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Latitude hex string must use hexadecimal charachers only.");
        }
        return restored;
    }

	private static byte[] toFixedBytes (long longWord) {
		// toByteArray gives the minimal two's-complement form, so 0xC00000 comes back as 00 C0 00
		// 00 because of the sign byte.
		byte[] encodedLongitude = BigInteger.valueOf(longWord).toByteArray();
		
		// Short arrays are left-padded with zeros to exactly three bytes, so 0x7F becomes 00 00
		// 7F.
		if (encodedLongitude.length < 3) {
			// Add pad to make an array of 3 bytes
			byte[] temp = new byte[3];
			for (int i = 0; i < (3 - encodedLongitude.length); i++) {
				temp[i] = 0;
			}
			System.arraycopy(encodedLongitude, 0, temp, 3 - encodedLongitude.length, encodedLongitude.length);
			encodedLongitude = temp;
		} else if (encodedLongitude.length > 3) {
			// Strip off unnecessary leading zeros (these are inserted if the high order bit is 1)
			int i = 0;
			// Leading zero bytes are skipped, which trims 00 C0 00 00 back to the three bytes C0
			// 00 00.
			while ((i < encodedLongitude.length) && (encodedLongitude[i] == 0)) {i++;} // Retrieve the start position of the binary content
			if (i != encodedLongitude.length) {
				byte[] temp = new byte[encodedLongitude.length - i];
				for (int j = i; j < encodedLongitude.length; j++) {
					temp[j - i] = 0;
				}
				System.arraycopy(encodedLongitude, i, temp, 0, encodedLongitude.length - i);
				encodedLongitude = temp;
			}
		}
		return encodedLongitude;
   }

    @Override
    public boolean isExcluded()
    {
        return false;
    }
}
