/*
 * Supplies a log message text, through the Log.LogMessage interface, by asking a static helper
 * chosen by id.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService$audioFocusManagerListener$1;
import fi.selbenix.common.Log;

public final class StandaloneApp$$ExternalSyntheticLambda8 implements Log.LogMessage {
    public final int $r8$classId;

    public StandaloneApp$$ExternalSyntheticLambda8(int i) {
        this.$r8$classId = i;
    }

    @Override // fi.selbenix.common.Log.LogMessage
    public final String message() {
        // Id 0 uses a StandaloneApp helper, and any other id uses the AudiobookPlayerService
        // listener helper. Neither call takes an argument.
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$MigLdjw9XgJn_5DwgoUSK7qyiws();
            default:
                return AudiobookPlayerService$audioFocusManagerListener$1.$r8$lambda$8F_4u2iIZrvFXVj9vy_PLYAkckA();
        }
    }
}
