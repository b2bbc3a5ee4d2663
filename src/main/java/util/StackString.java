/*
 * Static helpers that share no state: reading files as UTF-8, selecting Spinner items and
 * TimePicker times from strings, filtering characters out of text, percent-style escaping with a
 * matching unescape, local-time date stamps, stack-trace capture and clamped linear rescaling.
 */
package util;

import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StackString {
	public static BufferedReader getUTF8Reader(String file) throws Exception{
		return new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
	}
	/**
	 * Selects the first entry whose text equals item ignoring case; with no match the selection is
	 * left unchanged.
	 */
	public static void setSpinnerPosition(Spinner spinner,String item){
		for(int i=0;i<spinner.getCount();++i){
			if(spinner.getItemAtPosition(i).toString().equalsIgnoreCase(item)){
				spinner.setSelection(i);
				break;
			}
		}		
	}
	/**
	 * Keeps letters and whitespace only, so "Room 12-B" becomes "Room B".
	 */
	public static String textOnly(String in) {
		String res = "";
		for(char c : in.toCharArray())
			if(Character.isLetter(c) || Character.isWhitespace(c))
				res += c;
		return res;
	}
	/**
	 * Expects "H:M" such as "14:05", giving hour 14 and minute 5; a missing or non-numeric part
	 * throws.
	 */
	public static void setTimePicker(TimePicker timePicker,String time) {
		String[] item = time.split(":");
		timePicker.setCurrentHour(Integer.parseInt(item[0]));	
		timePicker.setCurrentMinute(Integer.parseInt(item[1]));	
	}
	public static String getDateString(){
		return getDateString( new Date() );
	}
	public static String getDayString() {
		final Date date = new Date(); 
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.format(date);
	}
	/**
	 * When a "(" comes before the first ")", only that span is kept, from the "(" up to but not
	 * including ")", and the filter then drops the "(", so "Pump (A 2) x" gives "A 2".
	 */
	public static String charsAndSpacesOnly(String in) {
		String res = "";
		if(in.contains("(") && in.contains(")")){
			int first = in.indexOf("(");
			int last = in.indexOf(")");
			if(first < last)
				in = in.substring(first,last);
		}
		for(char c : in.toCharArray())
			if(Character.isLetterOrDigit(c) || Character.isWhitespace(c))
				res += c;
		return res;
	}	
	/**
	 * Digits and upper- or lower-case letters pass through; other chars below 256 become % and two
	 * hex digits (a space gives "%20"), and higher chars become %u and four hex digits (0x20AC
	 * gives "%u20ac").
	 */
	public static String escape(String s) {
		StringBuffer sbuf = new StringBuffer();
		int len = s.length();
		// Room for the worst case of six output chars per input char.
		sbuf.ensureCapacity(len * 6);
		for(int i=0;i<len; ++i){
			char ch = s.charAt(i);
			if(Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch)){
				sbuf.append(ch);
			} else if(ch < 256){
				sbuf.append("%");
				if(ch < 16)
					sbuf.append("0");
				sbuf.append(Integer.toString(ch, 16));
			} else{
				sbuf.append("%u");
				if(ch < 0x1000)
					sbuf.append("0");
				sbuf.append(Integer.toString(ch, 16));
			}
		}
		return sbuf.toString();
	}
	/**
	 * Reverses escape: %u reads the next four hex digits, a plain % the next two, and text between
	 * escapes is copied in one piece.
	 */
	public static String unescape(String s){
		StringBuffer sbuf = new StringBuffer();
		sbuf.ensureCapacity(s.length());
		int i = 0;
		int len = s.length();
		while(i < len){
			int ch;
			int pos = s.indexOf("%", i);
			// A % at the current position starts an escape; otherwise the text up to the next % or
			// the end is copied and i jumps there.
			if(pos == i){
				if(s.charAt(pos+1) == 'u'){
					ch = Integer.parseInt( s.substring(i+2, i+6), 16);
					sbuf.append( (char)ch );
					i += 6;
				}else{
					ch = Integer.parseInt( s.substring(i+1, i+3), 16);
					sbuf.append( (char)ch );
					i += 3;   
				}
			}else if(pos == -1){
				sbuf.append(s.substring(i));
				i=len;
			}else{
				sbuf.append( s.substring(i, pos) );
				i=pos;
			}
		}
		return sbuf.toString();
	}

	/**
	 * Same span rule as charsAndSpacesOnly but keeps letters and digits only, so "Pump (A 2) x"
	 * gives "A2".
	 */
	public static String charsOnly(String in) {
		String res = "";
		if(in.contains("(") && in.contains(")")){
			int first = in.indexOf("(");
			int last = in.indexOf(")");
			if(first < last)
				in = in.substring(first,last);
		}
		for(char c : in.toCharArray())
			if(Character.isLetterOrDigit(c))
				res += c;
		return res;
	}
	/**
	 * Pattern yyyy-MM-dd--HH-mm-ss in the default time zone, which holds no spaces or colons.
	 */
	public static String getDateString(Date date){
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.format(date);	
	}
	/**
	 * Captures the whole printed trace, causes included, as one string.
	 */
	public static String stack(Exception e) {
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}
	/**
	 * Maps in from [in_min, in_max] onto [out_min, out_max], clamping values outside; with inputs
	 * 0..10 and outputs 0..100, in 2.5 gives 25.
	 */
	public static float rescale(final float in_min, final float out_min, final float in_max, final float out_max,final float in) {
		if(in < in_min)
			return out_min;
		else if(in > in_max)
			return out_max;
		else
			return out_min  + (out_max - out_min) * (in - in_min) / (in_max - in_min);
	}
}
