/*
 * Runs one file download on a background thread and reports the outcome to a Handler. run builds
 * the remote URL from the base URL and file name, then streams the response body to a local file
 * under the base directory with the suffix appended. It sends message 1 on success or 2 on any
 * exception, carrying the file name and URL type. detach clears the handler so that a run which
 * has not yet read it sends no message.
 */
package bridge.smallpack;

import android.os.Handler;
import android.os.Message;

import bridge.swap.FileUtils;
import bridge.swap.GameUpdateComponent;
import bridge.swap.UrlBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

class DownloadTask implements Runnable {
    private static final String TAG = DownloadTask.class.getSimpleName();
    private String baseDir = "";
    private String baseUrl = "";
    private String downloadFile = null;
    private Handler resultHandler = null;
    private String suffix = "";
    private int urlType = 0;

    DownloadTask(String baseDir, String baseUrl, String downloadFile, int urlType, Handler resultHandler, String suffix) {
        this.baseDir = baseDir;
        this.baseUrl = baseUrl;
        this.downloadFile = downloadFile;
        this.resultHandler = resultHandler;
        this.suffix = suffix;
        this.urlType = urlType;
    }

    /**
     * run copies the handler into a local variable before it starts, so detaching after that point
     * does not stop the result message.
     */
    public void detach() {
        this.resultHandler = null;
    }

    /**
     * Replaces any file at path: the old file is deleted, parent directories are made, and the
     * body is copied in 1024-byte chunks until read returns -1. Any error propagates to run, which
     * turns it into a failure message.
     */
    public void download(String url ,String path) throws Exception {
        // 下载文件
        InputStream in = null;
        OutputStream output = null;
        File file = new File(path);
        FileUtils.delete(file);
        FileUtils.makeDirs(file.getParentFile());

        // The connection is opened before the try, so if opening throws there are no streams to
        // close.
        URLConnection con = GameUpdateComponent.openConnection(url);
        try {
            in = new BufferedInputStream(con.getInputStream());
            output = new BufferedOutputStream(new FileOutputStream(path, false));

            byte fileBuffer[] = new byte[1024];
            int count=0;

            while((count = in.read(fileBuffer))!= -1){
                output.write(fileBuffer , 0 , count);
            }
            output.flush();
        } finally { //关闭数据流
            // Closing the buffered output also closes the file stream beneath it.
            if (output != null)
                output.close();
            if (in != null)
                in.close();
        }
    }

    @Override
    public void run() {
        Handler handler = this.resultHandler;
        try {
            String remoteFile = UrlBuilder.build(this.baseUrl, this.downloadFile);
            // With the suffix _tmp, as SpackDownloadComponent passes it, game/a.png is written to
            // baseDir/game/a.png_tmp. This keeps the final name free until the receiver renames
            // the file.
            String localFile = FileUtils.joinPath(this.baseDir, this.downloadFile + this.suffix);
            this.download(remoteFile , localFile);
            if (handler != null) {
                Message msg = new Message();
                // what 1 means success and 2 means failure. obj carries the file name without the
                // suffix and arg1 the URL type given to the constructor, so the receiver can tell
                // which file and list the result belongs to.
                msg.what = 1;
                msg.obj = this.downloadFile;
                msg.arg1 = this.urlType;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Every exception, from building the URL to writing the file, is reported as a failure
            // message instead of escaping the thread.
            e.printStackTrace();
            if (handler != null) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = this.downloadFile;
                msg.arg1 = this.urlType;
                handler.sendMessage(msg);
            }
        }
    }
}
