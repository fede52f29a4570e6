package com.calvavik.common;

import com.calvavik.modules.message.domain.Message;
import com.calvavik.modules.oldtime.domain.Comment;
import com.calvavik.modules.oldtime.domain.MoodPublishResult;
import com.calvavik.modules.oldtime.fragment.domain.Mood;
import com.calvavik.modules.oldtime.fragment.domain.MoodPublic;
import com.calvavik.modules.oldtime.fragment.domain.UserInfo;
import com.calvavik.modules.setting.domain.Version;
import com.calvavik.modules.user.domain.UserBasicInfo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * 服务器接口：code 1 成功，-2 需重新登录，其他为失败（msg 说明）
 */
public interface ApiInterface {

    @GET("version/info")
    Observable<Result<Version>> getVersionInfo(@Query("versionCode") int versionCode, @Query("taste") boolean taste);

    @FormUrlEncoded
    @POST("user/login")
    Observable<Result<UserBasicInfo>> userLogin(@Field("account") String account, @Field("password") String password, @Field("type") int type);

    @FormUrlEncoded
    @POST("user/register/code")
    Observable<Result<String>> userRegisterCode(@Field("email") String email);

    @FormUrlEncoded
    @POST("user/register")
    Observable<Result<String>> userRegister(@Field("code") String code, @Field("password") String password);

    @FormUrlEncoded
    @POST("user/password/reset/code")
    Observable<Result<String>> userPasswordResetCode(@Field("email") String email);

    @FormUrlEncoded
    @POST("user/password/reset")
    Observable<Result<String>> userPasswordReset(@Field("code") String code, @Field("password") String password);

    @FormUrlEncoded
    @POST("user/password/update")
    Observable<Result<String>> userPasswordUpdate(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

    @GET("user/info")
    Observable<Result<UserInfo>> getUserInfo(@Query("userId") int userId);

    @GET("user/mood/public")
    Observable<Result<ArrayList<Mood>>> getUserMoodPublic(@Query("userId") int userId, @Query("flag") int flag, @Query("num") int num);

    @GET("mood/private")
    Observable<Result<ArrayList<Mood>>> getContentMoodPrivate(@Query("flag") int flag, @Query("num") int num);

    @GET("mood/public")
    Observable<Result<ArrayList<MoodPublic>>> getContentMoodPublic(@Query("flag") int flag, @Query("num") int num);

    @GET("mood/details")
    Observable<Result<MoodPublic>> getContentMoodDetails(@Query("contentId") int contentId);

    @FormUrlEncoded
    @POST("mood/publish")
    Observable<Result<MoodPublishResult>> publishMood(@Field("attribute") int attribute, @Field("text") String text,
                                                      @Field("imgUrl") String imgUrl, @Field("location") String location);

    @FormUrlEncoded
    @POST("mood/delete")
    Observable<Result<String>> deleteContentMood(@Field("contentId") int contentId);

    @FormUrlEncoded
    @POST("mood/like")
    Observable<Result<String>> addContentLike(@Field("contentId") int contentId);

    @GET("mood/like/is")
    Observable<Result<Boolean>> isContentLike(@Query("contentId") int contentId);

    @GET("mood/comment")
    Observable<Result<ArrayList<Comment>>> getContentComment(@Query("contentId") int contentId, @Query("flag") int flag, @Query("num") int num);

    @FormUrlEncoded
    @POST("mood/comment/add")
    Observable<Result<String>> addContentComment(@Field("contentId") int contentId, @Field("text") String text);

    @FormUrlEncoded
    @POST("mood/inform")
    Observable<Result<String>> addInform(@Field("contentId") int contentId, @Field("userId") Integer userId);

    @GET("message")
    Observable<Result<List<Message>>> getMessage(@Query("flag") int flag, @Query("num") int num);

    @FormUrlEncoded
    @POST("feedback")
    Observable<Result<String>> addFeedbackInfo(@Field("userId") int userId, @Field("contact") String contact, @Field("text") String text);
}
