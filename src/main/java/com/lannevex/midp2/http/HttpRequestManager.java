/*
 * Sends HTTP POST and GET requests through MIDP connections and returns each response body as a
 * string. getInstance lazily creates one shared instance. requestPost and requestGet open and
 * prepare a connection, then pass it to getResponse, which reads the body before their finally
 * blocks close everything. The two DrivenByCommandAction methods make the same calls on a new
 * thread and hand the result to a RequestAction callback.
 */
package com.lannevex.midp2.http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The Http connection manager manages the HTTP connections 
 */
public class HttpRequestManager {

	public static final int DEFAULT_NUMBER_TRANSFER_CAPACITY_UP = 3000;
	public static final int DEFAULT_NUMBER_TRANSFER_CAPACITY_DOWN = 10000;
	
	private int transferCapacityUp;
	private int transferCapacityDown;
	private static HttpRequestManager instance = null;
	
    private HttpRequestManager () {
    	this.transferCapacityUp = DEFAULT_NUMBER_TRANSFER_CAPACITY_UP;
    	this.transferCapacityDown = DEFAULT_NUMBER_TRANSFER_CAPACITY_DOWN;
    }
    
	/**
	 * Synchronized so that two threads calling this for the first time cannot each create an
	 * instance.
	 */
	public static synchronized HttpRequestManager getInstance() {
		if (instance == null) {
			instance = new HttpRequestManager();
		}
		return instance;
	}

	public String requestPost (String uri, String postData) throws Exception, IOException{
		HttpConnection hc = null;
		OutputStreamWriter osw = null;
		
		try {
			
			hc = (HttpConnection)Connector.open(uri);
			hc.setRequestMethod("POST");
			hc.setRequestProperty("Content-Type", "text/plain");
			
			osw = new OutputStreamWriter(hc.openOutputStream());
			// A null postData throws NullPointerException here, and the finally block still closes
			// the connection.
			osw.write(postData, 0, postData.length());
			// Flushing before getResponse makes sure the whole body has left the writer's buffer
			// before the response is read.
			osw.flush();

			// getResponse finishes reading before the finally block closes the writer and the
			// connection.
			return getResponse(hc);
        } catch (IOException e) {
			throw(e);
        } catch (Exception e) {
			throw(e);
        } finally {
			if (osw != null) {
				osw.close();
			}
			if (hc != null) {
				hc.close();
			}
        }
	}

	public String requestGet (String uri) throws Exception {
		HttpConnection hc = null;

		try {
			hc = (HttpConnection)Connector.open(uri);
			hc.setRequestMethod("GET");
			return getResponse(hc);
        } catch (Exception e) {
			throw(e);
        } finally {
			if (hc != null) {
				hc.close();
			}
        }
	}

    public void requestPostDrivenByCommandAction(final String uri, final String postData, final RequestAction requestAction) {
    	// The request runs on a new thread so the caller is not blocked. The callback runs on that
    	// thread, and gets null if the request throws.
    	Thread httpThread = new Thread() {
    		public void run() {
    			String response = null;
    			try {
    				response = requestPost(uri, postData);
    	        } catch (Exception e) {}
    			requestAction.requestActionPost(response);
    		}
    	};
    	httpThread.start();
    }

    public void requestGetDrivenByCommandAction(final String uri, final RequestAction requestAction) {
    	Thread httpThread = new Thread() {
    		public void run() {
    			String response = null;
    			try {
    				response = requestGet(uri);
    	        } catch (Exception e) {}
    			// An empty body arrives as an empty string, which the callback can tell apart from
    			// null.
    			requestAction.requestActionGet(response);
    		}
    	};
    	httpThread.start();
    }
 
	private String getResponse (HttpConnection hc) throws Exception {
		InputStreamReader isr = null;
		
		try {
			int c;
			int i = 0;
			// Without a Content-Length header, as in a chunked response, the body is read to the end
			// of the stream.
			String length = hc.getHeaderField("Content-Length");
			// A Content-Length of "12" caps the read at 12 characters. A value that is not a
			// number throws NumberFormatException.
			int contentLength = length == null ? Integer.MAX_VALUE : Integer.parseInt(length);
			if (contentLength < 0) {
				throw new IOException("Invalid Content-Length: " + contentLength);
			}
			StringBuffer responseChar = new StringBuffer();
			isr = new InputStreamReader(hc.openInputStream());

			// Counts decoded characters, not bytes. If the stream ends before contentLength is
			// reached, whatever arrived is returned.
			while (i < contentLength && (c = isr.read()) != -1) {
				responseChar.append((char) c);
				i++;
			}
			
			return responseChar.toString();
        } catch (Exception e) {
			throw(e);
        } finally {
			if (isr != null) {
				// Only the reader is closed here; the caller closes the connection.
				isr.close();
			}
        }
	}
	
	/**
	 * Set the transfer capacity up
	 *
	 */
	public void setTransferCapacityUp(int transferCapacity) {
	    this.transferCapacityUp = transferCapacity;
	}
	
	/**
	 * Get the transfer capacity up
	 *
	 */
	public int getTransferCapacityUp() {
	    return this.transferCapacityUp;
	}
	
	/**
	 * Set the transfer capacity down
	 *
	 */
	public void setTransferCapacityDown(int transferCapacity) {
	    this.transferCapacityDown = transferCapacity;
	}
	
	/**
	 * Get the transfer capacity down
	 *
	 */
	public int getTransferCapacityDown() {
	    return this.transferCapacityDown;
	}	
}
