/*
 * Declares a file provider that inherits all of its behaviour unchanged.
 */
package com.evvorix.app;

import files.BaseFileProvider;

public final class SoundFileProvider extends BaseFileProvider {
}
