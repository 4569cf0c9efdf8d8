/*
 * Response converter that returns the message string unchanged, with no parsing.
 */
package com.rentavik.lib.network.request;

final class ConverterFactory$3 implements IResponseConverter
{
	@Override
	public final Object convert(final String message)
	{
		return message;
	}

}
