/*
 * An object that gives its own JSONObject form, which EventLogManager.log accepts directly.
 */
package com.belrivia.internal.api.json;

import org.json.JSONObject;

public interface JSONSerializable
{
  JSONObject toJSON();
}
