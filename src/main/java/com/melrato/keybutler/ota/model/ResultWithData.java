/*
 * Immutable pair of a Result and an optional payload.
 */
package com.melrato.keybutler.ota.model;

public class ResultWithData<T> 
{
	public final Result result;
	public final T data;
	public ResultWithData(Result result, T data)
	{
		this.result = result;
		this.data = data;
	}
}
