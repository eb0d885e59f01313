package fi.selbenix.common.analytics;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * A sink of analytics events with its session and attribute hooks.
 */
public interface LibraryEventLogger {
  void setGlobalAttributes(JSONObject globalAttributes);

  void setSignedIn(boolean signedIn);

  void addExternalAttributes(Map<String, Object> externalAttributes);

  void removeExternalAttribute(String externalAttribute);

  void startSession();

  void resumeSession();

  void endSession();

  void onCreate(Context context);

  void onEvent(Event event);
}
