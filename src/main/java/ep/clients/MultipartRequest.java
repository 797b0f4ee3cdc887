package ep.clients;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * This class stores a multipart/form-data request. Adding string and file parameters is supported.
 * <blockquote><pre>
 * import ep.clients;
 * <p>
 * ...
 * <p>
 * MultipartRequest mpreq = new MultipartRequest();
 * mpreq.setBoundary("12345");
 * mpreq.addParam("dicomuid", dicomuid, MultipartRequest.MP_STRING_PARAM);
 * mpreq.addParam("srfile", srzippedfile, MultipartRequest.MP_FILE_PARAM);
 * mpreq.writeMultipartBodyTo(conn);
 * <p>
 * ...
 * </pre></blockquote>
 * <p>
 * or
 * <p>
 * <blockquote><pre>
 * import ep.clients;
 * <p>
 * ...
 * <p>
 * public static byte[] getMultipartRequestBody(String boundary, String dicomuid, String fileName) {
 * &#32;&#32;MultipartRequest mpreq = new MultipartRequest();
 * &#32;&#32;mpreq.setBoundary(boundary);
 * &#32;&#32;mpreq.addParam("dicomuid", dicomuid, MultipartRequest.MP_STRING_PARAM);
 * &#32;&#32;mpreq.addParam("srfile", fileName, MultipartRequest.MP_FILE_PARAM);
 * &#32;&#32;try {
 * &#32;&#32;&#32;&#32;&#32;&#32;return mpreq.getMultipartBody();
 * &#32;&#32;} catch(IOException x) {
 * &#32;&#32;&#32;&#32;&#32;&#32;return null;
 * &#32;&#32;}
 * }
 * </pre></blockquote>  
 */
public class MultipartRequest {

    /**
     * Constant for holding a string parameter.
     */
    public static final int MP_STRING_PARAM=0;
    /**
     * Constant for holding a file parameter.
     */
    public static final int MP_FILE_PARAM=1;
    
    private static final String CRLF="\r\n";
	
    /**
     * Used boundary.
     */
    String m_boundary;
    /**
     * Request parameters.
     */
    Vector<MultiParam> m_params = new Vector<MultiParam>();
   
    /**
     * Generate a random boundary.
     * @return the randomized boundary.
     */
    private static String generateBoundary() {
    	int i, n;
        Random rand = new Random();
        String time = String.valueOf(System.currentTimeMillis());
    	// The boundary is the first 5 digits of the current millis, then 20 random chars, then the
    	// remaining millis digits.
    	String bound = time.substring(0, 5);
        for(i=0; i<20; i++) {
        	n = rand.nextInt(54);
        	if(n<10)
        		bound += (char)('0'+n);
        	else if(n<34)
        		bound += (char)('a'+(n-10));
        	else
        		bound += (char)('A'+(n-34));
        }
        return bound + time.substring(5);
    }
    
    /**
     * Constructor for MultipartRequest.
     * <p>
     * Note: the constructor generates a random boundary, 
 	 * but to span this MultipartRequest over http requests in a robust way
 	 * the setBoundary method should be called to store the boundary for later request
 	 * for the current session. In Java servlets we can use request.getSession().setAttribute 
 	 * / request.getSession().getAttribute.
     */
    public MultipartRequest() {
        // Each instance gets its own boundary; use setBoundary to keep the same one across
        // requests.
        m_boundary = generateBoundary();
    }
    
    /**
     * Set the boundary used in this request.
     * @param boundary The boundary string.
     */
    public void setBoundary(String boundary) {
        this.m_boundary = boundary;
    }
    
    /**
     * Add request parameter for the MultipartRequest.
     * @param paramName The name of the parameter.
     * @param paramValue The value of the parameter.
     * @param type The type of the parameter. 
	 * Valid values for the type are MP_STRING_PARAM or MP_FILE_PARAM.
     */
    public void addParam(String paramName, String paramValue, int type) {
        MultiParam pr = new MultiParam(paramName, paramValue, type);
        // Duplicate names are allowed and are sent as separate parts in order of adding.
        m_params.add(pr);
    }
    
