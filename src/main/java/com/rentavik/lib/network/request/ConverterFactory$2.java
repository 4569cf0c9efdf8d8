/*
 * Response converter that passes the message to Utils.fromJson along with the class supplied at
 * construction.
 */
package com.rentavik.lib.network.request;

import com.rentavik.lib.util.Utils;

final class ConverterFactory$2 implements IResponseConverter
{
	/**
	 * Set only by the constructor and used on every convert call.
	 */
	private Class targetType;

	ConverterFactory$2(final Class targetType)
	{
		this.targetType = targetType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Object convert(final String message)
	{
		return Utils.fromJson(message, targetType);
	}
}
