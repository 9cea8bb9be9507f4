/*
 * Envelope for responses whose result is a single string.
 */
package com.norviro.freefly881.lib.data.gson.results;

public class GsonResultString extends GsonResult<String> {
}
