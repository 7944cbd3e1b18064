package com.midanor.uim.utils.http;

/**
 * What every HttpClientUtils call returns: the HTTP status, the body, and whether it succeeded.
 * success starts true; executeMethod sets it to false on a status other than 200 or an exception.
 */
public class HttpResult<T> {
	
	private int code;
	
	private T data;
	
	private boolean success = true;
	
	private String errMsg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
}
