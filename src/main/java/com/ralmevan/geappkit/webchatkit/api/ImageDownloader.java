/*
 * Downloads the picture behind an image chat message into the cache and attaches it to that
 * message. downloadImage parses the message content into an ImageMessage, and
 * ImageApiClient.fetchImage resolves its id to an image URL. downloadFromUrl then fetches that URL
 * with this class's own client and writes the bytes to a file named after the server message id.
 * Next it hands the file to FileProvider.saveImage, loads it back as a bitmap and passes the
 * bitmap to ChatMessageManager. Status changes and the final attach happen only when
 * shouldDownload finds the message in the chat that is open at that moment.
 */
package com.ralmevan.geappkit.webchatkit.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import okio.BufferedSink;
import okio.Okio;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.webchatkit.cache.ChatMessageManager;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.models.ImageMessage;
import com.ralmevan.geappkit.webchatkit.models.ImageRef;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;
import com.ralmevan.geappkit.webchatkit.providers.FileProvider;
import com.ralmevan.geappkit.webchatkit.providers.UserProvider;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageDownloader
{
    private static ImageDownloader instance;
    private static final Object LOCK = new Object();
    /**
     * Built once in the constructor; it carries no auth interceptor, so downloadFromUrl adds the
     * Authorization header itself.
     */
    private OkHttpClient client;

    public static ImageDownloader getInstance()
    {
        synchronized(LOCK)
        {
            if(instance == null)
            {
                instance = new ImageDownloader();
            }

            return instance;
        }
    }

    /**
     * Keeps the base client's settings and sets 10-second connect and write timeouts and a
     * 30-second read timeout for image bodies.
     */
    private ImageDownloader()
    {
        OkHttpClient.Builder baseClient = ApiProvider.getInstance().getClient().newBuilder();
        baseClient.connectTimeout(10, TimeUnit.SECONDS);
        baseClient.writeTimeout(10, TimeUnit.SECONDS);
        baseClient.readTimeout(30, TimeUnit.SECONDS);
        this.client = baseClient.build();
    }

    /**
     * Three ways end in onDownloadFailed: content that does not parse into an ImageMessage, an
     * image id of 0 or less, and an error from fetchImage.
     */
    public void downloadImage(final ChatMessage message)
    {
        ImageMessage imageMessage = ImageMessage.fromJson(
                message.getMessageData().getContent());
        if(imageMessage != null)
        {
            if(imageMessage.getImageId() > 0)
            {
                ImageApiClient.getInstance().fetchImage(
                        imageMessage.getImageId(),
                        new ApiCallback<ImageRef>()
                        {
                            @Override
                            public void onSuccess(ImageRef result)
                            {
                                downloadFromUrl(message, result.getImageUrl());
                            }

                            @Override
                            public void onError(ApiError error)
                            {
                                onDownloadFailed(message);
                            }
                        });
            }
            else
            {
                onDownloadFailed(message);
            }
        }
        else
        {
            onDownloadFailed(message);
        }
    }

    /**
     * Marks the message failed by its server id, but only if it is in the open chat; otherwise its
     * status is left as it was.
     */
    private void onDownloadFailed(final ChatMessage message)
    {
        if(shouldDownload(message))
        {
            ChatMessageManager.getInstance().updateStatusByServerId(
                    message.getMessageData().getMessageId(),
                    MessageStatus.ChatMessageStatusDownloadFailed);
        }
    }

    /**
     * Runs on an OkHttp callback thread after fetchImage succeeds.
     */
    private void downloadFromUrl(final ChatMessage message, String url)
    {
        Request.Builder builder = new Request.Builder().url(url);
        // The header is added only when the app is authenticated and UserProvider.getAuthToken()
        // is non-empty. It uses the same Token form as ImageApiClient.
        if (AppContextHolder.getInstance().isAuthenticated()) {
            if (!TextUtils.isEmpty(UserProvider.getInstance().getAuthToken())) {
                builder.addHeader("Authorization", String.format(
                        "Token %s",
                        UserProvider.getInstance().getAuthToken()));
            }
        }
        Request request = builder.build();

        // Set before the call is enqueued, so a failed status from the callbacks always lands
        // after it.
        if(shouldDownload(message))
        {
            ChatMessageManager.getInstance().updateStatusByServerId(
                    message.getMessageData().getMessageId(),
                    MessageStatus.ChatMessageStatusDownloading);
        }

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                onDownloadFailed(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try(ResponseBody body = response.body())
                {
                    if(!response.isSuccessful())
                    {
                        onDownloadFailed(message);
                    }
                    else
                    {
                        // The file name comes from the server message id: 57 gives 57.jpg in the
                        // cache dir. The same id keys saveImage, loadBitmap and attachImage, so
                        // two downloads for one id share a file.
                        final int messageId = message.getMessageData().getMessageId();
                        String imageFileName = String.format(
                                Locale.US,"%d.jpg", messageId);

                        File targetFile = new File(
                                AppContextHolder.getInstance().getContext().getCacheDir(),
                                imageFileName);
                        // Removes a file left by an earlier download of the same message before
                        // writing the new body.
                        if(targetFile.exists())
                        {
                            targetFile.getCanonicalFile().delete();
                        }
                        // The whole body is written and the sink closed before saveImage reads the
                        // file. A failed write closes the sink too and marks the download failed.
                        try(BufferedSink sink = Okio.buffer(
                                Okio.sink(targetFile)))
                        {
                            // Drains the whole response source into the file; body and
                            // response.body() refer to the same body here.
                            sink.writeAll(response.body().source());
                        }
                        catch(IOException e)
                        {
                            onDownloadFailed(message);
                            return;
                        }

                        // A false result marks the download failed; the bitmap is loaded only
                        // after a successful save.
                        if(FileProvider.getInstance().saveImage(
                                targetFile, messageId))
                        {
                            // Re-evaluated here, after the network wait, against whichever chat is
                            // open now.
                            if(shouldDownload(message))
                            {
                                Bitmap bitmap = FileProvider.getInstance()
                                        .loadBitmap(messageId);
                                // A null bitmap attaches nothing and sets no failed status.
                                if(bitmap != null)
                                {
                                    ChatMessageManager.getInstance().attachImage(
                                            messageId, bitmap);
                                }
                            }
                        }
                        else
                        {
                            onDownloadFailed(message);
                        }
                    }
                }
            }
        });
    }

    // True when the message belongs to the chat that is currently open.
    private boolean shouldDownload(final ChatMessage message)
    {
        // The open chat id is compared with both ends of the message: with chat 7 open, sender 7
        // and receiver 3 gives true, while sender 3 and receiver 9 gives false.
        return ChatMessageManager.getInstance().getCurrentChatId()
                == message.getMessageData().getSenderId() ||
                ChatMessageManager.getInstance().getCurrentChatId()
                        == message.getMessageData().getReceiverId();
    }
}
