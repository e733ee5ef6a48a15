/*
 * Loads packed and standalone resources and localized strings for the rest of the program through
 * static methods. init reads an index of 55 offsets from "r0", preloads 41 images and 13 raw data
 * blocks, then loads the strings of the locale number held in option 2. init must run first, since
 * the other methods use the instance and arrays it creates. Forward-only stream reuse is tracked
 * by streamPos for packed files and by stringStreamIndex for locale files. Any method that
 * replaces a stream resets the matching marker to -2, so the next read reopens the file.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;

    /**
     * Start offset of each resource within its packed file for indexes 0 to 53; entry 54 serves
     * getSize as an end offset. A negative value marks a resource in its own file, and its
     * negation is the size.
     */
    private static int[] offsets;
    /**
     * Bytes already consumed from dataStream; -2 means the position is unknown and the stream must
     * not be reused.
     */
    private static int streamPos = -2;
    private static DataInputStream dataStream;
    /**
     * Name of the packed file dataStream reads, compared in loadBytes before reuse.
     */
    private static String resourceName;
    /**
     * Byte offset of each string from the start of its locale file.
     */
    private static int[] stringOffsets;
    /**
     * Index of the string stringStream is positioned at; -2 means unknown.
     */
    private static int stringStreamIndex = -2;
    private static DataInputStream stringStream;

    private static Image[] images;
    private static String[] strings;

    /**
     * Preloaded data for indexes 41 to 53, stored at the index minus 41.
     */
    private static byte[][] rawData;

    private static String[] localeNames;
    private static String[] localeCodes;
    /**
     * Locale file number used when strings are read lazily.
     */
    private static int localeIndex = 0;

    private ResourceLoader() {
    }

    public static final void init() {
        if (instance == null) {
            instance = new ResourceLoader();
        }

        int imgIdx = 0;
        int binIdx = 0;

        try {
            //Load index
            resourceName = "r0";
            InputStream is = instance.getClass().getResourceAsStream(resourceName);
            dataStream = new DataInputStream(is);
            offsets = new int[55];
            int idx = 0;
            while (idx < offsets.length) {
                offsets[idx++] = dataStream.readInt();
            }
            // The index takes 4 bytes per entry, so the stream now sits at byte 220 of r0 and the
            // first packed reads can continue on it.
            streamPos = 4 * offsets.length;

            //Load images
            int bfIdx = 0;
            images = new Image[41];
            int resourceImages = 41;
            // Packed entries come first and in index order, so reads from the shared stream move
            // forward without reopening.
            while (imgIdx < resourceImages) {
                //Check if this image is stored in a packed resource file
                if (offsets[imgIdx] >= 0) {
                    //An offset of zero starts the next resource file
                    if (offsets[imgIdx] == 0) {
                        bfIdx++;
                    }

                    //Preload image
                    images[imgIdx] = loadImage((bfIdx << 16) | imgIdx);
                }

                imgIdx++;
            }

            //Load resources
            bfIdx = 0;
            // File numbering restarts at 0 for the data entries, so the first zero offset among
            // them selects r1.
            rawData = new byte[13][];
            int resourceRawData = 54;
            binIdx = resourceImages;
            while (binIdx < resourceRawData) {
                //Check if this resource is stored in a packed resource file
                if (offsets[binIdx] >= 0) {
                    //An offset of zero starts the next resource file
                    if (offsets[binIdx] == 0) {
                        bfIdx++;
                    }

                    //Preload resource
                    rawData[binIdx - resourceImages] = loadBytes((bfIdx << 16) | binIdx);
                }

                binIdx++;
            }

            //Load images stored in their own files
            imgIdx = 0;
            while (imgIdx < resourceImages) {
                if (offsets[imgIdx] < 0) {
                    images[imgIdx] = loadImage(0x80000000 | imgIdx);
                }

                imgIdx++;
            }

            //Load resources stored in their own files
            binIdx = resourceImages;
            while (binIdx < resourceRawData) {
                if (offsets[binIdx] < 0) {
                    rawData[binIdx - resourceImages] = loadBytes(0x80000000 | binIdx);
                }

                binIdx++;
            }

            stringStreamIndex = -2;
            strings = new String[140];
            stringOffsets = new int[140];
            // Option 2 holds the chosen locale file number.
            int lang = Navigator.getOption(2);
            loadLocale(lang);
        } catch (Exception ex) {
        }
    }

    // Id layout: low 15 bits are the resource index, bits 16-30 the packed file number,
    // the top bit marks a resource stored in its own file.
    public static final byte[] loadBytes(int id) {
        byte[] buffer = null;
        if (id == -1) {
            return buffer;
        }

        // Data indexes return their preloaded copy; image indexes always read from file.
        if ((id & 0x7FFF) >= 41) {
            buffer = rawData[(id & 0x7FFF) - 41];
        }

        if (buffer == null) {
            try {
                DataInputStream dis = null;
                int resIdx = (id & 0x7FFFFFFF) >> 16;
                // The open stream can be reused only for the same packed file and a target at or
                // after the current position, since the stream cannot go back.
                if (streamPos != -2
                        && offsets[id & 0x7FFF] >= streamPos
                        && resourceName.equals("r" + resIdx)
                        && (id & 0x80000000) == 0) {
                    // Skips forward to the target: with streamPos 220 and an offset of 300, 80
                    // bytes are read and dropped.
                    dataStream.readFully(new byte[offsets[id & 0x7FFF] - streamPos]);
                    dis = dataStream;
                } else {
                    if (dataStream != null) {
                        dataStream.close();
                        dataStream = null;
                    }

                    // Recording the name before opening lets a later call reuse this packed
                    // stream.
                    resourceName = "r" + resIdx;
                    dis = openStream(id);
                }
                buffer = new byte[getSize(id)];
                dis.readFully(buffer);

                if ((id & 0x80000000) == 0) {
                    // Remembering the end position lets the next packed read continue from here.
                    streamPos = offsets[id & 0x7FFF] + buffer.length;
                    dataStream = dis;
                } else {
                    streamPos = -2;
                    dis.close();
                }
            } catch (Exception ex) {
            }
        }

        // On any exception the method returns whatever buffer holds, which may be null.
        return buffer;
    }

    /**
     * Returns a stream positioned at the resource, or null for id -1. Preloaded data is read from
     * memory; otherwise it opens the file named "r" plus the packed number, or the decimal index
     * for standalone files, and skips to the offset.
     */
    public static final DataInputStream openStream(int id) {
        DataInputStream dis = null;
        if (id != -1) {
            try {
                if ((id & 0x7FFF) >= 41) {
                    int dataIdx = (id & 0x7FFF) - 41;
                    if (rawData[dataIdx] != null) {
                        dis = new DataInputStream(new ByteArrayInputStream(rawData[dataIdx]));
                    }
                }

                if (dis == null) {
                    String resName;
                    if ((id & 0x80000000) != 0) {
                        resName = (id & 0x7FFF) + "";
                    } else {
                        resName = "r" + ((id & 0x7FFFFFFF) >> 16);
                    }
                    InputStream is = instance.getClass().getResourceAsStream(resName);
                    dis = new DataInputStream(is);
                    if ((id & 0x80000000) == 0) {
                        dis.readFully(new byte[offsets[id & 0x7FFF]]);
                    }
                }
            } catch (Exception ex) {
            }
        }

        // A caller may now hold or move a stream, so the reuse position is cleared and the next
        // packed read in loadBytes closes dataStream and reopens its file.
        streamPos = -2;
        return dis;
    }

    /**
     * Returns the image stored for the index if present; otherwise decodes the bytes from
     * loadBytes, returning null if decoding fails. The decoded image is not stored in images here.
     */
    public static final Image loadImage(int id) {
        Image image = null;
        if (id != -1
                && (image = images[id & 0x7FFF]) == null) {
            byte[] imageData = loadBytes(id);
            try {
                image = Image.createImage(imageData, 0, imageData.length);
            } catch (Exception ex) {
            }
        }

        return image;
    }

    /**
     * A packed size is the distance to the next index with a non-negative offset; when that is
     * past 53 or lower, the end offset at 54 plus the file number is used. Offsets 300 and 420
     * give 120 bytes. A standalone size is stored negated, so -512 gives 512.
     */
    public static final int getSize(int id) {
        int size = 0;
        if (id == -1) {
            return size;
        }

        int index = id & 0x7FFF;
        if ((id & 0x80000000) == 0) {
            int nextIdx = index + 1;
            while (offsets[nextIdx] < 0) {
                nextIdx++;
            }
            if (nextIdx < 54
                    && offsets[nextIdx] > offsets[index]) {
                size = offsets[nextIdx] - offsets[index];
            } else {
                int resId = (id & 0x7FFFFFFF) >> 16;
                size = offsets[54 + resId] - offsets[index];
            }
        } else {
            size = -offsets[index];
        }

        return size;
    }

    /**
     * Resetting the markers keeps any later read from reusing a closed stream.
     */
    public static final void closeStreams() {
        try {
            if (dataStream != null) {
                streamPos = -2;
                dataStream.close();
                dataStream = null;
            }

            if (stringStream != null) {
                stringStreamIndex = -2;
                stringStream.close();
                stringStream = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Scans l0, l1 and onward until a file is missing, reading the code and display name at the
     * start of each. The results are kept, so later calls return the same arrays.
     */
    public static final String[] getLocaleNames() {
        if (localeNames == null) {
            Vector names = new Vector();
            Vector codes = new Vector();

            try {
                InputStream is = null;
                int idx = 0;

                while (true) {
                    is = instance.getClass().getResourceAsStream("l" + idx);

                    if (is == null) {
                        break;
                    }

                    stringStream = new DataInputStream(is);
                    codes.addElement(stringStream.readUTF());
                    names.addElement(stringStream.readUTF());
                    stringStream.close();
                    stringStream = null;

                    idx++;
                }
            } catch (IOException ex) {
            }

            localeNames = new String[names.size()];
            for (int idx = 0; idx < localeNames.length; idx++) {
                localeNames[idx] = (String) names.elementAt(idx);
            }

            localeCodes = new String[codes.size()];
            for (int idx = 0; idx < localeCodes.length; idx++) {
                // Only the first two characters are kept, matching the comparison in
                // findLocaleIndex.
                localeCodes[idx] = (((String) codes.elementAt(idx)).substring(0, 2));
            }

            // stringStream was replaced here, so the lazy string reader must reopen its file.
            stringStreamIndex = -2;
        }

        return localeNames;
    }

    /**
     * Returns the number of the first locale file whose code shares its first two characters with
     * the device locale, such as code "de" for "de-DE". Returns -1 when the property is absent, no
     * file matches, or reading fails.
     */
    public static final int findLocaleIndex() {
        int index = -1;

        try {
            String localeCode;

            if ((localeCode = System.getProperty("microedition.locale")) != null) {
                InputStream is = null;
                int idx = 0;

                while (true) {
                    is = instance.getClass().getResourceAsStream("l" + idx);

                    if (is == null) {
                        break;
                    }

                    stringStream = new DataInputStream(is);

                    String code = stringStream.readUTF();

                    stringStream.close();
                    stringStream = null;

                    if (code.substring(0, 2).equals(localeCode.substring(0, 2))) {
                        index = idx;
                        break;
                    }

                    idx++;
                }
            }

            stringStreamIndex = -2;
        } catch (Exception ex) {
        }

        return index;
    }

    /**
     * Reads every string of locale file index into the cache; if the file is missing nothing
     * changes, localeIndex included.
     */
    public static final void loadLocale(int index) {
        try {
            InputStream is = instance.getClass().getResourceAsStream("l" + index);
            if (is == null) {
                return;
            }
            if (stringStream != null) {
                stringStream.close();
            }
            stringStream = new DataInputStream(is);
            // A fixed 7-byte block and one string precede the offset table and are not used here.
            stringStream.readFully(new byte[7]);

            stringStream.readUTF();

            int idx = 0;
            while (idx < stringOffsets.length) {
                stringOffsets[idx++] = stringStream.readInt();
            }

            idx = 0;
            while (idx < strings.length) {
                strings[idx++] = stringStream.readUTF();
            }

            stringStream.close();
            stringStream = null;
            stringStreamIndex = -2;
            // Set only after a full read, so a failed load keeps the previous locale for lazy
            // reads.
            localeIndex = index;
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces only the first occurrence of key; src is returned unchanged when key is absent.
     */
    private static String replace(final String src, final String key, final String value) {
        String result = src;
        int keyIdx;

        if ((keyIdx = result.indexOf(key)) >= 0) {
            result = result.substring(0, keyIdx) + value + result.substring(keyIdx + key.length());
        }

        return result;
    }

    /**
     * Synchronized with getFormattedString because both share the string stream state.
     */
    public static final synchronized String getString(int id) {
        return getFormattedString(id, null);
    }

    /**
     * Returns the cached string, reading it from the locale file when absent, then fills in
     * placeholders. Returns null for id -1 or on failure.
     */
    public static final synchronized String getFormattedString(int id, String[] params) {
        String str = null;

        if (id != -1) {
            try {
                str = strings[id];

                if (str == null) {
                    // Reuses the open stream when it sits at or before the target, skipping the
                    // difference between the two offsets.
                    if (stringStreamIndex != -2 && id >= stringStreamIndex) {
                        stringStream.readFully(new byte[stringOffsets[id] - stringOffsets[stringStreamIndex]]);
                    } else {
                        if (stringStream != null) {
                            stringStream.close();
                            stringStream = null;
                        }

                        InputStream is = instance.getClass().getResourceAsStream("l" + localeIndex);
                        stringStream = new DataInputStream(is);
                        // Offsets count from the file start, so a fresh stream skips exactly
                        // stringOffsets[id] bytes.
                        stringStream.readFully(new byte[stringOffsets[id]]);
                    }

                    str = stringStream.readUTF();

                    // After reading, the stream sits at the next string; past the last string
                    // there is none, so the marker is cleared.
                    if (id < strings.length - 1) {
                        stringStreamIndex = id + 1;
                    } else {
                        stringStreamIndex = -2;
                    }

                    strings[id] = str;
                }

                if (params != null) {
                    // A single parameter replaces "%U"; several replace "%0U", "%1U" and so on in
                    // order. params {"3"} turns "Rank %U" into "Rank 3".
                    if (params.length == 1) {
                        str = replace(str, "%U", params[0]);
                    } else {
                        int idx = 0;
                        while (idx < params.length) {
                            str = replace(str, "%" + idx + "U", params[idx]);
                            idx++;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        return str;
    }

    /**
     * Fills the code list through getLocaleNames on first use.
     */
    public static final String[] getLocaleCodes() {
        if (localeCodes == null) {
            getLocaleNames();
        }

        return localeCodes;
    }
}
