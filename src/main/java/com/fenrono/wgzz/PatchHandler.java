/*
 * Downloads patch files and installs them into the runtime's preload folder, reporting progress
 * and completion to JS. downloadPatch parses a JSON object of file name to version, recreates a
 * temp folder under the preload folder and calls startDownloadFile, which fetches one entry at a
 * time on a new thread and calls itself again after each, sharing downPatchDatas and
 * currentDownIndex. Once every entry is handled, the temp tree is copied over the preload folder
 * with patchCfg.json written last, the temp folder is removed and patchDownComplete is sent.
 * setEgretNativeAndroid must run first, since permission checks and JS messages use the stored
 * activity and runtime.
 */
package com.fenrono.wgzz;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;

public class PatchHandler {

    final private String TAG = "PatchHandler";
    // 全局唯一实例
    private static PatchHandler _instance = null;
    // Activity实例
    private Activity _activity = null;
    private EgretNativeAndroid _nativeAndroid;
    //需要下载的补丁列表
    public ArrayList<DownPatchData> downPatchDatas = new ArrayList<DownPatchData>();
    //下载补丁索引
    public int currentDownIndex;
    //获取单例
    public static PatchHandler getInstance() {
        // Created lazily on first use; MainActivity and the download threads all reach the same
        // instance through this method.
        if (_instance == null) {
            _instance = new PatchHandler();
        }
        return _instance;
    }

    public void setEgretNativeAndroid(Activity activity, EgretNativeAndroid nativeAndroid) {
        _activity = activity;
        _nativeAndroid = nativeAndroid;
    }

    /**
     * Checks only the first entry of GameConfig.permissions against this package's grants; nothing
     * is requested here, so a missing grant turns patching off.
     */
    public boolean getWritePermission() {
        boolean isPermission = true;
        PackageManager pm = _activity.getPackageManager();
        int result = pm.checkPermission(GameConfig.permissions[0], _activity.getPackageName());
        if ( result != PackageManager.PERMISSION_GRANTED) {
            isPermission = false;
        }
        return isPermission;
    }

