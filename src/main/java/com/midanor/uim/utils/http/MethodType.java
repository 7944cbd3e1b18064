/*
 * HTTP verb constants; HttpClientUtils has helpers only for GET, PUT, POST and DELETE.
 */
package com.midanor.uim.utils.http;

public enum MethodType {
	GET,PUT,POST,DELETE,HEAD,OPTIONS
}
