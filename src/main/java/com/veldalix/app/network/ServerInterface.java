/*
 * Describes the server's HTTP API as a Retrofit interface. Retrofit generates the implementation,
 * joins each annotated path to its configured endpoint, and fills in path, query and body values
 * from the arguments. It then turns the reply into the app's Response wrapper around the typed
 * payload named in each signature. Because every method declares a return type, each call blocks
 * the calling thread until the reply arrives. Endpoints cover configuration, account and login,
 * communities, chat and dialogs, location, user profiles and venues; the interface holds no state
 * of its own.
 */
package com.veldalix.app.network;

import com.veldalix.app.services.v1.LoginData;
import com.veldalix.app.services.v1.RequestIntroUpdate;
import com.veldalix.app.services.v1.RequestJoinCommunity;
import com.veldalix.app.services.v1.RequestMessage;
import com.veldalix.app.services.v1.RequestPushToken;
import com.veldalix.app.services.v1.Response;
import com.veldalix.app.services.v1.ResponseAllData;
import com.veldalix.app.services.v1.ResponseCommunities;
import com.veldalix.app.services.v1.ResponseCommunityDialogs;
import com.veldalix.app.services.v1.ResponseCommunityInfo;
import com.veldalix.app.services.v1.ResponseCommunityJoin;
import com.veldalix.app.services.v1.ResponseCommunityJoinInfo;
import com.veldalix.app.services.v1.ResponseCommunityLocation;
import com.veldalix.app.services.v1.ResponseCommunityNearby;
import com.veldalix.app.services.v1.ResponseConfiguration;
import com.veldalix.app.services.v1.ResponseDialogs;
import com.veldalix.app.services.v1.ResponseExtraUserInfo;
import com.veldalix.app.services.v1.ResponseGreets;
import com.veldalix.app.services.v1.ResponseInterestIds;
import com.veldalix.app.services.v1.ResponseInterests;
import com.veldalix.app.services.v1.ResponseLogin;
import com.veldalix.app.services.v1.ResponseMessage;
import com.veldalix.app.services.v1.ResponseMessages;
import com.veldalix.app.services.v1.ResponseNearby;
import com.veldalix.app.services.v1.ResponseOk;
import com.veldalix.app.services.v1.ResponseUser;
import com.veldalix.app.services.v1.ResponseUserVerification;
import com.veldalix.app.services.v1.ResponseVenue;
import com.veldalix.app.services.v1.ResponseVenues;
import com.veldalix.app.services.v1.UserLocation;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface ServerInterface {

	/**
	 * Primitive doubles are always sent as query parameters, with latitude first here; several
	 * methods below take longitude first, so argument order differs between them.
	 */
	@GET("/configuration") public Response<ResponseConfiguration> configuration(@Query("latitude") double latitude, @Query("longitude") double longitude);
	@GET("/interests") public Response<ResponseInterests> interests();
	
	@POST("/userstatus") public Response<ResponseUserVerification> userStatus();
	@POST("/authenticate") public Response<ResponseUserVerification> userVerification();
	@POST("/login") public Response<ResponseLogin> login(@Body LoginData login);
	/**
	 * The list of interest ids itself is the request body, not wrapped in another object.
	 */
	@POST("/interests") public Response<ResponseInterestIds> updateInterests(@Body List<String> interestIds);
	@POST("/user/intro") public Response<ResponseUser> updateIntro(@Body RequestIntroUpdate introUpdate);
	/**
	 * Sent as a multipart request with one part named userpic; the TypedFile supplies the MIME
	 * type and the file content, as built for instance by ImageUtils.buildTypedFile.
	 */
	@Multipart @POST("/user/userpic") public Response<ResponseUser> uploadImage(@Part("userpic") TypedFile userpic);
	@POST("/pushToken/android") public Response<ResponseOk> updateGCMToken(@Body RequestPushToken pushTokenBody);
	@POST("/signout") public Response<ResponseOk> signout();
	
	@GET("/community/list") public Response<ResponseCommunities> communitiesList();
	@GET("/community/{communityId}/dialogs") public Response<ResponseCommunityDialogs> communityDialogs(@Path("communityId") String communityId);
	@GET("/community/{communityId}/info") public Response<ResponseCommunityInfo> communityInfo(@Path("communityId") String communityId);
	@GET("/community/{communityId}/nearby") public Response<ResponseCommunityNearby> communityNearby(@Path("communityId") String communityId);
	
	/**
	 * The trailing slash is part of the path as sent, unlike the join endpoint below, which has
	 * none.
	 */
	@GET("/community/{communityId}/join/info/") public Response<ResponseCommunityJoinInfo> communityJoinInfo(@Path("communityId") String communityId);
	@POST("/community/{communityId}/join") public Response<ResponseCommunityJoin> communityJoin(@Path("communityId") String communityId, @Body RequestJoinCommunity joinCommunity);
	/**
	 * Same body and reply types as communityJoin; only the path differs.
	 */
	@POST("/community/{communityId}/joinGlobal") public Response<ResponseCommunityJoin> communityJoinGlobal(@Path("communityId") String communityId, @Body RequestJoinCommunity joinCommunity);

	@POST("/community/{communityId}/leave") public Response<ResponseOk> communityLeave(@Path("communityId") String communityId);
	
	/**
	 * pageNo is boxed: in Retrofit a null query value is left out of the URL, so passing null
	 * sends no page number at all.
	 */
	@GET("/community/{communityId}/pagedmembers") public Response<ResponseAllData> communityMembersData(@Path("communityId") String communityId, @Query("pageNo") Integer pageNo);
	@GET("/community/{communityId}/pageddialogs") public Response<ResponseAllData> communityDialogsData(@Path("communityId") String communityId, @Query("pageNo") Integer pageNo);
	
	/**
	 * lastUpdate is a primitive long and is therefore always sent, even when zero.
	 */
	@GET("/chat/{withUserId}") public Response<ResponseMessages> history(@Path("withUserId") String withUserId, @Query("lastUpdate") long lastUpdate);
	@GET("/chat/{companionId}/read") public Response<ResponseOk> read(@Path("companionId") String companionId);
	@GET("/dialogs/") public Response<ResponseDialogs> dialogs();
	@GET("/inPublicCommunity") public Response<ResponseCommunityLocation> communityLocation(@Query("latitude") double latitude, @Query("longitude") double longitude);
	@GET("/global/dialogs") public Response<ResponseAllData> globalDialogs(@Query("pageNo") Integer pageNo);
	/**
	 * Takes longitude before latitude; any of the four boxed values left null is dropped from the
	 * query string.
	 */
	@GET("/global/members") public Response<ResponseAllData> globalMembers(@Query("longitude") Double longitude, @Query("latitude") Double latitude, @Query("accuracy") Double accuracy, @Query("pageNo") Integer pageNo);
	/**
	 * Shares its path with loadEarlierMessages below; the two differ only in which query
	 * parameters they send.
	 */
	@GET("/chatGlobal/{withUserId}") public Response<ResponseMessages> globalHistory(@Path("withUserId") String withUserId, @Query("lastUpdate") long lastUpdate);
	@POST("/chat/messageGlobal") public Response<ResponseMessage> messageGlobal(@Body RequestMessage message);
	@POST("/chat/message") public Response<ResponseMessage> message(@Body RequestMessage message);
	@GET("/greets") public Response<ResponseGreets> greets();
	@POST("/move") public Response<ResponseOk> move(@Body UserLocation location);
	/**
	 * Posts to the move path without a location body, in contrast to move above.
	 */
	@POST("/move/nodata") public Response<ResponseOk> zombie();
	
	/**
	 * A null includeFacebookLikes leaves the parameter out instead of sending false.
	 */
	@GET("/user/{userId}/profile") public Response<ResponseUser> profile(@Path("userId") String userId, @Query("includeFacebookLikes") Boolean includeFacebookLikes);
	@POST("/user/{companionId}/ignore") public Response<ResponseOk> ignore(@Path("companionId") String companionId);
	@GET("/user/{companionId}/extra") public Response<ResponseExtraUserInfo> extraUserInfo(@Path("companionId") String companionId);
	@GET("/nearby") public Response<ResponseNearby> nearby(@Query("longitude") Double longitude, @Query("latitude") Double latitude, @Query("accuracy") Double accuracy);
	/**
	 * Same parameters and reply as nearby, aimed at a separate test path.
	 */
	@GET("/nearby/test") public Response<ResponseNearby> nearbyTest(@Query("longitude") Double longitude, @Query("latitude") Double latitude, @Query("accuracy") Double accuracy);
	/**
	 * Sends timestamp and direction instead of lastUpdate to the same path as globalHistory.
	 */
	@GET("/chatGlobal/{withUserId}") public Response<ResponseMessages> loadEarlierMessages(@Path("withUserId") String withUserId, @Query("timestamp") long timestamp, @Query("direction") String direction);
	/**
	 * Interests travel as one string query parameter; any joining of several ids into it is up to
	 * the caller.
	 */
	@GET("/venue/list") public Response<ResponseVenues> venues(@Query("latitude") double latitude, @Query("longitude") double longitude, @Query("interests") String interests);
	@GET("/venue/{venueId}") public Response<ResponseVenue> venue(@Path("venueId") String venueId);


}
