/*
 * Records microphone audio to an AAC file in ADTS framing, at the path passed in the start
 * intent's file_path extra. Recording begins in onStartCommand and ends when the service is
 * stopped and onDestroy runs. The recorder field is the state shared by those two callbacks.
 */
package jp.co.quarorex.sppmbizapps.bizchat.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;

import java.io.IOException;

import jp.co.quarorex.sppmbizapps.bizchat.utils.Constant;

/**
 * マイクの音声を AAC で "file_path" に録音する。サービス停止で録音を終了する
 */
public class RecordingService extends Service {

    private MediaRecorder mRecorder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder requires this order: the source, then the output format, then the encoder
        // and output file, and only then prepare and start.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(intent.getStringExtra(Constant.EXTRA_KEY.FILE_PATH));
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service, so no recording resumes without a fresh start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        super.onDestroy();
    }
}
