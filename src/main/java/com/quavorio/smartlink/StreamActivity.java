/*
 * Shows an AVC video stream from the FrameQueue singleton on a TextureView. Once the surface
 * exists, a decoder is set up for 1920x1080 output rendered straight to that surface, and a
 * DecodeTask on the thread pool feeds it polled frames. onStop cancels the task and releases the
 * queue, and the cancellation runs onCancelled, which stops and releases the decoder. onRestart
 * rebuilds both if the surface is still available.
 */
package com.quavorio.smartlink;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

import app.debug.FrameQueue;

import java.nio.ByteBuffer;

public class StreamActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    private FrameQueue streamSource;
    private TextureView textureView;
    /**
     * Replaced each time the surface becomes available, together with decodeTask.
     */
    private MediaCodec decoder;
    private DecodeTask decodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);

        streamSource = FrameQueue.getInstance();
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (decodeTask != null) {
            decodeTask.cancel(true);
        }
        streamSource.release();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled the decode task, which released the decoder; start both again.
        if (textureView.isAvailable()) {
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The queue is reset before getFrame is read; a non-null frame is handed to the codec as
        // csd-0, its codec-specific data.
        streamSource.reset();

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);

        if (streamSource.getFrame() != null) {
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(streamSource.getFrame()));
        }

        // Sizes the codec's input buffers, so each frame put into one must fit in 100000 bytes.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000);

        try {
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            decoder.configure(mediaFormat, new Surface(textureView.getSurfaceTexture()), null, 0);
            decoder.start();

            decodeTask = new DecodeTask();
            decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private class DecodeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {

            while (!isCancelled()) {
                byte[] data = null;

                // Spins without sleeping until a frame arrives or the task is cancelled, so a null
                // frame after the loop means cancellation.
                do {
                    data = streamSource.pollFrame();
                } while (data == null && !isCancelled());

                if (data == null) {
                    break;
                }

                // A timeout of -1 waits as long as needed for a free input buffer.
                int inputIndex = decoder.dequeueInputBuffer(-1);

                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                    inputBuffer.put(data);
                    // Every frame is queued with presentation time 0 and no flags.
                    decoder.queueInputBuffer(inputIndex, 0, data.length, 0, 0);
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A timeout of 0 checks for output without waiting, so at most one output buffer
                // is released per input frame, and negative status codes are skipped.
                int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

                if (outIndex >= 0) {
                    // true renders the buffer to the configured surface.
                    decoder.releaseOutputBuffer(outIndex, true);
                }
            }

            return "";
        }

        @Override
        protected void onCancelled(String result) {
            // onCancelled runs on the UI thread after doInBackground returns.
            try {
                decoder.stop();
                decoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // onStop also releases the queue, so a stop releases it twice.
            streamSource.release();
        }
    }
}
