/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Retrofit generates the
 * implementation: each method builds one request from its annotations and returns a Call that does
 * nothing until execute() or enqueue(). Paths have no leading slash, so they resolve against the
 * configured base URL. Every method except login, register, refreshToken, getPetTypes and
 * getLeaderboard takes the Authorization header value as a plain string and sends it unchanged, so
 * the caller must include any scheme prefix. Replies decode either into the model classes or into
 * raw Gson JsonObject or JsonArray trees that callers read by key.
 */
package com.pellarex.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellarex.model.Food;
import com.pellarex.model.GrowthRecord;
import com.pellarex.model.InventoryItem;
import com.pellarex.model.LoginRequest;
import com.pellarex.model.LoginResponse;
import com.pellarex.model.Pet;
import com.pellarex.model.PetType;
import com.pellarex.model.RegisterRequest;
import com.pellarex.model.UserProfile;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * A Call can be executed only once, so a retry must use clone() or call the method again.
 */
public interface PetApiService {

    // ── Auth ──────────────────────────────────────────────────
    @POST("users/login/")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * Register returns the same LoginResponse shape as login, so a successful registration can
     * carry tokens and the user at once. Fields the server leaves out stay null.
     */
    @POST("users/register/")
    Call<LoginResponse> register(@Body RegisterRequest request);

    /**
     * The body is a raw JsonObject, so the caller chooses the JSON key names. The reply is read
     * into LoginResponse, so any token or user field missing from it comes back null.
     */
    @POST("users/token/refresh/")
    Call<LoginResponse> refreshToken(@Body JsonObject body);

    // ── Profile ───────────────────────────────────────────────
    @GET("users/profile/")
    Call<UserProfile> getProfile(@Header("Authorization") String token);

    /**
     * Gson serializes the profile from its fields, not its getters, so the empty-string defaults
     * the getters supply are never sent. With default Gson settings null fields are skipped, but
     * the primitive id, coins and lucky_points are always sent. updateProfileSchool PATCHes this
     * same path.
     */
    @PATCH("users/profile/")
    Call<UserProfile> updateProfile(@Header("Authorization") String token,
                                    @Body UserProfile profile);

    // ── Pet Types ─────────────────────────────────────────────
    @GET("pets/types/")
    Call<List<PetType>> getPetTypes();

    // ── Pets ──────────────────────────────────────────────────
    @GET("pets/")
    Call<List<Pet>> getMyPets(@Header("Authorization") String token);

    /**
     * Like getPetTypes, this request sends no Authorization header, so it carries no user
     * identity.
     */
    @GET("pets/leaderboard/")
    Call<List<Pet>> getLeaderboard();

    @POST("pets/")
    Call<Pet> adoptPet(@Header("Authorization") String token,
                       @Body JsonObject body);

    /**
     * The int goes into the path: id 7 gives pets/7/.
     */
    @GET("pets/{id}/")
    Call<Pet> getPetDetail(@Header("Authorization") String token,
                           @Path("id") int id);

    // Pet action named by the path segment
    @POST("pets/{id}/{action}/")
    Call<Pet> petAction(@Header("Authorization") String token,
                        @Path("id") int id,
                        @Path("action") String action);

    // Pet chat / action with body
    @POST("pets/{id}/chat/")
    Call<JsonObject> petActionBody(@Header("Authorization") String token,
                                   @Path("id") int id,
                                   @Body JsonObject body);

    // ── Inventory & Shop ──────────────────────────────────────
    @GET("pets/inventory/")
    Call<List<InventoryItem>> getInventory(@Header("Authorization") String token);

    /**
     * The reply decodes straight into Food objects, so a numeric key missing from an item reads as
     * 0.
     */
    @GET("pets/shop/")
    Call<List<Food>> getShopItems(@Header("Authorization") String token);

    @POST("pets/shop/buy/")
    Call<JsonObject> buyFood(@Header("Authorization") String token,
                             @Body JsonObject body);

    /**
     * Both ids go into the path and no body is sent: petId 3 and invId 12 give
     * pets/3/feed-inv/12/.
     */
    @POST("pets/{petId}/feed-inv/{invId}/")
    Call<JsonObject> feedFromInventory(@Header("Authorization") String token,
                                       @Path("petId") int petId,
                                       @Path("invId") int invId);

    // ── Feed Logs ──────────────────────────────────────────────
    @GET("pets/{id}/feed-logs/")
    Call<JsonObject> getPetFeedLogs(@Header("Authorization") String token,
                                    @Path("id") int id,
                                    @Query("page") int page);

