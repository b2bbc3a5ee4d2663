/*
 * Static helpers that convert between strings, numbers and byte arrays. stringtoBytes and
 * BytestoString work as a pair: the first writes a string as one or more consecutive writeUTF
 * records, and the second reads records until the stream ends and joins them. The long and double
 * conversions use big-endian order, with the most significant byte first. stringDecimal and
 * decimalString map decimal text to an int scaled by 100000, which keeps five fraction digits.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Bytes{
	private Bytes(){}
	
	public static String MD5(String s) {
        try {
            MessageDigest md=MessageDigest.getInstance("MD5");
            byte[] digest=md.digest(s.getBytes());
            StringBuffer stringBuffer=new StringBuffer();
            for (int i=0; i<digest.length; i++) {
                // Adding 0x100 makes toHexString return three digits, so substring(1) keeps two
                // digits including any leading zero; byte 0x0A gives "10a" and then "0a".
                stringBuffer.append(Integer.toHexString(0x0100+(digest[i] & 0x00FF)).substring(1));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
	
	public static int hashInts(int a, int b){
		// With a=3 and b=2 the result is 9+3+2=14; with a=2 and b=3 it is 2+9=11.
		return a >= b ? a*a + a + b : a + b*b;
	}
	public static byte[] convertData(String ...hexString) {
		// The array allows 16 bytes per argument, but the bytes are packed one after another, so
		// arguments shorter than 32 hex digits leave zero bytes at the end.
		byte[] dataMaster=new byte[hexString.length*16];
		int i=0;
		for(String element : hexString) {
			for(int k=0;k<element.length();k=k+2) {
				dataMaster[i++]=(byte) (0xff & (Integer.parseInt(element.substring(k,k+2),16)));
			}
		}
		return dataMaster;
	}
	
	public static byte[] stringtoBytes(String rpc)  {

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bo);
		// writeUTF takes up to 65535 bytes and a char takes up to three, so a record holds 21845.
		int maxLength=21845;
		int currentIndex=0;
		int upperIndex=0;
		try {
			if(rpc.length()>maxLength){
				currentIndex=0;
				upperIndex=rpc.length();
				while(upperIndex>0){
					// Each chunk of up to maxLength chars is written as its own writeUTF record with a
					// two-byte length prefix; 50000 chars give records of 21845, 21845 and 6310.
					output.writeUTF(rpc.substring(currentIndex,upperIndex>maxLength?currentIndex+maxLength:rpc.length()));
					currentIndex+=maxLength;
					upperIndex=rpc.length()-currentIndex;
				}
			}
			else output.writeUTF(rpc);
		} catch (Exception e) {e.printStackTrace();}
		return bo.toByteArray();
	}
	
	public static byte[] append(byte[] start,byte[] appender){
		byte[] C = new byte[start.length + appender.length];
		System.arraycopy(start, 0, C, 0, start.length);
		System.arraycopy(appender, 0, C, start.length, appender.length);
		return C;
	}
	

	public static int stringDecimal(String s){
		String[] param=s.split("\\.");
		String decimal=param[0];
		int returnValue=0;
		// The integer part is scaled by 100000, and the fraction is right-padded or cut to five
		// digits: "1.123456" gives 112345. The sign is taken from s, not from the integer part, so
		// "-0.5" gives -50000 even though parseInt("-0") is 0, and "-1.5" gives -150000.
		returnValue=Integer.parseInt(param[0])*100000;
		if(param.length>1){
			decimal=param[1];
			int i=5-param[1].length();
			for(int j=0;j<i;j++)decimal=decimal + "0";
			int decimalInt=Integer.parseInt(decimal.substring(0,5));
			returnValue+=s.startsWith("-")?-decimalInt:decimalInt;
		}
		return returnValue;
	}
	
	public static String decimalString(int param){
		String decimal="";
		int oneWhole=(param/100000);
		decimal=oneWhole+".";
		// Left-padding the remainder to five digits restores the fraction: 150000 gives "1.50000"
		// and 1234 gives "0.01234".
		int decimalComponent=param-oneWhole*100000;
		int y=5-(""+decimalComponent).length();
		for(int i=0;i<y;i++)decimal=decimal+"0";
		decimal=decimal + decimalComponent;
		return decimal;
	}
	
	public static byte[] toBytes(double d){
	    byte[] bytes = new byte[8];
	    java.nio.ByteBuffer.wrap(bytes).putDouble(d);

	    return bytes;

	}
	
	public static double toDouble(byte[] bytes){
		return java.nio.ByteBuffer.wrap(bytes).getDouble();
	}
	public static byte[] toBytes(long value){
		byte[] result = new byte[8];
		return toBytes(value,result);
	}
	
	public static byte[] toBytes(long value,byte[] result){
		// Bytes fill the array from index 7 down to index 0. The unsigned shift moves the next
		// byte into place, and result needs at least 8 entries.
		result[7] = (byte) value;
	    value >>>= 8;
	    result[6] = (byte) value;
	    value >>>= 8;
	    result[5] = (byte) value;
	    value >>>= 8;
	    result[4] = (byte) value;
	    value >>>= 8;
	    result[3] = (byte) value;
	    value >>>= 8;
	    result[2] = (byte) value;
	    value >>>= 8;
	    result[1] = (byte) value;
	    value >>>= 8;
	    result[0] = (byte) value;
	    return result;
	}
	
	public static byte[] split (byte[] first, int from, int to) {
        
        // from is inclusive and to is exclusive, so the result holds to-from bytes.
        byte[] sub = new byte[to-from];
        System.arraycopy(first, from, sub, 0, to-from);
        return sub;
    }
	
	 public static boolean areEqual(byte[] a, byte[] b) {
		    if (a.length != b.length) return false;
		    final int length = a.length;
		    for (int i = 0; i < length; i++) {
		      if (a[i] != b[i]) return false;
		    }
		    return true;
	}
	 public static short toShort(byte[] bytes) {
		 // Big-endian order: {0x01,0x02} gives 258.
		 return (short) ((bytes[1] & 0xFF) + ((bytes[0] & 0xFF) << 8));
	 }
	 public static long toLong(byte[] bytes){
		    long value=0;
		    // Masking with 0xFFL stops sign extension, so a negative byte adds only its low 8
		    // bits. This reverses toBytes(long).
		    value +=((long) bytes[7] & 0xFFL);
		    value +=((long) bytes[6] & 0xFFL)<<8;
		    value +=((long) bytes[5] & 0xFFL)<<16;
		    value +=((long) bytes[4] & 0xFFL)<<24;
		    value +=((long) bytes[3] & 0xFFL)<<32;
		    value +=((long) bytes[2] & 0xFFL)<<40;
		    value +=((long) bytes[1] & 0xFFL)<<48;
		    value +=((long) bytes[0] & 0xFFL)<<56;
		    return value;
		  }
	 
	  public static int compareTo(byte[] left, byte[] right) {
		    
		    // A null array sorts before a non-null one. A shorter array sorts first whatever its
		    // contents. Bytes are compared as signed values, so 0x80 (-128) sorts before 0x01.
		    if (left == right) return 0;
		    if (left == null) return -1;
		    if (right == null) return 1;

		    if (left.length != right.length)
		      return left.length < right.length ? -1 : 1;

		    for (int i = 0; i < left.length; i++) {
		      if (left[i] != right[i])
		        return left[i] < right[i] ? -1 : 1;
		    }
		    return 0;
	  }
	  public static String BytestoString(byte[] inp) throws Exception {
		  ByteArrayInputStream input=new ByteArrayInputStream(inp);
		  DataInputStream dataInput=new DataInputStream(input);
		  String chunk;
		  String returnString="";
		  // This first read has no guard, so empty input throws EOFException. Later reads turn end
		  // of stream into a null chunk, which ends the loop.
		  chunk = dataInput.readUTF();
		  while (chunk!=null){
				returnString+=chunk;
				chunk=null;
				try{chunk = dataInput.readUTF();}
				catch(EOFException e){}
		  }
		  return returnString;
	  }
	  
}
