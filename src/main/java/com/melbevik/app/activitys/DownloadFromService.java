/*
 * Fetches a remote file with an HTTP POST and streams it to a local path, reporting the bytes
 * written to a ProgressDialog. The caller gets the File, or null on failure; getFileName derives
 * the local name from the URL's last path segment.
 */
package com.melbevik.app.activitys;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadFromService {
	/**
	 * 下载apk到本地
	 * @param path 远程路径
	 * @param targetPath 本地路径
	 * @param pd 进度条
	 * @return 下载的文件，失败时为null
	 */
	public static File download(String path, String targetPath, ProgressDialog pd) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(path);
			HttpResponse response = httpClient.execute(httpPost);
			// Only a 200 response is saved; any other status falls through to return null without
			// touching the target file.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				// 设置进度条最大值
				pd.setMax((int) entity.getContentLength());
				if (entity != null) {
					File file = new File(targetPath);
					try (InputStream is = entity.getContent();
							FileOutputStream fout = new FileOutputStream(file)) {
						byte[] buffer = new byte[1024];
						int len;
						int sum = 0;// 总共下载的大小
						// Copies in 1024-byte chunks, setting progress to the running byte total
						// and pausing 10 ms per chunk.
						while ((len = is.read(buffer)) != -1) {
							fout.write(buffer, 0, len);
							sum = sum + len;
							// 设置进度条当前值
							pd.setProgress(sum);
							// 线程等待
							Thread.sleep(10);
						}
						// 刷新缓存
						fout.flush();
					}
					// 返回文件
					return file;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 删除下载了一半的文件
			new File(targetPath).delete();
		}
		return null;
	 }
	
	/**
	 * 从服务器路径截取文件名称  
	 */
	public static String getFileName(String url){
		// Keeps what follows the last slash, so "a/b/app.apk" gives "app.apk"; with no slash
		// lastIndexOf is -1 and the whole string is returned.
		return url.substring(url.lastIndexOf("/")+1);
	}
}
