package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.Image;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * Encodes a recording's frames into one {@link MediaType} for a share and uploads the file.
 * {@link #all()} gives one encoder per supported type. When a share runs several, all but the
 * last encode on threads of their own and every encoder waits at the share's barrier; the last
 * one runs on the calling thread, so the share intent is built only once all media is written.
 */
@RequiresApi(18)
class MediaEncoder {
    private static final long TIMEOUT_US = 10000L;
    /**
     * Waits of TIMEOUT_US for the MP4 encoder before it is given up, about five seconds.
     */
    private static final int MAX_TRIES = 500;

    private final MediaType type;
    /**
     * True for every encoder of {@link #all()} but the last.
     */
    private final boolean background;

    private MediaEncoder(@NonNull MediaType type, boolean background) {
        this.type = type;
        this.background = background;
    }

    /**
     * @return one encoder per media type supported on this device
     */
    @NonNull
    static List<MediaEncoder> all() {
        Context context = Container.getInstance().getContext();
        List<MediaType> types = new ArrayList<>();
        for (MediaType type : MediaType.values()) {
            if (type.isSupported(context)) {
                types.add(type);
            }
        }
        List<MediaEncoder> encoders = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            encoders.add(new MediaEncoder(types.get(i), i < types.size() - 1));
        }
        return encoders;
    }

    /**
     * Encodes the recording's current frames, unless an earlier share already did, then sets
     * the recording's and the share's media id to the recording's media key and uploads the file.
     * Failures are logged; the share then goes out without this media. Never throws.
     *
     * @param barrier awaited by every encoder of the share once its file is written, or null
     */
    void encode(@NonNull final Context context, @NonNull final StrategySettings settings, @NonNull final ImmutableShareConfig config,
                @NonNull final Share share, @NonNull final ApiClient apiClient, @Nullable final CyclicBarrier barrier) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                File file = null;
                try {
                    String mediaKey = settings.getShareMediaKey();
                    file = type.getFile(context, settings.getId(), mediaKey);
                    // RecordingManager deletes the files of a key when it captures into it, so
                    // an existing file holds the current frames.
                    if (!file.exists()) {
                        if (!file.getParentFile().mkdirs() && !file.getParentFile().isDirectory()) {
                            throw new IOException("Unable to create " + file.getParent());
                        }
                        if (type == MediaType.GIF) {
                            encodeGif(context, settings, file);
                        } else {
                            encodeMp4(context, settings, file);
                        }
                        Logger.logTiming("encode" + type.displayName, start);
                    }
                    settings.setMediaId(mediaKey);
                    share.setMediaId(mediaKey);
                } catch (IOException | RuntimeException e) {
                    Logger.logWarning("Unable to encode %s for recording '%s'", type.displayName, config.getRecordingId());
                    Logger.logError(e);
                    if (file != null) {
                        ContextUtils.deleteIfExists(file);
                    }
                    file = null;
                } finally {
                    await(barrier);
                }
                if (file != null) {
                    apiClient.uploadGif(context, type, file, share);
                }
            }
        };
        if (barrier != null && background) {
            new Thread(work, "Encode" + type.displayName).start();
        } else {
            work.run();
        }
    }

    private static void await(@Nullable CyclicBarrier barrier) {
        if (barrier != null) {
            try {
                barrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                Logger.logError(e);
            }
        }
    }

    private static void encodeGif(Context context, StrategySettings settings, File file) throws IOException {
        int width = settings.getWidth();
        int height = settings.getHeight();
        ImageOptions options = new ImageOptions();
        GifColorTable colorTable = GifSettings.colorTable;
        // gifencoder quantizes only images of more than 256 colors, so each frame is drawn with the table here.
        Set<Color> palette = colorTable == null ? null : colorTable.quantize(null, 256);
        PreviewData frames = PreviewData.create(context, settings);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            // Loop count 0 repeats the GIF forever.
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            PreviewFrame frame;
            while ((frame = frames.getNextFrame()) != null) {
                int[] pixels = readPixels(frame, width, height);
                if (pixels != null) {
                    options.setDelay(frame.delayMs, TimeUnit.MILLISECONDS);
                    Image image = Image.fromRgb(pixels, width);
                    encoder.addImage(palette == null ? image : NearestColorDitherer.INSTANCE.dither(image, palette), options);
                }
            }
            encoder.finishEncoding();
        } finally {
            ContextUtils.closeQuietly(out);
        }
    }

    private static void encodeMp4(Context context, StrategySettings settings, File file) throws IOException {
        // YUV 4:2:0 has one chroma sample per 2x2 pixels, so both sides must be even.
        int width = settings.getWidth() & ~1;
        int height = settings.getHeight() & ~1;
        int colorFormat = colorFormat();
        MediaFormat format = MediaFormat.createVideoFormat(MediaType.AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4 * width * height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, settings.getTargetPlaybackFrameRate()));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        PreviewData frames = PreviewData.create(context, settings);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaType.AVC);
        MediaMuxer muxer = null;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Mp4Writer writer = new Mp4Writer(codec, muxer);
            // Each frame starts when the one before it has been shown for its delay.
            long presentationUs = 0;
            PreviewFrame frame;
            while ((frame = frames.getNextFrame()) != null) {
                int[] pixels = readPixels(frame, width, height);
                if (pixels != null) {
                    writer.write(toYuv(pixels, width, height, colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar), presentationUs, 0);
                    presentationUs += frame.delayMs * 1000L;
                }
            }
            writer.write(null, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            writer.drain(true);
            muxer.stop();
        } finally {
            codec.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * @return the YUV 4:2:0 layout the encoder takes in its input buffers: semi-planar (NV12)
     * unless it only lists planar (I420)
     */
    private static int colorFormat() {
        MediaCodecInfo info = MediaType.findEncoder(MediaType.AVC);
        if (info != null) {
            for (int colorFormat : info.getCapabilitiesForType(MediaType.AVC).colorFormats) {
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return colorFormat;
                }
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    return colorFormat;
                }
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * @return the frame's pixels as ARGB, scaled to width x height, or null when the frame file
     * cannot be decoded
     */
    @Nullable
    private static int[] readPixels(PreviewFrame frame, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(frame.path);
        if (bitmap == null) {
            Logger.logWarning("Unable to decode frame %s, skipping it", frame.path);
            return null;
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return pixels;
    }

    /**
     * Converts ARGB pixels to YUV 4:2:0 with BT.601 video-range coefficients: the Y plane, then
     * either interleaved U and V (semi-planar) or a U plane and a V plane (planar).
     */
    private static byte[] toYuv(int[] argb, int width, int height, boolean semiPlanar) {
        int frameSize = width * height;
        byte[] yuv = new byte[frameSize * 3 / 2];
        int u = frameSize;
        int v = frameSize + frameSize / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    byte cb = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte cr = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (semiPlanar) {
                        yuv[u++] = cb;
                        yuv[u++] = cr;
                    } else {
                        yuv[u++] = cb;
                        yuv[v++] = cr;
                    }
                }
            }
        }
        return yuv;
    }

    /**
     * Feeds a started MediaCodec through its input buffers, with no input surface, and writes
     * its output to the muxer, which starts once the codec tells its output format.
     */
    @SuppressWarnings("deprecation")
    private static class Mp4Writer {
        private final MediaCodec codec;
        private final MediaMuxer muxer;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private int track = -1;

        Mp4Writer(MediaCodec codec, MediaMuxer muxer) {
            this.codec = codec;
            this.muxer = muxer;
        }

        /**
         * Queues one input buffer, or an empty one with the end-of-stream flag for null data.
         * While the codec has no free input buffer, its output is drained.
         */
        void write(@Nullable byte[] data, long presentationUs, int flags) throws IOException {
            for (int tries = 0; tries < MAX_TRIES; tries++) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    // getInputBuffers is the accessor that exists from API 16.
                    ByteBuffer buffer = codec.getInputBuffers()[index];
                    buffer.clear();
                    if (data != null) {
                        buffer.put(data);
                    }
                    codec.queueInputBuffer(index, 0, data == null ? 0 : data.length, presentationUs, flags);
                    // The end of the stream is left to drain(true), which waits for it.
                    if (data != null) {
                        drain(false);
                    }
                    return;
                }
                drain(false);
            }
            throw new IOException("Timed out waiting for an encoder input buffer");
        }

        /**
         * Writes the encoded output that is ready; at the end of the stream, waits for all of it.
         */
        void drain(boolean endOfStream) throws IOException {
            int tries = 0;
            while (tries < MAX_TRIES) {
                int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return;
                    }
                    tries++;
                    continue;
                }
                if (track < 0 && (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index >= 0)) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                }
                if (index >= 0) {
                    // Codec config data is part of the output format the track was added with.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffers()[index];
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
            throw new IOException("Timed out waiting for the end of the encoded stream");
        }
    }
}
