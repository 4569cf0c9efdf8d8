package com.rentavik.lib.network.request;

import com.rentavik.lib.util.Utils;

/**
 * Converter bound to one target type given at construction; each response is parsed as JSON into
 * it.
 */
final class ConverterFactory$2 implements IResponseConverter
{
	// 1 ========================================================== FIELDS

	private Class targetType;

	// 0 ========================================================== CONSTRUCTORS

	ConverterFactory$2(final Class targetType)
	{
		this.targetType = targetType;
	}

	// 1 ========================================================== IMPLEMENTATIONS

	@SuppressWarnings("unchecked")
	@Override
	public final Object convert(final String message)
	{
		return Utils.fromJson(message, targetType);
	}

	// ^ IMPLEMENTATIONS ^
} // ^ class ^
