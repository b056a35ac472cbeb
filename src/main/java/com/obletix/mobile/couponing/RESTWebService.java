/*
 * Builds and sends an HTTP GET with query parameters and headers collected beforehand, then keeps
 * the status code, reason phrase and body text in fields for the caller to read. Call addParam and
 * addHeader first, then execute(GET), then the getters; any other type value does nothing. A new
 * HttpClient is made per request, and its connection manager is shut down afterwards. Network and
 * protocol errors are printed, not thrown, so the getters can still hold values from before the
 * call.
 */
package com.obletix.mobile.couponing;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RESTWebService {
	 
	 public static int GET = 0;
	 
	 private String url; 
	 private int result;
	 private String error;
	 private String response;
	 private ArrayList<NameValuePair> params;
	 private ArrayList<NameValuePair> headers;
	 
	 public RESTWebService(String URL)
	 { 
	  this.url = URL;
	  headers = new ArrayList<NameValuePair>();
	  params = new ArrayList<NameValuePair>();
	 }
	 
	
	 
	 public String getResponse() {
	  return response;
	 }
	 
	 public String getError() {
	  return error;
	 }
	 
	 public int getResult() {
	  return result;
	 }
	 
	 public void addHeader(String name, String value)
	 {
	  headers.add(new BasicNameValuePair(name, value));
	 }
	 
	 public void addParam(String name, String value)
	 {
	  params.add(new BasicNameValuePair(name, value));
	 }
	 
	 public void execute(int type) throws Exception
	 {
	     if (type == GET) {
	             // Example: params (q, "a b") and (n, "2") give "?q=a+b&n=2"; only values are
	             // URL-encoded, and names are appended as given. With no params the URL is used
	             // unchanged.
	             String allParams = "";
	             if(!params.isEmpty()){
	                 allParams += "?";
	                 for(NameValuePair p : params)
	                 {
	                     String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
	                     // A length above 1 means something already follows the "?", so later
	                     // pairs need a leading "&".
	                     if(allParams.length() > 1)
	                     {
	                         allParams += "&" + paramString;
	                     } else {
	                         allParams += paramString;
	                     }
	                 }
	             }
	             String url = this.url + allParams;
               
	             Log.d("REST", "URL = " + url);
	             
	             HttpGet request = new HttpGet(url);

	             //add headers
	             for(NameValuePair h : headers)
	             {
	            	 request.addHeader(h.getName(), h.getValue());
	             }

	             executeRequest(request, url);
	     }
	 }
	 
	 private void executeRequest(HttpUriRequest request, String url)
	 {
	  HttpClient client = new DefaultHttpClient();
	  
	  HttpResponse httpResponse;
	  
	  try {
	   httpResponse = client.execute(request);
	   result = httpResponse.getStatusLine().getStatusCode();
	   error = httpResponse.getStatusLine().getReasonPhrase();

	   HttpEntity entity = httpResponse.getEntity();
	   
	   // response is set only when a body was read; otherwise it keeps its earlier value.
	   if (entity != null) {
	     
	    InputStream inStream = entity.getContent();
	    String body = convertStreamToString(inStream);
	    inStream.close();
	    if (body != null) {
	     response = body;
	    }
	   }
	   client.getConnectionManager().shutdown();

	  } catch (ClientProtocolException cpe){
		client.getConnectionManager().shutdown();
	    cpe.printStackTrace();
	  } catch (IOException ioe) {
		client.getConnectionManager().shutdown();
	    ioe.printStackTrace();
	  }
	 }
	 
	 /**
	  * Returns the body without line breaks, since readLine drops them and the lines are appended
	  * back to back. Returns null if reading fails, and closes the stream in every case.
	  */
	 private String convertStreamToString(InputStream is) {

	  BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	  StringBuilder sb = new StringBuilder();
	  
  
	  String line = null;
	  try
	  {
	   Log.d("REST", "REST response");
	   while ((line = reader.readLine()) != null) {
	    Log.d("REST", line);
	    sb.append(line);
	   }
	  } catch (IOException ioe) {
	   ioe.printStackTrace();
	   return null;
	  } finally {
	   try {
	    is.close();
	   } catch (IOException ioe) {
	    ioe.printStackTrace();
	   }
	  }
	  
	  return sb.toString();
	 }

}
