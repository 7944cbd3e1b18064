package com.midanor.uim.utils.http;

/**
 * The format a response comes in.
 */
public enum FormatType {
	XML,JSON
}
