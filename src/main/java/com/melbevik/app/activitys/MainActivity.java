/*
 * Hosts the app in a WebView and, on each creation, checks a remote XML file for a different
 * version. CheckVersionTask runs off the main thread, stores the parsed result in info and posts
 * message 1 to handler, which shows the update dialog. Choosing Yes starts downLoadApk, whose
 * worker thread downloads the APK, compares its signatures with the installed app's, and then
 * launches the installer or deletes the file. MyWebViewClient sets controll on each navigation,
 * and onKeyDown reads it to choose between going back and the two-press exit.
 */
package com.melbevik.app.activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melbevik.app.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends FragmentActivity {
	private WebView webView;        //网页加载控件
	private RelativeLayout netError;//加载失败页面
	private ProgressBar pb;         //顶部进度条
	private String loadUrl;         //当前加载的页面
	private ProgressDialog pd;      //下载APK显示的进度条
	/**
	 * Set by MyWebViewClient on each intercepted link and read by onKeyDown; it is 1 on the three
	 * top-level pages and after a tel: link.
	 */
	private int controll = 0;       //0:返回操作，1:退出操作
	/**
	 * Time in ms of the last back press that showed the exit toast; 0 means there has been none
	 * yet.
	 */
	private long exitTime = 0;      //退出时间
	/* 服务器地址 */
	private String path = "http://portal.example/app/index.php";
	/**
	 * Filled by CheckVersionTask on its worker thread, then read by showUpdateDialog and
	 * downLoadApk.
	 */
	private UpdateInfo info;        //版本信息对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();// 控件初始化
		/* 检查版本 */
		new Thread(new CheckVersionTask()).start();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		netError  = (RelativeLayout) findViewById(R.id.net_error);
		pb        = (ProgressBar)findViewById(R.id.pb_horizontal);
		webView   = (WebView) findViewById(R.id.webView_main);
		webView.getSettings().setJavaScriptEnabled(true);
		// Serves a cached page whenever a copy exists, even a stale one, and goes to the network
		// only otherwise.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.loadUrl(path);
		webView.setWebViewClient(new MyWebViewClient());// 自定义webview辅助类
		webView.setWebChromeClient(new MyWebChromeClient());// 自定义webChrome辅助类
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled result reloads the start page and hides the error layout shown by
		// onReceivedError.
		if(resultCode==RESULT_CANCELED){
			webView.loadUrl(path);
			netError.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		/* WebView 返回操作 */
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			netError.setVisibility(View.GONE);// 隐藏出错界面
			if(controll==0){
				webView.goBack();// 返回上一页面
			}else if(controll==1){
				exit();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/* 退出方法 */
	private void exit() {
		// Two back presses within 2000 ms close the app. A press at 10000 ms with exitTime 0 only
		// shows the toast and stores 10000; a press at 11500 ms then finds a gap of 1500 and
		// finishes.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}

	/* handler */
	private Handler handler = new Handler() {
		// The Handler is created while the activity is constructed on the main thread, so this
		// runs on the UI thread even though message 1 comes from CheckVersionTask.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// 弹出窗口
				showUpdateDialog();
			} else if (msg.what == 2) {
			}
		}
	};

	public class CheckVersionTask implements Runnable {
		public void run() {
			try {
				InputStream is = getInputStream(getResources().getString(R.string.update_apk_url));
				if (is == null) {
					Log.i("HLH", "解析失败");
				} else {
					info = UpdateInfoParser.getVersion(is);
					Log.i("HLH", info.getVersion() + "------");

					// Compares version names as plain strings, so any difference triggers the
					// dialog, including a server version lower than the installed one.
					if (!info.getVersion().equals(getAppVersion())) {
						Log.i("HLH", "版本不一样");
						handler.sendEmptyMessageDelayed(1, 0);
					} else {
						Log.i("HLH", "版本一样");
					}
				}
			} catch (Exception e) {
				// Any failure lands here, such as a null result from the parser or an unknown
				// package name; it is printed and no dialog appears.
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * 从远程服务器获取更新xml
	 */
	public static InputStream getInputStream(String url) {
		InputStream is = null;
		try {
			HttpPost httpRequest = new HttpPost(url);
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter("http.connection.timeout", 10000);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			// BufferedHttpEntity copies a body that cannot be re-read into memory, so the returned
			// stream stays usable after the client call. On protocol or I/O errors this method
			// returns null instead.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
			is = bufHttpEntity.getContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	/**
	 * 更新提示框
	 */
	public void showUpdateDialog() {
		// Reads info, so it must run only after CheckVersionTask has set it. The description
		// becomes the dialog text, and Yes calls downLoadApk.
		new AlertDialog(this).builder().setTitle(getString(R.string.updata))
				.setMsg(info.getDescription())
				.setPositiveButton(getString(R.string.Yes), new View.OnClickListener() {
					public void onClick(View v) {
						downLoadApk();
					}
				}).setNegativeButton(getString(R.string.No), new View.OnClickListener() {
					public void onClick(View v) {
					}
				}).show();
	}

	/**截取文件名**/
	 public String getFileName(String url){
         return url.substring(url.lastIndexOf("/")+1);
  }
	protected void downLoadApk() {
		// 进度条
		pd = new ProgressDialog(this);
		pd.setTitle(R.string.updata);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();

		// The target is the root of external storage, named by the last segment of the APK URL;
		// this path is built before the mounted check.
		final File file = new File(Environment.getExternalStorageDirectory(),
				DownloadFromService.getFileName(info.getApkurl()));
		// When storage is not mounted, the progress dialog is closed at once and nothing is
		// downloaded.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new Thread() {
				@Override
				public void run() {
					File savefile = DownloadFromService.download(info.getApkurl(),
							file.getAbsolutePath(), pd);
					if (savefile != null) {
						// A downloaded file is installed only if its signatures match the running
						// app's; otherwise it is deleted, and a failed download leaves nothing to
						// install.
						if (isSignedAsThisApp(savefile)) {
							installApk(savefile);
						} else {
							savefile.delete();
						}
					}
					pd.dismiss(); // 结束掉进度条对话框
				}
			}.start();
		} else {
			pd.dismiss();
		}
	}

	/**
	 * 检查下载的APK与当前应用使用相同的签名
	 */
	private boolean isSignedAsThisApp(File file) {
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo archive = packageManager.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = packageManager.getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			// An unreadable archive, or a missing signature list on either side, counts as a
			// mismatch.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			// Arrays.equals compares the signatures pairwise in order, so both sets must have the
			// same length and the same order.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	protected void installApk(File file) {
		SharedPreferencesTools.put(this, "isFirstIn", "true");
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An ACTION_VIEW intent with the APK MIME type hands the file to the system installer, and
		// the activity then finishes.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}
	
	/**
	 * 获取当前应用程序的版本号
	 */
	private String getAppVersion() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}
	
	/**
	 * 自定义WebViewClient辅助类：
	 *    1.加载链接；
	 *    2.页面完成显示和隐藏进度条；
	 *    3.网络错误，显示出错界面。
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			loadUrl = url;// 当前连接
			/* 各个界面控制退出操作 */
			if(loadUrl.equals(path)||loadUrl.equals("http://portal.example/app/zixunlist.php")
					||loadUrl.equals("http://portal.example/app/ask/person.php")){
				// The start page and the two other top-level pages set controll to 1, so the back
				// key exits instead of navigating.
				controll = 1;
				view.loadUrl(url);
				/* 执行拨打电话操作 */
			}else if(loadUrl.startsWith("tel:")){
				controll = 1;
				// tel: links go to the system as an ACTION_VIEW intent rather than into the
				// WebView.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));  
	            startActivity(intent); 
				/* 执行WebView返回操作 */
			}else{
				controll = 0;
				view.loadUrl(url);
			}
			// Returning true tells the WebView the link is handled, since each branch loads it or
			// starts an intent itself.
			return true;
		};
		/* 开始加载页面 */
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webView.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);
		}

		/* 页面加载结束 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			webView.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}

		/* 页面加载失败后调用，显示出错界面 */
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			webView.loadUrl("");
			// The error layout stays visible until a back press or a canceled activity result
			// hides it.
			netError.setVisibility(View.VISIBLE);
		};
	}
	
	/**
	 * 自定义WebChromeClient辅助类
	 */
	class MyWebChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(newProgress==100){// 进度为百分之百时显示WebView
				webView.setVisibility(View.VISIBLE);			
				pb.setVisibility(View.GONE);
			}else{
				if(pb.getVisibility() == View.GONE){// 进度不为百分之百时显示ProgressBar
					pb.setVisibility(View.VISIBLE);
				}		
				// Scales the 0–100 progress by 100, so 45 becomes 4500.
				pb.setProgress(newProgress*100);// 设置ProgressBar值
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