    //下载补丁文件
    public void downloadPatch(String patchCfgStr){
        //如果没有写权限
        if(!getWritePermission()){
            // Without write access JS still receives patchDownComplete, the same signal a finished
            // download sends.
            SendPatchDownCompleteToJs();
            return;
        }

        //从补丁配置文件取信息
        downPatchDatas.clear();
        // Expects an object such as {"resource/a.json":3}: each key becomes a file name and its
        // int value the version. A value that is not a number stops the loop but keeps the entries
        // added before it; unparsable text adds none, which leads to the no-patch branch.
        try{
            JSONObject json = new JSONObject(patchCfgStr);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                int value = json.getInt(key);
                DownPatchData downPatchData = new DownPatchData(key, value);
                downPatchDatas.add(downPatchData);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        //没有补丁下载
        if(downPatchDatas.size() <= 0) {
            Log.d(TAG, "无补丁下载");
            SendPatchDownCompleteToJs();
            return;
        }

        //预存目录
        String preloadDir = getPreloadDir();
        //临时存放目录
        String tempDir = preloadDir + "temp/";
        Log.d(TAG, "临时目录:" + tempDir);
        // Any temp tree left from an earlier run is deleted and recreated, so the append-mode
        // writes below always start from empty files.
        File tempFile = new File(tempDir);
        //删除存在的
        if(tempFile.exists()) deleteFile(tempFile);
        //创建一个目录
        tempFile.mkdirs();

        //下载文件
        currentDownIndex = 0;
        // Returns as soon as the first download thread starts, not when all files are done.
        startDownloadFile(preloadDir, tempDir);
    }
    //开始下载文件
    private void startDownloadFile(final String preloadDir, final String tempDir){
        Log.d(TAG, "<----------------------------------");

        // Completion branch, reached once the index passes the last entry, e.g. three entries
        // finish when currentDownIndex becomes 3. copyDir skips every patchCfg.json, so the config
        // is copied on its own only after all other files are in place.
        if(downPatchDatas.size() <= currentDownIndex){
            Log.d(TAG, "补丁下载完毕");
            try{
                //拷贝文件，覆盖预存目录
                copyDir(tempDir, preloadDir);
                copyFile(tempDir + "resource/patchCfg.json", preloadDir + "resource/patchCfg.json");
                //删除临时目录
                deleteFile(new File(tempDir));
                //发送完成信号
                SendPatchDownCompleteToJs();
            }
            catch (Exception e){
                e.printStackTrace();
                //拷贝失败，也通知JS继续
                SendPatchDownCompleteToJs();
            }
            return;
        }

        //下载文件
        DownPatchData downPatchData = downPatchDatas.get(currentDownIndex);
        // For fileName resource/a.json and fileVer 3 the URL is ResUrl plus resource/a.json?v=3,
        // and the file is saved at tempDir plus resource/a.json.
        final String downUrl = GameConfig.ResUrl + downPatchData.fileName + "?v=" + downPatchData.fileVer;
        String filePath = tempDir + downPatchData.fileName;
        // Entries whose path resolves outside tempDir, such as ../x.js, are skipped without a
        // download or a progress message, and the next entry is tried at once on the current
        // thread.
        if(!isInsideDir(new File(tempDir), new File(filePath))){
            //文件不在临时目录内，跳过该文件
            Log.d(TAG, "跳过:" + downPatchData.fileName);
            currentDownIndex ++;
            startDownloadFile(preloadDir, tempDir);
            return;
        }
        Log.d(TAG, "下载:" + downUrl);

        //若目录不存在，新建
        String dirPath = filePath.substring(0, filePath.lastIndexOf('/') + 1);
        // dirPath keeps filePath up to its last slash; since tempDir ends with a slash, it is at
        // least tempDir itself.
        Log.d(TAG, "存放目录:" + dirPath);
        File dirFile = new File(dirPath);
        if(!dirFile.exists()) dirFile.mkdirs();

        final File file = new File(filePath);

        // On success it advances the shared index, sends progress and calls startDownloadFile
        // again, so downloads stay one at a time, each started from the previous worker thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;

                HttpURLConnection con = null;
                InputStream in = null;
                FileOutputStream out = null;

                try{
                    URL httpUrl = new URL(downUrl);
                    con = (HttpURLConnection) httpUrl.openConnection();
                    // Only a 200 response writes a file; any other code leaves nothing in tempDir
                    // for this entry, yet the entry still counts as handled.
                    if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        //创建输入流
                        in = con.getInputStream();
                        //创建输出流,追加模式
                        out = new FileOutputStream(file, true);

                        //文件写入
                        int read;
                        // Copies the body in 4096-byte chunks.
                        byte[] buffer = new byte[4096];
                        while((read = in.read(buffer)) != -1)
                        {
                            out.write(buffer, 0, read);
                        }
                    }

                    //非200响应时跳过该文件，继续下一个
                    isSuccess = true;
                }
                catch (Exception e){
                    // The chain stops here: isSuccess stays false, the index does not advance, and
                    // the temp folder stays until the next downloadPatch deletes it.
                    e.printStackTrace();
                    //下载失败，不覆盖预存目录，通知JS继续
                    PatchHandler.getInstance().SendPatchDownCompleteToJs();
                }
                finally {
                    // If closing throws, run returns without advancing or signalling JS.
                    try{
                        if(out != null) out.close();
                        if(in != null) in.close();
                        if(con != null) con.disconnect();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                }

                //继续下载
                if(isSuccess){
                    Log.d(TAG, "---------------------------------->");

                    PatchHandler.getInstance().currentDownIndex ++;

                    //发送进度
                    Map<String, Object> params = new HashMap<String, Object>();
                    // Progress counts handled entries, e.g. current 1 and total 3 after the first
                    // of three files.
                    params.put("current", PatchHandler.getInstance().currentDownIndex);
                    params.put("total", PatchHandler.getInstance().downPatchDatas.size());
                    PatchHandler.getInstance().SendPatchDownProgressToJs(params);

                    startDownloadFile(preloadDir, tempDir);
                }
            }
        };
        //下载线程
        Thread t = new Thread(runnable);
        t.start();
    }

    //判断文件是否位于目录内
    private static boolean isInsideDir(File base, File target) {
        // Compares canonical paths so .. segments and symbolic links are resolved; the added
        // separator makes tempDir itself and a sibling such as temp2 fail the test. An IOException
        // counts as outside.
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    //复制一个目录及其子目录、文件到另外一个目录
    public void copyDir(String src, String dest) throws IOException {
        // Copies each child of src to the same name under dest; both paths must end with a
        // separator because names are appended directly. A file named patchCfg.json is skipped at
        // every depth.
        File srcFile = new File(src);
        String[] files = srcFile.list();

        for(int i = 0; i < files.length; i++)
            if( !files[i].equals("patchCfg.json") ) copyFile(src + files[i], dest + files[i]);
    }
    //复制一个文件或者目录到另外一个文件或者目录
    public void copyFile(String src, String dest) throws IOException {
        File srcFile = new File(src);
        File destFile = new File(dest);
        // A missing src does nothing; a file replaces dest after deleting it, and a directory is
        // created at dest and filled through copyDir, which calls back here for each child.
        boolean isDir = srcFile.isDirectory();

        if ( srcFile.exists() ) {
            if ( !isDir ) {
                deleteFile(destFile);
                FileInputStream fis = new FileInputStream(srcFile);
                FileOutputStream fos = new FileOutputStream(destFile);

                int readLen = 0;
                byte[] buf = new byte[4096];
                while((readLen = fis.read(buf)) != -1)
                    fos.write(buf, 0, readLen);

                fis.close();
                fos.close();
            }
            else {
                if( !destFile.exists() ) destFile.mkdirs();
                copyDir(src + File.separator, dest + File.separator);
            }
        }
    }
    //删除文件或者目录
    public void deleteFile(File file) {
        // Children are deleted before the directory, because File.delete does not remove a
        // non-empty directory; a missing path is ignored.
        if (file.exists()) {
            if (file.isDirectory()) {
                File files[] = file.listFiles();
                if(files != null)
                {
                    for(int i = 0; i < files.length; i++)
                        deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }




    //下载进度发送JS
    public void SendPatchDownProgressToJs(Map<String, Object> eventData) {
        // A null map sends an empty string; otherwise JS gets a JSON object such as
        // {"current":2,"total":5}.
        String jsonstring = "";
        if(eventData != null)
        {
            JSONObject jsonobject = new JSONObject(eventData);
            jsonstring = jsonobject.toString();
        }

        _nativeAndroid.callExternalInterface("patchDownProgress", jsonstring);
    }
    //下载完成发送JS
    public void SendPatchDownCompleteToJs() {
        // Sent with an empty payload on every end path: no permission, no entries, finished copy,
        // failed copy or failed download.
        _nativeAndroid.callExternalInterface("patchDownComplete", "");
    }


    /**
     * Ends with a slash; MainActivity reads the splash image from this folder and deletePatch
     * clears it.
     */
    public String getPreloadDir() {
        return GameConfig.PreloadPath + getFileDirByUrl(GameConfig.GameUrl);
    }
    private static String getFileDirByUrl(String url) {
        return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }

    public void deletePatch(){
        // Removes the whole patch folder for the current GameUrl, temp folder included.
        deleteFile(new File(getPreloadDir()));
    }

}//class end
