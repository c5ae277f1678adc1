/*
 * Takes log entries as exceptions, JSONSerializable objects or plain JSONObjects, and separately
 * asks for the log to be uploaded.
 */
package com.belrivia.internal.api.events;

import com.belrivia.internal.api.json.JSONSerializable;

import org.json.JSONObject;

public interface EventLogManager
{
  void uploadEventLogIfNeccessary();

  void log(Exception ex);

  void log(JSONSerializable jsonSerializableObject);

  void log(JSONObject json);
}
