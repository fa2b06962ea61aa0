/*
 * Runs one background thread that appends queued text lines to at most two log files of about 1 MB
 * each in the log directory. Callers get the shared instance from getFileLogger, which starts the
 * thread on first use, and pass lines to log, which adds them to mLogArray and wakes the thread.
 * run writes the queued lines one at a time as UTF-8 followed by CRLF. Whenever the current file
 * reaches the size limit, run asks getCurrentLogFile for the next file, and that method picks,
 * creates or deletes files to keep two at most. If no file can be opened, the thread ends and
 * clears the shared instance, so the next getFileLogger call builds a new one.
 */
package com.cmcc.aoe.debugger;

import com.cmcc.aoe.data.Common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AOEFileLogger extends Thread {
    /**
     * Directory holding the log files. getCurrentLogFile counts every entry listed here as a log
     * file, so any other file placed here changes which branch runs and may be deleted.
     */
    public static String LOG_FILE_PATH = Common.SDCARD_FILE_PATH + "log/";
    public static String LOG_FILE_ZIP = Common.SDCARD_FILE_PATH + "log.zip";
    private static String LOG_FILE_NAME = "AOEService";
    private static String LOG_FILE_EXT = ".log";

    /**
     * Limit in bytes (1,048,576). The size is checked after each write, so a file is rotated once
     * it reaches or passes this size and can end up larger by up to one line.
     */
    private static long LOG_FILE_MAX_LENGTH = 1024 * 1024; // 1M
    private static String TAG = "AOEFileLogger";
    /**
     * Shared instance. run resets it to null whenever the writer thread gives up.
     */
    private static AOEFileLogger mLogger = null;
    private boolean mCancelled = false;
    private File mLogFile = null;
    private BufferedOutputStream mOutputStream = null;

    /**
     * Pending lines, shared between callers of log and the writer thread. The list is also the
     * monitor used for wait and notify.
     */
    private ArrayList<String> mLogArray = new ArrayList<String>();

    /**
     * Checking for the NEW state keeps repeated calls from starting the same thread twice, which
     * Thread rejects with IllegalThreadStateException.
     */
    public static synchronized AOEFileLogger getFileLogger() {
        if (mLogger == null) {
            mLogger = new AOEFileLogger();
        }
        if (mLogger.getState() == Thread.State.NEW) {
            mLogger.start();
        }
        return mLogger;
    }

    /**
     * Null lines are dropped. notify wakes the writer if it is waiting on an empty list, and lines
     * are written in the order they were added.
     */
    public void log(String aLog) {
        if (aLog != null) {
            synchronized (mLogArray) {
                mLogArray.add(aLog);
                mLogArray.notify();
            }
        }
    }

    /**
     * Returns every entry in the log directory, or null when the directory does not exist.
     */
    public File[] getLogFiles() {
        File[] logs = null;
        File path = new File(LOG_FILE_PATH);
        if (path.exists()) {
            logs = path.listFiles();
        }
        return logs;
    }

    public void run() {
        AOEDebugger.d(TAG, "[run]");

        File path = new File(LOG_FILE_PATH);
        if (!path.exists() && !path.mkdirs()) {
            AOEDebugger.w(TAG, "[getCurrentLogFile] make log file dir failed");
        }
        // 删除老日志文件
        File[] files = path.listFiles();
        // At start-up, a lone file named exactly aoeservice.log is removed. That lowercase name
        // differs from the AOEService<n>.log names this class creates.
        if (files != null && files.length == 1) {
            if (files[0].getName().equals("aoeservice.log")) {
                files[0].delete();
            }
        }

        try {
            mLogFile = getCurrentLogFile();
            // If the file is missing or not writable, the loop never runs and the thread ends with
            // mLogger cleared.
            if (mLogFile != null && mLogFile.canWrite()) {
                AOEDebugger.d(TAG, "[run] log file:" + mLogFile.toString());
                AOEDebugger.d(TAG, "[run] name: " + mLogFile.getName());
                // The file is opened in append mode, so lines from earlier runs are kept.
                mOutputStream = new BufferedOutputStream(new FileOutputStream(
                        mLogFile, true));
                while (!mCancelled) {
                    int size = mLogArray.size();
                    if (size > 0) {
                        String line;
                        // The head line is read under the lock but removed only after it has been
                        // written. A line therefore stays queued until it reaches the file, and if
                        // the write throws it is still in the list.
                        synchronized (mLogArray) { line = mLogArray.get(0); }
                        line += "\r\n";
                        mOutputStream.write(line.getBytes("UTF-8"));
                        // Flushing after every line puts the bytes on disk, so mLogFile.length()
                        // below counts everything written so far.
                        mOutputStream.flush();
                        synchronized (mLogArray) { mLogArray.remove(0); }
                        if (mLogFile.length() >= LOG_FILE_MAX_LENGTH) {
                            AOEDebugger.d(TAG, "[run] log file: "
                                    + mLogFile.toString() + "is full");
                            mOutputStream.close();
                            // getCurrentLogFile sees this file as full. It returns the other file
                            // if that one still has room, otherwise a new numbered file, deleting
                            // the older one when two already exist.
                            mLogFile = getCurrentLogFile();
                            if (mLogFile == null) {
                                // When no next file can be made, the thread stops. Clearing
                                // mLogger lets the next getFileLogger call create and start a
                                // fresh instance with an empty queue.
                                mLogger = null;
                                break;
                            }
                            AOEDebugger.d(TAG, "[run] new log file: "
                                    + mLogFile.toString());
                            mOutputStream = new BufferedOutputStream(
                                    new FileOutputStream(mLogFile, true));
                        }
                    } else {
                        synchronized (mLogArray) {
                            try {
                                // Emptiness is re-checked under the lock, so a line added after
                                // the size check above is not waited past. An interrupt is only
                                // logged, and the loop checks the list again.
                                if (mLogArray.isEmpty()) mLogArray.wait();
                            } catch (InterruptedException e) {
                                AOEDebugger.e(TAG, "[run] e: " + e.getMessage());
                            }
                        }
                    }
                }
            } else {
                mLogger = null;
            }
        } catch (IOException e) {
            AOEDebugger.e(TAG, "[run] e: " + e.getMessage());
            e.printStackTrace();
            try {
                if (mOutputStream != null) mOutputStream.close();
            } catch (IOException e1) {
                // closing anyway
            }
            mLogger = null;
        }
    }

    /**
     * Picks the next file from the directory's contents and keeps at most two files. With no files
     * it uses AOEService0.log, and it reuses a single file that still has room. A single full file
     * gets a successor numbered one higher. With two files, the first one with room is reused;
     * otherwise the older is deleted and a new one is numbered after the newer. With more than two
     * files, all are deleted and numbering restarts at 0. Returns null if the directory cannot be
     * made or the new file cannot be created.
     */
    private File getCurrentLogFile() {
        File log = null;
        File path = new File(LOG_FILE_PATH);

        if (!path.exists() && !path.mkdirs()) {
            AOEDebugger.w(TAG, "[getCurrentLogFile] make log file dir failed");
        } else {
            File[] files = path.listFiles();
            if (files == null || files.length == 0) {
                String name = LOG_FILE_NAME + 0 + LOG_FILE_EXT;
                log = new File(LOG_FILE_PATH, name);
            } else {
                if (files.length == 1) {
                    File file0 = files[0];
                    // 检查该文件大小是否超过最大值
                    if (file0.length() < LOG_FILE_MAX_LENGTH) {
                        log = file0;
                    } else {
                        // 超过最大值需要创建新文件
                        int num = extractNumFromFileName(file0.getName()) + 1;
                        // 判断num是否越界 ， 目前 未处理溢出情况
                        String name = LOG_FILE_NAME + num + LOG_FILE_EXT;
                        // Example: a full AOEService3.log leads to AOEService4.log. Two files then
                        // exist, so the next rotation takes the two-file branch.
                        log = new File(LOG_FILE_PATH, name);
                    }
                } else if (files.length == 2) {
                    File file0 = files[0];
                    // 检查第一个文件大小是否超过最大值
                    if (file0.length() < LOG_FILE_MAX_LENGTH) {
                        log = file0;
                    } else {
                        File file1 = files[1];
                        // 检查第二个文件大小是否超过最大值
                        if (file1.length() < LOG_FILE_MAX_LENGTH) {
                            log = file1;
                        } else {
                            // 文件数量已达到最大值，需要删除历史最久远的日志文件
                            int num0 = extractNumFromFileName(file0.getName());
                            int num1 = extractNumFromFileName(file1.getName());
                            int num = 0;
                            // Example: full AOEService4.log and AOEService5.log give num0=4 and
                            // num1=5, so file0 is deleted and AOEService6.log is made. At
                            // Integer.MAX_VALUE the numbering wraps. If num0 is MAX and num1 is 0,
                            // file0 is deleted and the new number is 1. If num1 is any other
                            // value, file1 is deleted and the new number is 0.
                            if (num0 > num1) {
                                // 由于序号为整数，有最大值，如果是最大值再加1会越界
                                if (num0 == Integer.MAX_VALUE) {
                                    if (num1 == 0) {
                                        file0.delete();
                                        num = ++num1;
                                    } else {
                                        file1.delete();
                                        num = 0;
                                    }
                                } else {
                                    file1.delete();
                                    num = ++num0;
                                }
                            } else {
                                // This branch mirrors the one above with file0 and file1 swapped.
                                // Equal numbers also land here and delete file0.
                                if (num1 == Integer.MAX_VALUE) {
                                    if (num0 == 0) {
                                        file1.delete();
                                        num = ++num0;
                                    } else {
                                        file0.delete();
                                        num = 0;
                                    }
                                } else {
                                    file0.delete();
                                    num = ++num1;
                                }
                            }
                            String name = LOG_FILE_NAME + num + LOG_FILE_EXT;
                            log = new File(LOG_FILE_PATH, name);
                        }
                    }
                } else {
                    // 由于最多只需要保存2个日志文件，如果出现多余2个日志文件，均删除
                    for (int i = 0; i < files.length; i++) {
                        // More than two entries means the directory is not in the expected state,
                        // so every entry is deleted before starting again at AOEService0.log.
                        File file = files[i];
                        file.delete();
                    }
                    String name = LOG_FILE_NAME + 0 + LOG_FILE_EXT;
                    log = new File(LOG_FILE_PATH, name);
                }
            }

            // 判断文件是否存在，如不存在新建文件
            if (!log.exists()) {
                try {
                    // If createNewFile returns false, the result is null and the caller stops. An
                    // IOException here is only logged, and the File object is still returned.
                    if (!log.createNewFile()) {
                        AOEDebugger.e(TAG,
                                "[getCurrentLogFile] make log file failed");
                        log = null;
                    }
                } catch (IOException e) {
                    AOEDebugger.e(TAG,
                            "[getCurrentLogFile] e: " + e.getMessage());
                }
            }
        }
        return log;
    }

    /**
     * Reads the number between the AOEService prefix and .log; for example, AOEService12.log gives
     * 12. Any name that fails to parse, such as one without .log, gives 0 instead of throwing.
     */
    private int extractNumFromFileName(String aName) {
        AOEDebugger.d(TAG, "[extractNumFromFileName] aName: " + aName);
        int num = 0;
        try {
            String nameNum = aName.substring(LOG_FILE_NAME.length(),
                    aName.indexOf(LOG_FILE_EXT));
            AOEDebugger.d(TAG, "[extractNumFromFileName] nameNum: " + nameNum);
            num = Integer.parseInt(nameNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AOEDebugger.d(TAG, "[extractNumFromFileName] num: " + num);
        return num;
    }
}