    // ── Lucky Draw ────────────────────────────────────────────
    @POST("pets/lucky-draw/")
    Call<JsonObject> luckyDraw(@Header("Authorization") String token,
                               @Body JsonObject body);

    @POST("pets/lucky-draw/claim/")
    Call<JsonObject> luckyDrawClaim(@Header("Authorization") String token,
                                     @Body JsonObject body);

    // ── Pet Release ───────────────────────────────────────────
    @POST("pets/{id}/release/")
    Call<JsonObject> releasePet(@Header("Authorization") String token,
                                @Path("id") int id);

    // ── Marketplace ───────────────────────────────────────────
    @GET("pets/market/")
    Call<JsonObject> getMarketplace(@Header("Authorization") String token);

    /**
     * The pet id goes in the path, and any sale details travel in the body the caller builds.
     */
    @POST("pets/market/list/{petId}/")
    Call<JsonObject> listPetForSale(@Header("Authorization") String token,
                                    @Path("petId") int petId,
                                    @Body JsonObject body);

    /**
     * This takes a listing id, which is separate from the pet's id; a PetListing holds its own id
     * plus the nested Pet.
     */
    @POST("pets/market/buy/{listingId}/")
    Call<JsonObject> buyListing(@Header("Authorization") String token,
                                @Path("listingId") int listingId);

    @POST("pets/market/cancel/{listingId}/")
    Call<JsonObject> cancelListing(@Header("Authorization") String token,
                                   @Path("listingId") int listingId);

    // ── Coins ─────────────────────────────────────────────────
    @POST("pets/{id}/collect-coins/")
    Call<JsonObject> collectCoins(@Header("Authorization") String token,
                                  @Path("id") int id,
                                  @Body JsonObject body);

    // ── Friends ───────────────────────────────────────────────
    @GET("users/friends/")
    Call<JsonObject> getFriends(@Header("Authorization") String token);

    @GET("users/qrcode/")
    Call<JsonObject> getMyQrCode(@Header("Authorization") String token);

    /**
     * Retrofit percent-encodes the username into one path segment, so a slash or space in it
     * cannot add segments.
     */
    @GET("users/friends/profile/{username}/")
    Call<JsonObject> getFriendProfile(@Header("Authorization") String token,
                                      @Path("username") String username);

    @POST("users/friends/send/")
    Call<JsonObject> sendFriendRequest(@Header("Authorization") String token,
                                       @Body JsonObject body);

    @POST("users/friends/add-by-qr/")
    Call<JsonObject> addFriendByQr(@Header("Authorization") String token,
                                   @Body JsonObject body);

    @POST("pets/friends/{username}/{petPk}/feed/{invId}/")
    Call<Pet> feedFriendPet(@Header("Authorization") String token,
                            @Path("username") String username,
                            @Path("petPk") int petId,
                            @Path("invId") int invId);

    @GET("pets/friends/{username}/")
    Call<JsonObject> getFriendPets(@Header("Authorization") String token,
                                   @Path("username") String username);

    // ── General Pet Chat ──────────────────────────────────────
    @POST("pets/chat/")
    Call<JsonObject> generalChat(@Header("Authorization") String token, @Body JsonObject body);

    // ── AI Assistant ───────────────────────────────────────────
    @POST("ai-chat/")
    Call<JsonObject> aiAssistant(@Header("Authorization") String token, @Body JsonObject body);

    /**
     * A numeric id goes in the path and no body is sent. rejectFriend and removeFriend below have
     * the same shape.
     */
    @POST("users/friends/accept/{id}/")
    Call<JsonObject> acceptFriend(@Header("Authorization") String token,
                                  @Path("id") int id);

    @POST("users/friends/reject/{id}/")
    Call<JsonObject> rejectFriend(@Header("Authorization") String token,
                                  @Path("id") int id);

    @POST("users/friends/remove/{id}/")
    Call<JsonObject> removeFriend(@Header("Authorization") String token,
                                  @Path("id") int id);

    /**
     * The key is the friendship id that FriendInfo exposes through getFriendshipId, and the new
     * value travels in the body. FriendInfo.getDisplayName prefers a non-empty remark.
     */
    @POST("users/friends/remark/{friendshipId}/")
    Call<JsonObject> setFriendRemark(@Header("Authorization") String token,
                                      @Path("friendshipId") int friendshipId,
                                      @Body JsonObject body);

    // Intimate group
    @GET("users/intimate/")
    Call<JsonObject> getIntimateGroup(@Header("Authorization") String token);

    @POST("users/intimate/invite/")
    Call<JsonObject> inviteIntimate(@Header("Authorization") String token,
                                     @Body JsonObject body);

