/*
 * Wraps the WeChat SDK as a process-wide singleton for sharing text, web-page cards and music to a
 * chat or to the timeline. The constructor registers the app and records the installed client's
 * supported API level, which isSupportTimeline compares with a fixed threshold. Each send method
 * checks that the client is installed, builds a WXMediaMessage with a scaled thumbnail where
 * needed, wraps it in a request with a unique transaction and hands it to the SDK. Results come
 * back through handleIntent to onResp, which shows a toast. unRegisterApp leaves api null, so it
 * must be the last call on this instance.
 */
package com.im20.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.dorsarix.R;
import com.dorsarix.image.ImageLoader;

public class Weixin implements IWXAPIEventHandler{
	public static final String TAG = "WEIXIN";
	private final String APP_ID = "YOUR_WEIXIN_APP_ID";

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    // 图片微信消息体的缩放大小
    private static final int THUMB_SIZE_WIDTH = 100;
    private static final int THUMB_SIZE_HEIGHT = 160;
    // 音乐消息体的缩放大小
    private static final int THUMP_SIZE_WITH_ADUIO = 100;

	/**
	 * Created on the first getInstance call without synchronization; the context passed then is
	 * kept for every later toast.
	 */
	private static Weixin instance;
	private Context mContext;
	
	private IWXAPI api;
    private boolean isTimeLine;
    private int wxSdkVersion;
	

	
	private Weixin(Context context) {
		this.mContext = context;
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		api.registerApp(APP_ID);
		wxSdkVersion = api.getWXAppSupportAPI();
	}
	
	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static Weixin getInstance(Context context) {
		if(instance == null) instance = new Weixin(context);
		return instance;
	}
	
	/**
	 * Hands an incoming intent to the SDK with this object as the handler, which leads to onReq or
	 * onResp.
	 */
	public void handleIntent(Intent intent) {
		api.handleIntent(intent, this);
	}

    public boolean hasInstalled() {
        return api.isWXAppInstalled();
    }
	public void unRegisterApp() {
		api.unregisterApp();
		api = null;
	}
	
	/**
	 * 分享音频
	 * @param title
	 * @param imageUrl
	 * @param musicUrl
	 */
	public void sendImageWithAudio(String title, String imageUrl, String musicUrl) {
		// Defaults to sharing into a chat session rather than the timeline.
		sendImageWithAudio(title, imageUrl, musicUrl, false);
	}
	
	/**
	 * 分享音频
	 * @param title
	 * @param imageUrl
	 * @param audioUrl
	 * @param isTimeLine
	 */
	public void sendImageWithAudio(String title, String imageUrl, String audioUrl, boolean isTimeLine) {
		if(!hasInstalled()) {
			Toast.makeText(mContext, "没有安装微信", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Shares only if the image is already in the cache under this tag; otherwise the method
		// does nothing.
		Bitmap bmp = ImageLoader.getInstance().getImageCache().getImage(imageUrl, TAG);
		if(bmp != null) {
			WXMusicObject music = new WXMusicObject();
			
			//音频地址的扩展名替换为mp3
			int pos = audioUrl.lastIndexOf('.');
			music.musicUrl = audioUrl.substring(0, pos+1) + "mp3";
			
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			if(title!=null)
				msg.title = title;
			else
				msg.title = "一段有趣的记录";
			
			int width = THUMP_SIZE_WITH_ADUIO;
			// Width is fixed at 100 and height keeps the aspect ratio in integer math, capped at
			// 160: 400x300 gives 300*100/400 = 75, while 200x600 gives 300, cut to 160.
			int height = bmp.getHeight()*THUMP_SIZE_WITH_ADUIO/bmp.getWidth();
			if(height > THUMB_SIZE_HEIGHT) {
				height = THUMB_SIZE_HEIGHT;
			}
				
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			// The flag chooses between the timeline scene and a chat session scene.
			req.scene = isTimeLine? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			bmp.recycle();
		}
	}
	
	public void sendText(String text) {
		sendText(text, false);
	}
	
	public void sendText(String text, boolean isTimeLine) {
		if(!hasInstalled()) {
			Toast.makeText(mContext, "没有安装微信", Toast.LENGTH_LONG).show();
			return;
		}
		
		WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = isTimeLine? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
	}
	
	public void setImage(String title, String imageUrl) {
		setImage(title, imageUrl, false);
	}
	
	public void setImage(String title, String imageUrl, boolean isTimeLine) {
		if(!hasInstalled()) {
			Toast.makeText(mContext, "没有安装微信", Toast.LENGTH_LONG).show();
			return;
		}
		
		Bitmap bmp = ImageLoader.getInstance().getImageCache().getImage(imageUrl, TAG);
		if(bmp != null) {
			WXWebpageObject webpage = new WXWebpageObject();
			// The card always links to the same fixed site; only the title and thumbnail vary with
			// the arguments.
			webpage.webpageUrl = "http://www.wuliwuli.com";
			
			WXMediaMessage msg = new WXMediaMessage(webpage);
			if(title!=null)
				msg.title = title;
			
			
			int width = THUMB_SIZE_WIDTH;
			// Same scaling rule as for audio: width 100, height proportional, capped at 160.
			int height = bmp.getHeight()*THUMB_SIZE_WIDTH/bmp.getWidth();
			if(height > THUMB_SIZE_HEIGHT) {
				height = THUMB_SIZE_HEIGHT;
			}
                
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			
			req.message = msg;
			req.scene = isTimeLine? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			bmp.recycle();
		}
	}
	
	/**
	 * The level is read once in the constructor, so a client update while the app runs is not
	 * seen; below the threshold a toast is shown and false is returned.
	 */
	public boolean isSupportTimeline() {
		boolean bResult = false;
		if(wxSdkVersion>= TIMELINE_SUPPORTED_VERSION) {
			bResult = true;
		} else {
			bResult = false;
			Toast.makeText(mContext, "当前微信版本不支持共享到朋友圈", Toast.LENGTH_LONG).show();
		}
		
		return bResult;
	}
	
	private String buildTransaction(final String type) {
        // Type prefix plus the millisecond count, so two calls with the same type in one
        // millisecond get the same transaction id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

	// ----------------------------------
	//	IWXAPIEventHandler callback
	// ----------------------------------
	@Override
	public void onReq(BaseReq arg0) {}

	//微信的响应回调，根据错误码提示结果
	@Override
	public void onResp(BaseResp resp) {
		// The three known codes map to their own string resources and every other code to the
		// unknown message.
		int result = 0;
		
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}
		
		Toast.makeText(mContext, mContext.getResources().getString(result), Toast.LENGTH_LONG).show();
	}
}
