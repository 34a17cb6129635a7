package com.jalralia.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Disk-backed cache for HTTP GETs. Each URL maps to a body file and a file holding its last
 * Last-Modified value, both in the given directory.
 */
public class BasicCache {
 
	private DefaultHttpClient httpClient = getThreadSafeClient();
 
	/**
	 * Rebuilds the default client around a ThreadSafeClientConnManager, reusing its params and
	 * scheme registry, so one instance can run requests from several threads.
	 */
	private static DefaultHttpClient getThreadSafeClient() {
 
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		return new DefaultHttpClient(
				new ThreadSafeClientConnManager(params,
						mgr.getSchemeRegistry()), params);
	}
 
	private File directory;
 
	public BasicCache(File directory) {
		this.directory = directory;
	}
 
	/**
	 * Returns the body from the network when asked, or when nothing is cached; otherwise it reads
	 * from disk. A network IOException falls back to the cached copy, or to an empty array if
	 * there is none.
	 */
	public byte[] loadBytes(HttpGet request, boolean checkServerForLatest)
			throws IOException {
 
		File bodyFile = getBodyFile(request);
 
		InputStream in = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		boolean fromCache = false;
		int responseCode = 0;
		Header h = null;
		try {
 
			try {
		        // The stored date is sent as If-Modified-Since so that an unchanged resource
		        // answers 304.
		        if ( checkServerForLatest || ! bodyFile.exists() ) {
			        String ifModifiedSince = getLastModified(request);
			        if ( ifModifiedSince != null ) {
			            request.addHeader("If-Modified-Since", ifModifiedSince);
			        }
			        
			        HttpResponse response = httpClient.execute(request);
 
			        responseCode = response.getStatusLine().getStatusCode();
 
			        // Kept with the body it came with: it is stored only when that body is written.
			        h = response.getFirstHeader("Last-Modified");
 
			        // on 304 or an error with a cached body the cached copy is read below
			        if ( !bodyFile.exists() || responseCode == HttpStatus.SC_OK ) {
	       		        in = response.getEntity().getContent();
			        } else {
			        	EntityUtils.consume(response.getEntity());
			        }
		        }
		        
	        	if ( in == null  && bodyFile.exists() ) {
	        		fromCache = true;
	        		in = new FileInputStream(bodyFile);
	        	}
	        	int ch = in.read();
		        while ( ch != -1 ) {
		        	bout.write( ch );
		        	ch = in.read();
		        }
	        } catch ( IOException ioex ) {
	        	// fall back to the cached body when the download fails; a broken body is not written
	        	bout.reset();
	        	responseCode = 0;
	        	if ( !fromCache && bodyFile.exists() ) {
	        		fromCache = true;
	        		in = new FileInputStream(bodyFile);
			        int ch = in.read();
			        while ( ch != -1 ) {
			        	bout.write( ch );
			        	ch = in.read();
			        }		        		
	        	}
	        }
			
	        byte[] bytes = bout.toByteArray();
	        // Only a whole fresh 200 body is written, with its Last-Modified (none clears the saved
	        // value). A 304, an error or a cached read leaves both files as they are.
	        if ( !fromCache && responseCode == HttpStatus.SC_OK ) {
	            // write the body of the response to local cache
	           FileOutputStream body = new FileOutputStream(bodyFile);
	           try {
	               body.write(bytes);
	               body.flush();
	           } finally {
	               body.close();
	           }
	           putLastModified(request,h);
	        }

		} finally {
			try {
				in.close();
			} catch ( Exception e ) {
			}
		}

		return bout.toByteArray();
	}
	
 	
	/**
	 * Returns the first line of the header file, or null when the file is absent, unreadable or
	 * empty.
	 */
	private String getLastModified(HttpGet request ) {
		File headerFile = getHeaderFile(request);
		BufferedReader reader = null;
		try {			
			reader = new BufferedReader(new FileReader(headerFile));
			return reader.readLine();
		} catch ( Exception ioex ) {
		} finally {
			try {
				reader.close();
			} catch ( Exception e ) {
			}
		}
		return null;
	}
	
	// saves the Last-Modified header value to file
	private void putLastModified( HttpGet request, Header h ) {
		File headerFile = getHeaderFile(request);
		BufferedWriter writer = null;

        try {
        	writer = new BufferedWriter(new FileWriter(headerFile));
		    if ( h != null ) {
		    	writer.write(h.getValue());
		    }
		    writer.flush();
		} catch ( Exception e ) {
		} finally {
			try {
				writer.close();
			} catch ( Exception ioex ) {
			} 		
		}
	
	}
	
	/**
	 * Body and header files share the URL-safe, unwrapped Base64 form of the URL (one file name, no
	 * "/") and differ only by the "1.txt" or "2.txt" suffix.
	 */
	private File getBodyFile(HttpGet request) {
		String escapedURL = escape(request.getURI().toString())+"1.txt";
		return new File(directory, escapedURL);
	}
 
	private File getHeaderFile(HttpGet request) {
		String escapedURL = escape(request.getURI().toString())+"2.txt";
		return new File(directory, escapedURL);
	}
	
	private String escape(String url) {
		return Base64.encodeToString( url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP );
	}
 
}
