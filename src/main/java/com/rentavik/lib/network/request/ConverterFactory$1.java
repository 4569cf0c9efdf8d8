/*
 * Response converter that passes the raw message string to Utils.fromJson, with no target type
 * given.
 */
package com.rentavik.lib.network.request;

import com.rentavik.lib.util.Utils;

final class ConverterFactory$1 implements IResponseConverter
{
	@SuppressWarnings("unchecked")
	@Override
	public final Object convert(final String message)
	{
		return Utils.fromJson(message);
	}

}