    @POST("users/intimate/respond/{memberId}/")
    Call<JsonObject> respondIntimate(@Header("Authorization") String token,
                                      @Path("memberId") int memberId,
                                      @Body JsonObject body);

    @POST("users/intimate/remove/{memberId}/")
    Call<JsonObject> removeIntimate(@Header("Authorization") String token,
                                     @Path("memberId") int memberId);

    // ── Music ──────────────────────────────────────────────────
    @GET("music/songs/")
    Call<JsonObject> searchSongs(@Header("Authorization") String token,
                                  @Query("q") String query);

    /**
     * The reply must be a top-level JSON array, unlike the object-returning calls, or conversion
     * fails.
     */
    @GET("music/albums/")
    Call<JsonArray> getMusicAlbumsList(@Header("Authorization") String token);

    @POST("music/albums/create/")
    Call<JsonObject> createMusicAlbum(@Header("Authorization") String token,
                                       @Body JsonObject body);

    @POST("music/albums/{albumId}/add/")
    Call<JsonObject> addSongToAlbum(@Header("Authorization") String token,
                                     @Path("albumId") int albumId,
                                     @Body JsonObject body);

    /**
     * DELETE with both ids in the path: album 4 and song 9 give music/albums/4/remove/9/.
     */
    @DELETE("music/albums/{albumId}/remove/{songId}/")
    Call<JsonObject> removeSongFromAlbum(@Header("Authorization") String token,
                                          @Path("albumId") int albumId,
                                          @Path("songId") int songId);

    @DELETE("music/albums/{albumId}/delete/")
    Call<JsonObject> deleteMusicAlbum(@Header("Authorization") String token,
                                       @Path("albumId") int albumId);

    // ── Growth Records ─────────────────────────────────────────
    @GET("users/growth/")
    Call<List<GrowthRecord>> getGrowthRecords(@Header("Authorization") String token);

    /**
     * This posts to the same path getGrowthRecords reads, and the new entry comes back as a single
     * GrowthRecord.
     */
    @POST("users/growth/")
    Call<GrowthRecord> addGrowthRecord(@Header("Authorization") String token,
                                        @Body JsonObject body);

    /**
     * Call<Void> throws away any body, so only the response status shows whether the delete
     * worked.
     */
    @DELETE("users/growth/{id}/")
    Call<Void> deleteGrowthRecord(@Header("Authorization") String token,
                                   @Path("id") int recordId);

    // ── Parent Passwords ───────────────────────────────────────
    @GET("users/parent-password/")
    Call<JsonArray> getParentPasswords(@Header("Authorization") String token);

    @POST("users/parent-password/")
    Call<JsonObject> addParentPassword(@Header("Authorization") String token,
                                        @Body JsonObject body);

    @DELETE("users/parent-password/{id}/")
    Call<Void> deleteParentPassword(@Header("Authorization") String token,
                                     @Path("id") int id);

    // ── Tasks & Coins ──────────────────────────────────────────
    @GET("users/tasks/")
    Call<JsonObject> getTasks(@Header("Authorization") String token);

    @POST("users/tasks/checkin/")
    Call<JsonObject> checkin(@Header("Authorization") String token);

    /**
     * This takes a task id, while confirmTask takes a record id. They are separate keys, from
     * Task.getId and TaskRecord.getId.
     */
    @POST("users/tasks/request/{taskId}/")
    Call<JsonObject> requestTask(@Header("Authorization") String token,
                                  @Path("taskId") int taskId);

    @POST("users/tasks/confirm/{recordId}/")
    Call<JsonObject> confirmTask(@Header("Authorization") String token,
                                  @Path("recordId") int recordId,
                                  @Body JsonObject body);

    @POST("users/tasks/confirm-all/")
    Call<JsonObject> confirmAllTasks(@Header("Authorization") String token,
                                      @Body JsonObject body);

    @GET("users/coins/")
    Call<JsonObject> getCoinsLedger(@Header("Authorization") String token);

    // ── Schools ───────────────────────────────────────────────
    @GET("regions/schools/search/")
    Call<JsonObject> searchSchools(@Header("Authorization") String token, @Query("q") String query);

    /**
     * Same PATCH path as updateProfile, but the body is built by hand, so only the keys the caller
     * sets are sent. The reply stays a raw JsonObject instead of a UserProfile.
     */
    @PATCH("users/profile/")
    Call<JsonObject> updateProfileSchool(@Header("Authorization") String token, @Body JsonObject body);

    @POST("regions/schools/create/")
    Call<JsonObject> createSchool(@Header("Authorization") String token, @Body JsonObject body);
}
