/*
 * Builds and shows a share panel for WeChat chats, WeChat Moments and SMS. The constructor fills
 * in a default text, title, link and image, and the setters may replace any of them. postShare
 * then registers the three platform handlers, gives the shared social service one content object
 * per platform, and opens CustomShareBoard in the centre of the activity's window. Setters must be
 * called before postShare, because the fields are read only while that call builds the content.
 */
package com.qiniu.pianpian.entity;

import android.app.Activity;
import android.view.Gravity;

import com.qiniu.pianpian.ui.activity.share.CustomShareBoard;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class WeiXinShareEntity {

    private String shareContent;
    private String title;
    private String targetUrl;
    private String imageUrl;
    private Activity mActivity;

    /**
     * Obtained from the factory by a descriptor string; setShareContent registers every platform's
     * content on this one service.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    public WeiXinShareEntity (Activity activity) {
        this.mActivity = activity;
        shareContent ="11来自友盟社会化组件（SDK）让移动应用快速整合社交分享功能-微信。http://www.umeng.com/social";
        title = "11友盟社会化分享组件-微信";
        targetUrl = "http://www.umeng.com/social";
        imageUrl = "http://www.umeng.com/images/pic/social/integrated_1.png";
    }

    private void configPlatforms() {
            addWXPlatform();

    }
    /**
     * 添加微信平台分享
     */
    private void addWXPlatform() {
        String appId = "YOUR_WEIXIN_APP_ID";
        String appSecret = "YOUR_WEIXIN_APP_SECRET";
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(mActivity,appId,appSecret);
        wxHandler.addToSocialSDK();
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(mActivity,appId,appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();
    }

    private void setShareContent() {
        // The chat and Moments content share this one image object, but the SMS content carries
        // text only.
        UMImage urlImage = new UMImage(mActivity.getApplicationContext(), imageUrl);
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(shareContent);
        weixinContent.setTitle(title);
        weixinContent.setTargetUrl(targetUrl);
        weixinContent.setShareMedia(urlImage);
        mController.setShareMedia(weixinContent);

        // 设置朋友圈分享的内容
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(shareContent);
        circleMedia.setTitle(title);
        circleMedia.setShareMedia(urlImage);
        circleMedia.setTargetUrl(targetUrl);
        mController.setShareMedia(circleMedia);

        SmsShareContent sms = new SmsShareContent();
        // SMS has no separate title or link field, so the three values are joined with newlines:
        // title A, text B and link C become A, B and C on three lines.
        sms.setShareContent(formatShareContent(title,shareContent,targetUrl));
        mController.setShareMedia(sms);

    }
    public void postShare(){
        //细节配置方法
        configPlatforms();
        //设置分享内容
        setShareContent();

        CustomShareBoard shareBoard = new CustomShareBoard(mActivity);
        // Gravity.CENTER with zero x and y offsets places the popup in the middle of the
        // activity's decor view.
        shareBoard.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }


    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }


    private String formatShareContent(String titleString, String shareContent, String urlString) {
        return titleString + "\n" + shareContent + "\n" + urlString;
    }
}
