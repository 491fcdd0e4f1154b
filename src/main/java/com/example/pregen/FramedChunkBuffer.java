package com.example.pregen;

import java.io.ByteArrayOutputStream;

/**
 * Collects one chunk's compressed NBT behind the 5-byte region-file header: a big-endian length
 * (payload + 1) and the compression id. Closing keeps the bytes, so {@link #frame} still works.
 */
final class FramedChunkBuffer extends ByteArrayOutputStream {

    FramedChunkBuffer(int versionId) {
        super(8192);
        // The length is filled in by frame(), once the payload is known.
        write(0);
        write(0);
        write(0);
        write(0);
        write(versionId);
    }

    /** The whole frame: header and payload. */
    synchronized byte[] frame() {
        byte[] frame = toByteArray();
        int length = frame.length - 4;
        frame[0] = (byte) (length >>> 24);
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        return frame;
    }
}
