/*
 * Holds only a file-name constant; the private constructor stops instances being made.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

/**
 * Names of the cache's files.
 */
final class ResourceLoader
{
  /** The extension of a partial file that a download left behind. */
  static final String CHUNK_EXT = ".chunk";

  private ResourceLoader() { }
}
