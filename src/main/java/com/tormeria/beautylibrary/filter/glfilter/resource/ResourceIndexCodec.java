/*
 * Reads the frames of a frame resource. init must run before loadResource; until then every frame
 * is null. init loads the whole index into two parallel arrays, and each load then opens the data
 * file, reads one frame's bytes and decodes them.
 */
package com.tormeria.beautylibrary.filter.glfilter.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * 读取帧资源：索引文件每行 "偏移 长度"（十进制，第 n 行为第 n 帧），数据文件是依次相接的 PNG
 */
public class ResourceIndexCodec {
    private final String mIndexPath;
    private final String mDataPath;
    private long[] mOffsets;
    private int[] mLengths;

    public ResourceIndexCodec(String indexPath, String dataPath) {
        mIndexPath = indexPath;
        mDataPath = dataPath;
    }

    public void init() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(mIndexPath), StandardCharsets.UTF_8);
        // Blank lines are dropped before the arrays are sized, so frame numbers count only
        // non-blank lines.
        lines.removeIf(line -> line.trim().isEmpty());
        mOffsets = new long[lines.size()];
        mLengths = new int[lines.size()];
        try {
            for (int i = 0; i < lines.size(); i++) {
                // Fields beyond the second are ignored. For the index "0 1024" then "1024 980",
                // frame 1 is 980 bytes read from offset 1024.
                String[] parts = lines.get(i).trim().split("\\s+");
                mOffsets[i] = Long.parseLong(parts[0]);
                mLengths[i] = Integer.parseInt(parts[1]);
            }
        } catch (RuntimeException e) {
            throw new IOException("bad index line in " + mIndexPath, e);
        }
    }

    /**
     * @return 第 frame 帧的图片，没有这一帧或读不出时为 null
     */
    public Bitmap loadResource(int frame) {
        // Also covers a frame requested before init ran.
        if (mOffsets == null || frame < 0 || frame >= mOffsets.length) {
            return null;
        }
        byte[] bytes = new byte[mLengths[frame]];
        try (RandomAccessFile file = new RandomAccessFile(mDataPath, "r")) {
            file.seek(mOffsets[frame]);
            // readFully throws EOFException when the data file ends before the recorded length,
            // and that case returns null.
            file.readFully(bytes);
        } catch (IOException e) {
            return null;
        }
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