    /**
     * Add or replace request parameters in the MultipartRequest.
     * @param paramName The name of the parameter.
     * @param paramValue The value of the parameter.
     * @param type The type of the parameter. 
	 * Valid values: MP_STRING_PARAM or MP_FILE_PARAM.
     */
    public void addOrReplaceParam(String paramName, String paramValue, int type) {
    	boolean found = false;
    	int i;
        for(i=0; i<m_params.size(); i++) {
        	MultiParam pr = m_params.get(i);
        	// Matches both name and type. Every match is updated, so an existing duplicate gets
        	// the new value too.
        	if(paramName.equals(pr.m_paramName) && type==pr.m_paramType) {
        		pr.m_paramValue = paramValue;
        		found = true;
        	}
        }
        if(!found) {
        	MultiParam pr = new MultiParam(paramName, paramValue, type);
        	m_params.add(pr);
        }
    }
    
    /** 
     * Return the Content-Type header value with the corresponding boundary. 
     * @return the Content-Type header value.
     */
    public String getContentType() {
        // The boundary in this header must match the one used in the body, so the boundary must
        // not change between these calls.
        return "multipart/form-data; boundary=" + m_boundary;
    }
  
    /** 
     * Write the body of the multipart request to the output stream. 
     * @param stream The output stream.
     */
    public void writeMultipartBodyTo(OutputStream stream) throws IOException {
    	int i;
    	String boundaryLine = "--" + m_boundary + CRLF;
    	String closeBoundary = "--" + m_boundary + "--" + CRLF;
    	byte[] boundaryBytes = boundaryLine.getBytes("UTF8");
    	MultiParam pr;
        for(i=0; i<m_params.size(); i++) {
			pr = m_params.get(i);
            stream.write(boundaryBytes);
            pr.writeTo(stream);
        }
        // The closing delimiter ends with "--" and is written even when there are no parameters.
        stream.write(closeBoundary.getBytes("UTF8"));
    }

    /** 
     * Get the length of the multipart body. 
     * @return the length of the multipart body.
     */
    public int getBodyLength() throws IOException {
    	long l = 0;
    	int i;
    	MultiParam pr;
    	String boundaryLine = "--" + m_boundary + CRLF;
    	String closeBoundary = "--" + m_boundary + "--" + CRLF;
        for(i=0; i<m_params.size(); i++) {
			pr = m_params.get(i);
            // Boundary lengths are counted in chars, which equals bytes only for an ASCII
            // boundary.
            l += boundaryLine.length();
            l += pr.getLength();
        }
        l += closeBoundary.length();
        // Bodies over 2 GB overflow this int cast.
        return (int)l;
    }
    
    /** 
     * Return the body of the multipart request. 
     * @return the body of the request.
     */
    public byte[] getMultipartBody() throws IOException {
    	long nextbufpos = 0;
    	int i;
    	MultiParam pr;
    	String boundaryLine = "--" + m_boundary + CRLF;
    	String closeBoundary = "--" + m_boundary + "--" + CRLF;
    	// The buffer is sized in advance from getBodyLength, so any mismatch with the bytes
    	// written makes copyBytes throw.
    	byte[] ret = new byte[getBodyLength()];
    	byte[] boundaryBytes = boundaryLine.getBytes("UTF8");
        for(i=0; i<m_params.size(); i++) {
			pr = m_params.get(i);
            nextbufpos = MultiParam.copyBytes(boundaryBytes, ret, nextbufpos);
            nextbufpos = pr.getBytes(ret, nextbufpos);
        }
        MultiParam.copyBytes(closeBoundary.getBytes("UTF8"), ret, nextbufpos);
        return ret;
    }
    
}
