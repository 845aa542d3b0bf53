/*
 * Fetches game files one at a time into a download cache and copies each into the game root
 * directory, telling the web layer about each file and when all are done. Files come from two
 * lists, each walked by a cursor. Pending files added by addDownload are fetched first under a
 * game/ prefix, then a wait list built from manifest entries that the local manifest lacks.
 * startDownload either handles a file at once and returns false, or starts a DownloadTask whose
 * result comes back through the handler to onDownloadResult, which calls downloadNext again.
 */
package bridge.smallpack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import bridge.swap.FileUtils;
import bridge.swap.SwapBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SpackDownloadComponent {
    /**
     * Ends with a separator, since existsInDownloadDir and clearDownloads append relative paths to
     * it by plain concatenation.
     */
    public String downloadDir = "";
    private String _baseUrl = "";
    /**
     * Pending files are never removed. pendingIndex is the position of the next one to take, and
     * entries before it count as taken.
     */
    private List<String> pendingFiles = null;
    private List<String> waitFiles = null; // 等待下载列表
    private int pendingIndex = 0;
    private int waitIndex = 0;
    /**
     * True from the start of a task until its result is handled; addDownload and resumeDownload do
     * not start the loop while it is set.
     */
    private boolean isDownloading = false;
    private boolean waitDownloadEnable = true;
    /**
     * Cleared only by cancel. Once it is false, no new task starts and results that arrive are
     * ignored.
     */
    private boolean enable = true;
    private DownloadTask task = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 下载成功
                    try {
                        // obj is the relative path with any game/ prefix, and arg1 is the URL
                        // type: 1 for pending files and 2 for wait-list files.
                        onDownloadResult((String) msg.obj, msg.arg1, true);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A failed copy still moves the queue on.
                        downloadNext();
                    }
                    break;
                case 2:
                    // 下载失败
                    try {
                        onDownloadResult((String) msg.obj, msg.arg1, false);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    };

    public SpackDownloadComponent(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences("spack", Context.MODE_PRIVATE);
        waitIndex = 0;
        pendingIndex = 0;

        downloadDir = ctx.getExternalFilesDir(null).getPath() + File.separator + "spackupd" + File.separator;

        pendingFiles = new ArrayList<>();
        waitFiles = new ArrayList<>();
        isDownloading = false;
        waitDownloadEnable = true;
        enable = true;
    }

    public void cancel() {
        this.enable = false;
        if (this.task != null) {
            this.task.detach();
        }
    }

    /**
     * Takes the next pending file or, when none are left and the wait phase is on, the next
     * wait-list file. A file handled without a task (already installed, copied from the cache,
     * rejected or null) makes it recurse straight to the following one. One call therefore runs
     * until a task starts or the lists run out. With no base URL, or after cancel, it does
     * nothing.
     */
    public void downloadNext() {
        if (_baseUrl == null || "".equals(_baseUrl) || !enable) {
            return;
        }
        if (!pendingFiles.isEmpty() && pendingIndex < pendingFiles.size()) {
            // The cursor moves before the download starts, so a failed file is not retried in this
            // pass.
            String file = pendingFiles.get(pendingIndex++);
            if (file == null) {
                this.downloadNext();
            } else if (!this.startDownload(file, false)) {
                this.downloadNext();
            }
            return;
        }

        // With the wait phase off, the loop stops after the pending files without reporting
        // success.
        if (!this.waitDownloadEnable) {
            return;
        }
        // The wait list is rebuilt only after it has been fully consumed. Before its first build
        // it is empty, so this reports success directly. A rebuilt list equal to the one just
        // worked through means that pass fetched nothing, so its files wait for the next call.
        if (waitFiles.isEmpty()) {
            // 全部下载完成
            SpackBridge.onAllDownloadsSuccess();
        } else if (waitIndex < waitFiles.size()) {
            String file = waitFiles.get(waitIndex++);
            if (file == null) {
                this.downloadNext();
            } else if (!this.startDownload(file, true)) {
                this.downloadNext();
            }
        } else {
            // 写入下载列表
            List<String> tried = new ArrayList<>(waitFiles);
            this.buildWaitList();
            if (waitFiles.isEmpty()) {
                SpackBridge.onAllDownloadsSuccess();
            } else if (!waitFiles.equals(tried)) {
                this.downloadNext();
            }
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes .. and follows links, and requires
     * the target to lie strictly below the base. Example with base /d: game/a.png gives
     * /d/game/a.png and passes, ../b gives /b and fails, and an empty name gives /d itself, which
     * lacks the /d/ prefix and fails. The separator is appended so that a sibling such as /dx does
     * not match /d.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(FileUtils.joinPath(baseDir, name)).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Copies the cached file over the one in the game root under the same relative name. The name
     * must stay inside both directories, or an IOException is thrown before anything is touched.
     */
    public void copyFile(String filename) throws IOException {
        if (!isInsideDir(this.downloadDir, filename)
                || !isInsideDir(SwapBridge.fileChecker.getRootDir(), filename)) {
            throw new IOException("Invalid file name: " + filename);
        }
        String fromPath = FileUtils.joinPath(this.downloadDir, filename);
        String targetPath = FileUtils.joinPath(SwapBridge.fileChecker.getRootDir(), filename);

        File fromFile = new File(fromPath);
        File targetFile = new File(targetPath);

        // 验证输出文件所在目录是否存在，若不存在，则新建
        FileUtils.makeDirs(targetFile.getParentFile());

        // 开始给文件拷贝
        FileChannel source = null;
        FileChannel target = null;

        try {
            source = new FileInputStream(fromFile).getChannel();
            // The target stream is opened without append, so any older file there is truncated
            // before the copy.
            target = new FileOutputStream(targetFile).getChannel();
            target.transferFrom(source, 0, source.size());
        } finally { // 操作完成，关闭流
            if (source != null)
                source.close();
            if (target != null)
                target.close();
        }
    }

    /**
     * Returns true only when a background DownloadTask was started. False means the file was dealt
     * with or skipped right away, and the caller should move on to the next one. Pending files
     * (absoluteUrl false) are stored under game/, so a.png becomes game/a.png; wait-list names are
     * used as they are.
     */
    public boolean startDownload(String file, boolean absoluteUrl){
        if (!enable) {
            return false;
        }
        String localPath = "";
        if(!absoluteUrl) {
            localPath = "game/" + file;
        }else {
            localPath = file;
        }

        // A name that escapes either directory is skipped without any message to the web layer.
        if (!isInsideDir(this.downloadDir, localPath)
                || !isInsideDir(SwapBridge.fileChecker.getRootDir(), localPath)) {
            return false;
        }

        // 已有文件直接返回
        if (existsInGameDir(file, absoluteUrl)) {
            SpackBridge.notifyFileResult(localPath , true);
            return false;
        } else if (existsInDownloadDir(file, absoluteUrl)) {
            try {
                this.copyFile(localPath);
                SpackBridge.notifyFileResult(localPath , true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return false;
        } else {
            isDownloading = true;
            // The task reports to this component's handler. task is kept so that cancel can detach
            // it, and the file lands at the local path plus _tmp until onDownloadResult renames
            // it.
            int urlType = absoluteUrl ? 2 : 1;
            task = new DownloadTask(downloadDir, this._baseUrl, localPath, urlType, handler, "_tmp");
            new Thread(task).start();
            return true;
        }
    }

    /**
     * The latest non-empty base URL replaces the stored one for all later downloads. The file is
     * always queued. When no task is running, the file starts at once and the cursor jumps to the
     * end of the list, so every queued entry counts as taken. When a task is running, the loop
     * reaches the new entry after that task finishes.
     */
    public void addDownload(String baseUrl, String file) {
        if ("".equals(baseUrl) || "".equals(file)) {
            return;
        }
        this._baseUrl = baseUrl;
        pendingFiles.add(file);
        // 未下载且有下载文件
        if (!isDownloading) {
            pendingIndex = pendingFiles.size();
            if (!startDownload(file, false)) {
                downloadNext(); // 处理已经存在的文件
            }
        }
    }

    /**
     * Lists each key from getManifest that getLocalManifest lacks and that is not already in the
     * game root; keys are used as full relative paths without the game/ prefix. If either manifest
     * is null the list stays empty, which downloadNext treats as all done. The cursor restarts at
     * 0.
     */
    public void buildWaitList() {
        waitFiles.clear();
        JSONObject root = SwapBridge.fileChecker.getManifest();
        JSONObject localCache = SwapBridge.fileChecker.getLocalManifest();
        // 比较文件列表
        if (root != null && localCache != null) {
            Iterator<String> it = root.keys();
            while (it.hasNext()) {
                String file = it.next();
                if (!localCache.has(file)) {
                    // 已有文件列表不包含 下载列表中的文件
                    // 检查本地文件
                    if (!existsInGameDir(file, true)) {
                        waitFiles.add(file);
                    }
                }
            }
        }
        waitIndex = 0;
    }

    public boolean isWaitListEmpty() {
        if (waitFiles.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean existsInDownloadDir(String filePath, boolean absoluteUrl) {
        if (filePath == null) {
            return false;
        }
        String localPath = "";
        if(!absoluteUrl) {
            localPath = "game/" + filePath;
        }else {
            localPath = filePath;
        }

        // Plain concatenation relies on downloadDir ending with a separator.
        File file = new File(this.downloadDir + localPath);
        if (FileUtils.exists(file)) {
            return true;
        }
        return false;
    }

    public boolean existsInGameDir(String filePath, boolean absoluteUrl) {
        if (filePath == null) {
            return false;
        }
        String localPath = "";
        if(!absoluteUrl) {
            localPath = "game/" + filePath;
        }else {
            localPath = filePath;
        }

        // Joined by plain concatenation, whereas copyFile builds the same path with
        // FileUtils.joinPath.
        File file = new File(SwapBridge.fileChecker.getRootDir() + localPath);
        if (FileUtils.exists(file)) {
            return true;
        }

        return false;
    }

    /**
     * Runs on the handler's thread after a task ends. On success the file normally sits at its
     * name plus _tmp, so the third branch is the usual one. There the temp file is renamed to the
     * final name in the cache and then copied into the game root. The first two branches cover a
     * file already present at either place. If none exists, nothing is reported and the loop moves
     * on.
     */
    public void onDownloadResult(String filename, int type, boolean result) throws IOException {
        // Cleared before the enable check, so a cancelled component does not keep the finished
        // task.
        task = null;
        // After cancel the result is dropped: nothing is reported, downloadNext is not called, and
        // isDownloading keeps its value.
        if (!enable) {
            return;
        }
        isDownloading = false;
        // filename already carries any "game/" prefix, so the checks pass true to avoid adding it
        // again. A failed download is reported, and the loop moves on.
        if(result) {
            if (existsInGameDir(filename, true)) {
                SpackBridge.notifyFileResult(filename, result);
            } else if (existsInDownloadDir(filename, true)) {
                // 拷贝至游戏目录
                this.copyFile(filename);
                SpackBridge.notifyFileResult(filename, result);
           
            }
            else if (existsInDownloadDir(filename + "_tmp", true)) {
                // 拷贝至游戏目录
                String fromPath = FileUtils.joinPath(this.downloadDir, filename + "_tmp");
                String downloadPath = FileUtils.joinPath(this.downloadDir, filename);
                String targetPath = FileUtils.joinPath(SwapBridge.fileChecker.getRootDir(), filename);

                // 重命名
                File tmpFile = new File(fromPath);
                File downloadedFile = new File(downloadPath);
                // The cache copy keeps the final name, so a later startDownload of the same file
                // finds it in the download directory and copies it without downloading again.
                tmpFile.renameTo(downloadedFile);

                File targetFile = new File(targetPath);
               
                // 验证输出文件所在目录是否存在，若不存在，则新建
                FileUtils.makeDirs(targetFile.getParentFile());

                // 开始给文件拷贝
                FileChannel source = null;
                FileChannel target = null;

                try {
                    source = new FileInputStream(downloadedFile).getChannel();
                    target = new FileOutputStream(targetFile).getChannel();
                    if (source != null && target != null) {
                        target.transferFrom(source, 0, source.size());
                        SpackBridge.notifyFileResult(filename, result);
                    }
                } finally { // 操作完成，关闭流
                    if (source != null)
                        source.close();
                    if (target != null)
                        target.close();
                }

                // This branch calls downloadNext itself and returns. If opening or copying throws,
                // the IOException skips this call and reaches the handler, which then calls
                // downloadNext.
                downloadNext();
                return;
            } 
        } else {
            SpackBridge.notifyFileResult(filename, false);
        }
        // 下载下一个
        downloadNext();
    }

    /**
     * Deletes only the cached game/ subtree, where pending files are stored; cached wait-list
     * files elsewhere in downloadDir stay. Both cursors return to 0 while the lists are kept, so
     * the next downloadNext walks every entry again and reports already installed files as
     * successes again.
     */
    public void clearDownloads() {
        File downloadPath = new File(this.downloadDir + "game");
        FileUtils.delete(downloadPath);
        this.pendingIndex = 0;
        this.waitIndex = 0;
    }

    /**
     * Turning this off stops downloadNext after the pending files. Turning it back on takes effect
     * at the next downloadNext.
     */
    public void setWaitEnabled(boolean enable) {
        this.waitDownloadEnable = enable;
    }

    public void setBaseUrl(String downloadUrl) {
        // An empty string keeps the current base URL. null is stored as it is, and downloadNext
        // treats it as having no URL.
        if (!"".equals(downloadUrl)) {
            _baseUrl = downloadUrl;
        }

    }

    public void resumeDownload() {
        // While a task runs, its result already calls downloadNext, so starting the loop here
        // would begin a second task.
        if (isDownloading) {
            return;
        }
        downloadNext();
    }

}
