/*
 * Reads the artist, album, year and genre stored in a file's ID3v1 tag. read() checks the last 128
 * bytes of the file for the TAG marker. The constructor then cuts fixed-width fields out of those
 * bytes with text() and maps the final byte through the genre table.
 */
package com.velmelor.eggyok;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album, year and genre of a track, read from the ID3v1 tag in the last 128 bytes
 * of its file.
 */
final class TrackInfo {
    /**
     * Genre names in ID3v1 order; the tag's last byte is an index into this array.
     */
    private static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz",
        "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
        "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
        "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
        "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock",
        "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
        "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance",
        "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
        "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave",
        "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro",
        "Musical", "Rock & Roll", "Hard Rock"
    };

    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(byte[] tag) {
        // In the ID3v1 layout, TAG is at 0-2, the title at 3-32 (not read here), the artist at
        // 33-62, the album at 63-92, the year at 93-96, the comment at 97-126 and the genre at
        // 127.
        artist = text(tag, 33, 30);
        album = text(tag, 63, 30);
        year = text(tag, 93, 4);
        // Masking turns the signed byte into 0 to 255. Any value at or past the end of the table
        // gives an empty genre.
        int genreIndex = tag[127] & 0xff;
        genre = genreIndex < GENRES.length ? GENRES[genreIndex] : "";
    }

    /** Returns the tag of file, or null if the file has none. */
    static TrackInfo read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // A file shorter than 128 bytes cannot hold a tag.
            if (in.length() < 128) {
                return null;
            }
            byte[] tag = new byte[128];
            in.seek(in.length() - 128);
            in.readFully(tag);
            boolean tagged = tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G';
            return tagged ? new TrackInfo(tag) : null;
        }
    }

    /**
     * A field ends at its first zero byte or at its full length. An artist field holding "Abc"
     * followed by zeros yields "Abc", and trim() drops any padding spaces.
     */
    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
