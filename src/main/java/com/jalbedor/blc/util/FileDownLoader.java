/*
 * Downloads a URL into a file under ChargeSite/assets on external storage, and reports free space
 * on a partition. downloadFile calls getPath, which creates the directories and an empty target
 * file. It then copies the HTTP response stream into that file and returns its path.
 */
package com.jalbedor.blc.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownLoader {

	public String downloadFile(String url,String fileName) throws Exception{

		InputStream in = null;
		FileOutputStream out = null;
		String path;
		try{
			URL mURL = new URL(url);
			HttpURLConnection con = (HttpURLConnection)mURL.openConnection();
			in = con.getInputStream();


			path = getPath(fileName);
			File fileOut = new File(path);
			out = new FileOutputStream(fileOut);
			byte[] bytes = new byte[1024];
			int c;
			// Copies in 1024-byte chunks. read returns -1 at end of stream, and only the c bytes
			// actually read from each chunk are written.
			while ((c = in.read(bytes)) != -1) {
				out.write(bytes, 0, c);
			}
		} catch (MalformedURLException e) {
			throw new Exception(e);
		} catch (IOException e) {
			Log.e("down", e.getMessage(), e);
			throw new Exception(e);
		} finally {
			// Both streams are closed here even after a failure. A close error is rethrown wrapped
			// and replaces any exception thrown earlier.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				throw new Exception(e);
			}
		}

		return path;
	}

	//sd卡路径+/ChargeSite/assets/文件名
	public static String getPath(String fileName){
		String path = getExternalStoragePath();
		String path_site = path + "/ChargeSite";
		String path_site_asset =path_site + "/assets";
		// fileName is appended with no separator, so it needs a leading slash: "/a.apk" gives
		// <storage>/ChargeSite/assets/a.apk.
		path = path_site_asset + fileName;
		File file_site = new File(path_site);
		File file_asset = new File(path_site_asset);
		if (!file_site.isDirectory()) {
			file_site.mkdir();	
		}
		if (!file_asset.isDirectory()) {
			file_asset.mkdir();
		}
		File f = new File(path);
		if (!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}


	// 获取SD卡的路径
	public static String getExternalStoragePath() {
		// Stays empty when storage is not mounted or not writable, so paths built from it start at
		// /ChargeSite.
		String path = "";
		// 是否有SD卡
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				&& Environment.getExternalStorageDirectory().canWrite()) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return path;
	}

	/**
	 * 获取某一目录分区的剩余空间大小
	 * 
	 * @param filePath
	 * @return 剩余字节数
	 */
	public static long getAvailableStore(String filePath) {
		// 获取该路径所在分区的信息
		StatFs statFs = new StatFs(filePath);
		// 获取block的大小
		long blocSize = statFs.getBlockSize();
		// 空闲的Block的数量
		long availaBlock = statFs.getAvailableBlocks();
		// Free bytes are the available blocks times the block size; for example, 1000 blocks of
		// 4096 bytes gives 4,096,000.
		long availableSpare = availaBlock * blocSize;
		return availableSpare;
	}

}
