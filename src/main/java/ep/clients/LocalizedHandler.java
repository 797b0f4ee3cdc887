/*
 * Fetches key=value texts from the server's localize.jsp and keeps them in one static Properties
 * table shared by every caller. load must run before the lookups return anything. getSimpleMessage
 * returns the raw text, and getCompoundMessage runs it through MessageFormat.
 */
package ep.clients;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;

public class LocalizedHandler{
    
    private static Properties m_texts = new Properties();
    
    public static String load(String server, String sessionid, String[] resources){
        // Resource names are appended unencoded as repeated R parameters; for {"A","B"} the query
        // is ?sessionid=S&R=A&R=B.
        String url=server+"/cases/localize.jsp?sessionid="+sessionid;
        for(int i=0;i<resources.length;i++){
                url+="&R="+resources[i];
        }
        
        String ret=null;
        try{
            ret=Helper.readFromURL(new URL(url));
            // A null read returns null and leaves the stored texts untouched.
            if(ret==null) return null;
            ret=ret.trim();
            // An error reply is returned to the caller unparsed, and no texts are stored.
            if(ret.startsWith("#Result=ERROR")) return ret;
            StringTokenizer st=new StringTokenizer(ret,"\n");
            while(st.hasMoreTokens()){
                String current=st.nextToken().trim();
                if(!"".equals(current) && !current.startsWith("#")){
                    // Splits at the first '=', so "K=a=b" stores key K with value "a=b"; blank
                    // lines, lines starting with '#' and lines without '=' are skipped.
                    int index=current.indexOf('=');
                    if(index!=-1){
                        String key=current.substring(0,index);
                        String val=current.substring(index+1);
                        // Repeated loads add to the same static table, and a key that is loaded
                        // again overwrites its earlier value.
                        m_texts.setProperty(key,val);
                    }
                }        
            }
        }catch(MalformedURLException e){
            System.out.println("Exception in loading localized messages:"+Helper.throwable2String(e));
        }
        
        return ret;
    }
    
    public static String getSimpleMessage(String resource){
        if(m_texts==null){
            System.out.println("PROBLEM: m_texts is null in getSimpleMessage!");
            return null;
        }
        String text=m_texts.getProperty(resource);
        if(text==null){
            System.out.println("PROBLEM: value is null for resource:"+resource);
        }
        return text;
    }
    
    //simple is, better not to use when there are double or single quote in text
    public static String getCompoundMessage(String resource,Format[] formats, Object input, boolean capitalize){
        String text=getSimpleMessage(resource);
        if(text==null) return null;
        MessageFormat form1=new MessageFormat("");
        form1.applyPattern(text);
        form1.setFormats(formats);
        StringBuffer sb=new StringBuffer(text.length()*2);
        form1.format(input,sb,null);
        // Uppercases the first output character only when the pattern starts with a placeholder;
        // "{0} files" with an argument of "three" gives "Three files".
        if(capitalize && text.trim().startsWith("{")){
            sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
        }
        return sb.toString();    
    }
}
