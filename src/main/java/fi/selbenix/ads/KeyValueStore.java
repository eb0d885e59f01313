package fi.selbenix.ads;

import fi.selbenix.common.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory map of expiring string values; every change rewrites the whole map to mEntriesFile on
 * mExecutor.
 */
public class KeyValueStore implements ReadWriteKeyValueStore {
  /**
   * 180 days in milliseconds: 1000 * 60 * 60 * 24 * 180 = 15,552,000,000.
   */
  public final static long SIX_MONTHS_MILLISECONDS = 1000L * 60L * 60L * 24L * 180L;

  public final Map<String, Entry> mEntries = new HashMap<>();
  public final File mEntriesFile;
  public final Executor mExecutor;
  public final Clock mClock;

  public KeyValueStore(final @NotNull File directory, @NotNull final Executor executor, @NotNull final Clock clock) {
    mEntriesFile = directory;
    mExecutor = executor;
    mClock = clock;
  }

  /**
   * One malformed entry discards all of them, so the store starts empty rather than partly loaded.
   */
  public static Map<String, Entry> getValidatedEntries(@NotNull final JSONObject jsonObject) {
    final Map<String, Entry> entries = new HashMap<>();
    final Iterator<String> keys = jsonObject.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      Entry entry;
      try {
        final JSONObject entryJsonObject = jsonObject.getJSONObject(key);
        entry = new Entry(entryJsonObject);
      } catch (JSONException e) {

        // Found an unexpected, malformed entry, so abort and reset the store
        Log.error(e);
        entries.clear();

        return entries;
      }

      entries.put(key, entry);
    }

    return entries;
  }

  /**
   * Keeps only entries still within their max age at the current clock time.
   */
  private Map<String, Entry> getPrunedEntries(@NotNull final Map<String, Entry> map) {
    final Map<String, Entry> entries = new HashMap<>();
    for (String key : map.keySet()) {
      Entry entry = map.get(key);
      if (isEntryValid(entry))
        entries.put(key, entry);
    }
    return entries;
  }

  /**
   * Clears all entries.
   */
  public void clear() {
    mEntries.clear();
    persistValues();
  }

  /**
   * Returns the (non-expired) String for the key, or null if it doesn't exist.
   *
   * @param key key to get the value of
   * @return value
   */
  @Override
  public String get(final @NotNull String key) {
    final Entry entry = mEntries.get(key);
    if (entry == null)
      return null;

    // Expired entries are removed lazily on read, and that removal is persisted too.
    if (!isEntryValid(entry)) {
      mEntries.remove(key);
      persistValues();
      return null;
    }

    return entry.getValue();
  }

  private boolean isEntryValid(@NotNull final Entry entry) {
    // Age is inclusive: created at t=1000 ms with max age 500 ms, the entry is valid through
    // t=1500. A clock behind the creation date gives a negative age, so the entry stays valid.
    return (mClock.getCurrentDate().getTime() - entry.getCreationDate().getTime()) <= entry.getMaxAge();
  }

  private void persistValues() {
    final JSONObject jsonObject = new JSONObject();

    // A single serialization failure skips this write, so the file keeps its previous content
    // while memory already holds the change.
    for (final String key : mEntries.keySet()) {
      final Entry entry = mEntries.get(key);
      try {
        jsonObject.put(key, entry.getJsonObject());
      } catch (final JSONException e) {
        Log.error(e);
        return;
      }
    }

    // The JSON text is built on the calling thread, so later map changes don't alter this write;
    // only the disk save runs on the executor.
    mExecutor.execute(() -> Helpers.saveStringToDisk(mEntriesFile, jsonObject.toString()));
  }

  /**
   * When no JSON object loads, current entries are left untouched. Expired entries are dropped
   * from memory here, but the file is rewritten only on the next change.
   */
  public void readPersistedValues() {
    JSONObject jsonObject = Helpers.loadJsonObject(mEntriesFile);
    if (jsonObject == null) return; // Entries not saved to disk, so don't hydrate the entries

    Map<String, Entry> validEntries = getValidatedEntries(jsonObject);

    // Only keep valid (i.e. not expired) entries
    Map<String, Entry> prunedEntries = getPrunedEntries(validEntries);

    mEntries.clear();
    mEntries.putAll(prunedEntries);
  }

  /**
   * Sets the value for the given key with the default max age of 180 days.
   *
   * @param key   key to set the value for
   * @param value value to set
   */
  @Override
  public void set(final @NotNull String key, final String value) {
    set(key, value, SIX_MONTHS_MILLISECONDS / 1000.0);
  }

  /**
   * Sets the value for the given key with a custom max age.
   *
   * @param key   key to set the value for
   * @param value value to set
   * @param maxAge max age for the value to be valid for, in seconds
   */
  @Override
  public void set(final @NotNull String key, final String value, final double maxAge) {
    // A null value deletes the key instead of storing it.
    if (value != null) {
      // Seconds to milliseconds, truncated: 1.5 s gives 1500 ms, and the default 15,552,000 s
      // gives the six-month constant back.
      final Entry entry = new Entry(value, mClock.getCurrentDate(), (long) (maxAge * 1000));
      mEntries.put(key, entry);
    } else {
      mEntries.remove(key);
    }

    persistValues();
  }

  public static class Entry {
    public static final String VALUE_KEY = "value";
    public static final String CREATION_DATE_KEY = "creation_date";
    public static final String MAX_AGE_KEY = "max_age";

    public final String mValue;
    public final Date mCreationDate;
    public final long mMaxAge;

    public Entry(@NotNull String value, @NotNull Date creationDate, long maxAge) {
      mValue = value;
      mCreationDate = creationDate;
      mMaxAge = maxAge;
    }

    /**
     * A missing "value" or missing date fields throw JSONException, which makes
     * getValidatedEntries drop the whole store.
     */
    public Entry(@NotNull JSONObject entryJsonObject) throws JSONException {
      mValue = entryJsonObject.getString(VALUE_KEY);
      // It is possible that `date` was stored as a long with a field name `date`.
      if (entryJsonObject.has("date")) {
        // Initialize with a value of half a year
        mCreationDate = new Date(entryJsonObject.getLong("date"));
        mMaxAge = SIX_MONTHS_MILLISECONDS;
      } else {
        mCreationDate = new Date(entryJsonObject.getLong(CREATION_DATE_KEY));
        mMaxAge = entryJsonObject.getLong(MAX_AGE_KEY);
      }
    }

    public Date getCreationDate() {
      return mCreationDate;
    }

    public JSONObject getJsonObject() {
      try {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(VALUE_KEY, mValue);
        // Always written under creation_date with max_age, so entries read from the older "date"
        // form are saved in the current form on the next write.
        jsonObject.put(CREATION_DATE_KEY, mCreationDate.getTime());
        jsonObject.put(MAX_AGE_KEY, mMaxAge);
        return jsonObject;
      } catch (JSONException e) {
        Log.error(e);
      }
      return null;
    }

    public long getMaxAge() {
      return mMaxAge;
    }

    public String getValue() {
      return mValue;
    }
  }
}
