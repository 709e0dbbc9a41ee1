// Stand-in for ExoPlayer's DefaultExtractorsFactory: the container formats of plain media files (the platform player reads them).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
