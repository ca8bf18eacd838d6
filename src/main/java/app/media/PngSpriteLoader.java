/*
 * Rebuilds standalone PNG images from a packed sprite format and draws sprite frames from them.
 * loadFile reads either one PZX file, which a header splits into part data and frame data, or a
 * .pzf/.pzd pair. parseFrames then reads each frame's piece list from the part data, and loadKind
 * rebuilds the images from the frame data. Rebuilding goes through copyChunk, which fills the
 * static paletteChunk, alphaChunk and idatChunk fields, and buildPng, which joins them behind a
 * signature and a generated IHDR chunk in pngBuffer. All parsing state is static, so loads must
 * not overlap, and clearBuffers drops that state once a sprite is built.
 */
package app.media;

import javax.microedition.lcdui.Image;

public final class PngSpriteLoader {
    /**
     * Byte sequences that buildPng and writeIhdr copy verbatim into every rebuilt image: the
     * signature comes first, then the IHDR prefix and the five bytes after width and height, and
     * the closing chunk comes last.
     */
    private static final byte[] PNG_SIGNATURE = new byte[]{(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
    private static final byte[] IHDR_HEADER = new byte[]{(byte)0, (byte)0, (byte)0, (byte)13, (byte)73, (byte)72, (byte)68, (byte)82};
    private static final byte[] IHDR_FORMAT = new byte[]{(byte)8, (byte)3, (byte)0, (byte)0, (byte)0};
    private static final byte[] IEND_CHUNK = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126};
    /**
     * Read position shared across methods: it indexes partData in readPart and frameData in
     * loadFrames and loadImages, and each loader sets or advances it before the next step relies
     * on it.
     */
    private static int cursor;
    /**
     * Holds the PNG under construction; buildPng allocates it, and callers set it back to null
     * after each image is decoded.
     */
    public static byte[] pngBuffer;
    private static byte[] fileData;
    private static byte[] partData;
    private static byte[] frameData;
    /**
     * PZX header offsets: dataEnd is where part data ends and frame data starts, and dataStart is
     * where part data starts. Table entries hold absolute file offsets, so they are shifted by
     * these values.
     */
    private static int dataEnd, dataStart;
    /**
     * Size fields of the image being rebuilt, read just before writeIhdr copies them into the IHDR
     * chunk; frameDataSize fills that chunk's last four bytes.
     */
    private static int frameWidth, frameHeight, frameDataSize;
    /**
     * Bits 4 and 6 of the frame-data flags byte. compressionFlag 1 keeps one palette chunk and one
     * alpha chunk for every image; 0 rebuilds and drops them for each image.
     */
    private static byte compressionFlag, filterFlag;
    public static int frameCount;
    public static boolean pzxFormat;
    /**
     * Count of extra image slots that readPart hands out; these slots come after the frameCount
     * regular images.
     */
    public static int mirroredCount;
    /**
     * Indexed by piece number: a value of frameCount or more is the extra slot assigned to that
     * piece, and zero means none.
     */
    public static short[] remap;
    private static ByteReader reader;

    public PngSpriteLoader() {
    }

    /**
     * Rebuilds frames frameOffset through frameOffset+frameCount-1 from the frame table at cursor
     * and stores them from index 0. Returns null when the range exceeds the total or when the
     * flags select an unsupported layout. With useKnownCount, the caller's frameCount doubles as
     * the total, so the range check passes only when frameOffset is 0.
     */
    private static Image[] loadFrames(int frameOffset, int frameCount, boolean useKnownCount, byte mode) {
        int totalFrames = 0;

        if (useKnownCount) {
            totalFrames = frameCount;
        } else {
            totalFrames = reader.shortAt(5);
        }

        // Example: a file with 10 frames, asked for frameOffset 8 and frameCount 4, needs 12
        // frames, so this prints 4 and returns null.
        if (totalFrames < frameOffset + frameCount) {
            System.out.println(4);
            return null;
        } else {
            // The slots after the regular ones receive the images that mode 0 places through
            // remap.
            Image[] images = new Image[frameCount + mirroredCount];
            int paletteLength = 0;
            int paletteOffset = 0;
            byte flags = reader.byteAt(cursor);
            // Example: flags 0x50 give compressionFlag 1 and filterFlag 1; 0x00 gives 0 for both;
            // 0x40 gives 0 and 1, which falls to the unsupported branch.
            compressionFlag = (byte)((flags & 16) >> 4);
            filterFlag = (byte)((flags & 64) >> 6);
            int paletteChunkLength;

            // Shared layout: the palette and alpha chunks are copied once here and reused by every
            // frame's PNG.
            if (compressionFlag == 1) {
                paletteChunkLength = reader.bigEndianIntAt(++cursor);
                cursor += copyChunk(cursor, paletteChunkLength, 1);
                int alphaChunkLength = reader.bigEndianIntAt(cursor);
                cursor += copyChunk(cursor, alphaChunkLength, 2);
            } else if (compressionFlag == 0 && filterFlag == 0) {
                // Per-frame layout: only the shared palette's position is kept, since each frame
                // builds its own palette from it. Both chunks are skipped, with 12 covering the
                // length, type and trailing four bytes.
                paletteOffset = ++cursor;
                paletteChunkLength = reader.bigEndianIntAt(cursor);
                cursor += paletteChunkLength + 12; // skip palette chunk
                int alphaChunkLength = reader.bigEndianIntAt(cursor); 
                cursor += alphaChunkLength + 12; // skip alpha chunk
            } else {
                System.out.println(5);
                return null;
            }

            // Walks the whole table but rebuilds only the frames inside the requested window,
            // which is why images are indexed by i - frameOffset.
            for (int i = 0; i < totalFrames; i++) {
                if (i >= frameOffset && i < frameOffset + frameCount) {
                    // Each table entry is four bytes; in PZX files it holds an absolute file
                    // offset, which is corrected below by dataEnd.
                    int frameTableOffset = cursor + i * 4;
                    int imagePos = reader.intAt(frameTableOffset);
                    int headerOffset;

                    // headerOffset starts as a size derived from the cursor and grows by the chunk
                    // lengths below before it sizes pngBuffer.
                    if (compressionFlag == 0 && filterFlag == 0) {
                        headerOffset = cursor - 20;
                    } else {
                        headerOffset = cursor - 7;
                    }

                    if (pzxFormat) {
                        headerOffset += 4;
                        imagePos -= dataEnd;
                    }

                    int pngDataLength;

                    if (compressionFlag == 0 && filterFlag == 0) {
                        // The byte at imagePos is the number of palette entries this frame uses;
                        // that many indices into the shared palette follow it.
                        paletteLength = frameData[imagePos] & 255;
                        // Three bytes per entry plus 12 for the length, type and trailing bytes;
                        // for example, 5 entries give a 27-byte array whose length field is 15.
                        paletteChunk = new byte[(paletteLength * 3) + 12];
                        paletteChunk[0] = (byte)((paletteLength * 3) >> 24 & 255);
                        paletteChunk[1] = (byte)((paletteLength * 3) >> 16 & 255);
                        paletteChunk[2] = (byte)((paletteLength * 3) >> 8 & 255);
                        paletteChunk[3] = (byte)((paletteLength * 3) & 255);
                        // Reuses the chunk type bytes of the shared palette chunk.
                        System.arraycopy(frameData, paletteOffset + 4, paletteChunk, 4, 4);
                        copyPixels(paletteChunk, 8, paletteLength, imagePos, paletteOffset);
                        // The alpha chunk starts right after the index list and its four trailing
                        // bytes, at the original imagePos + paletteLength + 5; imagePos then moves
                        // past that chunk.
                        imagePos += 4;
                        int alphaOffset = imagePos + paletteLength;
                        pngDataLength = reader.bigEndianIntAt(++alphaOffset);
                        imagePos = alphaOffset + copyChunk(alphaOffset, pngDataLength, 2);
                    }

                    // Width and height must be read before buildPng runs, because writeIhdr takes
                    // them from these fields.
                    frameWidth = reader.shortAt(imagePos);
                    imagePos += 2;
                    frameHeight = reader.shortAt(imagePos);
                    imagePos += 2;
                    frameDataSize = reader.bigEndianIntAt(imagePos);
                    imagePos += 4;
                    // copyChunk returns the whole chunk size, which is then added to the buffer
                    // size.
                    pngDataLength = copyChunk(imagePos, reader.bigEndianIntAt(imagePos), 3);
                    headerOffset += pngDataLength;

                    if (compressionFlag == 0 && filterFlag == 0) {
                        // Corrects the size for the difference between the shared palette chunk
                        // and this frame's rebuilt one.
                        headerOffset -= (paletteChunkLength - paletteChunk.length);
                    }

                    // pngLength is the exact number of bytes written, and it is used instead of
                    // the array length.
                    int pngLength = buildPng(headerOffset);

                    // Mode 0 also fills extra slots through remap, mode 1 creates only the regular
                    // image, and any other mode decodes through GfxUtil. Decoding failures are
                    // swallowed, leaving a null entry.
                    switch(mode) {
                        case 0:
                            try {
                                images[i - frameOffset] = Image.createImage(pngBuffer, 0, pngLength);
                            } catch (Exception e) {}

                            // remap is indexed by the absolute frame number i; a nonzero entry is
                            // the extra slot that readPart assigned.
                            if (remap.length > 0 && remap[i] != 0) {
                                try {
                                    images[remap[i]] = GfxUtil.decodePng(pngBuffer, 1);
                                } catch (Exception e) {}
                            }
                            break;
                        case 1:
                            try {
                                images[i - frameOffset] = Image.createImage(pngBuffer, 0, pngLength);
                            } catch (Exception e) {}
                            break;
                        default:
                            try {
                                images[i - frameOffset] = GfxUtil.decodePng(pngBuffer, pngLength);
                            } catch (Exception e) {}
                    }

                    pngBuffer = null;

                    // Per-frame palette and alpha chunks are dropped here; in the shared layout
                    // they are kept for the next frame.
                    if (compressionFlag == 0) {
                        paletteChunk = null;
                        alphaChunk = null;
                    }

                    idatChunk = null;
                }
            }

            // Drops the shared chunks once every frame in the window is built.
            paletteChunk = null;
            alphaChunk = null;

            return images;
        }
    }

    /**
     * Releases every static buffer and the reader so the file data can be collected. After this
     * call, loadFrames and loadImages cannot run until loadFile reads data again.
     */
    private static void clearBuffers() {
        paletteChunk = null;
        alphaChunk = null;
        idatChunk = null;
        pngBuffer = null;
        partData = null;
        frameData = null;
        remap = null;
        reader = null;
        System.gc();
    }

    /**
     * Draws every piece of the given frame at its offset from (xPos, yPos). For kind 4, the piece
     * number selects a region of an atlas image; otherwise it is an index into images.
     */
    public static void drawFrame(SpriteData sprite, int xPos, int yPos, int frame) {
        for (int i = 0; i < sprite.parts[frame].size; i++) {
            if (sprite.kind == 4) {
                GfxUtil.drawImageRegion(
                    sprite.images[sprite.regionImages[sprite.parts[frame].pieces[i]]],
                    xPos + sprite.parts[frame].xOffsets[i],
                    yPos + sprite.parts[frame].yOffsets[i],
                    sprite.widths[sprite.parts[frame].pieces[i]],
                    sprite.heights[sprite.parts[frame].pieces[i]],
                    sprite.xs[sprite.parts[frame].pieces[i]],
                    sprite.ys[sprite.parts[frame].pieces[i]]
                );
            } else {
                GfxUtil.drawImageAt(sprite.images[sprite.parts[frame].pieces[i]], xPos + sprite.parts[frame].xOffsets[i], yPos + sprite.parts[frame].yOffsets[i]);
            }
        }
    }

    /**
     * Draws one piece, looked up by index, directly at the given position with no frame offsets.
     */
    public static void drawPart(SpriteData sprite, int xPos, int yPos, int frame) {
        if (sprite.kind == 4) {
            GfxUtil.drawImageRegion(
                sprite.images[sprite.regionImages[frame]],
                xPos, yPos,
                sprite.widths[frame],
                sprite.heights[frame],
                sprite.xs[frame],
                sprite.ys[frame]
            );
        } else {
            GfxUtil.drawImageAt(sprite.images[frame], xPos, yPos);
        }
    }

    /**
     * Uses the same lookup as drawPart and passes alpha through to the GfxUtil call.
     */
    public static void drawPartAlpha(SpriteData sprite, int xPos, int yPos, int frame, int alpha) {
        if (sprite.kind == 4) {
            GfxUtil.drawImageAligned(
                sprite.images[sprite.regionImages[frame]],
                xPos, yPos,
                sprite.widths[frame],
                sprite.heights[frame],
                sprite.xs[frame],
                sprite.ys[frame],
                alpha
            );
        } else {
            GfxUtil.drawImageAnchored(sprite.images[frame], xPos, yPos, alpha);
        }
    }

    /**
     * Gives the region height for kind 4 sprites and otherwise the height of the decoded image, so
     * that image must not be null.
     */
    public static int getFrameHeight(SpriteData sprite, int frame) {
        return sprite.kind == 4 ? sprite.heights[frame] : sprite.images[frame].getHeight();
    }

    private static int buildPng(int dataSize) {
        int offset = 0;
        // 45 is 8 for the signature, 25 for the IHDR chunk from writeIhdr and 12 for the closing
        // chunk. dataSize must cover the palette, alpha and IDAT chunks, or arraycopy throws.
        pngBuffer = new byte[dataSize + 45];
        System.arraycopy(PNG_SIGNATURE, 0, pngBuffer, 0, PNG_SIGNATURE.length);
        offset += PNG_SIGNATURE.length;
        offset += writeIhdr(offset);
        // All three chunk fields must already be set, by copyChunk or by the palette rebuild,
        // before this call.
        System.arraycopy(paletteChunk, 0, pngBuffer, offset, paletteChunk.length);
        offset += paletteChunk.length;
        System.arraycopy(alphaChunk, 0, pngBuffer, offset, alphaChunk.length);
        offset += alphaChunk.length;
        System.arraycopy(idatChunk, 0, pngBuffer, offset, idatChunk.length);
        offset += idatChunk.length;
        System.arraycopy(IEND_CHUNK, 0, pngBuffer, offset, IEND_CHUNK.length);
        offset += IEND_CHUNK.length;
        return offset;
    }

    /**
     * Whole chunks as copied from frameData, including the length, type and trailing four bytes.
     */
    private static byte[] paletteChunk, alphaChunk, idatChunk;

    private static int copyChunk(int chunkOffset, int chunkLength, int chunkType) {
        // 12 adds the four-byte length, the four-byte type and four trailing bytes to the data
        // length; for example, a length field of 48 copies 60 bytes. Any other chunkType copies
        // nothing but still returns the size.
        int totalLength = 12 + chunkLength;
        switch(chunkType) {
            case 1:
                paletteChunk = new byte[totalLength];
                System.arraycopy(frameData, chunkOffset, paletteChunk, 0, totalLength);
                break;
            case 2:
                alphaChunk = new byte[totalLength];
                System.arraycopy(frameData, chunkOffset, alphaChunk, 0, totalLength);
                break;
            case 3:
                idatChunk = new byte[totalLength];
                System.arraycopy(frameData, chunkOffset, idatChunk, 0, totalLength);
        }

        return totalLength;
    }

    /**
     * Builds the IHDR chunk: 8 prefix bytes, big-endian width and height, 5 format bytes, then
     * frameDataSize in the four bytes where a PNG chunk keeps its CRC. Only those 25 bytes are
     * copied and returned, not the full 26-byte array.
     */
    private static int writeIhdr(int pngOffset) {
        byte[] chunkData = new byte[26];
        int chunkOffset = 0;
        System.arraycopy(IHDR_HEADER, 0, chunkData, 0, IHDR_HEADER.length);
        chunkOffset += IHDR_HEADER.length;

        chunkData[chunkOffset++] = (byte)(frameWidth >> 24 & 255);
        chunkData[chunkOffset++] = (byte)(frameWidth >> 16 & 255);
        chunkData[chunkOffset++] = (byte)(frameWidth >> 8 & 255);
        chunkData[chunkOffset++] = (byte)(frameWidth & 255);
        chunkData[chunkOffset++] = (byte)(frameHeight >> 24 & 255);
        chunkData[chunkOffset++] = (byte)(frameHeight >> 16 & 255);
        chunkData[chunkOffset++] = (byte)(frameHeight >> 8 & 255);
        chunkData[chunkOffset++] = (byte)(frameHeight & 255);
        System.arraycopy(IHDR_FORMAT, 0, chunkData, chunkOffset, IHDR_FORMAT.length);
        chunkOffset += IHDR_FORMAT.length;
        chunkData[chunkOffset++] = (byte)(frameDataSize >> 24 & 255);
        chunkData[chunkOffset++] = (byte)(frameDataSize >> 16 & 255);
        chunkData[chunkOffset++] = (byte)(frameDataSize >> 8 & 255);
        chunkData[chunkOffset++] = (byte)(frameDataSize & 255);
        System.arraycopy(chunkData, 0, pngBuffer, pngOffset, chunkOffset);

        return chunkOffset;
    }

    /**
     * Loads a sprite from a resource path; when the file is not PZX, the companion .pzf and .pzd
     * files are read instead.
     */
    public static SpriteData load(String fileName) {
        return loadFile(fileName, false); 
    }

    private static SpriteData loadFile(String path, boolean flag) {
        String formatTag = null;
        String baseName = null;
        fileData = GameUtil.readResource(GameUtil.obtainBuffer().append(path).toString());

        try {
            // The first three bytes, trimmed, decide the format.
            formatTag = new String(fileData, 0, 3);
            formatTag = formatTag.trim();
        } catch (Exception e) {}

        // Drops the last four characters, so "hero.pzx" becomes "hero", to build the companion
        // file names.
        baseName = path.substring(0, path.length() - 4);
        SpriteData sprite = new SpriteData();

        if (formatTag.equals("PZX")) {
            pzxFormat = true;
            // Both values are little-endian: bytes 4–7 of the header hold dataEnd, and bytes 8–11
            // hold dataStart.
            dataEnd = (fileData[4] & 255) << 0 | (fileData[5] & 255) << 8 | (fileData[6] & 255) << 16 | (fileData[7] & 255) << 24;
            dataStart = (fileData[8] & 255) << 0 | (fileData[9] & 255) << 8 | (fileData[10] & 255) << 16 | (fileData[11] & 255) << 24;
            partData = new byte[dataEnd - dataStart];
            System.arraycopy(fileData, dataStart, partData, 0, dataEnd - dataStart);
            frameData = new byte[fileData.length - dataEnd];
            System.arraycopy(fileData, dataEnd, frameData, 0, fileData.length - dataEnd);
            cursor = 3;
            fileData = null;
        } else {
            pzxFormat = false;
            // When flag is set, the existing partData and frameData are reused; load always passes
            // false.
            if (!flag) {
                partData = GameUtil.readResource(GameUtil.obtainBuffer().append(baseName).append(".pzf").toString());
                frameData = GameUtil.readResource(GameUtil.obtainBuffer().append(baseName).append(".pzd").toString());  
            }
            cursor = 7;
        }

        // Little-endian 16-bit counts sit two bytes before cursor: with cursor 3 (PZX) they are
        // bytes 1 and 2, and with cursor 7 they are bytes 5 and 6.
        sprite.frameTotal = (short)((partData[cursor - 2] & 255) << 0 | (partData[1 + cursor - 2] & 255) << 8);
        sprite.imageCount = (short)((frameData[cursor - 2] & 255) << 0 | (frameData[1 + cursor - 2] & 255) << 8);
        mirroredCount = 0;
        frameCount = sprite.imageCount;
        // Frames are parsed first because readPart fills remap and mirroredCount, which loadFrames
        // needs to size and fill the image array.
        parseFrames(baseName, sprite);
        loadKind(sprite);
        clearBuffers();
        return sprite;
    }

    /**
     * Per-piece kind markers, written by readPart only when the sprite has no images.
     */
    public static byte[] partKinds;

    private static void parseFrames(String name, SpriteData sprite) {
        // One entry per image, all starting at zero, meaning no extra slot yet.
        remap = new short[frameCount];
        int frameTo = 0;

        // With no frames, sprite.parts stays unset and only 21 is printed.
        if (sprite.frameTotal <= 0) {
            System.out.println(21);
        } else {
            sprite.parts = new ShortTable[sprite.frameTotal];

            for (frameTo = 0; frameTo < sprite.frameTotal; frameTo++) {
                sprite.parts[frameTo] = readPart(frameTo);
            } 

            partKinds = null;
        }
    }

    /**
     * The kind byte sits at offset 0 in PZX frame data and at offset 4 in a .pzd file. Kind 1
     * rebuilds one PNG per frame-table entry, kind 4 rebuilds atlas images along with a region
     * table, and any other kind leaves images unset.
     */
    private static void loadKind(SpriteData sprite) {
        int offset = 0;
        if (!pzxFormat) {
            offset = 4;
        }

        sprite.kind = frameData[offset];

        switch (sprite.kind) {
            case 1:
                // loadFrames reads through reader, so reader must wrap frameData before the call.
                reader = new ByteReader(frameData);
                sprite.images = loadFrames(0, sprite.imageCount, true, (byte)0);
                break;
            case 4:
                sprite.images = loadImages(sprite);
                break;
            default:
                return;
        }
    }

    /**
     * Rebuilds the atlas images from one shared palette chunk and one shared alpha chunk, each
     * followed by an IDAT chunk per image, then reads the region table after the last image into
     * spriteData. Relative to the kind byte, the header gives a little-endian region count at
     * offsets 1–2 and the image count at offset 3; the palette chunk starts at offset 5.
     */
    private static Image[] loadImages(SpriteData spriteData) {
        int baseOffset = 0;
    
        if (!pzxFormat) {
            baseOffset = 4;
        }
    
        short regionCount = (short)((frameData[baseOffset + 1] & 255) << 0 | (frameData[baseOffset + 2] & 255) << 8);
        byte imageCount = frameData[baseOffset + 3];
        Image[] images = new Image[imageCount];
        int dataOffset = 0;
        compressionFlag = 1; // one palette and alpha chunk serve all the images

        cursor = 5 + baseOffset;
        // Chunk lengths are big-endian, as in PNG, while the sprite's own fields are
        // little-endian.
        int paletteChunkLength = (frameData[cursor] & 255) << 24 | (frameData[cursor + 1] & 255) << 16 | (frameData[cursor + 2] & 255) << 8 | (frameData[cursor + 3] & 255) << 0;
        cursor += copyChunk(cursor, paletteChunkLength, 1);

        int alphaChunkLength = (frameData[cursor] & 255) << 24 | (frameData[cursor + 1] & 255) << 16 | (frameData[cursor + 2] & 255) << 8 | (frameData[cursor + 3] & 255) << 0;
        cursor += copyChunk(cursor, alphaChunkLength, 2);
        // Skips four bytes between the alpha chunk and the first image record.
        cursor += 4;

        int bufferSize;
        int pos = 0;
        int idatLength = 0;
    
        for(int imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
            // Each image record starts with four skipped bytes, followed by width, height, the
            // IHDR trailing value and the IDAT chunk.
            cursor += 4;
            // Because the size grows with cursor, it is always at least the palette and alpha
            // chunks plus this image's IDAT chunk.
            bufferSize = cursor - 7;
            bufferSize += 4;
            pos = cursor;
            frameWidth = (short)((frameData[pos] & 255) << 0 | (frameData[pos + 1] & 255) << 8);
            pos += 2;
            frameHeight = (short)((frameData[pos] & 255) << 0 | (frameData[pos + 1] & 255) << 8);
            pos += 2;
            frameDataSize = (frameData[pos] & 255) << 24 | (frameData[pos + 1] & 255) << 16 | (frameData[pos + 2] & 255) << 8 | (frameData[pos + 3] & 255) << 0;
            pos += 4;
            int idatChunkLength = (frameData[pos] & 255) << 24 | (frameData[pos + 1] & 255) << 16 | (frameData[pos + 2] & 255) << 8 | (frameData[pos + 3] & 255) << 0;
            idatLength = copyChunk(pos, idatChunkLength, 3);
            bufferSize += idatLength;
            int pngLength = buildPng(bufferSize);

            try {
                images[imageIndex] = Image.createImage(pngBuffer, 0, pngLength);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            pngBuffer = null;

            // compressionFlag is set to 1 above and nothing in this loop changes it, so the shared
            // chunks survive every iteration.
            if (compressionFlag == 0) {
                paletteChunk = null;
                alphaChunk = null;
            }

            idatChunk = null;
            // The next image record starts right after this image's IDAT chunk.
            cursor = pos + idatLength;
        }

        dataOffset = pos + idatLength;
        int index;

        // A null spriteData lets the table be walked without storing it.
        if (spriteData != null) {
            spriteData.allocate(regionCount);
        }

        // Each region record is 9 bytes: one image index byte, then x, y, width and height as
        // little-endian 16-bit values.
        for(index = 0; index < regionCount; ++index) {
            if (spriteData != null) {
                spriteData.regionImages[index] = frameData[dataOffset];
            }

            ++dataOffset;
            int xValue = (frameData[dataOffset] & 255) << 0 | (frameData[dataOffset + 1] & 255) << 8;
    
            if (spriteData != null) {
                spriteData.xs[index] = (short)xValue;
            }

            dataOffset += 2;
            int yValue = (frameData[dataOffset] & 255) << 0 | (frameData[dataOffset + 1] & 255) << 8;

            if (spriteData != null) {
                spriteData.ys[index] = (short)yValue;
            }

            dataOffset += 2;
            int widthValue = (frameData[dataOffset] & 255) << 0 | (frameData[dataOffset + 1] & 255) << 8;

            if (spriteData != null) {
                spriteData.widths[index] = (short)widthValue;
            }

            dataOffset += 2;
            int heightValue = (frameData[dataOffset] & 255) << 0 | (frameData[dataOffset + 1] & 255) << 8;

            if (spriteData != null) {
                spriteData.heights[index] = (short)heightValue;
            }

            dataOffset += 2;
        }

        // Clears the static buffers here as well, so the later clearBuffers call in loadFile finds
        // them already empty.
        clearBuffers();
        return images;
    }

    /**
     * Reads one frame's piece list from partData. A 4-byte little-endian offset taken from the
     * table at cursor leads to a count byte and one skipped byte. Then come 7-byte records: piece,
     * x and y as 16-bit little-endian values, and an extra-byte count, with the extra bytes
     * following each record.
     */
    private static ShortTable readPart(int index) {
        int offsetPos = cursor + index * 4;
        int startOffset = (partData[offsetPos] & 255) << 0 | (partData[offsetPos + 1] & 255) << 8 | (partData[offsetPos + 2] & 255) << 16 | (partData[offsetPos + 3] & 255) << 24;
    
        if (pzxFormat) {
            startOffset -= dataStart;
        }
    
        int offset = startOffset;
        byte sizeByte = partData[offset++];
        ShortTable shortTable = new ShortTable(sizeByte);
        shortTable.size = sizeByte;

        int dataOffset = offset + 1;
        int value1 = 0;
        int value2 = 0;
        int value3 = 0;
        int flag = 0;
    
        for(int i = 0; i < sizeByte; ++i) {
            int iOffset = dataOffset + i * 7;
            flag = 0;
    
            value1 = (partData[iOffset] & 255) << 0 | (partData[iOffset + 1] & 255) << 8;
            shortTable.pieces[i] = (short)value1;
            value1 = (partData[iOffset + 2] & 255) << 0 | (partData[iOffset + 1 + 2] & 255) << 8;
            shortTable.xOffsets[i] = (short)value1;
            value1 = (partData[iOffset + 4] & 255) << 0 | (partData[iOffset + 1 + 4] & 255) << 8;
            shortTable.yOffsets[i] = (short)value1;
    
            // The seventh record byte counts the extra bytes that follow; dataOffset grows by that
            // count, which shifts every later record.
            value1 = partData[6 + iOffset];

            if (value1 > 0) {
                value2 = partData[dataOffset + 7 + i * 7];

                if (value1 > 1) {
                    value3 = partData[dataOffset + 8 + i * 7];
                    
                }

                // An extra byte below 5 flags the piece for an extra image slot; the second extra
                // byte is checked only when the first did not flag it.
                if (value2 < 5) {
                    flag = 1;
                }

                if (value1 > 1 && value3 < 5 && flag == 0) {
                    flag = 2;
                }

                dataOffset += value1;
                
                if (frameCount > 0) {
                    if (flag > 0) {
                        // The first flagged use of a piece claims slot frameCount + mirroredCount,
                        // and later uses reuse it. For example, with frameCount 10, piece 3
                        // flagged twice gets remap[3] = 10 both times, and mirroredCount becomes
                        // 1.
                        if (remap[shortTable.pieces[i]] >= frameCount) {
                            shortTable.pieces[i] = remap[shortTable.pieces[i]];
                        } else {
                            remap[shortTable.pieces[i]] = (short)(frameCount + mirroredCount);
                            shortTable.pieces[i] = remap[shortTable.pieces[i]];

                            if (flag > 0) {
                                ++mirroredCount;
                            }
                        }
                    }
                } else {
                    // When the sprite has no images, a kind is recorded instead: 2 for pieces with
                    // extra bytes, and 1 (below) for pieces without.
                    partKinds[i] = 2;
                }
            } else if (frameCount == 0) {
                partKinds[i] = 1;
            }
            // Once images exist, the marker array is dropped.
            if(frameCount > 0) partKinds = null;
        }
    
        return shortTable;
    }

    /**
     * Expands palette indices into RGB triples. The count indices start at srcOffset+1, and each
     * selects three bytes from the shared palette data at metaOffset+8; for example, index 2 reads
     * bytes metaOffset+14 to +16. The four bytes after the indices go into the output's last four
     * bytes.
     */
    private static int copyPixels(byte[] output, int outputOffset, int count, int srcOffset, int metaOffset) {
        int colorIndex;
    
        for(int i = 1; i <= count; ++i) {
            colorIndex = frameData[srcOffset + i] & 255;
            output[outputOffset++] = frameData[metaOffset + 8 + colorIndex * 3];
            output[outputOffset++] = frameData[metaOffset + 9 + colorIndex * 3];
            output[outputOffset++] = frameData[metaOffset + 10 + colorIndex * 3];
        }

        output[output.length - 4] = frameData[++srcOffset + count];
        output[output.length - 3] = frameData[++srcOffset + count];
        output[output.length - 2] = frameData[++srcOffset + count];
        output[output.length - 1] = frameData[++srcOffset + count];
        return outputOffset;
    }
}
