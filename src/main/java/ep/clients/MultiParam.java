package ep.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class stores a request parameter. 
 */

class MultiParam {
	static final String CRLF="\r\n";
    String m_paramName;
    String m_paramValue;
    int m_paramType;
    
    /**
     * Constructor for MultiParam.
     * @param paramName The name of the parameter.
     * @param paramValue The value of the parameter.
     * @param type The type of the parameter. 
	 * Valid values in MultipartRequest: MP_STRING_PARAM or MP_FILE_PARAM.
     */
    MultiParam(String paramName, String paramValue, int type) {
        m_paramName = paramName;
        m_paramValue = paramValue;
        m_paramType = type;
    }
    
    /**
     * Copy the content of a source byte array to a target byte array.
     * @param input The source byte array.
     * @param inputLength The length of the bytes to copy.
     * @param output The target byte array.
     * @param out_st The start index at which the bytes should be copied. 
	 * @return the next free position in the output byte array.
     */
    public static long copyBytes(
    	byte[] input, long inputLength,
    	byte[] output, long out_st
    ) throws IOException {
    	if(input==null || output==null)
    		throw new IOException();
    	if(inputLength>input.length)
    		throw new IOException();
    	// Checks that the copy fits, e.g. out_st 10 with 5 bytes needs an output of at least 15
    	// bytes.
    	if((out_st+inputLength)>output.length)
    		throw new IOException();
    	int i;
    	long j=out_st;
    	for(i=0; i<inputLength; i++) {
    		// Positions are longs but are cast to int for indexing, so buffers are limited to int
    		// range.
    		output[(int)j++]=input[i];
    	}
    	return j;
    }
    
    /**
     * Copy the content of a source byte array to a target byte array.
     * @param input The source byte array.
     * @param output The target byte array.
     * @param out_st The start index at which the bytes should be copied. 
	 * @return the next free position in the output byte array.
     */
    public static long copyBytes(
    	byte[] input, byte[] output, long out_st
    ) throws IOException {
    	return copyBytes(input, input.length, output, out_st);
    }
    
    /**
     * Write parameter to output stream.
     * @param out The output stream.
     */
    void writeTo(OutputStream out) throws IOException {
		if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
	    	File file = new File(m_paramValue);
	    	// A missing file writes nothing at all for this part. getLength also counts 0 for it,
	    	// so the totals still agree.
	    	if(file.exists()) {
			    out.write(("Content-Disposition: form-data; name=\"").getBytes("UTF8"));
			    out.write(m_paramName.getBytes("UTF8"));
			    out.write(("\"; filename=\"").getBytes("UTF8"));
			    out.write(file.getName().getBytes("UTF8"));
                out.write(("\"" + CRLF + CRLF).getBytes("UTF8"));

				FileInputStream in = new FileInputStream(file);
				byte buf[] = new byte[8192];
				int read;
				try {
					// Loops until read returns -1. A read of 0 bytes writes nothing and continues.
					while(0 <= (read = in.read(buf))) {
					    out.write(buf, 0, read);
					}
				} finally {
					in.close();
				}

				out.write((CRLF).getBytes("UTF8"));
			}
		} else {
			out.write(("Content-Disposition: form-data; name=\"").getBytes("UTF8"));
		    out.write(m_paramName.getBytes("UTF8"));
			out.write(("\"" + CRLF + CRLF).getBytes("UTF8"));
		    out.write(m_paramValue.getBytes("UTF8"));
			out.write((CRLF).getBytes("UTF8"));
		}
	}
    
    /**
     * Write parameter to ByteArray.
     * @param buffer A byte array for holding the parameter.
     * @param byte_st The start index at which the bytes should be copied. 
	 * @return the next free position in the buffer byte array.
     */
    long getBytes(byte[] buffer, long byte_st) throws IOException {
    	long nextbufpos = byte_st;
    	String fildis;
		if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
	    	File file = new File(m_paramValue);
	    	// Same layout as writeTo, built as one string; the name is encoded here, where writeTo
	    	// writes it as separate pieces.
	    	if(file.exists()) {
			    fildis = "Content-Disposition: form-data; name=\""+m_paramName+"\";";
				nextbufpos = copyBytes((
					fildis+
					" filename=\""+file.getName()+"\"" + CRLF + CRLF
				).getBytes("UTF8"), buffer, nextbufpos);
				FileInputStream in = new FileInputStream(file);
				byte buf[] = new byte[2048];
				int read;
				try {
					while(0 <= (read = in.read(buf))) {
						nextbufpos = copyBytes(buf, read, buffer, nextbufpos);
					}
				} finally {
					in.close();
				}
				nextbufpos = copyBytes(CRLF.getBytes("UTF8"), buffer, nextbufpos);
			}
		} else {
			fildis = "Content-Disposition: form-data; name=\""+m_paramName+"\"" + CRLF;
			nextbufpos = copyBytes((
				fildis+
				CRLF+
				m_paramValue+CRLF
			).getBytes("UTF8"), buffer, nextbufpos);
		}
		return nextbufpos;
    }
    
    /**
     * get the length of the parameter.
     * @return the length of the parameter.
     */
    long getLength() throws IOException {
    	long ret = 0;
		if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
	    	File file = new File(m_paramValue);
	    	if(file.exists()) {
			    // Fixed header pieces are counted in chars, which equals bytes only while the
			    // parameter name is ASCII. The file name is counted in UTF-8 bytes.
			    ret += ("Content-Disposition: form-data; name=\"" + m_paramName + "\"; filename=\"").length();
			    ret += file.getName().getBytes("UTF-8").length;
                ret += ("\"" + CRLF).length();

			    ret += CRLF.length();
				// Counts the file's size at this moment; if the file changes before getBytes runs,
				// the copy into the buffer fails.
				ret += file.length();

				ret += (CRLF).length();
			}
		} else {
			ret += ("Content-Disposition: form-data; name=\"").length();
		    // Counted in UTF-8 bytes so non-ASCII names and values match what getBytes writes.
		    ret += m_paramName.getBytes("UTF-8").length;
			ret += ("\"" + CRLF).length();

			ret += CRLF.length();
			ret += m_paramValue.getBytes("UTF-8").length;
			ret += (CRLF).length();
		}
		return ret;
	}
}
