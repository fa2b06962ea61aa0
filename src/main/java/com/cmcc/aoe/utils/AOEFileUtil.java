/*
 * Provides static helpers that zip files or byte arrays, read a whole file into memory, write
 * strings or bytes to a file, and check whether external storage is mounted. The public zipFile
 * opens the archive stream and hands it to the private recursive overload, which walks directories
 * and writes each regular file as one entry. Every method catches its own exceptions and logs or
 * prints them. Failure reaches the caller only as a null or false return, or not at all.
 */
package com.cmcc.aoe.utils;

import android.content.Context;
import android.os.Environment;

import com.cmcc.aoe.debugger.AOEDebugger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AOEFileUtil
{
    /**
     * 102400 bytes, used both as the read array size and as the BufferedInputStream buffer size.
     */
    private static final int BUFF_SIZE = 1024 * 100; // 100Kb
    
    /**
    * 压缩文件
    * 
    * @param file
    * @param target
    */
    public static void zipFile(File file, String target)
    {
        try
        {
            // 压缩
            ZipOutputStream out =
                new ZipOutputStream(new FileOutputStream(target));
            // The recursive overload only adds entries. Closing the stream afterwards finishes the
            // archive. Any exception is printed and swallowed, so the caller cannot tell whether
            // target holds a complete archive.
            zipFile(file, out);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Directories add no entry of their own, so an empty directory contributes nothing. Entries
     * are named by file.getName() alone, so a/x.txt and a/b/x.txt both map to "x.txt".
     * ZipOutputStream rejects such a duplicate name with a ZipException, which propagates up to
     * the public zipFile.
     */
    private static void zipFile(File file, ZipOutputStream out) throws Exception
    {
            if (file.isDirectory())
            {
            	File[] list = file.listFiles();
                for (File f : list)
                {
                    zipFile(f, out);
                }
            }
            else
            {
                // 缓冲
                byte[] buffer = new byte[BUFF_SIZE];
                // 建立inputstream，如果不加缓存，压缩很慢很慢
                BufferedInputStream in =
                    new BufferedInputStream(new FileInputStream(file), BUFF_SIZE);
                int realLength;
                // 将文件写入zip
                out.putNextEntry(new ZipEntry(file.getName()));
                // Copies the file in chunks of up to BUFF_SIZE bytes; realLength limits each write
                // to the bytes actually read.
                while ((realLength = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, realLength);
                }
                in.close();
                out.flush();
                // Each entry must be closed before the next putNextEntry call in the recursion.
                out.closeEntry();
            }
    }
    
    public static byte[] readFileByte(Context context, String filePath)
    {
        byte[] res = null;
        try
        {
            File file = new File(filePath);
            FileInputStream fin = new FileInputStream(file);
            // The array is sized from available() and filled with a single read call.
            int length = fin.available();
            res = new byte[length];
            fin.read(res);
            fin.close();
        }
        catch (Exception e)
        {
        	AOEDebugger.e("AOESERVICES","readFileData e = " + e);
            e.printStackTrace();
        }
        
        // Stays null if the file cannot be opened or read.
        return res;
    }
    
    /**
     * Writes body followed by "\r\n", encoded as UTF-8. String.valueOf turns a null body into the
     * text "null". With append true the text is added to the end of the file; with false the file
     * is truncated first.
     */
    public static void saveFileByte(Context context, String body, String filePath, boolean append)
    {
        try
        {
            File logFile = new File(filePath);
            if(!logFile.exists())
          	{
          		logFile.createNewFile();
          	}
          
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath, append));
            String saveData = new StringBuilder(String.valueOf(body)).append("\r\n").toString();
            bos.write(saveData.getBytes("UTF-8"));
            bos.close();
        }
        catch (Exception e)
        {
        	AOEDebugger.e("AOESERVICES","saveFileByte e = " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the raw bytes with no line ending added. Returns true unless any step throws, for
     * example when the parent directory does not exist.
     */
    public static boolean saveFileByte(Context context, byte[] body, String filePath, boolean append)
    {
    	boolean ret = true;
    	
        try
        {
            File logFile = new File(filePath);
            if(!logFile.exists())
          	{
          		logFile.createNewFile();
          	}
            
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath, append));
            bos.write(body);
            bos.close();
        }
        catch (Exception e)
        {
        	AOEDebugger.e("AOESERVICES","saveFileByte e = " + e);
        	ret = false;
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
     */
    public static boolean isExistSDCard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Wraps data in a one-entry archive whose entry is named "zip" and returns the complete
     * archive bytes, or null on any failure.
     */
    public static byte[] zipByte(byte[] data){
    	byte[] compressedData = null;
    	try{
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		ZipOutputStream zip = new ZipOutputStream(bos);
    		ZipEntry entry = new ZipEntry("zip");
    		entry.setSize(data.length);
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
            zip.close();
            // Taken only after zip.close(), so the archive's closing directory is included in the
            // returned bytes.
            compressedData = bos.toByteArray();
            bos.close();
    	}catch(Exception e){
    		AOEDebugger.e("AOESERVICES","zipByte e = " + e);
            e.printStackTrace();
    	}
    	
    	return compressedData;
    }
    
}
