/*
 * Fetches, stores, renews and removes offline DRM licenses for audiobook tracks, supporting
 * Widevine and ClearKey. ClearKey licenses are kept Base64-encoded in preferences from
 * createEncryptedPrefs, keyed by a SHA-256 hash of the asset's audioKeyId. Widevine key set IDs
 * are saved as files in licenseDirectory, under that same hash, and an older file layout named by
 * track guid is still read. downloadLicense reads the manifest's Format off the main thread and
 * uses its DRM scheme to pick a download path. localLicense checks ClearKey first and then
 * Widevine, where expired licenses are renewed and, if that fails, force-downloaded while
 * licenseForceRenewed emits the track guid.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.util.Base64
import androidx.media3.common.C.CLEARKEY_UUID
import androidx.media3.common.C.WIDEVINE_UUID
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.Download
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

@UnstableApi
class OfflineLicenseStore(
    context: Context,
    private val licenseDirectory: File,
    private val dataSourceFactory: DataSource.Factory,
    private val drmSessionManagerFactory: DrmSessionManagerFactory,
    private val tokenProvider: TokenProvider,
    private val backgroundExecutor: Executor,
    mainThreadExecutor: Executor,
    private val urlAsyncFactory: UrlAsyncFactory
) {
    /**
     * Rx work, directory creation and removeLicense all run on this same backgroundExecutor.
     */
    private val backgroundScheduler = Schedulers.from(backgroundExecutor)
    private val mainThreadScheduler = Schedulers.from(mainThreadExecutor)
    /**
     * Emits a track guid when widevineKeySetId falls back to a forced download. The emit happens
     * when that download Single is created, before it has run, and is delivered on UiScheduler.
     */
    public val licenseForceRenewed: Observable<Guid>
    private val licenseForceRenewedPublisher = PublishSubject.create<Guid>()
    /**
     * Entries map the SHA-256 hash of an asset's audioKeyId to a Base64 license. Assets sharing a
     * key id therefore share one entry.
     */
    private val clearKeyStore = createEncryptedPrefs(context)

    init {
        licenseForceRenewed = licenseForceRenewedPublisher.observeOn(UiScheduler.scheduler)

        // Creating the directory is posted to the background executor, so the constructor does no
        // disk work on the caller's thread. A failure is only logged.
        backgroundExecutor.execute {
            if (!licenseDirectory.exists() && !licenseDirectory.mkdirs()) {
                Log.warn { "Could not create license dir: $licenseDirectory" }
            }
        }
    }

    fun downloadLicense(
        audioAsset: AudioAsset,
        trackGuid: Guid,
        url: URL,
        token: String?,
        force: Boolean = false
    ): Single<Unit> {
        // The format is wrapped in Optional so that a missing format reaches flatMap as a value
        // and becomes the IllegalArgumentException there.
        return Single.fromCallable { Optional(formatFromManifest(url)) }
            .subscribeOn(backgroundScheduler)
            .flatMap { (format) ->
                format ?: throw IllegalArgumentException("Did not receive format")

                val scheme = drmScheme(format, CLEARKEY_UUID)
                // The scheme's uuid decides the path. A null scheme, or any uuid other than
                // Widevine or ClearKey, ends in UnsupportedOperationException.
                when (scheme?.uuid) {
                    WIDEVINE_UUID -> {
                        // The already-parsed format is passed on, so the Widevine path does not
                        // read the manifest again. The returned key set ID bytes are mapped to
                        // Unit.
                        downloadWidevineLicense(
                            guid = trackGuid,
                            audioAsset = audioAsset,
                            url = url,
                            token = token,
                            force = force,
                            format = format
                        ).map { }
                    }
                    CLEARKEY_UUID -> {
                        // ClearKey licenses come from the scheme's license server URL, not from
                        // the manifest url.
                        val licenseServerUrl = scheme?.licenseServerUrl
                            ?: error("No license server URL in DRM scheme")

                        downloadClearKeyLicense(
                            audioAsset = audioAsset,
                            url = URL(licenseServerUrl),
                            token = token,
                            force = force
                        ).map { }
                    }
                    else -> throw UnsupportedOperationException("Unsupported DRM scheme")
                }
            }
    }

    /**
     * Runs in a main-scope coroutine and moves manifest parsing to the background executor. The
     * Widevine lookup can renew or re-download a license as a side effect.
     */
    fun localLicense(
        url: URL,
        trackGuid: Guid,
        audioAsset: AudioAsset
    ): Single<LocalLicense> {
        return coroutineSingle(Scopes.main) {
            val format = formatFromManifestAsync(url) ?: throw Exception("No format available")

            // A stored ClearKey license wins, and then Widevine storage is never consulted.
            val clearKeyLicense = clearKeyLicense(audioAsset)
            if (clearKeyLicense != null) {
                return@coroutineSingle LocalLicense(format, CLEARKEY_UUID, clearKeyLicense)
            }

            val license = widevineKeySetId(
                trackGuid,
                audioAsset,
                url
            ).valueOrThrow().value ?: error("No license found")
            LocalLicense(format, WIDEVINE_UUID, license)
        }
    }

    /**
     * Fetches one token, then force-downloads a license for every pair. Each pair must hold a
     * Track and a Download, or the cast throws ClassCastException. Single.zip fails as soon as any
     * single download fails.
     */
    fun forceRenewLicenses(tracksAndDownloads: Collection<Pair<*, *>>): Single<Unit> {
        return tokenProvider.token(
            TokenProvider.RequestReason.NoToken(),
            TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO
        )
            .flatMap { (token) ->
                val downloadLicenseArray = tracksAndDownloads.map { (track, download) ->
                    track as Track
                    download as Download

                    downloadLicense(
                        audioAsset = track.audioAsset,
                        trackGuid = track.guid,
                        url = URL(download.request.uri.toString()),
                        token = token as String?,
                        force = true
                    )
                }
                Single.zip(
                    downloadLicenseArray
                ) {
                    Log.debug { "Licenses renewed" }
                }
            }
    }

    /**
     * Fire-and-forget on the background executor. The ClearKey entry is removed unconditionally.
     * Both Widevine files are deleted together when either one of them could be loaded.
     */
    fun removeLicense(track: Track) {
        backgroundExecutor.execute {
            removeClearKeyLicense(track.audioAsset)

            val widevineKeySetIdBytes = widevineKeySetIdBytes(track.audioAsset)
            val legacyKeySetIdBytes = legacyKeySetIdBytes(track.guid)

            when {
                widevineKeySetIdBytes != null || legacyKeySetIdBytes != null -> {
                    widevineLicenseFile(track.audioAsset)?.delete()
                    legacyLicenseFile(track.guid).delete()
                }
                else -> Log.warn { "No license found for track: $track" }
            }
        }
    }

    // <editor-fold desc="Clear key">
    internal fun storeClearKeyLicense(audioAsset: AudioAsset, license: ByteArray) {
        val key = clearKeyLicenseKey(audioAsset)
        // A null key means the asset has no audioKeyId, so nothing is stored.
        if (key == null) {
            Log.warn { "Invalid key id in asset: $audioAsset" }
            return
        }

        clearKeyStore.editAndApply {
            // Encoding and decoding both use Base64.DEFAULT, so the round trip in clearKeyLicense
            // matches.
            putString(key, Base64.encodeToString(license, Base64.DEFAULT))
        }
    }

    /**
     * Returns null when the asset has no audioKeyId or when no entry is stored under its hash.
     */
    internal fun clearKeyLicense(audioAsset: AudioAsset): ByteArray? {
        return clearKeyLicenseKey(audioAsset)?.let { key ->
            clearKeyStore.getString(key, null)?.let { base64 ->
                Base64.decode(base64, Base64.DEFAULT)
            }
        }
    }

    private fun removeClearKeyLicense(audioAsset: AudioAsset) {
        val key = clearKeyLicenseKey(audioAsset) ?: return
        clearKeyStore.editAndApply {
            remove(key)
        }
    }

    private fun clearKeyLicenseKey(audioAsset: AudioAsset): String? {
        // The same hash names the Widevine license file in widevineLicenseFile.
        return audioAsset.audioKeyId?.let { Helpers.sha256Hash(it) }
    }

    private fun downloadClearKeyLicense(
        audioAsset: AudioAsset,
        token: String?,
        force: Boolean,
        url: URL
    ): Single<Unit> {
        // Runs the suspend block in a main-scope coroutine and exposes its result as a Single.
        return coroutineSingle(Scopes.main) {
            downloadClearKeyLicenseBlock(
                urlAsyncFactory = urlAsyncFactory,
                url = url,
                token = token,
                audioAsset = audioAsset,
                force = force
            )
        }
    }
    // </editor-fold>

    // <editor-fold desc="Widevine">
    private fun downloadWidevineLicense(
        audioAsset: AudioAsset,
        token: String?,
        force: Boolean,
        guid: Guid,
        url: URL,
        format: Format?
    ): Single<Optional<ByteArray>> {
        // Single.just evaluates its argument right away, so the helper is built on the calling
        // thread when this method is called. The rest of the chain runs on backgroundScheduler and
        // delivers on mainThreadScheduler.
        return Single.just(offlineLicenseHelper(audioAsset, token))
            .map { offlineLicenseHelper ->
                if (!force) {
                    val widevineKeySetIdBytes = widevineKeySetIdBytes(audioAsset)
                    if (widevineKeySetIdBytes != null) {
                        RichieErrorReporting.addBreadcrumb("License found on disk, track: $guid")
                        return@map Optional(widevineKeySetIdBytes)
                    }
                }

                var widevineKeySetIdBytes: ByteArray? = null
                // The error is kept, not rethrown inside try, so the helper is released before the
                // method fails.
                var exception: Exception? = null

                try {
                    RichieErrorReporting.addBreadcrumb("Downloading license, track: $guid")
                    widevineKeySetIdBytes = downloadWidevineLicense(
                        url = url,
                        offlineLicenseHelper = offlineLicenseHelper,
                        format = format
                    )
                } catch (e: Exception) {
                    exception = e
                    RichieErrorReporting.addBreadcrumb("Failed to download license, track: $guid")
                } finally {
                    offlineLicenseHelper.release()
                }

                if (widevineKeySetIdBytes != null) {
                    // The file is null only when the asset has no audioKeyId. In that case the
                    // downloaded license is not saved and the call fails.
                    val file = widevineLicenseFile(audioAsset)
                        ?: throw Exception("could not save license file")
                    Helpers.saveBytesToDisk(file, widevineKeySetIdBytes)
                    Optional(widevineKeySetIdBytes)
                } else {
                    // A null result with no exception, which happens when no format could be
                    // found, becomes "Could not get license".
                    throw exception ?: Exception("Could not get license")
                }
            }
            .subscribeOn(backgroundScheduler)
            .observeOn(mainThreadScheduler)
    }

    /**
     * Returns null when no format is given and the manifest yields none. Locking on the helper
     * serialises its use. checkArgument throws when the format carries no DRM init data.
     */
    @Throws(DrmSession.DrmSessionException::class)
    private fun downloadWidevineLicense(
        url: URL,
        offlineLicenseHelper: OfflineLicenseHelper,
        format: Format? = null
    ): ByteArray? {
        val fmt = format ?: formatFromManifest(url) ?: return null
        synchronized(offlineLicenseHelper) {
            androidx.media3.common.util.Assertions.checkArgument(fmt.drmInitData != null)
            return offlineLicenseHelper.downloadLicense(fmt)
        }
    }

    private fun widevineKeySetId(
        guid: Guid,
        audioAsset: AudioAsset,
        url: URL
    ): Single<Optional<ByteArray>> {
        // The token is fetched first. Disk and DRM work then moves to backgroundScheduler, because
        // widevineKeySetIdWithRenewal asserts it is not on the main thread.
        return tokenProvider.token(
            TokenProvider.RequestReason.NoToken(),
            TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO
        )
            .observeOn(backgroundScheduler)
            .flatMap { (token) ->
                token as String?

                RichieErrorReporting.addBreadcrumb("Getting offline license: $guid")
                val (keySetId, exception) =
                    widevineKeySetIdWithRenewal(guid, audioAsset, token, url)
                // A null exception with null bytes, meaning no license files, still succeeds here
                // as an empty Optional.
                if (exception == null) {
                    RichieErrorReporting.addBreadcrumb("Got offline license: $guid")
                    Single.just(Optional(keySetId))
                } else {
                    RichieErrorReporting.addBreadcrumb("Getting license failed, attempting to renew: $guid")
                    // On any failure the license is downloaded again with force, and format null
                    // makes it re-read the manifest.
                    downloadWidevineLicense(
                        guid = guid,
                        audioAsset = audioAsset,
                        url = url,
                        token = token,
                        force = true,
                        format = null
                    )
                        .also { licenseForceRenewedPublisher.onNext(guid) }
                }
            }
            .observeOn(mainThreadScheduler)
    }

    /**
     * Returns null when the asset has no audioKeyId. Otherwise it returns whatever
     * loadBytesFromDisk gives for the hashed file.
     */
    private fun widevineKeySetIdBytes(audioAsset: AudioAsset): ByteArray? {
        val file = widevineLicenseFile(audioAsset) ?: return null
        return Helpers.loadBytesFromDisk(file)
    }

    /**
     * Returns the bytes and any error as a pair instead of throwing, so widevineKeySetId can
     * choose to force a download. The key-id file is preferred over the legacy guid file.
     */
    private fun widevineKeySetIdWithRenewal(
        guid: Guid,
        audioAsset: AudioAsset,
        token: String?,
        url: URL
    ): Pair<ByteArray?, Exception?> {
        Assertions.assertNotMainThread()

        var keySetId = widevineKeySetIdBytes(audioAsset)?.let {
            KeySetId(it, KeySetId.Source.KEY_ID)
        } ?: legacyKeySetIdBytes(guid)?.let {
            KeySetId(it, KeySetId.Source.TRACK)
        }

        var exception: Exception? = null

        if (keySetId != null) {
            val offlineLicenseHelper = offlineLicenseHelper(audioAsset, token)

            try {
                // The pair holds remaining license time first and remaining playback time second,
                // in seconds.
                val durations = offlineLicenseHelper.getLicenseDurationRemainingSec(
                    keySetId.bytes
                )

                RichieErrorReporting.addBreadcrumb(
                    "License duration remaining: ${durations.first} seconds, track: $guid"
                )
                RichieErrorReporting.addBreadcrumb(
                    "Playback duration remaining: ${durations.second} seconds, track: $guid"
                )

                // Either value reaching zero triggers renewal. For example, 3600 license seconds
                // with 0 playback seconds still renews.
                if (durations.first <= 0 || durations.second <= 0) {
                    RichieErrorReporting.addBreadcrumb("Renewing license: $guid")
                    val newKeySetId =
                        if (keySetId.source == KeySetId.Source.TRACK) {
                            legacyLicenseFile(guid).delete()
                            downloadWidevineLicense(
                                url = url,
                                offlineLicenseHelper = offlineLicenseHelper
                            )
                        } else {
                            // A license stored under its key id is renewed from its existing key
                            // set ID; no manifest format is needed for that request.
                            synchronized(offlineLicenseHelper) {
                                offlineLicenseHelper.renewLicense(keySetId.bytes)
                            }
                        }

                    if (newKeySetId != null) {
                        // Either path leaves the license recorded as KEY_ID, so later lookups find
                        // the hashed file first.
                        keySetId = KeySetId(newKeySetId, KeySetId.Source.KEY_ID)

                        val newDurations = offlineLicenseHelper.getLicenseDurationRemainingSec(
                            newKeySetId
                        )

                        RichieErrorReporting.addBreadcrumb(
                            "Updated license duration remaining: ${newDurations.first} " +
                                "seconds, track: $guid"
                        )
                        RichieErrorReporting.addBreadcrumb(
                            "Updated playback duration remaining: ${newDurations.second} " +
                                "seconds, track: $guid"
                        )

                        // If the asset has no audioKeyId, the save is skipped but the new bytes
                        // are still returned.
                        widevineLicenseFile(audioAsset)?.let { Helpers.saveBytesToDisk(it, newKeySetId) }
                    } else {
                        // The thrown error is caught below and returned in the pair. The finally
                        // block still releases the helper.
                        throw Exception("could not renew license")
                    }
                }
            } catch (e: Exception) {
                exception = e
            } finally {
                offlineLicenseHelper.release()
            }
        }

        // When the exception is non-null, widevineKeySetId ignores these bytes and force-downloads
        // instead.
        return Pair(keySetId?.bytes, exception)
    }

    private fun widevineLicenseFile(audioAsset: AudioAsset): File? {
        val keyId = audioAsset.audioKeyId ?: return null
        // The name is the SHA-256 hash of the key id plus ".license". The legacy layout uses the
        // guid text instead.
        return File(licenseDirectory, "${Helpers.sha256Hash(keyId)}.license")
    }
    // </editor-fold>

    // <editor-fold desc="Legacy">
    private fun legacyKeySetIdBytes(guid: Guid): ByteArray? {
        return Helpers.loadBytesFromDisk(legacyLicenseFile(guid))
    }

    private fun legacyLicenseFile(guid: Guid): File {
        return File(licenseDirectory, "$guid.license")
    }
    // </editor-fold>

    private fun formatFromManifest(url: URL): Format? {
        return formatFromManifest(dataSourceFactory, url)
    }

    private suspend fun formatFromManifestAsync(url: URL): Format? {
        // Suspends the calling coroutine while manifest parsing runs on backgroundExecutor.
        return withExecutorContext(backgroundExecutor) {
            formatFromManifest(url)
        }
    }

    private fun offlineLicenseHelper(
        audioAsset: AudioAsset,
        token: String?
    ): OfflineLicenseHelper {
        // A new Widevine session manager and helper are built for each call, and callers release
        // the helper when done.
        val drmSessionManager = drmSessionManagerFactory.drmSessionManager(
            audioAsset = audioAsset,
            token = token,
            scheme = WIDEVINE_UUID
        )
        return OfflineLicenseHelper(
            drmSessionManager as DefaultDrmSessionManager,
            DrmSessionEventListener.EventDispatcher()
        )
    }
}
