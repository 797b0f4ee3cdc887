/*
 * Static helpers used by the applet clients. They convert images to JPEG through JAI codecs, read
 * page colors by calling a JavaScript function in the browser, read and write text in local files,
 * JNLP persistence and URLs, and offer string tools for replacing, JavaScript escaping, zero
 * padding and date formatting, plus Swing radio-button setup. The methods do not depend on each
 * other except for small reuse such as replace and the padding functions. colorKeys is the only
 * shared state, and it fixes the order of colors in the page's answer. Many methods catch failures
 * and return null or an empty result instead of throwing, so callers must check for them.
 */
package ep.clients;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGDecodeParam;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class Helper {
    /**
     * The order matches the "|"-separated fields returned by the page: the first is bgcolor, the
     * second fgcolor.
     */
    static String[] colorKeys= {"bgcolor","fgcolor"};

	/**
	 * Decodes every page of the file with the JAI decoder for the extension and writes each page
	 * as a JPEG. One page is written to jpgpath+".JPG"; three pages go to jpgpath-page1.JPG
	 * through -page3.JPG. Returns the written names in page order, and an IOException becomes a
	 * RuntimeException naming the file.
	 */
	public static List<String>  convertToJpg(String fileName,String jpgpath,String extension,int colorQuality) throws RuntimeException
	{
		List<String> allFileNames = new ArrayList<String>();

		// Only the exact upper-case "TIF" is mapped to the codec name "TIFF".
		if("TIF".equals(extension)) extension="TIFF";
		File fil=new File(fileName);
		try {
			FileSeekableStream fss = new FileSeekableStream(fil);
			try {
				JPEGEncodeParam jep=new JPEGEncodeParam();
				// Turns a percentage into the 0..1 quality scale; for example 85 gives 0.85f.
				jep.setQuality(((float)colorQuality)/100);
				PNGDecodeParam pdp = null;
				// For PNG, the decoder is told to drop the alpha channel so the JPEG encoder gets
				// color data only.
				if("PNG".equals(extension.toUpperCase())) {
					pdp = new PNGDecodeParam();
					pdp.setSuppressAlpha(true);
				}
				ImageDecoder id=ImageCodec.createImageDecoder(extension,fss,pdp);
				if(id==null) {
					throw new RuntimeException("ERROR: "+fil.getName()+" "+LocalizedHandler.getSimpleMessage("SCANNER_APPLET_CANNOT_CONVERT"));
				}
				int numPages = id.getNumPages();
				for (int page=0;page<numPages;page++) {
					String fName;
					if(numPages == 1) {
						fName = jpgpath+".JPG";
					} else {
						fName = jpgpath+"-page"+(page+1)+".JPG";
					}
					RenderedImage ri=id.decodeAsRenderedImage(page);
					// Each output stream is closed in finally even if encoding fails, and the
					// input stream is closed after all pages.
					FileOutputStream fos=new FileOutputStream(fName);
					try {
						ImageEncoder ienc=ImageCodec.createImageEncoder("JPEG",fos,jep);
						ienc.encode(ri);
					} finally {
						fos.close();
					}
					allFileNames.add(fName);
				}			
			} finally {
				fss.close();
			}
		}
		catch(IOException ioe){throw new RuntimeException("ERROR: "+fil.getName()+" IO exception");}
		return allFileNames;
	}
	public static String throwable2String(Throwable t)
	{
		StringWriter stringWriter= new StringWriter();
		PrintWriter printWriter= new PrintWriter(stringWriter);
		t.printStackTrace(printWriter);
		return stringWriter.toString();
	}

	/**
	 * Parses "r,g,b", for example "255,128,0". A missing token, a non-number or a component
	 * outside 0..255 (which the Color constructor rejects) gives null. Tokens after the third are
	 * ignored.
	 */
	static Color parseColorCode(String s) {
		try {
			StringTokenizer st = new StringTokenizer(s,",");
			int r = Integer.parseInt(st.nextToken());
			int g = Integer.parseInt(st.nextToken());
			int b = Integer.parseInt(st.nextToken());
			return new Color(r,g,b);
		} catch(Throwable t) {
			return null;
		}
	}
	/**
	 * Calls a JavaScript function of the page that holds the applet; a JSException is turned into
	 * null.
	 */
	public static Object callJSFunc(Applet applet,String name,Object[] args)
	{
		try {
			JSObject js = JSObject.getWindow(applet);		
			return js.call(name,args);
		} catch(JSException e) {
			return null;
		}
	}
	/**
	 * Expects a string such as "255,255,255|0,0,0", mapped in colorKeys order. A field that does
	 * not parse is skipped. If there are fewer fields, the exception from nextToken is swallowed
	 * and the colors already parsed are kept. A null or non-string answer gives an empty map.
	 */
	public static Map<String,Color> getPageColors(Applet applet,String funcName)
	{
		Map<String,Color> colors = new HashMap<String,Color>();
		if(funcName==null) funcName="getAppletColors";
		Object ret = callJSFunc(applet, funcName,null);
		if(ret==null) return colors;
		if(!(ret instanceof String)) return colors;
		String s = (String) ret;
		StringTokenizer st = new StringTokenizer(s,"|");
		Color color=null;
		try {
			for(int i=0;i<colorKeys.length;i++) {
				color=parseColorCode(st.nextToken());
				if(color!=null) colors.put(colorKeys[i], color);
			}
		} catch(Throwable t) {
		}
		return colors;
	}
	  /**
	   * Decodes with ISO-8859-1, the same charset that FileUploader uses to encode the study
	   * directory.
	   */
	  public static String URLDecode(String urlinput)
	  {
	    String result;
	    try {
	      result=URLDecoder.decode(urlinput,"ISO-8859-1");
	    }
	    catch(UnsupportedEncodingException e)
	    {
	    	throw new RuntimeException("Default encoding \"ISO-8859-1\" not implemented!!!");
	    }

		return result;
	  }
	  /**
	   * create throws when the entry already exists, so that IOException is ignored and the
	   * existing entry is reused. getOutputStream(true) overwrites it, and the text is written in
	   * the platform default charset.
	   */
	  public static void writeTextFileJNLP(URL url,String s) throws UnavailableServiceException, FileNotFoundException, IOException {
		  PersistenceService ps = (PersistenceService) ServiceManager   
                  .lookup("javax.jnlp.PersistenceService");  
		  try{
		      ps.create(url, 1000000);   
		  }catch(IOException e){
		  }
		  FileContents fc = ps.get(url);   
		  OutputStream os = fc.getOutputStream(true);  
		  OutputStreamWriter osw = new OutputStreamWriter(os);  
		  try {
			  osw.write(s);  
		  } finally {
			  osw.close();
		  }

	  }
	  /**
	   * Reads the whole entry in 1024-byte chunks before decoding it.
	   */
	  public static String readTextFileJNLP(URL url) throws UnavailableServiceException, FileNotFoundException, IOException {
		  PersistenceService ps = (PersistenceService) ServiceManager   
                  .lookup("javax.jnlp.PersistenceService");  
		  FileContents fc = ps.get(url);   
		  InputStream is = fc.getInputStream();
		  byte[] buff = new byte[1024];
		  int len=0;
		  ByteArrayOutputStream sb = new ByteArrayOutputStream();
		  try {
			  while (-1 != (len=is.read(buff))) {
			      sb.write(buff,0,len);
			  }
		  } finally {
			  is.close();
		  }
		  // All bytes are decoded at once with the platform charset, as writeTextFileJNLP wrote them.
		  return sb.toString();
	  }
	  /**
	   * Returns the whole content decoded as UTF-8, or null after printing any failure.
	   */
	  public static String readFromURL(URL url)
	  {
		  String res=null;
		  try {
			  InputStream is = url.openStream();
			  byte[] buff = new byte[1024];
			  int len=0;
			  ByteArrayOutputStream sb = new ByteArrayOutputStream();
			  try {
				  while((len=is.read(buff))!=-1)
					  sb.write(buff,0,len);
			  } finally {
				  is.close();
			  }
			  res=sb.toString("UTF-8");
		  } catch(Throwable t) {
			  System.out.println("EXCEPTION in readFromURL ["+url+"] :"+throwable2String(t));
		  }
		  return res;
	  }
	  /**
	   * Splits on newlines, trims each line and drops blank ones, so " a \n\n b " gives ["a","b"].
	   * When nothing is left it returns null, not an empty array.
	   */
	  public static String[] splitNonEmptyLines(String s) {
		  List<String> ls= new ArrayList<String>();
		  StringTokenizer st=new StringTokenizer(s,"\n");
		  String token = null;
		  while(st.hasMoreTokens()) {
			  token = st.nextToken().trim();
			  if(!"".equals(token)) ls.add(token);
		  }
		  if(ls.isEmpty()) return null;
		  return ls.toArray(new String[0]);
	  }
	  /**
	   * The buttons share one ButtonGroup. Each action command is cmdPrefix plus the label, so
	   * "mode_" and "Fast" give "mode_Fast". tooltips and enabled may be null or shorter than
	   * items; buttons past their end keep the defaults.
	   */
	  public static void addRadioButtons(JPanel oJP,ActionListener al,String[] items,String cmdPrefix,String[] tooltips,String selectedLabel,boolean[] enabled)
	  {
		ButtonGroup bg = new ButtonGroup();
		for(int i=0;i<items.length;i++)
		{
			JRadioButton oJRB = new JRadioButton(items[i]);
			oJRB.setActionCommand(cmdPrefix+items[i]);
			if(selectedLabel!=null && selectedLabel.equals(items[i])) oJRB.setSelected(true);
			bg.add(oJRB);
			oJP.add(oJRB);
			oJRB.addActionListener(al);
			if(tooltips!=null && tooltips.length>i)
				oJRB.setToolTipText(tooltips[i]);
			if(enabled!=null && enabled.length>i && !enabled[i])
				oJRB.setEnabled(false);
		}		
	  }
    /**
     * Deletes the regular files in dir whose names start with prefix. A missing dir makes
     * listFiles return null and nothing happens, and each failed delete is ignored.
     */
    public static void deleteFiles(String dir,final String prefix)
    {
    	FilenameFilter filter = new FilenameFilter() {
    	    public boolean accept(File dir, String name) {
    	        return name.startsWith(prefix) && !((new File(dir,name)).isDirectory());
    	    }
    	};
    	File f = new File(dir);
    	File[] farr = f.listFiles(filter);
    	if(farr==null) return;
    	for(int i=0;i<farr.length;i++) {
    		try { farr[i].delete(); } catch(Exception e) {}
    	}

    }    
	  /**
	   * Reads the whole file in the platform charset; any failure, such as a missing file, returns
	   * null.
	   */
	  public static String readTextFile(String fileName) {
		  String result=null;
		  try {
			  FileInputStream fis = new FileInputStream(fileName);
			  byte[] buff = new byte[1024];
			  int len=0;
			  ByteArrayOutputStream sb = new ByteArrayOutputStream();
			  try {
				  while((len=fis.read(buff))!=-1)
					  sb.write(buff,0,len);
			  } finally {
				  fis.close();
			  }
			  result=sb.toString();  	
		  } catch(Throwable t) {
		  }
		  return result;
	  }
	  /**
	   * The old file is always deleted first, so a null s just removes it. Parent directories are
	   * created as needed, and errors are printed, not thrown.
	   */
	  public static void writeTextFile(String fileName,String s) {
		  try {
			  (new File(fileName)).delete();
			  if(s!=null) {
				  (new File(fileName)).getAbsoluteFile().getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(fileName);
				try {
					fos.write(s.getBytes());
				} finally {
					fos.close();
				}
			  }
		  } catch(Throwable t) {
			  System.out.println("writeTextFile Exception: "+t.toString());
		  }
	  }	  

		public static String fillToLength2(int p) {
			return fillToLength2(p+"");
		}
		
		/**
		 * Keeps the last two characters of "00"+p: 7 gives "07", and 123 is cut to "23".
		 */
		public static String fillToLength2(String p) {
			String result = "00"+p;
			return result.substring(result.length()-2);
		}

		public static String fillToLength4(int p) {
			return fillToLength4(p+"");
		}
		
		/**
		 * Keeps the last four characters of "0000"+p: 42 gives "0042".
		 */
		public static String fillToLength4(String p) {
			String result = "0000"+p;
			return result.substring(result.length()-4);
		}
		
		
		/**
		 * month is zero-based as in Calendar.MONTH, so 1 is added. The output is MM/DD/YYYY.
		 */
		public static String formatHumanReadableDate(int year, int month, int day) {
			String s_year = fillToLength4(year);
			String s_month = fillToLength2(month+1);
			String s_day = fillToLength2(day);
			return s_month + "/" + s_day + "/" + s_year;
		}		

		/**
		 * Same inputs as formatHumanReadableDate, but the output is YYYYMMDD with no separators.
		 */
		public static String formatDate(int year, int month, int day) {
			String s_year = fillToLength4(year);
			String s_month = fillToLength2(month+1);
			String s_day = fillToLength2(day);
			return s_year + s_month + s_day;
		}

		public static String calcDayStr(GregorianCalendar cal) {
			String p_day = fillToLength2(cal.get(Calendar.DAY_OF_MONTH));
			String p_month = fillToLength2(cal.get(Calendar.MONTH) + 1);
			String p_year = fillToLength4((cal.get(Calendar.YEAR)));
			return p_year + p_month + p_day;
		}

		/**
		 * Uses HOUR_OF_DAY, so the hour is on a 24-hour clock, giving HHMMSS.
		 */
		public static String calcTimeStr(GregorianCalendar cal) {
			String p_hour = fillToLength2(cal.get(Calendar.HOUR_OF_DAY));
			String p_minute = fillToLength2(cal.get(Calendar.MINUTE));
			String p_second = fillToLength2(cal.get(Calendar.SECOND));
			return p_hour+p_minute+p_second;
		}
		
		public static String calcDayTimeStr(GregorianCalendar cal) {
			return calcDayStr(cal)+"_"+calcTimeStr(cal);
		}
	  
	  
		/**
		 * Replaces every non-overlapping match from left to right: replace("aaa","aa","b") gives
		 * "ba". A null str gives "", a null or empty pattern returns str unchanged, and a null
		 * replace deletes the matches.
		 */
		public static String replace (String str, String pattern, String replace) {
			if(str==null) return "";
			if(pattern==null || pattern.equals("")) return str;
			if(replace==null) replace="";
		    int s = 0;
		    int e = 0;
		    StringBuffer result = new StringBuffer();

		    while ((e = str.indexOf(pattern, s)) != -1) {
		      result.append(str.substring(s, e));
		      result.append(replace);
		      s = e+pattern.length();
		    } 
		    if(s<str.length()) 
		    	result.append(str.substring(s));
		    return result.toString();
		}
		private static String jsEncode(char c) {
			String s=Integer.toHexString(c);
			while(s.length()<4) s="0"+s;
			return "\\u"+s;
		}
		public static String jsEncode(String s) {
			String result=s;
			// Backslashes are escaped first, so the backslashes added by the later replacements
			// are not doubled again.
			result = replace(result,"\\","\\\\");
			result = replace(result,"\"","\\\"");
			result = replace(result,"/","\\/");
			result = replace(result,"\b","\\b");
			result = replace(result,"\n","\\n");
			result = replace(result,"\f","\\f");
			result = replace(result,"\r","\\r");
			result = replace(result,"\t","\\t");
			// Walks from the end so that replacing one char with six does not shift the positions
			// still to be checked. Chars up to 255 are left as they are.
			for(int i=result.length()-1;i>=0;i--) {
				char c = result.charAt(i);
				if(c>255) result = result.substring(0,i)+jsEncode(c)+result.substring(i+1);
			}
			
			return result;
		}
		/**
		 * Returns the text after the last dot: "scan.page.tif" gives "tif", "name." gives "", and
		 * a name without a dot gives null.
		 */
		public static String getExtensionFromFileName(String fileName) {
				if(fileName==null) return null;
				int p = fileName.lastIndexOf('.');
				if(p==-1) return null;
				return fileName.substring(p+1);
		}
		/**
		 * Lists the bytes of s in the platform charset as signed decimals, each followed by a
		 * comma.
		 */
		public static String debugHex(String s) {
			String result="VALUE:'"+s+"' BYTES:";
			byte[] b=s.getBytes();
			for(int i=0;i<b.length;i++) {
				result+=b[i]+",";
			}
			return result;
		}
}
