/*
 * Holds an analytics event's name and a mutable, insertion-ordered attribute map that callers fill
 * by chaining withAttribute. getAttributes hands out that same map, so changes made through it
 * show in the event.
 */
package fi.selbenix.common.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: a name and its attributes, kept in the order they were set.
 */
public class Event {
  @NonNull
  private final String name;
  @NonNull
  private final Map<String, Object> attributes = new LinkedHashMap<>();

  public Event(@NonNull String name) {
    this.name = name;
  }

  @NonNull
  public static Event create(@NonNull String name) {
    return new Event(name);
  }

  @NonNull
  public String getName() {
    return name;
  }

  @Nullable
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  /** A null value removes the attribute. */
  public void setAttribute(@NonNull String key, @Nullable Object value) {
    // No null values are stored. Because null removes the key, setting that key again later puts
    // it last in the order, whereas replacing a non-null value keeps its place.
    if (value == null) {
      attributes.remove(key);
    } else {
      attributes.put(key, value);
    }
  }

  @NonNull
  public Event withAttribute(@NonNull String key, @Nullable Object value) {
    setAttribute(key, value);
    return this;
  }

  @NonNull
  @Override
  public String toString() {
    return "Event(" + name + ", " + attributes + ")";
  }
}
