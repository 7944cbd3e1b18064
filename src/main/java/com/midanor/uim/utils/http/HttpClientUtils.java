/*
 * Static wrapper over Commons HttpClient 3 for GET, PUT, POST and DELETE calls that share one
 * pooled client. Each doX builds a method, puts map parameters into the query string through
 * buildParamsData (for POST and PUT too), optionally attaches a UTF-8 JSON body, and calls
 * executeMethod. executeMethod sets the charset and a per-call socket timeout, logs the request
 * with secrets masked, runs it, and reads the body as UTF-8 into an HttpResult. Request failures
 * are not thrown; they are reported through HttpResult's success flag and error message, and the
 * connection is released in every case.
 */
package com.midanor.uim.utils.http;

import com.alibaba.fastjson.JSON;
import com.midanor.uim.utils.SecretInfoFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {
	
	private final static Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);
	
	/**
	 * Milliseconds. It is used both as the pool's connect timeout and as the default per-request
	 * socket timeout. executeMethod sets a socket timeout on every method, so the 60-second
	 * manager value is replaced per request.
	 */
	public static final int DEFAULT_SO_TIMEOUT = 20000;
	
	private static final HttpClient CLIENT; 

	static {
		// The pool allows 20 connections per host and 100 in total. Connections go back to the
		// pool only through releaseConnection in executeMethod.
		MultiThreadedHttpConnectionManager connMgr = new MultiThreadedHttpConnectionManager();
		
		HttpConnectionManagerParams params = connMgr.getParams();
		params.setConnectionTimeout(DEFAULT_SO_TIMEOUT);
		params.setSoTimeout(60 * 1000);
		params.setDefaultMaxConnectionsPerHost(20);
		params.setMaxTotalConnections(100);
		
		CLIENT = new HttpClient(connMgr);
	}
	
	public static HttpClient getCLIENT() {
		return CLIENT;
	}

	public static HttpResult<String> doPost(String url, Map<String, String> params) throws UnsupportedEncodingException{
		return doPost(url, params, DEFAULT_SO_TIMEOUT);
	}
	
	public static HttpResult<String> doPost(String url, Map<String, String> params, int soTimeout) throws UnsupportedEncodingException{
		return doPost(url, params, null, soTimeout);
	}
	
	/**
	 * Map parameters go into the URL query string, not a form body. A null jsonBody sends no
	 * entity. The StringRequestEntity constructor is what declares UnsupportedEncodingException.
	 */
	public static HttpResult<String> doPost(String url, Map<String, String> params, String jsonBody, int soTimeout) throws UnsupportedEncodingException{
		PostMethod postMethod = new PostMethod(url);
		if(params != null && params.size() > 0){
			postMethod.setQueryString(buildParamsData(params));
		}
		if(jsonBody != null){
			postMethod.setRequestEntity(new StringRequestEntity(jsonBody, "application/json", "UTF-8"));
		}
		return executeMethod(postMethod, soTimeout);
	}
	
	public static HttpResult<String> doPut(String url, Map<String, String> params){
	    return doPut(url, params, DEFAULT_SO_TIMEOUT);
	}
	
	public static HttpResult<String> doPut(String url, Map<String, String> params, int soTimeout){
		PutMethod method = new PutMethod(url);
		if(params != null && params.size() > 0){
			method.setQueryString(buildParamsData(params));
		}
		return executeMethod(method, soTimeout);
	}
	
	public static HttpResult<String> doPut(String url, Map<String, String> params, String jsonBody, int soTimeout) throws UnsupportedEncodingException{
		PutMethod method = new PutMethod(url);
		if(params != null && params.size() > 0){
			method.setQueryString(buildParamsData(params));
		}
		if(jsonBody != null){
			method.setRequestEntity(new StringRequestEntity(jsonBody, "application/json", "UTF-8"));
		}
		return executeMethod(method, soTimeout);
	}
	
	/**
	 * Headers must not be null, because the loop dereferences the map. UTF-8 is a charset every
	 * JVM must support, so the empty catch only satisfies the checked exception.
	 */
	public static HttpResult<String> doJsonPost(String url, Map<String, String> headers, String jsonBody){
		PostMethod postMethod = new PostMethod(url);
		try {
			postMethod.setRequestEntity(new StringRequestEntity(jsonBody, "application/json", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		for (String key : headers.keySet()) {
			postMethod.addRequestHeader(key, headers.get(key));
		}
		return executeMethod(postMethod, DEFAULT_SO_TIMEOUT);
	}

	public static HttpResult<String> doDelete(String url, Map<String, String> params){
		return doDelete(url, params, DEFAULT_SO_TIMEOUT);
	}
	
	public static HttpResult<String> doDelete(String url, Map<String, String> params, int soTimeout){
		DeleteMethod method = new DeleteMethod(url);
		if(params != null && params.size() > 0){
			method.setQueryString(buildParamsData(params));
		}
		return executeMethod(method, soTimeout);
	}
	
	public static HttpResult<String> doGet(String url, Map<String, String> params){
		return doGet(url, params, DEFAULT_SO_TIMEOUT);
	}
	
	public static HttpResult<String> doGet(String url, Map<String, String> params, int soTimeout){
		GetMethod method = new GetMethod(url);
		if(params != null && params.size() > 0){
			method.setQueryString(buildParamsData(params));
		}
		return executeMethod(method, soTimeout);
	}
	
	/**
	 * Any status other than 200, such as 201 or 404, sets success to false and copies the body
	 * into errMsg; data is set as well. When an exception is thrown, the code may never be set and
	 * errMsg holds the exception message.
	 */
	private static HttpResult<String> executeMethod(HttpMethod method, int soTimeout){
		
		HttpResult<String> result = new HttpResult<String>();
		method.getParams().setContentCharset("UTF-8");
		method.getParams().setSoTimeout(soTimeout);
		
		try {
			
			logStart(method);
			
			int statusCode = CLIENT.executeMethod(method);
			result.setCode(statusCode);
			
			// The whole response body is buffered in memory. It must be read before the finally
			// block, because the stream belongs to the connection being released.
			String data = IOUtils.toString(method.getResponseBodyAsStream(),
	                "UTF-8");
			result.setData(data);

			if(result.getCode() != 200){
				result.setSuccess(false);
				result.setErrMsg(data);
			}
			
		} catch (Exception e) {
			
			result.setSuccess(false);
			result.setErrMsg(e.getMessage());
			
			logError(method, e);
		}finally{
			// Returns the connection to the shared pool; skipping this would exhaust the
			// 20-per-host limit.
			method.releaseConnection();
		}		
		return result;
	}
	
	/**
	 * Runs only at debug level, masking the URI with filterUriParams and the body with
	 * filterJsonProps. Only URIException is caught here. Other errors, such as a failed fastjson
	 * serialization, escape into executeMethod's catch block and mark the call as failed before it
	 * is sent.
	 */
	private static void logStart(HttpMethod method) throws Exception{
		try {
			if(logger.isDebugEnabled()){
				String uriInfo = SecretInfoFilter.filterUriParams(method.getURI().toString());
				String debugInfo = String.format("Start to %s url: %s", method.getName(), uriInfo);
				if(method instanceof EntityEnclosingMethod){
					EntityEnclosingMethod enclosingMethod = (EntityEnclosingMethod) method;
					// A string body is masked as it is; any other entity is serialized with fastjson first.
					RequestEntity entity = enclosingMethod.getRequestEntity();
					String jsonBody = SecretInfoFilter.filterJsonProps(entity instanceof StringRequestEntity ? ((StringRequestEntity) entity).getContent() : JSON.toJSONString(entity));
					debugInfo += String.format(", request body: %s", jsonBody);
				}
				logger.debug(debugInfo);
			}
		} catch (URIException ex) {
			logger.error("Exception:",ex);
		}
	}
	
	/**
	 * Mirrors logStart but attaches the exception. It runs inside executeMethod's catch block, so
	 * an unchecked error thrown here would leave executeMethod after the connection is released.
	 */
	private static void logError(HttpMethod method, Exception e){
		try {
			if(logger.isDebugEnabled()){
				String uriInfo = SecretInfoFilter.filterUriParams(method.getURI().toString());
				String debugInfo = String.format("Failed to %s url: %s", method.getName(), uriInfo);
				if(method instanceof EntityEnclosingMethod){
					EntityEnclosingMethod enclosingMethod = (EntityEnclosingMethod) method;
					RequestEntity entity = enclosingMethod.getRequestEntity();
					String jsonBody = SecretInfoFilter.filterJsonProps(entity instanceof StringRequestEntity ? ((StringRequestEntity) entity).getContent() : JSON.toJSONString(entity));
					debugInfo += String.format(", request body: %s", jsonBody);
				}
				logger.debug(debugInfo, e);
			}
		} catch (URIException ex) {
			logger.error("Exception:",ex);
		}
	}
	
	/**
	 * Formats pairs as {a=1, b=2} and returns "" for a null or empty array. The trailing ", " is
	 * removed from the last comma, which is always the appended separator even when a value itself
	 * contains a comma.
	 */
	private static String toString(NameValuePair[] pairs){
		
		if(ArrayUtils.isEmpty(pairs)){
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
        sb.append("{");
        for (NameValuePair pair : pairs) {
            sb.append(pair.getName()).append("=").append(pair.getValue()).append(", ");
        }
        
        int lastComma = sb.lastIndexOf(",");
        sb.delete(lastComma, sb.length());
        sb.append("}");
        
        return sb.toString();

	}
	
	/**
	 * An entry with a null value still adds a NameValuePair whose name and value are never set.
	 * This keeps the array length equal to the map size. Order follows the map's iteration order.
	 */
	public static NameValuePair[] buildParamsData(Map<String, String> params) {
        List<NameValuePair> nameValueList = new ArrayList<NameValuePair>();
        Map.Entry<String, String> entry = null;
        NameValuePair nameValuePair = null;
        for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
            entry = it.next();
            nameValuePair = new NameValuePair();
            if (entry.getValue() != null) {
                nameValuePair.setName(entry.getKey());
                nameValuePair.setValue(entry.getValue());
            }
            nameValueList.add(nameValuePair);
        }
        NameValuePair[] nameValuePairArray = new NameValuePair[params.size()];
        return nameValueList.toArray(nameValuePairArray);
    }
	
	@SuppressWarnings("unused")
    private static String readString(InputStream is) throws IOException {
         BufferedReader reader = new BufferedReader(new InputStreamReader(is));
         StrBuilder sb = new StrBuilder();
         String line;
         while ((line = reader.readLine()) != null) {
              sb.appendln(line);
         }
         return sb.toString();
    }
	
}
