/*
 * Encrypts bytes with DES in ECB mode with PKCS7 padding, keyed by the first eight bytes of keyStr
 * in the platform default charset. Any failure, such as a key shorter than eight bytes or an
 * unavailable cipher, prints a stack trace and returns null instead of throwing.
 */
package info.zenberia.worldstreetview.network;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	public static byte[] encryptDes(byte[] input,String keyStr){
        try {
        	byte[] byteKey = keyStr.getBytes();
            DESKeySpec keySpec = new DESKeySpec(byteKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            
            return cipher.doFinal(input);
        } catch (Throwable e) {
        	e.printStackTrace();
        }
		return null;
	}

}
