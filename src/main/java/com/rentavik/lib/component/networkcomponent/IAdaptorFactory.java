package com.rentavik.lib.component.networkcomponent;

import com.rentavik.lib.component.IRentavikAdaptor;

import java.util.Map;

/**
 * This factory produce network adaptors.
 */
public interface IAdaptorFactory
{
  /**
   * Counterpart of release(); this interface does not itself enforce any call order.
   */
  void initialize();
  
  void release();
  
  /**
   * Create network adaptor with needed parameters.
   * @param paramsMap adaptor parameters.
   * @return new instance of network adaptor 
   */
  IRentavikAdaptor createAdaptor(Map paramsMap);
}
