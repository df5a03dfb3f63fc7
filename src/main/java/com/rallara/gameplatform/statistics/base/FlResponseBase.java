/*
 * Turns an encrypted server reply into parsed fields for a subclass. decode first hands the raw
 * bytes to storeCache, then strips the status header, decrypts and decompresses. parse then builds
 * iRootJsonNode, either logs it or writes it to a file, and fills command, the result code and
 * tips, and the service info before the subclass's fetchData reads its own part. iRootJsonNode is
 * state shared by every fetch method, so those methods can only run after parse has set it. A
 * decode failure returns null, which parse treats like empty input and skips.
 */
package com.rallara.gameplatform.statistics.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.rallara.gameplatform.statistics.RallaRaGA;
import com.rallara.gameplatform.statistics.base.info.ServiceInfo;
import com.rallara.gameplatform.statistics.util.GLogUtils;
import com.valdavik.kit.file.FileUtil;
import com.valdavik.kit.protocolbase.ResponseData;
import com.valdavik.kit.secret.SimpleCipher;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FlResponseBase extends ResponseData {

    protected Context mContext = null;

    public FlResponseBase(Context context) {
        mContext = context;
    }

    @Override
    public byte[] decode(byte[] aSecretData) {
        // The raw encrypted bytes reach storeCache before decryption, so they are passed on even
        // when decryption later fails.
        storeCache(aSecretData); // 配置文件存储

        byte[] pdata = null;
        // Any exception from header removal, decryption or decompression is swallowed and null is
        // returned, which parse then ignores.
        try {
            // 解密前两个字节带了数据返回状态信息， 先去掉
            pdata = SimpleCipher
                    .decompressAfterdecrypt(SimpleCipher
                            .cancelHead(aSecretData));
        } catch (Exception e) {
        }

        return pdata;
    }

    protected JSONObject iRootJsonNode = null;

    @Override
    public void parse(byte[] aData) {
        if (aData == null || aData.length == 0)
            return;

        // If initJsonObject yields null, no field is fetched and command, code and tips keep their
        // earlier values.
        iRootJsonNode = initJsonObject(aData);
        if (null == iRootJsonNode)
            return;

        // 打印返回值
        if (iRootJsonNode.toString().length() < 4000) {
            // Replies under 4000 characters are only logged, and only when isPrintHttpData is on.
            if (RallaRaGA.isPrintHttpData)
                Log.d("FlRequest", iRootJsonNode.toString());

        } else {
            // Longer replies are written to the cache file under the save path whatever the print
            // flag says; the flag only controls the log lines.
            try {
                FileUtil.createNewFile(FileUtil.getSavePath() + "cache",
                        iRootJsonNode.toString().getBytes("UTF-8"));

                if (RallaRaGA.isPrintHttpData)
                    Log.d("FlRequest", "save succed log at : "
                            + FileUtil.getSavePath() + "/cache");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                if (RallaRaGA.isPrintHttpData)
                    Log.d("FlRequest", "saveError log at : "
                            + FileUtil.getSavePath() + "/cache");
            }
        }

        // All four fetch steps share one try block, so a JSONException in an earlier step skips
        // the later ones, including the subclass's fetchData.
        try {
            fetchCommand();
            fetchResult();
            fetchServiceInfo();
            fetchData();
        } catch (JSONException e) {
            e.printStackTrace();
            GLogUtils.d("FlRequest", "fetchCommand:error");
        }
    }

    protected void fetchCommand() throws JSONException {
        if (iRootJsonNode.has("command"))
            command = iRootJsonNode.getString("command");
    }

    /**
     * Code and tips are set only when present, so an absent key leaves the previous value in
     * place.
     */
    protected void fetchResult() throws JSONException {
        if (iRootJsonNode.has("result")) {
            JSONObject tResultJsonNode = iRootJsonNode.getJSONObject("result");
            if (null == tResultJsonNode)
                return;

            if (tResultJsonNode.has("code"))
                code = tResultJsonNode.getInt("code");

            if (tResultJsonNode.has("tips"))
                tips = tResultJsonNode.getString("tips");
        }
    }

    protected abstract void fetchData();

    /**
     * A missing or empty uid is stored as an empty string, and SendEventLog reads that empty
     * string as the sign that activation is still needed.
     */
    protected void fetchServiceInfo() throws JSONException {
        if (iRootJsonNode.has("serviceInfo")) {
            JSONObject tServiceInfo = iRootJsonNode.getJSONObject("serviceInfo");
            ServiceInfo serviceInfo = new ServiceInfo(mContext);
            if (tServiceInfo.has("resourceUpdateTime"))
                serviceInfo.resourceUpdateTime = tServiceInfo
                        .getString("resourceUpdateTime");
            if (tServiceInfo.has("activeTime"))
                serviceInfo.activeTime = tServiceInfo.getString("activeTime");
            String uid = null;
            if (tServiceInfo.has("uid"))
                uid = tServiceInfo.getString("uid");
            if (TextUtils.isEmpty(uid)) {
                serviceInfo.uid = "";
            } else {
                serviceInfo.uid = uid;
            }
            serviceInfo.writeServiseInfo(mContext);
        }
    }

}
