package fi.selbenix.common.richiefetch;

import fi.selbenix.maggio.reader.crosswords.PuzzleView;

// Runnable that dispatches to a lambda body selected by the class id.
public final class Fetch$$ExternalSyntheticLambda5 implements Runnable {
    public final int classId;

    public final Object view;

    public Fetch$$ExternalSyntheticLambda5(int i, Object obj) {
        this.classId = i;
        this.view = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only the default branch exists, so any class id runs the same PuzzleView call on view.
        switch (this.classId) {
            default:
                PuzzleView.$r8$lambda$GmOPtyrm4gBDoQLBKqd3RTclHI0((PuzzleView) this.view);
                return;
        }
    }
}
