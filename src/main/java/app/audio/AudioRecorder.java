/*
 * Records microphone audio to a file through one MediaRecorder that the constructor sets up once
 * for 3GPP output with the AMR-NB encoder. The expected order is construct, startRecording,
 * stopRecording, then release. Each step logs a failure instead of throwing, and the start and
 * stop times are stamped even when the step fails.
 */
package app.audio;

import android.media.MediaRecorder;

import com.telvira.android.attachment.AttachmentUtils;

import app.log.AppLog;

import java.io.File;

public class AudioRecorder {

    private MediaRecorder recorder;
    private File outputFile;
    private long startTime;
    private long stopTime;
    private int sampleLimit = Short.MAX_VALUE;
    private int sampleRate = 44100;
    // Mono = 1 channel
    // Stereo = 2 channel
    private int channelCount = 1;

    /**
     * Sets the source, then the output format, then the encoder and its parameters, which is the
     * order MediaRecorder requires. The maximum duration 60 * 60 * 1000 ms is one hour. A failure
     * is logged and leaves the recorder partly configured.
     */
    public AudioRecorder() {
        try {
            recorder = new MediaRecorder();
            // 从麦克风源进行录音
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置输出格式
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            // 设置编码格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(channelCount);
            recorder.setMaxDuration(60 * 60 * 1000);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setAudioEncodingBitRate(96000);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public int getAmplitude() {
         // The ratio is taken in floating point, so 6000 / 600 = 10 gives 20. An amplitude under 600
         // gives a negative level, and a zero amplitude is read as 1 so log10 stays finite.
         return (int) (20 * Math.log10((Math.max(1, recorder.getMaxAmplitude()) / 600.0)));
    }

    public File getOutputFile() {
        return outputFile;
    }

    public long getStartTime() {
        return startTime;
    }

    public void release() {
        try {
            recorder.release();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * outputFile is stored before the recorder is touched, so getOutputFile returns the file even
     * if prepare or start fails.
     */
    public void startRecording(String filename) {
        try {
            File file = AttachmentUtils.createAudioFile(filename);
            outputFile = file;
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    try {
                        // is this really necessary or the recorder will stop by itself?
                        mr.stop();
                        mr.release();
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // This runs on failure too, so startTime marks the attempt rather than a confirmed
            // start.
            this.startTime = System.currentTimeMillis();
        }
    }

    public void stopRecording() {
        try {
            recorder.stop();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            this.stopTime = System.currentTimeMillis();
        }
    }
}
