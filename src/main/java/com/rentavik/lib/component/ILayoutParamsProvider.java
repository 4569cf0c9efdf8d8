/*
 * Supplies the layout params that an inline ad's view is added with.
 */
package com.rentavik.lib.component;

import android.view.ViewGroup;

/**
 * Gives the layout params of an inline ad's view; a new instance on each call.
 */
public interface ILayoutParamsProvider
{
  ViewGroup.LayoutParams createLayoutParams();
}
